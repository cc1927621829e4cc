/*
 * Drives the app through Host. Each test launches it, feeds it Wi-Fi broadcasts and accelerometer
 * readings, has GameServer send ToClient messages, and then checks the top activity, the messages
 * the server received, wake locks and whether the service stopped itself. The helpers build on
 * each other: offlineForm reaches the offline login form with "Litago" in range, login submits it
 * and waits for the first message, loggedIn then waits for the pairing screen and its highscore
 * list, and show sends one message and waits for the screen it asks for.
 */
package no.mivoria.android.litago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import gameserver.GameServer;

import no.mivoria.protocol.client.ClientProtos.ControllerType;
import no.mivoria.protocol.client.ClientProtos.ToClient;
import no.mivoria.protocol.client.ClientProtos.ToClient.AddToLobby;
import no.mivoria.protocol.client.ClientProtos.ToClient.RemoveFromLobby;
import no.mivoria.protocol.client.ClientProtos.ToClient.Screen;
import no.mivoria.protocol.client.ClientProtos.ToClient.TeamUpRequest;
import no.mivoria.protocol.client.ClientProtos.ToServer;
import no.mivoria.protocol.client.ClientProtos.ToServer.LogIn;
import no.mivoria.protocol.client.ClientProtos.ToServer.TeamUpResponse;
import no.mivoria.protocol.client.ClientProtos.ToServer.TeamUpResponse.Status;

/** One short test a job, through the app as it joins itself (../shared/JOBS.md numbers them). */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	/**
	 * Rebuilt for every test, so server state, activities and the started-intent log never carry
	 * from one test to the next.
	 */
	Host host;

	@Before
	public void setUp() throws Exception {
		// The constructor also installs a new Facebook object with nobody signed in, so a signIn
		// in one test does not reach the next.
		host = new Host();
	}

	@After
	public void tearDown() throws Exception {
		// Clears the static ServerConnection.instance as well; without that the next test would
		// start with the previous test's connection.
		host.close();
	}

	@Test
	public void job1_launcherStartsServiceWhichShowsConnectScreen() {
		// With no Wi-Fi broadcast yet, pumping leaves the app on its first screen, still
		// connecting.
		host.launch();
		assertTrue(host.service != null);
		ConnectScreen connect = host.top(ConnectScreen.class);
		assertEquals("Kobler til Litago-nettet …", connect.connectText.getText().toString());
		assertEquals(View.VISIBLE, connect.progressBar.getVisibility());
	}

	@Test
	public void job2_joinsLitagoThenLogsInAndResumesLastScreen() {
		// Joining a network other than Litago before any scan leaves the app on the connect
		// screen.
		host.launch().join("Kaffebar");
		host.top(ConnectScreen.class);
		// A scan that finds only that network leads to NotConnectedScreen and configures nothing,
		// so wifi() joins nothing.
		host.wifi("Kaffebar");
		host.top(NotConnectedScreen.class);
		assertTrue(host.wifi.getConfiguredNetworks().isEmpty());

		// With Litago in range the app configures that one network. Because the configured list is
		// no longer empty, wifi() then joins it.
		host.launch().wifi("Kaffebar", "Litago");
		assertEquals(1, host.wifi.getConfiguredNetworks().size());
		WifiConfiguration litago = host.wifi.getConfiguredNetworks().get(0);
		assertEquals("\"Litago\"", litago.SSID);
		// The pair is the id passed to WifiManager.enableNetwork and its disableOthers flag.
		assertEquals(Pair.create(litago.networkId, true), shadowOf(host.wifi).getLastEnabledNetwork());
		host.top(LoginScreen.class);
		// Several broadcasts reach the app on the way in, yet the login screen is opened once;
		// filterEquals ignores extras, so this counts every intent for that class.
		assertEquals(1, host.started.stream().filter(new Intent(host.app, LoginScreen.class)::filterEquals).count());
		// One phone on the server means the connection is up before the relaunch.
		host.await(() -> host.server.phones.size() == 1);

		// Once connected, a launcher start shows the login screen again instead of the connect
		// screen.
		host.launch();
		host.top(LoginScreen.class);
	}

	@Test
	public void job3_offlineLoginSendsNickAndEmailUnderWakeLock() {
		LoginOfflineScreen form = offlineForm();
		// Nick "ab" with an empty email: the click keeps focus on the nick field and takes no wake
		// lock, so nothing is sent.
		form.nickEdit.setText("ab");
		form.emailEdit.requestFocus();
		form.loginButton.performClick();
		host.pump();
		assertTrue(form.nickEdit.isFocused());
		assertNull(ShadowPowerManager.getLatestWakeLock());

		login(form);
		// The LogIn is the first and only message the server has at this point, since login waits
		// for the list to become non-empty.
		LogIn sent = host.server.received.get(0).getLogIn();
		assertEquals("Kari", sent.getName());
		assertEquals("kari@example.no", sent.getEmail());
		// The wake lock is taken at login and is still held once the message has gone.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		host.await(() -> form.isFinishing());
		assertEquals("Kari", host.top(WaitingForPairingScreen.class).nickTextView.getText().toString());
	}

	@Test
	public void job3_offlineLoginWaitsForASlowServerWithoutHoldingUpTheScreens() throws Exception {
		host.server.close();
		LoginOfflineScreen form = offlineForm();
		form.nickEdit.setText("Kari");
		form.loginButton.performClick();
		host.pump();
		// Kept so the test can check later that the first login's lock is released as well, not
		// only the latest one.
		WakeLock first = ShadowPowerManager.getLatestWakeLock();
		// The player leaves the waiting form, comes back to it and logs in again.
		LoginOfflineScreen again = host.launch().top(LoginOfflineScreen.class);
		again.nickEdit.setText("Kari");
		again.loginButton.performClick();
		host.pump();
		host.server = new GameServer();
		// Both logins get the lobby, and each lobby screen asks for the highscores.
		host.await(() -> host.server.received.stream().filter(ToServer::hasGetHighscore).count() == 2);
		assertTrue(again.isFinishing());
		host.server.dropPhones();
		// Dropping the phones ends both connections; the first lock must then be released too.
		host.await(() -> !first.isHeld());
	}

	@Test
	public void job4_facebookLoginUsesSignedInProfileOrShowsError() {
		host.launch().wifi("Litago");
		LoginScreen login = host.top(LoginScreen.class);
		// Nobody is signed in yet, so the profile request answers an error object and the error
		// text appears.
		login.loginFacebookButton.performClick();
		host.pump();
		assertEquals("Feil ved Facebook innlogging.", login.errorTV.getText().toString());
		MivoriaService.facebook.signIn("Ola Nordmann", null);
		// Cleared so the next assertion sees a new error and not the one left from the first
		// click.
		login.errorTV.setText("");
		login.loginFacebookButton.performClick();
		host.pump();
		// A profile with no email is refused in the same way, and the login screen stays open.
		assertEquals("Feil ved Facebook innlogging.", login.errorTV.getText().toString());
		assertFalse(login.isFinishing());

		MivoriaService.facebook.signIn("Ola Nordmann", "ola@example.no");
		login.loginFacebookButton.performClick();
		// With name and email the screen moves to pairing after sending exactly one LogIn that
		// carries both.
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
		// Dropping the phone makes the app show LostConnectionScreen, release the wake lock and
		// stop the service.
		host.server.dropPhones();
		host.await(() -> host.top.get() instanceof LostConnectionScreen);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Host.pump builds a new service because the old one stopped itself, so the app starts
		// from the connect screen.
		host.launch();
		host.top(ConnectScreen.class);
	}

	@Test
	public void job13_loginAnsweredWithIdZeroClosesQuietly() {
		// The server answers the login with id 0.
		host.server.nextId = 0;
		LoginOfflineScreen form = offlineForm();
		login(form);
		host.await(() -> form.isFinishing() && shadowOf(host.service).isStoppedBySelf());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The form finishes and the service stops, but no other screen is opened, so the finished
		// form is still Host's top.
		assertSame(form, host.top.get());
	}

	@Test
	public void job14_noServerShowsNotConnectedScreen() throws Exception {
		host.server.close();
		host.launch().wifi("Litago");
		// Waits up to 60 seconds instead of the default 10 for the app to give up on the closed
		// server.
		host.await(60, () -> host.top.get() instanceof NotConnectedScreen);
	}

	@Test
	public void job5_pairingShowsNickRideAnimationAndHighscores() {
		// Ten lines, tab-separated, with seconds 12 to 21.
		for (int seconds = 12; seconds < 22; seconds++) {
			host.server.highscores.add("Kari\tNordmann\t" + seconds);
		}
		List<String> calls = new ArrayList<String>();
		// The proxy records each lifecycle callback as "method ActivityName". Every callback
		// returns void, so returning null is enough.
		host.app.registerActivityLifecycleCallbacks((ActivityLifecycleCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
					calls.add(method.getName() + " " + args[0].getClass().getSimpleName());
					return null;
				}));
		loggedIn();
		WaitingForPairingScreen pairing = host.top(WaitingForPairingScreen.class);
		// Started and resumed exactly once each: the pairing screen is not opened twice during
		// login.
		assertEquals(1, Collections.frequency(calls, "onActivityStarted WaitingForPairingScreen"));
		assertEquals(1, Collections.frequency(calls, "onActivityResumed WaitingForPairingScreen"));
		assertEquals("Kari", pairing.nickTextView.getText().toString());
		host.await(() -> pairing.lv.getAdapter() != null);
		View row = pairing.lv.getAdapter().getView(0, null, pairing.lv);
		// Row 0 shows rank " 1." padded to the width of "10.", the two name fields on two lines,
		// and "12 sek".
		assertEquals(" 1.", text(row, R.id.highscore_item_textLeft));
		assertEquals("Kari\nNordmann", text(row, R.id.highscore_item_textMiddle));
		assertEquals("12 sek", text(row, R.id.highscore_item_textRight));
		assertEquals("10.", text(pairing.lv.getAdapter().getView(9, null, pairing.lv), R.id.highscore_item_textLeft));
		// The animation moves on within 3 seconds to its second frame, then to its third.
		host.await(3, () -> "Bukk / spinn".equals(pairing.animationDescText.getText().toString()));
		assertEquals(R.drawable.a2, shadowOf(pairing.animationImage.getDrawable()).getCreatedFromResId());
		host.await(3, () -> "Spinn".equals(pairing.animationDescText.getText().toString()));
		assertEquals(R.drawable.a3, shadowOf(pairing.animationImage.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void job6_lobbyListsPlayersAndTeamsUp() throws Exception {
		loggedIn();
		LobbyScreen lobby = show(ToClient.newBuilder().setScreen(Screen.TEAM_UP), LobbyScreen.class);
		// Player 7 comes with two image bytes and player 8 without any; then 8 is removed.
		host.server.send(ToClient.newBuilder()
				.addAddToLobby(AddToLobby.newBuilder().setPlayerId(7).setPlayerName("Ola").setImage(ByteString.copyFrom(new byte[] {1, 2})))
				.addAddToLobby(AddToLobby.newBuilder().setPlayerId(8).setPlayerName("Per")).build());
		host.await(() -> lobby.lobbyGrid.getCount() == 2);
		host.server.send(ToClient.newBuilder().addRemoveFromLobby(RemoveFromLobby.newBuilder().setPlayerId(8)).build());
		host.await(() -> lobby.lobbyGrid.getCount() == 1);
		View ola = lobby.pa.getView(0, null, lobby.lobbyGrid);
		assertEquals("Ola", text(ola, R.id.playerTextView));
		// The decoded image bytes give the cell a drawable.
		assertNotNull(((ImageView) ola.findViewById(R.id.playerImage)).getDrawable());

		// The item id comes from PlayerAdapter.getItemId, which is the player id (7), and that id
		// goes into the TeamUpRequest.
		lobby.lobbyGrid.performItemClick(ola, 0, lobby.lobbyGrid.getItemIdAtPosition(0));
		host.pump();
		assertEquals(7, lastSent(ToServer::hasTeamUpRequest).getTeamUpRequest().getPlayerId());
		// The dialog that waits for player 7's answer.
		AlertDialog waiting = ShadowAlertDialog.getLatestAlertDialog();
		// Ane challenges while Ola's answer is awaited: each dialog keeps its own player.
		AlertDialog asked = challenged(waiting);
		assertEquals("Spiller Ane utfordrer deg, akseptere utfordringen?", shadowOf(asked).getMessage().toString());
		// Cancelling the waiting dialog answers for 7 and declining the challenge answers for 9;
		// each dialog keeps its own player.
		waiting.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		host.pump();
		assertEquals(Status.CANCELLED, lastSent(ts -> ts.getTeamUpResponse().getPlayerId() == 7).getTeamUpResponse().getStatus());
		asked.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.pump();
		assertEquals(Status.CANCELLED, lastSent(ts -> ts.getTeamUpResponse().getPlayerId() == 9).getTeamUpResponse().getStatus());

		// Clicking with id 7 given directly sends a new request.
		lobby.lobbyGrid.performItemClick(ola, 0, 7);
		host.pump();
		AlertDialog waitingAgain = ShadowAlertDialog.getLatestAlertDialog();
		AlertDialog askedAgain = challenged(waitingAgain);
		host.server.send(teamUp(7, TeamUpRequest.Type.ACCEPTED));
		// ACCEPTED from 7 closes only the waiting dialog; the challenge from 9 stays open, and
		// accepting it answers 9.
		host.await(() -> !waitingAgain.isShowing());
		assertTrue(askedAgain.isShowing());
		askedAgain.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
		assertEquals(Status.ACCEPTED, lastSent(ts -> ts.getTeamUpResponse().getPlayerId() == 9).getTeamUpResponse().getStatus());
	}

	/** Ane (9) asks to team up, and her dialog opens over the one given. */
	private AlertDialog challenged(AlertDialog over) throws IOException {
		host.server.send(teamUp(9, TeamUpRequest.Type.ASK));
		// Waits until a newer dialog than the one given has opened.
		host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != over);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static ToClient teamUp(int player, TeamUpRequest.Type type) {
		// Builds the request from player 9 (or 7) with the given type; the name is the same for
		// both.
		return ToClient.newBuilder().setTeamUpRequest(TeamUpRequest.newBuilder().setPlayerId(player).setPlayerName("Ane").setType(type)).build();
	}

	@Test
	public void job7_votingShowsWaitingScreenThatAsksWhenStartedWithIdZero() throws Exception {
		loggedIn();
		// A voting screen opened by the server shows no dialog.
		show(ToClient.newBuilder().setScreen(Screen.VOTING), WaitingScreen.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Built outside Host, so Host's top stays the same. With extra ID 0 it asks whether the
		// player is ready, and the neutral button closes the dialog.
		Robolectric.buildActivity(WaitingScreen.class, new Intent(host.app, WaitingScreen.class).putExtra("ID", 0)).setup();
		AlertDialog ready = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Er du klar?", shadowOf(ready).getMessage().toString());
		ready.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		host.pump();
		assertFalse(ready.isShowing());
	}

	@Test
	public void job8_getReadyPreviewsTiltForRoleOneOnly() throws Exception {
		loggedIn();
		GameWaitScreen preview = show(role(1).setScreen(Screen.WAIT_GETREADY), GameWaitScreen.class);
		int sent = host.server.received.size();
		// Tilt (0, -2.5, 2.5) picks band c9 without vibrating.
		host.tilt(0f, -2.5f, 2.5f);
		assertEquals(R.drawable.c9, shadowOf(preview.controlImage.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.controlprecap, shadowOf(preview.controlCaptionImage.getDrawable()).getCreatedFromResId());
		assertFalse(shadowOf(host.app.getSystemService(Vibrator.class)).isVibrating());
		// Role 2 gets RiderScreen for the same screen message.
		show(role(2).setScreen(Screen.WAIT_GETREADY), RiderScreen.class);
		assertEquals(sent, host.server.received.size());
	}

	@Test
	public void job9_rideSendsAccelerometerReadingsForRoleOne() throws Exception {
		loggedIn();
		GameScreen game = show(role(1).setScreen(Screen.GAME), GameScreen.class);
		// Role 1 in the game vibrates.
		assertTrue(shadowOf(host.app.getSystemService(Vibrator.class)).isVibrating());
		// Tilt (2.5, 0, -2.5) is sent as ints 2500, 0, 2500: the values are times 1000, with z's
		// sign flipped, and the message carries id 1.
		host.tilt(2.5f, 0f, -2.5f);
		assertEquals(R.drawable.c6, shadowOf(game.controlImage.getDrawable()).getCreatedFromResId());
		ToServer reading = lastSent(ts -> ts.getControllerEvent().getType() == ControllerType.ACCELEROMETER);
		assertEquals(1, reading.getId());
		assertEquals(List.of(2500, 0, 2500), reading.getControllerEvent().getIntValuesList());

		// The direction pad values go out unscaled as 3, -2.
		ServerConnection.instance.sendController(3, -2);
		assertEquals(List.of(3, -2), lastSent(ts -> ts.hasControllerEvent()
				&& ts.getControllerEvent().getType() == ControllerType.DIRECTION_PAD).getControllerEvent().getIntValuesList());
		// Role 0 in the game gets RiderScreen.
		show(role(0).setScreen(Screen.GAME), RiderScreen.class);
	}

	@Test
	public void rideTiltPicksOneOfNineBands() throws Exception {
		loggedIn();
		GameScreen game = show(role(1).setScreen(Screen.GAME), GameScreen.class);
		// x stays 1: spin follows z and buck follows -y, each split in three at 0.3 rad.
		float[][] readings = {{0, 1}, {-1, 1}, {1, 1}, {1, 0}, {1, -1}, {-1, -1}, {-1, 0}, {0, -1}, {0, 0}};
		int[] bands = {R.drawable.c2, R.drawable.c9, R.drawable.c3, R.drawable.c4, R.drawable.c5, R.drawable.c7,
				R.drawable.c8, R.drawable.c6, R.drawable.c1};
		for (int i = 0; i < bands.length; i++) {
			// Reading i gives bands[i]. For example {0, 0} gives c1 and {0, 1} gives c2.
			host.tilt(1f, readings[i][0], readings[i][1]);
			assertEquals("reading " + i, bands[i], shadowOf(game.controlImage.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void job10_resultShowsTextAndListLogsOutSharesAndRetries() throws Exception {
		host.server.highscores.add("Kari\tNordmann\t12");
		loggedIn();
		MivoriaService service = host.service;
		// The display text of ShowPlayerInfo is shown as the result.
		HighscoreScreen result = show(info("Du red i 12 sekunder").setScreen(Screen.HIGHSCORE), HighscoreScreen.class);
		assertEquals("Du red i 12 sekunder", result.result.getText().toString());
		// The result screen makes the service stop itself.
		host.await(() -> shadowOf(service).isStoppedBySelf());
		assertEquals(1, result.lv.getAdapter().getCount());

		MivoriaService.facebook.signIn("Kari Nordmann", "kari@example.no");
		// Sharing with a signed-in profile logs the feed parameters, which hold the result text,
		// and leaves the button enabled.
		result.postFb.performClick();
		host.pump();
		assertTrue(result.postFb.isEnabled());
		assertTrue(ShadowLog.getLogsForTag("Facebook").get(0).msg.contains("Du red i 12 sekunder"));

		// The connection in use before retry; retry must open the login screen and make a new one
		// that connects.
		ServerConnection loggedOut = ServerConnection.instance;
		result.retryButton.performClick();
		host.pump();
		host.top(LoginScreen.class);
		host.await(() -> ServerConnection.instance != loggedOut && ServerConnection.instance.isConnected());
	}

	@Test
	public void job11_uploadingListsHighscoresAndStaysLoggedIn() throws Exception {
		host.server.highscores.add("Kari\tNordmann\t12");
		loggedIn();
		// Unlike the result and uploaded screens, this screen keeps the service running.
		YoutubeUploadingScreen uploading = show(info("").setScreen(Screen.YOUTUBE_UPLOADING), YoutubeUploadingScreen.class);
		host.await(() -> uploading.lv.getAdapter() != null);
		assertEquals(1, uploading.lv.getAdapter().getCount());
		assertFalse(shadowOf(host.service).isStoppedBySelf());
	}

	@Test
	public void job12_uploadedOpensAndSharesLinkThenLogsOut() throws Exception {
		host.server.highscores.add("Kari\tNordmann\t12");
		loggedIn();
		MivoriaService service = host.service;
		String link = "https://video.example/watch?v=42";
		// The link comes in as the display text.
		YoutubeUploadedScreen uploaded = show(info(link).setScreen(Screen.YOUTUBE_UPLOADED), YoutubeUploadedScreen.class);
		host.await(() -> shadowOf(service).isStoppedBySelf());
		assertEquals(1, uploaded.lv.getAdapter().getCount());

		uploaded.watchMovie.performClick();
		host.pump();
		// The view intent has no component, so Host records it but does not build an activity.
		Intent view = host.started.get(host.started.size() - 1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(link, view.getDataString());

		uploaded.shareFacebook.performClick();
		host.pump();
		// With nobody signed in the feed dialog is cancelled, which gives this message and keeps
		// the button enabled.
		assertEquals("Utleggelse avbrutt.", uploaded.errorTV.getText().toString());
		assertTrue(uploaded.shareFacebook.isEnabled());
		MivoriaService.facebook.signIn("Kari Nordmann", "kari@example.no");
		uploaded.shareFacebook.performClick();
		host.pump();
		// Index 1 is this call's log line; index 0 is the cancelled attempt, which Facebook.dialog
		// logs as well.
		assertTrue(ShadowLog.getLogsForTag("Facebook").get(1).msg.contains(link));
	}

	private static ToClient.Builder role(int type) {
		// Returns the builder unbuilt so the caller can add the screen.
		return ToClient.newBuilder().setRole(ToClient.Role.newBuilder().setType(type));
	}

	private static ToClient.Builder info(String text) {
		return ToClient.newBuilder().setShowPlayerInfo(ToClient.ShowPlayerInfo.newBuilder().setDisplayText(text));
	}

	/** The stand-in sends tc, and the screen it asks for opens. */
	private <T extends Activity> T show(ToClient.Builder tc, Class<T> screen) throws IOException {
		host.server.send(tc.build());
		// Uses the default 10 seconds.
		host.await(() -> screen.isInstance(host.top.get()));
		return host.top(screen);
	}

	/** Waits until the last message the stand-in received is the one looked for. */
	private ToServer lastSent(Predicate<ToServer> wanted) {
		List<ToServer> received = host.server.received;
		// Tests only the newest message on each pump, so the server must already have received
		// one, or get(-1) throws. A predicate that reads a missing field gets its default (id 0)
		// and simply fails until the right message arrives.
		host.await(() -> wanted.test(received.get(received.size() - 1)));
		return received.get(received.size() - 1);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private LoginOfflineScreen offlineForm() {
		// Launches with Litago in range, which joins and shows the login screen.
		host.launch().wifi("Litago");
		host.top(LoginScreen.class).loginButton.performClick();
		host.pump();
		return host.top(LoginOfflineScreen.class);
	}

	private void login(LoginOfflineScreen form) {
		form.nickEdit.setText("Kari");
		form.emailEdit.setText("kari@example.no");
		form.loginButton.performClick();
		// Returns once the server has any message, which is the LogIn.
		host.await(() -> !host.server.received.isEmpty());
	}

	/** Logs Kari in offline; the stand-in answers with the lobby. */
	private void loggedIn() {
		// host.top asserts inside the next wait, so a different screen opening before the list
		// would fail the test.
		login(offlineForm());
		host.await(() -> host.top.get() instanceof WaitingForPairingScreen);
		// The list the pairing screen asked for comes before the server's next screen.
		host.await(() -> host.top(WaitingForPairingScreen.class).lv.getAdapter() != null);
	}
}
