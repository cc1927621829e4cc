/*
 * Stand-in for the Facebook Android SDK: sign-in is an outside service that is not rebuilt here.
 * It holds only the members the app calls. A new instance has nobody signed in; a run or a test
 * signs a profile in with signIn. request("me") then answers that profile, and feed dialogs
 * complete. Without a profile, request answers a Graph error object and dialogs are cancelled.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
	public interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}

	private String name, email;

	public Facebook(String appId) {
	}

	/** Signs in the profile that request("me") answers from now on. */
	public void signIn(String name, String email) {
		this.name = name;
		this.email = email;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		listener.onComplete(new Bundle());
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String request(String graphPath, Bundle parameters) throws MalformedURLException, IOException {
		try {
			if (name == null) {
				return new JSONObject().put("error", new JSONObject().put("type", "OAuthException")
						.put("message", "An active access token must be used")).toString();
			}
			return new JSONObject().put("id", graphPath).put("name", name).put("email", email).toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		Log.i("Facebook", action + " " + parameters);
		if (name == null) {
			listener.onCancel();
		} else {
			listener.onComplete(new Bundle());
		}
	}
}
