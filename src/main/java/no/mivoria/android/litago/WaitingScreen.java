package no.mivoria.android.litago;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.SensorManager;
import android.os.Bundle;

/**
 * Waiting screen; when started with ID 0 it asks the user whether they are ready.
 */
public class WaitingScreen extends Activity {
	SensorManager mSensorManager;
	AlertDialog readyDialog;
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.waiting);        

        
        // The -1 default means a missing extra shows no dialog. Only an ID of WAIT_READY asks.
        if(getIntent().getIntExtra(MivoriaService.EXTRA_ID, -1) == MivoriaService.WAIT_READY) {
            AlertDialog.Builder ask = new AlertDialog.Builder(this);
            ask.setMessage("Er du klar?");
            ask.setNeutralButton("Ja", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendReady();
				}});
            
            readyDialog = ask.create();
            readyDialog.show();
        }
	}
	
	protected void sendReady() {
		readyDialog.dismiss();
	}
}
