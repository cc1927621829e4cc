/*
 * Checks ServerConnection's reading of frames over a real loopback socket. The test plays the
 * server: it accepts the connection that a new ServerConnection opens, writes one very long
 * ToClient frame and expects the matching screen intent carrying the whole text, then writes a
 * negative length and expects the lost-connection screen and the service to stop itself.
 */
package no.mivoria.android.litago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import no.mivoria.protocol.client.ClientProtos.ToClient;

/** The framing every job rests on: a 4-byte length, then that many protobuf bytes. */
@RunWith(RobolectricTestRunner.class)
public class ServerConnectionTest {
	@Test
	public void longFrameArrivesWholeAndNegativeLengthLosesConnection() throws Exception {
		try (ServerSocket server = new ServerSocket(1901, 1, InetAddress.getLoopbackAddress())) {
			MivoriaService service = Robolectric.setupService(MivoriaService.class);
			service.setConnection(new ServerConnection(MivoriaService.IP, service));
			Socket phone = server.accept();
			DataOutputStream out = new DataOutputStream(phone.getOutputStream());
			// 20,000 characters, so the frame is far longer than its 4-byte header.
			String text = "1234567890".repeat(2000);
			byte[] frame = ToClient.newBuilder().setScreen(ToClient.Screen.HIGHSCORE)
					.setShowPlayerInfo(ToClient.ShowPlayerInfo.newBuilder().setDisplayText(text)).build().toByteArray();
			// DataOutputStream.writeInt writes the length as 4 big-endian bytes.
			out.writeInt(frame.length);
			out.write(frame);
			Intent shown = nextStarted();
			assertEquals(HighscoreScreen.class.getName(), shown.getComponent().getClassName());
			// The full text arrives as the "ID" extra, so none of the frame was lost.
			assertEquals(text, shown.getStringExtra("ID"));

			// A length of -1 ends the connection.
			out.writeInt(-1);
			assertEquals(LostConnectionScreen.class.getName(), nextStarted().getComponent().getClassName());
			assertTrue(shadowOf(service).isStoppedBySelf());
		}
	}

	private static Intent nextStarted() throws InterruptedException {
		// The connection reads on another thread, so this polls 500 times at 10 ms, about five
		// seconds, before failing.
		for (int i = 0; i < 500; i++) {
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (started != null) {
				return started;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no screen started");
	}
}
