/*
 * Shows a nickname and email form in the app's font and asks the input method for the soft
 * keyboard when the nickname field gains focus. A tap on the button only goes ahead when the
 * nickname has at least three characters. It then disables the button and starts MivoriaService
 * with the offline login action, the two values and a Messenger wrapping this screen's handler.
 * Leaving the screen also finishes it.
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
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Offline login form. The nickname and email go to MivoriaService, and the service's reply closes
 * this screen.
 */
public class LoginOfflineScreen extends Activity implements View.OnClickListener {
	Button loginButton;
	EditText nickEdit, emailEdit;
	TextView nameText, emailText, emailDescText;
	/**
	 * Any message delivered here closes the screen, whatever it carries; MivoriaService sends one
	 * when the server's login response arrives.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			finish();
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginnofacebook);
		Typeface tf = Typeface.createFromAsset(getAssets(),
				"fonts/billy.otf");

		loginButton = (Button)findViewById(R.id.loginButton);
		loginButton.setOnClickListener(this);
		loginButton.setTypeface(tf);
		nickEdit = (EditText)findViewById(R.id.nickname);
		nickEdit.setTypeface(tf);
		nickEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					InputMethodManager input_manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					input_manager.showSoftInput(nickEdit, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});
		emailEdit = (EditText)findViewById(R.id.email);
		emailEdit.setTypeface(tf);
		nameText = (TextView)findViewById(R.id.nameText);
		nameText.setTypeface(tf);
		emailText = (TextView)findViewById(R.id.emailText);
		emailText.setTypeface(tf);
		emailDescText = (TextView)findViewById(R.id.emailDescriptionText);
		emailDescText.setTypeface(tf);
	}

	@Override
	public void onClick(View view) {
		// A nickname such as "ab" (length 2) is not sent; focus moves back to the field instead.
		// The email is not checked and may be empty.
		if (nickEdit.getText().toString().length()<3) {
			nickEdit.requestFocus();
		} else {
			login(nickEdit.getText().toString(),emailEdit.getText().toString());
		}
	}
	private void login(String name, String email) {
		// Disabling the button stops further taps from starting another login while the reply is
		// pending.
		runOnUiThread(new Runnable() {
			public void run() {
				loginButton.setEnabled(false);
			}
		});
		Intent i = new Intent(this,MivoriaService.class);
		i.setAction(MivoriaService.ACTION_LOGIN_OFFLINE);
		// The Messenger is the only route back from the service to this screen.
		i.putExtra(MivoriaService.EXTRA_MESSENGER, new Messenger(handler));
		i.putExtra(MivoriaService.EXTRA_USERNAME, name);
		i.putExtra(MivoriaService.EXTRA_EMAIL, email);
		startService(i);
	}
	/**
	 * Pausing closes the form; MivoriaService reopens screens from its lastIntent when it is
	 * resumed.
	 */
	protected void onPause() {
		super.onPause();
		finish();
	}
}
