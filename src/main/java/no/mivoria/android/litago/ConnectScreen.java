/*
 * Turns Wi-Fi on, looks for an open network with the SSID Litago, configures it if needed, and
 * hands control to MivoriaService once the device is connected to it. Three broadcast receivers
 * drive the flow in turn: the Wi-Fi state receiver starts scans, the scan receiver either adds the
 * network or switches to NotConnectedScreen, and the network-state receiver ends the screen once
 * the connection is up. onCreate creates the receivers, onResume registers them and onPause
 * unregisters them. All of them share the WifiManager field and the SSID constant.
 */
package no.mivoria.android.litago;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

/**
 * Handles automatic connection to Litago wlan
 *
 */
public class ConnectScreen extends Activity {
	/**
	 * Set in onCreate and read by every receiver and helper, so none of them may run before
	 * onCreate.
	 */
	WifiManager wifi;
	NetworkStateReceiver networkStateReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connect);
		
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/billy.otf");
		connectText = (TextView) findViewById(R.id.connectingText);
		connectText.setTypeface(tf);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		
		// Used from the receivers' onReceive, which run after onCreate has assigned it.
		wifi = ((WifiManager)this.getSystemService(Context.WIFI_SERVICE));
		
		receiverWifiEnabled = new WifiReceiverEnabled();
		// The receivers are registered once, in onResume. The Wi-Fi state broadcast is sticky, so
		// the enabled state still reaches them. Scanning starts from that broadcast, not from
		// onCreate.
		wifi.setWifiEnabled(true);
		
		receiverWifiScan = new WifiScanReceiver();
		
		networkStateReceiver = new NetworkStateReceiver();
	}
	
	/**
	 * Unregisters the same three instances that onResume registered, so broadcasts reach them only
	 * while the screen is in the foreground.
	 */
	protected void onPause() {
		unregisterReceiver(receiverWifiEnabled);
		unregisterReceiver(receiverWifiScan);
		unregisterReceiver(networkStateReceiver);
		super.onPause();
	}
	
	protected void onResume() {
		// Each receiver listens for one action: Wi-Fi state changes, finished scans, and network
		// connection changes.
		registerReceiver(receiverWifiEnabled, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
		registerReceiver(receiverWifiScan, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		registerReceiver(networkStateReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		super.onResume();
	}
	
	class WifiReceiverEnabled extends BroadcastReceiver {
		public void onReceive(Context c, Intent intent) {
			// A missing extra defaults to WIFI_STATE_ENABLED, so it counts as enabled.
			if ((intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED) == WifiManager.WIFI_STATE_ENABLED)) {
				Log.i("mivoria", "Wifi enabled, scanning");

				// All ten iterations run, and each failed startScan adds a 200 ms pause before the
				// next attempt. With ten failures that is about 2 seconds of sleeping on the
				// thread running onReceive.
				for (int x = 0; x < 10; x++) {
					if (!wifi.startScan()) {
						try {
							Log.i("mivoria", "Start scanning failed, retrying");
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	class WifiScanReceiver extends BroadcastReceiver {
		public void onReceive(Context c, Intent intent) {
			Log.i("mivoria", "Scanned complete");
			// Results of the most recent scan. A successful scan broadcasts
			// SCAN_RESULTS_AVAILABLE_ACTION again, which brings control back here.
			List<ScanResult> wifiList = wifi.getScanResults();
			boolean hasLitagoWlan = false;
			// An empty list leads to a 100 ms wait and a rescan, so this receiver keeps being
			// called until some access point shows up. A non-empty list is searched for the Litago
			// SSID.
			if (wifiList.size() != 0) {
				for (int i = 0; i < wifiList.size(); i++) {
					Log.i("mivoria", "AP: " + wifiList.get(i).toString());
					// ScanResult gives the SSID without quotes, so it is compared with the bare
					// constant. Configured networks and WifiInfo are compared with the quoted form
					// instead.
					if (wifiList.get(i).SSID.equals(SSID)) {
						hasLitagoWlan = true;
						Log.i("mivoria", "Found Litago WLAN");
					}
				}
				
				// Three outcomes: found and not configured adds the network; found and already
				// configured does nothing here and leaves it to NetworkStateReceiver to see the
				// connection; not found at all opens NotConnectedScreen.
				if (hasLitagoWlan) {
					if (!hasWlanConfigured()) {
						Log.i("mivoria", "Adding WLAN");
						addNetwork();
					}
				} else {
					// Finishing after starting NotConnectedScreen keeps this screen off the back
					// stack.
					Intent i = new Intent(ConnectScreen.this, NotConnectedScreen.class);
					startActivity(i);
					ConnectScreen.this.finish();
				}
			} else {
				Log.i("mivoria", "No results, retrying");
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				wifi.startScan();
			}
		}
	}
	
	class NetworkStateReceiver extends BroadcastReceiver {
		public void onReceive(Context c, Intent intent) {
			// EXTRA_NETWORK_INFO carries the NetworkInfo of the Wi-Fi connection whose state
			// changed.
			Bundle b = intent.getExtras();
			NetworkInfo ni = (NetworkInfo) b.get(WifiManager.EXTRA_NETWORK_INFO);
			// Only a connection to the Litago network counts. WifiInfo gives the SSID in quotes.
			if (ni.isConnected() && wifi.getConnectionInfo().getSSID().equals("\"" + SSID + "\"")) {
				Log.i("mivoria", "Network connected!");
				Log.i("mivoria", "Ready for connection testing");
				// Tells the service the WLAN is up and finishes, so this screen does not come back
				// on Back.
				Intent i = new Intent(ConnectScreen.this, MivoriaService.class);
				i.setAction(MivoriaService.ACTION_WLAN_CONNECTED);
				startService(i);
				ConnectScreen.this.finish();
			}
		}
	}
	
	/**
	 * Builds an open network (KeyMgmt.NONE) with the SSID in quotes, as WifiConfiguration requires
	 * for plain-text names. addNetwork returns the new network id, or -1 if adding fails.
	 */
	public void addNetwork() {
		WifiConfiguration wc = new WifiConfiguration();
		wc.SSID = "\"" + SSID + "\"";
		wc.hiddenSSID = false;
		wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		wc.status = WifiConfiguration.Status.ENABLED;
		
		int res = wifi.addNetwork(wc);
		Log.d("mivoria", "add Network returned " + res);
		// Passing true disables the other configured networks, so the device attempts this one.
		boolean b = wifi.enableNetwork(res, true);	
		Log.d("mivoria", "enableNetwork returned " + b);
	}
	
	/**
	 * Linear search over the configured networks for the quoted SSID; it stops at the first match
	 * and returns false when none matches.
	 */
	private boolean hasWlanConfigured() {
		List<WifiConfiguration> confs = wifi.getConfiguredNetworks();
		Iterator<WifiConfiguration> iter = confs.iterator();
		boolean has = false;
		while (iter.hasNext()) {
			WifiConfiguration wc = iter.next();
			if (wc.SSID.equals("\"" + SSID + "\"")) {
				has = true;
				break;
			}
		}
		return has;
	}
	
	/**
	 * Stored without quotes; each comparison with a WifiConfiguration or WifiInfo wraps it in
	 * quotes first.
	 */
	static final String SSID = "Litago";
	TextView connectText;
	ProgressBar progressBar;
	
	/**
	 * Kept as fields so that onPause unregisters exactly the instances onResume registered.
	 */
	WifiReceiverEnabled receiverWifiEnabled;
	WifiScanReceiver receiverWifiScan;
}
