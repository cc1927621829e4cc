/*
 * Runs the screen shown after an upload. onCreate wires the watch, share and retry buttons and
 * asks MivoriaService for highscores, passing a Messenger that wraps handler. A share tap disables
 * the button and calls postBackground. The feed dialog's listener reports failures through
 * updateErrorText and turns the button back on through enableFBButton; both switch to the UI
 * thread. When the service replies, handler fills the drawer's ListView and then sends ACTION_EXIT
 * to the same service. The screen shares the static MivoriaService.facebook, which retry replaces
 * and onActivityResult feeds.
 */
package no.mivoria.android.litago;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.util.List;

/**
 * Screen shown after an upload. The "ID" extra holds the video link, which the user can open or
 * post to the Facebook feed. The retry button starts the flow over, and a drawer lists highscores
 * fetched from MivoriaService.
 */
public class YoutubeUploadedScreen extends Activity implements View.OnClickListener, Facebook.DialogListener, SlidingDrawer.OnDrawerScrollListener{
	String youtubeLink;
	Button watchMovie;
	Button shareFacebook;
	TextView errorTV;
	TextView handleText;
	Button retryButton;
	SlidingDrawer highscoreDrawer;
	ListView lv;
	LayoutInflater layoutInflater;
	
	/**
	 * With back disabled, the retry button is the only way out of this screen in this class, since
	 * it calls finish.
	 */
	public void onBackPressed()
	{
		// Suppress back button
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.youtubeuploaded);
		
		Typeface tf =  Typeface.createFromAsset(getAssets(), "fonts/billy.otf");
		
		// The launching intent must carry extras; getExtras returns null otherwise and this line
		// throws.
		youtubeLink = getIntent().getExtras().getString(MivoriaService.EXTRA_ID);
		watchMovie = (Button) findViewById(R.id.watchButton);
		watchMovie.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hands the stored link to whatever app handles ACTION_VIEW for that URI.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(youtubeLink)));				
			}
		});
		watchMovie.setTypeface(tf);
		
		shareFacebook = (Button) findViewById(R.id.postFbButton);
		shareFacebook.setOnClickListener(this);
		shareFacebook.setTypeface(tf);
		
		errorTV = (TextView) findViewById(R.id.fbErrorText);
		// Cleared at start so the error line stays empty until a share or login fails.
		errorTV.setText("");
		
		((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(1000);
		
		handleText = (TextView) findViewById(R.id.handle);
        handleText.setTypeface(tf);
		
		retryButton = (Button) findViewById(R.id.retryButton);
		retryButton.setTypeface(tf);
		retryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Retry sends ACTION_WLAN_CONNECTED to MivoriaService and then closes this screen.
				Intent i = new Intent(YoutubeUploadedScreen.this, MivoriaService.class);
				i.setAction(MivoriaService.ACTION_WLAN_CONNECTED);
				startService(i);

				// Replaces the shared static instance, so later users of MivoriaService.facebook
				// get a new object rather than the one used here.
				MivoriaService.facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
				finish();
			}
		});
		
		highscoreDrawer = (SlidingDrawer) findViewById(R.id.highscoreDrawer);
		highscoreDrawer.setOnDrawerScrollListener(this);
		
	    lv = (ListView)findViewById(R.id.listView1);
		layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		
		fetchHighscores();
	}
	
	/**
	 * Opens the Facebook "feed" dialog with a fixed name and the video link. The outcome arrives
	 * only through the anonymous listener below, not through this activity's own DialogListener
	 * methods.
	 */
	private void postBackground(){ 
	    Bundle parameters = new Bundle();
	    parameters.putString("name", "Litago Ku-rodeo live");
	    parameters.putString("link", youtubeLink);

	    MivoriaService.facebook.dialog(this, "feed", parameters, new Facebook.DialogListener() {
			
			@Override
			public void onFacebookError(FacebookError e) {
		    	Log.e(this.getClass().getName(), "OnFBError");
		    	updateErrorText("En feil skjedde når vi prøvde legge ut beskjeden på FaceBook.");
		    	enableFBButton();
			}
			
			@Override
			public void onError(DialogError e) {
		    	Log.e(this.getClass().getName(), "OnError");
		    	updateErrorText("En feil skjedde når vi prøvde legge ut beskjeden på FaceBook.");
		    	enableFBButton();
			}
			
			// Success only logs, so after a completed post the share button stays disabled.
			@Override
			public void onComplete(Bundle values) {
		    	Log.e(this.getClass().getName(), "OnComplete");
			}
			
			@Override
			public void onCancel() {
		    	Log.e(this.getClass().getName(), "OnCancel");
		    	updateErrorText("Utleggelse avbrutt.");
		    	enableFBButton();
			}
		});
	}

	@Override
	public void onClick(View arg0) {
		// Disabled before the dialog opens so repeated taps cannot start several posts; only the
		// error and cancel paths turn it back on.
		shareFacebook.setEnabled(false);
		postBackground();
	}

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
   		super.onActivityResult(requestCode, resultCode, data);
		// Login results from the Facebook SDK come back as activity results and must be forwarded
		// so the shared instance can finish authorizing.
		MivoriaService.facebook.authorizeCallback(requestCode, resultCode, data);
    }

	/**
	 * The activity-level cancel and complete callbacks are empty and change nothing on screen.
	 */
	@Override
	public void onCancel() {
	}

	@Override
	public void onComplete(Bundle values) {
	}
	
	/**
	 * Posts to the UI thread so dialog callbacks can call it from whatever thread they run on.
	 */
	private void updateErrorText(final String error) {
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				errorTV.setText(error);
			}
		});
	}
	
	private void enableFBButton() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				shareFacebook.setEnabled(true);
			}
		});
	}

	/**
	 * Activity-level errors show the login error text, re-enable sharing and print the stack
	 * trace.
	 */
	@Override
	public void onError(DialogError e) {
		updateErrorText("Feil ved Facebook innlogging.");
		enableFBButton();
		e.printStackTrace();
	}

	@Override
	public void onFacebookError(FacebookError e) {
		updateErrorText("Feil ved Facebook innlogging.");
		enableFBButton();
		e.printStackTrace();
	}
	
	/**
	 * The Messenger wrapping handler lets the service reply with a Message whose obj carries the
	 * score list.
	 */
	void fetchHighscores() {
		Intent i = new Intent(this, MivoriaService.class);
		i.setAction(MivoriaService.ACTION_FETCH_HIGHSCORE);
		i.putExtra(MivoriaService.EXTRA_MESSENGER, new Messenger(handler));
		startService(i);
	}

	/**
	 * Created as a field while the activity is constructed; fetchHighscores wraps this same
	 * instance in the Messenger it sends.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(final Message msg) {
        	runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
		        	// The service must put a List<String> in obj; any other type fails with a
		        	// ClassCastException here.
		        	@SuppressWarnings("unchecked")
					List<String> scores = (List<String>) msg.obj;
		        	
		            final Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/billy.otf");
		            
		            final int layoutID = R.layout.highscore_item;
		            
		        	lv.setAdapter(new ArrayAdapter<String>(YoutubeUploadedScreen.this, layoutID, scores) {
		        		public View getView(int position, View convertView, ViewGroup parent) {
		        			View row;
		        			// Reuses the recycled row when the ListView offers one and inflates
		        			// only when none is given.
		        			if (convertView == null)
		        				row = layoutInflater.inflate(layoutID, null);
		        			else
		        				row = convertView;

		        			// Each entry needs at least three tab-separated fields or reading
		        			// hs[2] throws. For example, "A\tB\t12" gives middle text "A" over "B"
		        			// and right text "12 sek".
		        			String [] hs = getItem(position).split("\t");
		        			String txtLeft = "" + (position+1) + ".";
		        			// Rank is position plus one. Positions 0 to 8 give one-digit ranks
		        			// such as " 1." with a leading space, while position 9 gives "10."
		        			// without it, so the dots line up.
		        			if (position<9) // ID<10, add padding
		        				txtLeft = " " + txtLeft;
		        			String txtMiddle = hs[0]+"\n"+hs[1];
		        			String txtRight =	hs[2]+" sek";
		        			
		                    TextView t = (TextView)row.findViewById(R.id.highscore_item_textLeft);
		                    t.setText(txtLeft);
		                    t.setTypeface(tf);
		                    t = (TextView)row.findViewById(R.id.highscore_item_textMiddle);
		                    t.setText(txtMiddle);
		                    t.setTypeface(tf);
		                    t = (TextView)row.findViewById(R.id.highscore_item_textRight);
		                    t.setText(txtRight);
		                    t.setTypeface(tf);
		                    return row;
		        		}
		        	});
		        	
		        	// After the list is shown, ACTION_EXIT goes to the service; the uploading
		        	// screen sends nothing at this point.
		        	Intent i = new Intent(YoutubeUploadedScreen.this, MivoriaService.class);
					i.setAction(MivoriaService.ACTION_EXIT);
					startService(i);
				}
			});
        	
        };
	};
    @Override
    public void onScrollEnded() {}
    @Override
    public void onScrollStarted() {}
}
