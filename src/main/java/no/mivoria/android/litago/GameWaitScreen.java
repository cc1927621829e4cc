/*
 * Reuses the game screen's tilt display with a different caption, no vibration and no data sent to
 * the server. It changes only the vibrate flag, the caption image and the sensor callback, and
 * inherits sensor registration and finish-on-pause.
 */
package no.mivoria.android.litago;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Bundle;

public class GameWaitScreen extends GameScreen {

	public void onBackPressed() {
		// Disable back button
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Cleared before the inherited onResume and onPause read it, so this screen never
    	// vibrates.
    	vibrate = false;
        super.onCreate(savedInstanceState);
        // Must come after super.onCreate, which sets the layout and looks up controlCaptionImage.
        controlCaptionImage.setImageResource(R.drawable.controlprecap);
	}
    
    @Override
	public void onSensorChanged(SensorEvent event) {
		try {
			double spin = Math.atan2(event.values[2], event.values[0]);
			double buck = Math.atan2(-event.values[1], event.values[0]);

			if (spin > .3) {
				if (buck > .3)
					setControlImage(R.drawable.c9);
				else if (buck < -.3)
					setControlImage(R.drawable.c3);

				else
					setControlImage(R.drawable.c2);
			} else if (spin < -.3) {
				if (buck > .3)
					setControlImage(R.drawable.c7);

				else if (buck < -.3)
					setControlImage(R.drawable.c5);

				else
					setControlImage(R.drawable.c6);
			} else {
				if (buck > .3)
					setControlImage(R.drawable.c8);
				else if (buck < -.3)
					setControlImage(R.drawable.c4);

				else
					setControlImage(R.drawable.c1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
