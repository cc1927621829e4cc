/*
 * Shows the riderscreen layout and draws its description text in the billy.otf font from assets;
 * the activity keeps no other state and reacts to no events.
 */
package no.mivoria.android.litago;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

public class RiderScreen extends Activity {
	TextView descriptionText;
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.riderscreen);
        
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/billy.otf");
        descriptionText = (TextView) findViewById(R.id.descriptionText);
        descriptionText.setTypeface(tf);
	}

}
