package no.mivoria.android.litago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiConfiguration;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import no.mivoria.protocol.client.ClientProtos.ToServer.LogIn;

/** One short test a job, through the app as it joins itself (../shared/JOBS.md numbers them). */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	@Test
	public void job1_launcherStartsServiceWhichShowsConnectScreen() {
		host.launch();
		assertTrue(host.service != null);
		ConnectScreen connect = host.top(ConnectScreen.class);
		assertEquals("Kobler til Litago-nettet …", connect.connectText.getText().toString());
		assertEquals(View.VISIBLE, connect.progressBar.getVisibility());
	}

	@Test
	public void job2_joinsLitagoThenLogsInAndResumesLastScreen() {
		host.launch().wifi("Kaffebar");
		host.top(NotConnectedScreen.class);
		assertTrue(host.wifi.getConfiguredNetworks().isEmpty());

		host.launch().wifi("Kaffebar", "Litago");
		assertEquals(1, host.wifi.getConfiguredNetworks().size());
		WifiConfiguration litago = host.wifi.getConfiguredNetworks().get(0);
		assertEquals("\"Litago\"", litago.SSID);
		assertEquals(Pair.create(litago.networkId, true), shadowOf(host.wifi).getLastEnabledNetwork());
		host.top(LoginScreen.class);
		host.await(() -> host.server.phones.size() == 1);

		host.launch();
		host.top(LoginScreen.class);
	}

	@Test
	public void job3_offlineLoginSendsNickAndEmailUnderWakeLock() {
		LoginOfflineScreen form = offlineForm();
		form.nickEdit.setText("ab");
		form.emailEdit.requestFocus();
		form.loginButton.performClick();
		host.pump();
		assertTrue(form.nickEdit.isFocused());
		assertNull(ShadowPowerManager.getLatestWakeLock());

		login(form);
		LogIn sent = host.server.received.get(0).getLogIn();
		assertEquals("Kari", sent.getName());
		assertEquals("kari@example.no", sent.getEmail());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		host.await(() -> form.isFinishing());
		assertEquals("Kari", host.top(WaitingForPairingScreen.class).nickTextView.getText().toString());
	}

	@Test
	public void job4_facebookLoginUsesSignedInProfileOrShowsError() {
		host.launch().wifi("Litago");
		LoginScreen login = host.top(LoginScreen.class);
		login.loginFacebookButton.performClick();
		host.pump();
		assertEquals("Feil ved Facebook innlogging.", login.errorTV.getText().toString());
		assertFalse(login.isFinishing());

		MivoriaService.facebook.signIn("Ola Nordmann", "ola@example.no");
		login.loginFacebookButton.performClick();
		host.await(() -> host.top.get() instanceof WaitingForPairingScreen);
		assertEquals(1, host.server.received.size());
		assertEquals("Ola Nordmann", host.server.received.get(0).getLogIn().getName());
		assertEquals("ola@example.no", host.server.received.get(0).getLogIn().getEmail());
		assertTrue(login.isFinishing());
	}

	@Test
	public void job13_lostConnectionShowsScreenReleasesWakeLockAndStops() throws Exception {
		loggedIn();
		MivoriaService service = host.service;
		host.server.dropPhones();
		host.await(() -> host.top.get() instanceof LostConnectionScreen);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shadowOf(service).isStoppedBySelf());
		host.launch();
		host.top(ConnectScreen.class);
	}

	@Test
	public void job13_loginAnsweredWithIdZeroClosesQuietly() {
		host.server.nextId = 0;
		LoginOfflineScreen form = offlineForm();
		login(form);
		host.await(() -> form.isFinishing() && shadowOf(host.service).isStoppedBySelf());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertSame(form, host.top.get());
	}

	@Test
	public void job14_noServerShowsNotConnectedScreen() throws Exception {
		host.server.close();
		host.launch().wifi("Litago");
		host.await(60, () -> host.top.get() instanceof NotConnectedScreen);
	}

	private LoginOfflineScreen offlineForm() {
		host.launch().wifi("Litago");
		host.top(LoginScreen.class).loginButton.performClick();
		host.pump();
		return host.top(LoginOfflineScreen.class);
	}

	private void login(LoginOfflineScreen form) {
		form.nickEdit.setText("Kari");
		form.emailEdit.setText("kari@example.no");
		form.loginButton.performClick();
		host.await(() -> !host.server.received.isEmpty());
	}

	/** Logs Kari in offline; the stand-in answers with the lobby. */
	private void loggedIn() {
		login(offlineForm());
		host.await(() -> host.top.get() instanceof WaitingForPairingScreen);
	}
}
