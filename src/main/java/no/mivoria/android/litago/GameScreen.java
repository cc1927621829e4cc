/*
 * Reads the accelerometer, shows one of nine tilt images, and sends each reading, scaled to
 * integers, to the shared ServerConnection. The sensor listener is registered in onResume and
 * unregistered in onPause, and onPause also finishes the activity, so it only lives while in the
 * foreground. When vibrate is true the phone vibrates for one second on each resume and pause.
 * Subclasses reuse the image mapping and the vibrate flag.
 */
package no.mivoria.android.litago;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.widget.ImageView;

public class GameScreen extends Activity implements SensorEventListener {
	ImageView controlCaptionImage, controlImage;
	
	/**
	 * Read in onResume and onPause; a subclass clears it in onCreate to stay silent.
	 */
	boolean vibrate = true;
	
	/**
	 * Empty override, so Back does nothing and the screen can only be left by pausing.
	 */
	public void onBackPressed() {
		// Disable back button
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game);
        
		// Read once from the static instance. It may be null, which onSensorChanged checks before
		// sending.
		sc = ServerConnection.instance;
		
		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        
        controlImage = (ImageView)findViewById(R.id.controlImage);
		controlCaptionImage = (ImageView)findViewById(R.id.controlCaptionImage);
	}
    
    @Override
    protected void onResume() {
    	if (vibrate) {
        	((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(1000);
    	}
        startAccel();
    	super.onResume();
    }
    
    /**
     * Posts to the UI thread, so the sensor callback can call it without touching views itself.
     */
    protected void setControlImage(final int id) {
    	runOnUiThread(new Runnable() {
			public void run() {
				controlImage.setImageResource(id);
			}
		});
    	
    }
    
	public void onSensorChanged(SensorEvent event) {
		try {
			// spin is the angle of z against x and buck the angle of -y against x, both in
			// radians. A threshold of 0.3 splits each into three bands, which gives nine images.
			// Example: x=5, y=0, z=5 gives spin=atan2(5,5)=0.785 and buck=0, which is high spin
			// and middle buck, so c2.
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

			// Each axis is multiplied by 1000 and truncated to int, with z negated. Example: x=0.5
			// is sent as 500, and z=0.25 is sent as -250.
			if (sc != null)
				sc.sendAccelController((int)(event.values[0] * 1000), (int)(event.values[1] * 1000), (int)(-event.values[2] * 1000));
		} catch (Exception e) {
			// Exceptions are only printed, so one bad event does not stop later ones.
			e.printStackTrace();
		}

	}
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	@Override
	protected void onPause() {
		if (vibrate) {
	    	((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(1000);
		}
		stopAccel();
		super.onPause();
		// Finishing on every pause means the game screen is never resumed from the background.
		finish();
	}
	
	void stopAccel() {
		mSensorManager.unregisterListener(this);
	}
	
	void startAccel() {
		// SENSOR_DELAY_GAME sets the delivery rate at which onSensorChanged is called.
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
	}
	
	ServerConnection sc;
	SensorManager mSensorManager;
    float[] gravity = new float[3];
    float[] linear_acceleration = new float[3];
}
