package app.mobility;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

// Long click on a destination: shows that item's debug text in a dialog with an OK button
final class LongClickHandler implements AdapterView.OnItemLongClickListener {

	private NavigationChooser owner;

	LongClickHandler(NavigationChooser chooser) {
		owner = chooser;
	}

	@Override
	public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes debugInfo directly, so debugInfo must hold one entry per list item.
		new AlertDialog.Builder(owner)
				.setMessage(owner.debugInfo[position])
				.setPositiveButton("OK", new DialogClickListener(this))
				.show();
		// Returning true consumes the long click, so no ordinary item click follows.
		return true;
	}
}
