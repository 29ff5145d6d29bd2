package fenronor.pd.service;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

// Opened by NAVIGATE_TO_CAR when no car position is stored
public class NoParkingMessage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A plain TextView built in code, so no layout resource is needed.
		TextView text = new TextView(this);
		text.setText(R.string.no_parking);
		setContentView(text);
	}
}
