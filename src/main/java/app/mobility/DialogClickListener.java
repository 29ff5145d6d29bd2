/*
 * Dialog button listener that keeps a reference to its long-click handler owner and does nothing
 * when any button is clicked.
 */
package app.mobility;

import android.content.DialogInterface;

final class DialogClickListener
implements DialogInterface.OnClickListener
{
	private LongClickHandler owner;

  DialogClickListener(LongClickHandler owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
  }
}
