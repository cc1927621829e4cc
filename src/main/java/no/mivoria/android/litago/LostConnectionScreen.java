/*
 * Shows a lost-connection message in the app's font and finishes itself as soon as it is paused,
 * so it does not remain in the back stack.
 */
package no.mivoria.android.litago;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

public class LostConnectionScreen extends Activity {
	TextView text;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.lostconnection);
		Typeface tf = Typeface.createFromAsset(getAssets(),
				"fonts/billy.otf");
		text = (TextView)findViewById(R.id.lostConnectionText);
		text.setTypeface(tf);
	}
	protected void onPause() {
		super.onPause();
		finish();
	}
}
