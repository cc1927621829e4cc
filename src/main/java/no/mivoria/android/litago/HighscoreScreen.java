/*
 * Displays the score text received in the intent and asks MivoriaService for the highscore list.
 * The service replies through a Messenger to a handler, which fills the list and then sends
 * ACTION_EXIT to the service. The post button opens the Facebook feed dialog through the static
 * MivoriaService.facebook. The retry button restarts the flow with ACTION_WLAN_CONNECTED and
 * replaces that Facebook object.
 */
package no.mivoria.android.litago;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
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
 * Shows the player's result, loads the highscore list through MivoriaService, and posts the result
 * to the Facebook feed.
 */
public class HighscoreScreen extends Activity implements View.OnClickListener,
		Facebook.DialogListener, SlidingDrawer.OnDrawerScrollListener {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.highscore);

		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/billy.otf");

		// The score string arrives under EXTRA_ID. It is shown in the result text and also starts
		// the description of the feed post.
		scoreText = getIntent().getStringExtra(MivoriaService.EXTRA_ID);
		
		postFb = (Button) findViewById(R.id.postFbButton);
		postFb.setOnClickListener(this);
		postFb.setTypeface(tf);
		result = (TextView) findViewById(R.id.resultText);
		result.setText(scoreText);
		result.setTypeface(tf);
		// Stays empty until a login error from the activity's own DialogListener callbacks fills
		// it.
		errorTV = (TextView) findViewById(R.id.fbErrorText);
		errorTV.setText("");
		
		highscoreDrawer = (SlidingDrawer) findViewById(R.id.highscoreDrawer);
		highscoreDrawer.setOnDrawerScrollListener(this);
		
		handleText = (TextView) findViewById(R.id.handle);
		handleText.setTypeface(tf);
		
		retryButton = (Button) findViewById(R.id.retryButton);
		retryButton.setTypeface(tf);
		retryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Retry asks the service to start over as if the WLAN had just connected. It then
				// swaps in a new Facebook object, dropping the session held by the old one, and
				// finishes.
				Intent i = new Intent(HighscoreScreen.this, MivoriaService.class);
				i.setAction(MivoriaService.ACTION_WLAN_CONNECTED);
				startService(i);
				
				// Logout user from facebook
				
				MivoriaService.facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
				HighscoreScreen.this.finish();
			}
		});
		lv = (ListView) findViewById(R.id.listView1);
		layoutInflater = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE));
		
		// Runs on every creation, so each visit to this screen requests the list afresh.
		fetchHighscores();
	}

	/**
	 * Passes the activity result on to Facebook's authorizeCallback, which completes a login flow
	 * started from this activity.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MivoriaService.facebook.authorizeCallback(requestCode, resultCode, data);
	}

	public void onClick(View view) {
		// The button stays disabled until the dialog reports an outcome; each of the four
		// callbacks below turns it back on.
		postFb.setEnabled(false);

		Bundle parameters = new Bundle();
		parameters.putString("name", "Litago Ku-rodeo live");
		parameters
				.putString("description", scoreText + " under Litago Ku-rodeo live - verdens f\u00f8rste app-styrte mekaniske rodeo. Se rodeo-drink.example/rodeolive for full oversikt over hvor du kan styre og ri Litago. Bes\u00f8k ogs\u00e5 Litago p\u00e5 Facebook for mer lek og moro.");
		parameters.putString("link", "http://www.rodeo-drink.example/kurodeo/");

		// This inline listener only re-enables the button. The error texts come from the
		// activity's own DialogListener methods further down.
		MivoriaService.facebook.dialog(this, "feed", parameters,
				new Facebook.DialogListener() {
					public void onFacebookError(FacebookError e) {
						enableFBButton();
					}

					public void onError(DialogError e) {
						enableFBButton();
					}

					public void onComplete(Bundle values) {
						enableFBButton();
					}

					public void onCancel() {
						enableFBButton();
					}
				});
	}

	/**
	 * Posted to the UI thread so it can be called from Facebook callbacks on any thread.
	 */
	private void updateErrorText(final String error) {
		runOnUiThread(new Runnable() {
			public void run() {
				errorTV.setText(error);
				errorTV.setVisibility(View.VISIBLE);
			}
		});
	}

	private void enableFBButton() {
		runOnUiThread(new Runnable() {
			public void run() {
				postFb.setEnabled(true);
			}
		});
	}

	public void onCancel() {

	}

	public void onComplete(Bundle values) {
		Bundle parameters = new Bundle();
		parameters.putString("name", "Litago Rodeo Live");
		parameters.putString("message", scoreText);
		parameters.putString("auto_publish", "true");
	}

	/**
	 * Shows a fixed Norwegian login error, re-enables posting and prints the trace.
	 */
	public void onError(DialogError e) {
		updateErrorText("Feil ved Facebook innlogging.");
		enableFBButton();
		e.printStackTrace();
	}

	public void onFacebookError(FacebookError e) {
		updateErrorText("Feil ved Facebook innlogging.");
		enableFBButton();
		e.printStackTrace();
	}
	
	public void onBackPressed() {
		// Disable back-press
	}
	
	/**
	 * Receives a List<String> of score rows in msg.obj from MivoriaService.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			// The handler is created during construction on the main thread, so messages arrive
			// there and runOnUiThread runs the body at once.
			runOnUiThread(new Runnable() {
				public void run() {
					// Each entry must hold at least three tab-separated fields, or indexing hs[2]
					// below throws.
					List<String> scores = (List<String>) msg.obj;
					// Loaded once per message and used by every row the adapter draws.
					Typeface tf = Typeface.createFromAsset(getAssets(),
							"fonts/billy.otf");
					lv.setAdapter(new ArrayAdapter<String>(
							HighscoreScreen.this, R.layout.highscore_item,
							scores) {
						public View getView(int position, View convertView,
								ViewGroup parent) {
							View row;

							// Reuses a recycled row when the list passes one in, and inflates a
							// new one only otherwise.
							if (convertView == null) {
								row = layoutInflater.inflate(
										R.layout.highscore_item, null);
							} else {
								row = convertView;
							}

							// Example: an entry "A\tB\t12.3" gives middle "A\nB" and right "12.3
							// sek".
							String[] hs = getItem(position).split("\t");

							// Ranks start at 1. Positions 0 to 8 get a leading space so single
							// digits line up with two-digit ranks: position 0 gives " 1." and
							// position 9 gives "10.".
							String left = "" + (position + 1) + ".";

							if (position < 9)
								left = " " + left;

							String middle = hs[0] + "\n" + hs[1];

							String right = hs[2] + " sek";

							TextView tvLeft = (TextView) row
									.findViewById(R.id.highscore_item_textLeft);
							tvLeft.setText(left);
							tvLeft.setTypeface(tf);

							TextView tvMiddle = (TextView) row
									.findViewById(R.id.highscore_item_textMiddle);
							tvMiddle.setText(middle);
							tvMiddle.setTypeface(tf);

							TextView tvRight = (TextView) row
									.findViewById(R.id.highscore_item_textRight);
							tvRight.setText(right);
							tvRight.setTypeface(tf);

							return row;
						}
					});
					
					// Send logout command
					Intent i = new Intent(HighscoreScreen.this, MivoriaService.class);
					// Sent once the list is filled, so the exit request always comes after the
					// highscores have been received.
					i.setAction(MivoriaService.ACTION_EXIT);
					startService(i);
				}
			});
		}
	};

	/**
	 * Starts the service from a new thread, with a Messenger wrapping handler so the reply reaches
	 * the handler above.
	 */
	void fetchHighscores() {
		(new Thread(new Runnable() {
			public void run() {
				Intent i = new Intent(HighscoreScreen.this, MivoriaService.class);
				i.setAction(MivoriaService.ACTION_FETCH_HIGHSCORE);
				i.putExtra(MivoriaService.EXTRA_MESSENGER, new Messenger(handler));
				startService(i);
			}
		})).start();
	}
	
	public void onScrollEnded() {
		
	}

	public void onScrollStarted() {
		
	}

	TextView result;
	TextView errorTV;
	TextView handleText;
	Button postFb;
	Button retryButton;
	ListView lv;
	SlidingDrawer highscoreDrawer;
	LayoutInflater layoutInflater;

	String scoreText;
}
