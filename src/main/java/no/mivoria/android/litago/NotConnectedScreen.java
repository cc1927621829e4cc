package no.mivoria.android.litago;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Screen shown when there is no connection to the server.
 * It closes itself when paused.
 */
public class NotConnectedScreen extends Activity {
	TextView text;
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.notconnected);
    	Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/billy.otf");
    	
    	text = (TextView) findViewById(R.id.lostConnectionText);
    	text.setTypeface(tf);
    }
	@Override
	protected void onPause() {
		super.onPause();
		// Finishing here keeps this screen off the back stack, so it must be started again if the
		// connection is still missing.
		finish();
	}
}
