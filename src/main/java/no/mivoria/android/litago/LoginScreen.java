/*
 * Entry login screen with two paths. The plain button asks MivoriaService to show the offline form
 * and then closes this screen. The Facebook button starts Facebook authorization, asking for the
 * "email" permission, with this activity as the listener. onActivityResult hands the result to
 * authorizeCallback, which calls back onComplete, onCancel, onError or onFacebookError. onComplete
 * reads the user's name and email from the Graph "me" request and passes them to login, which
 * sends them to the service through the same offline login action the form uses. Failures show a
 * message in errorTV.
 */
package no.mivoria.android.litago;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginScreen extends Activity implements View.OnClickListener, Facebook.DialogListener {
	Button loginButton, loginFacebookButton;
	TextView errorTV,heading,description,bottom;
	/**
	 * Any reply from the service closes this screen, the same as in LoginOfflineScreen.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			finish();
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		Typeface tf = Typeface.createFromAsset(getAssets(),
				"fonts/billy.otf");
		loginButton = (Button)findViewById(R.id.button1);
		loginButton.setOnClickListener(this);
		loginButton.setTypeface(tf);
		errorTV = (TextView)findViewById(R.id.fbErrorText);
		// The error view starts empty; updateErrorText makes it visible and fills it.
		errorTV.setText("");
		heading = (TextView)findViewById(R.id.headingText);
		heading.setTypeface(tf);
		description = (TextView)findViewById(R.id.descriptionText);
		description.setTypeface(tf);
		bottom = (TextView)findViewById(R.id.bottomText);
		bottom.setTypeface(tf);
		loginFacebookButton = (Button)findViewById(R.id.loginFacebookButton);
		loginFacebookButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the static Facebook instance shared with MivoriaService. The "email"
				// permission is needed because onComplete reads the email field.
				MivoriaService.facebook.authorize(LoginScreen.this,new String[] {"email"}, LoginScreen.this);
			}
		});
		loginFacebookButton.setTypeface(tf);
	}

	@Override
	public void onClick(View view) {
		// ACTION_SHOW_OFFLINE_LOGIN makes the service open LoginOfflineScreen, and finishing here
		// lets the form take this screen's place.
		Intent i = new Intent(this,MivoriaService.class);
		i.setAction(MivoriaService.ACTION_SHOW_OFFLINE_LOGIN);
		startService(i);
		finish();
	}

	/**
	 * The Facebook name and email are sent as an offline login, and the service's reply reaches
	 * handler.
	 */
	private void login(String name, String email) {
		runOnUiThread(new Runnable() {
			public void run() {
				loginButton.setEnabled(false);
			}
		});
		Intent i = new Intent(this,MivoriaService.class);
		i.setAction(MivoriaService.ACTION_LOGIN_OFFLINE);
		i.putExtra(MivoriaService.EXTRA_MESSENGER, new Messenger(handler));
		i.putExtra(MivoriaService.EXTRA_USERNAME, name);
		i.putExtra(MivoriaService.EXTRA_EMAIL, email);
		startService(i);
		finish();
	}
	@Override
	public void onBackPressed() {
		//Disable back button. Only use offline or Facebook options
	}

	/**
	 * Cancelling the Facebook dialog closes this login screen as well.
	 */
	@Override
	public void onCancel() {
		finish();
	}

	@Override
	public void onComplete(Bundle values) {
		// The "fields" parameter limits the "me" response to these four fields. getString throws
		// JSONException when name or email is missing, which is caught below.
		Bundle b = new Bundle();
		b.putString("fields", "id,name,picture,email");
		try {
			// Facebook.request performs the HTTP call and returns the response body as a string.
			String res = MivoriaService.facebook.request("me",b);
			Log.d(LoginScreen.class.getName(),"res from fb: " + res);
			JSONObject obj = Util.parseJson(res);
			login(obj.getString("name"),obj.getString("email"));
			finish();
		} catch (MalformedURLException e) {
			updateErrorText("Feil ved Facebook innlogging.");
			e.printStackTrace();
		} catch (IOException e) {
			updateErrorText("Feil ved Facebook innlogging.");
			e.printStackTrace();
		} catch (JSONException e) {
			updateErrorText("Feil ved Facebook innlogging.");
			e.printStackTrace();
		} catch (FacebookError e) {
			updateErrorText("Feil ved Facebook innlogging.");
			e.printStackTrace();
		}
	}

	/**
	 * Goes through runOnUiThread so any of the callbacks can call it; it also makes the error view
	 * visible.
	 */
	private void updateErrorText(final String error) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				errorTV.setVisibility(View.VISIBLE);
				errorTV.setText(error);
			}
		});		
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// authorizeCallback needs the result of the Facebook login activity before it can call
		// back one of the DialogListener methods.
		MivoriaService.facebook.authorizeCallback(requestCode, resultCode, data);
	}
	@Override
	public void onError(DialogError e) {
		updateErrorText("Feil ved Facebook innlogging.");
		e.printStackTrace();		
	}
	@Override
	public void onFacebookError(FacebookError e) {
		updateErrorText("Feil ved Facebook innlogging.");
		e.printStackTrace();
	}
}
