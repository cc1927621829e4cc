package no.mivoria.android.litago;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.facebook.android.Facebook;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;

import gameserver.GameServer;

/**
 * Plays Android's part where Robolectric does not: hands each started service intent to one
 * MivoriaService (a new one after it stopped itself), builds each started activity from its
 * intent (pausing and stopping the one it covers), sends the Wi-Fi broadcasts and accelerometer
 * readings a device would, and idles the main looper. Runs the game-server stand-in.
 */
class Host implements Closeable {
	final Application app = RuntimeEnvironment.getApplication();
	final WifiManager wifi = app.getSystemService(WifiManager.class);
	final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	GameServer server;
	/** Every activity intent the app started, in order, including those for other apps. */
	final List<Intent> started = new ArrayList<Intent>();
	ActivityController<? extends Activity> top;
	MivoriaService service;
	int startId;

	Host() throws IOException {
		server = new GameServer();
		MivoriaService.facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
	}

	/** Starts the app as the launcher does. */
	Host launch() {
		open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ServiceStartActivity.class));
		pump();
		return this;
	}

	/** Hands on what the app started until nothing is left. */
	void pump() {
		boolean more = true;
		while (more) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent i = shadowOf(app).getNextStartedService();
			if (i != null) {
				if (service == null || shadowOf(service).isStoppedBySelf()) {
					service = Robolectric.setupService(MivoriaService.class);
				}
				service.onStartCommand(i, 0, ++startId);
			}
			// Robolectric hands the latest activity first; Android starts them in order.
			List<Intent> activities = new ArrayList<Intent>();
			for (Intent a; (a = shadowOf(app).getNextStartedActivity()) != null;) {
				activities.add(0, a);
			}
			activities.forEach(this::open);
			more = i != null || !activities.isEmpty();
		}
	}

	private void open(Intent intent) {
		started.add(intent);
		if (intent.getComponent() == null) {
			return; // for another app, such as a video viewer
		}
		if (top != null) {
			top.pause().stop();
		}
		try {
			top = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		System.out.println("Screen: " + top.get().getClass().getSimpleName());
	}

	@SuppressWarnings("unchecked")
	<T extends Activity> T top(Class<T> screen) {
		assertTrue("showing " + top.get().getClass().getSimpleName(), screen.isInstance(top.get()));
		return (T) top.get();
	}

	/** Pumps until done holds, for at most the given seconds. */
	void await(int seconds, BooleanSupplier done) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			pump();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		pump();
		assertTrue(done.getAsBoolean());
	}

	void await(BooleanSupplier done) {
		await(10, done);
	}

	/**
	 * Wi-Fi comes on and a scan finds the given networks; when a network is configured, the
	 * device joins it.
	 */
	void wifi(String... inRange) {
		shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
		broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String ssid : inRange) {
			results.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", "[ESS]", -50, 2412));
		}
		shadowOf(wifi).setScanResults(results);
		broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		if (!wifi.getConfiguredNetworks().isEmpty()) {
			join(wifi.getConfiguredNetworks().get(0).SSID.replace("\"", ""));
		}
	}

	/** The device is on the given network and says so, delivered as Robolectric delivers it. */
	void join(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wifi).setConnectionInfo(info);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
		pump();
	}

	/**
	 * As Android delivers a broadcast: once to each receiver registered for it, and not to one
	 * that was unregistered before its turn came.
	 */
	private void broadcast(Intent intent) {
		Set<BroadcastReceiver> reached = new HashSet<BroadcastReceiver>();
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			if (w.intentFilter.hasAction(intent.getAction()) && reached.add(w.broadcastReceiver)
					&& shadowOf(app).getRegisteredReceivers().contains(w)) {
				w.broadcastReceiver.onReceive(w.context, intent);
				pump();
			}
		}
	}

	void tilt(float x, float y, float z) {
		shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, y, z})
						.setTimestamp(System.nanoTime()).build());
		pump();
	}

	/** Ends the connection quietly and stops the stand-in. */
	public void close() throws IOException {
		if (ServerConnection.instance != null) {
			ServerConnection.instance.disconnect();
			ServerConnection.instance = null;
		}
		server.close();
	}
}
