/*
 * Declares callbacks for Wi-Fi connection, offline login and Facebook login.
 */
package no.mivoria.android.litago;

public interface MivoriaCallbacks {
	public void wlanConnected();
	public void loginOffline(String nick);
	public void loginFacebook(String user);
}
