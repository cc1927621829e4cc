package no.mivoria.android.litago;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ServiceStartActivity extends Activity {
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.connect);
        
        Intent i = new Intent(this, MivoriaService.class);
        // This action tells MivoriaService to resume. The activity only shows the connect layout
        // meanwhile.
        i.setAction(MivoriaService.ACTION_RESUME);
        startService(i);
	}
	
}
