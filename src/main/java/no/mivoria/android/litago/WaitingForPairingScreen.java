/*
 * Shows the EXTRA_ID string in the nickname label, cycles nine pose images with captions every 1.5
 * seconds and fills a drawer list with high scores. onCreate asks MivoriaService for the scores
 * and passes it a Messenger wrapping handler, which later installs an adapter for the returned
 * list. onStart schedules the animation on a daemon Timer. onStop cancels that timer and closes
 * the screen, so each visible period starts from a fresh timer.
 */
package no.mivoria.android.litago;

import android.app.Activity;
import android.content.Context;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WaitingForPairingScreen extends Activity implements SlidingDrawer.OnDrawerScrollListener {
	/**
	 * Advanced before each frame is chosen, so the first frame shown is a2 after 1.5 seconds. a1
	 * returns only on the ninth tick, when (8 + 1) % 9 wraps to 0.
	 */
	int animationNr = 0;
	TextView nickTextView;
	TextView descText;
	ImageView animationImage;
	TextView animationDescText;
	SlidingDrawer highscoreDrawer;
	TextView handleText;
	LayoutInflater layoutInflater;
	ListView lv;
    /**
     * A daemon timer, so its thread does not keep the process alive; onStop replaces it because a
     * cancelled Timer cannot schedule again.
     */
    Timer animationTimer = new Timer(true);
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.waitingforpairing);      
        
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/billy.otf");
        nickTextView = (TextView) findViewById(R.id.nicknameLabel);
        nickTextView.setText(getIntent().getStringExtra(MivoriaService.EXTRA_ID));
        
        nickTextView.setTypeface(tf);
        
        
        descText = (TextView) findViewById(R.id.descriptionText);
        descText.setTypeface(tf);
        
        
        animationImage = (ImageView) findViewById(R.id.animationImage);
        animationDescText = (TextView) findViewById(R.id.animationDescText);
        animationDescText.setTypeface(tf);
        
        handleText = (TextView) findViewById(R.id.handle);
        handleText.setTypeface(tf);
        
        highscoreDrawer = (SlidingDrawer) findViewById(R.id.highscoreDrawer);
        highscoreDrawer.setOnDrawerScrollListener(this);
        
        lv = (ListView) findViewById(R.id.listView1);
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        fetchHighscores();
	}
	
	@Override
    public void onBackPressed() {
		// Back is ignored, so the user cannot leave this screen with the back key.
		return;
	}
	private void startAnimation() {
		animationTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				animationNr = (animationNr + 1) % 9;
				if(animationNr == 0) { 
					setAnimation("I ro", R.drawable.a1);
				} else if(animationNr == 1) {
					setAnimation("Bukk / spinn", R.drawable.a2);
				} else if(animationNr == 2) {
					setAnimation("Spinn", R.drawable.a3);
				} else if(animationNr == 3) {
					setAnimation("Bukk / spinn", R.drawable.a4);
				} else if(animationNr == 4) {
					setAnimation("Bukk / spinn", R.drawable.a5);
				} else if(animationNr == 5) {
					setAnimation("Bukk", R.drawable.a6);
				} else if(animationNr == 6) {
					setAnimation("Bukk", R.drawable.a7);
				} else if(animationNr == 7) {
					setAnimation("Spinn", R.drawable.a8);
				} else if(animationNr == 8) {
					setAnimation("Bukk / spinn", R.drawable.a9);
				}
			}
		}, 1500,1500);
	}
	private void setAnimation(final String text, final int imageRes) {
		// The timer task runs on the timer's thread, so view updates are posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				animationImage.setImageResource(imageRes);
				animationDescText.setText(text);		
			}
		});
	}
	protected void onStart() {
		startAnimation();
		super.onStart();
	}
	protected void onStop() {
		animationTimer.cancel();
		animationTimer.purge();
		// A fresh timer for the next onStart; animationNr is kept, so a restart would continue
		// from the last frame.
		animationTimer = new Timer(true);
		
	    super.onStop();
	    // Finishing on stop means the screen is closed whenever it leaves view rather than
	    // returned to.
	    finish();
	}
	@Override
	public void onScrollEnded() {
		
	}
	@Override
	public void onScrollStarted() {
		
	}
	
	void fetchHighscores() {
		Intent i = new Intent(this, MivoriaService.class);
		i.setAction(MivoriaService.ACTION_FETCH_HIGHSCORE);
		// The service replies through this Messenger, which delivers the list to handler below.
		i.putExtra(MivoriaService.EXTRA_MESSENGER, new Messenger(handler));
		startService(i);
	}
	
	
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
        	runOnUiThread(new Runnable() { public void run() {
        		// One typeface per reply, shared by every row of the new adapter.
        		final Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/billy.otf");
        		// Each entry is expected to hold at least three tab-separated fields, which
        		// getView reads below.
        		List<String> scores = (List<String>) msg.obj;
        		lv.setAdapter(new ArrayAdapter<String>(WaitingForPairingScreen.this, R.layout.highscore_item,scores)
        	    {
        				@Override
        				public View getView(int position, View convertView, ViewGroup parent) {
        					View row;
        					// Reuses a recycled row when the list offers one and inflates a new
        					// one only otherwise.
        					if (convertView == null) {
        						row = layoutInflater.inflate(R.layout.highscore_item, null);
        					} else {
        						row = convertView;	
        					}
        					String[] hs = getItem(position).split("\t");
        					
        					String left = (position+1) + ".";
        					// Pads one-digit ranks so the dots line up: position 0 gives " 1." and
        					// position 9 gives "10.".
        					if(position < 9) left = " " + left;
        					// The first two fields go on two lines in the middle column, and the
        					// third is shown on the right with the unit sek.
        					String middle = hs[0] + "\n" + hs[1];
        					String right = hs[2] + " sek";
        					
        					TextView tvLeft = (TextView) row.findViewById(R.id.highscore_item_textLeft);
        					tvLeft.setText(left);
        					tvLeft.setTypeface(tf);
        					
        					TextView tvMiddle = (TextView) row.findViewById(R.id.highscore_item_textMiddle);
        					tvMiddle.setText(middle);
        					tvMiddle.setTypeface(tf);
        					
        					TextView tvRight = (TextView) row.findViewById(R.id.highscore_item_textRight);
        					tvRight.setText(right);
        					tvRight.setTypeface(tf);
        					
        					return row;
        				}
        			
        		});
        	}});
        } //handleMessage
    };//handler
}
