/*
 * Runs the screen shown while an upload is in progress. onCreate styles the description texts and
 * drawer handle with the bundled font, then requests highscores from MivoriaService with a
 * Messenger that wraps handler. The reply fills the drawer's ListView with the same three-part
 * rows that YoutubeUploadedScreen builds. Back is suppressed, and nothing in this class finishes
 * the activity.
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
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import java.util.List;

public class YoutubeUploadingScreen extends Activity implements SlidingDrawer.OnDrawerScrollListener {
	TextView uploadingDescText;
	TextView emailDescText;
	TextView handleText;
	SlidingDrawer highscoreDrawer;
	LayoutInflater layoutInflater;
	ListView lv;
	
	public void onBackPressed()
	{
		// Suppress back button
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.youtubeuploading);

        // Loaded from assets on each creation and applied to both description texts and the drawer
        // handle.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/billy.otf");
		
		uploadingDescText = (TextView) findViewById(R.id.uploadingDescriptionText);
		uploadingDescText.setTypeface(tf);
		
		emailDescText = (TextView) findViewById(R.id.emailDescriptionText);
		emailDescText.setTypeface(tf);
		
		highscoreDrawer = (SlidingDrawer) findViewById(R.id.highscoreDrawer);
		highscoreDrawer.setOnDrawerScrollListener(this);
		
		handleText = (TextView) findViewById(R.id.handle);
        handleText.setTypeface(tf);
		
	    lv = (ListView)findViewById(R.id.listView1);
		layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		
		fetchHighscores();
	}
	
    @Override
    public void onScrollEnded() {}
    @Override
    public void onScrollStarted() {}
    
    void fetchHighscores() {
		Intent i = new Intent(this, MivoriaService.class);
		i.setAction(MivoriaService.ACTION_FETCH_HIGHSCORE);
		// The service answers into handler through this Messenger, and the reply's obj is read as
		// the score list.
		i.putExtra(MivoriaService.EXTRA_MESSENGER, new Messenger(handler));
		startService(i);
	}

	private Handler handler = new Handler() {
        public void handleMessage(final Message msg) {
        	runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
		        	// The cast is unchecked: obj must be a List<String>, or this line throws.
		        	@SuppressWarnings("unchecked")
					List<String> scores = (List<String>) msg.obj;
		        	
		            final Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/billy.otf");
		            
		            final int layoutID = R.layout.highscore_item;
		            
		        	// Unlike the uploaded screen, nothing is sent to the service after the adapter
		        	// is set.
		        	lv.setAdapter(new ArrayAdapter<String>(YoutubeUploadingScreen.this, layoutID, scores) {
		        		public View getView(int position, View convertView, ViewGroup parent) {
		        			View row;
		        			if (convertView == null)
		        				row = layoutInflater.inflate(layoutID, null);
		        			else
		        				row = convertView;

		        			// Entries are split on tabs and need at least three fields. For
		        			// example, "A\tB\t45" shows "A" over "B" in the middle and "45 sek" on
		        			// the right.
		        			String [] hs = getItem(position).split("\t");
		        			String txtLeft = "" + (position+1) + ".";
		        			// Positions 0 to 8 become " 1." to " 9." with a leading space, and
		        			// position 9 becomes "10.", which keeps the column aligned.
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
				}
			});
        	
        }
    };
}
