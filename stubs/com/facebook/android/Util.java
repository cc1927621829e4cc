/* Part of the Facebook SDK stand-in (see Facebook.java): parses a Graph API answer. */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
	/** Parses the answer, and throws FacebookError when it is a Graph error object. */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			throw new FacebookError(json.getJSONObject("error").getString("message"));
		}
		return json;
	}
}
