/* Part of the Facebook SDK stand-in (see Facebook.java): a dialog that failed to load. */
package com.facebook.android;

public class DialogError extends Exception {
}
