/*
 * Stand-in for the game server, not the real game: it listens on port 1901 of this machine and
 * speaks the app's framing (a 4-byte big-endian length, then the protobuf bytes). It keeps every
 * ToServer it receives, answers LogIn with a LogInResponse carrying the next id and the LOBBY
 * screen (an id of 0 refuses the login, so no lobby follows), answers GetHighscore with the rows it
 * holds, and sends any ToClient that a run or test gives it.
 */
package gameserver;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import no.mivoria.protocol.client.ClientProtos.ToClient;
import no.mivoria.protocol.client.ClientProtos.ToServer;

public class GameServer implements Closeable {
	public final List<ToServer> received = new CopyOnWriteArrayList<ToServer>();
	public final List<String> highscores = new CopyOnWriteArrayList<String>();
	public final List<Socket> phones = new CopyOnWriteArrayList<Socket>();
	/** The id the next login gets; each login counts it up, and 0 stays 0. */
	public volatile int nextId = 1;
	private final ServerSocket server = new ServerSocket();

	public GameServer() throws IOException {
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1901));
		daemon(new Runnable() {
			public void run() {
				accept();
			}
		});
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "game-server");
		t.setDaemon(true);
		t.start();
	}

	private void accept() {
		try {
			while (true) {
				final Socket phone = server.accept();
				phones.add(phone);
				daemon(new Runnable() {
					public void run() {
						serve(phone);
					}
				});
			}
		} catch (IOException closed) {
			// The server was closed.
		}
	}

	private void serve(Socket phone) {
		try {
			DataInputStream in = new DataInputStream(phone.getInputStream());
			while (true) {
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				ToServer ts = ToServer.parseFrom(frame);
				received.add(ts);
				if (ts.hasLogIn()) {
					int id = nextId == 0 ? 0 : nextId++;
					ToClient.Builder answer = ToClient.newBuilder()
							.setLogInResponse(ToClient.LogInResponse.newBuilder().setId(id));
					if (id != 0) {
						answer.setScreen(ToClient.Screen.LOBBY);
					}
					send(phone, answer.build());
				}
				if (ts.hasGetHighscore()) {
					send(phone, ToClient.newBuilder()
							.setHighscore(ToClient.Highscore.newBuilder().addAllScores(highscores)).build());
				}
			}
		} catch (IOException ended) {
			phones.remove(phone);
		}
	}

	/** Sends tc to every connected phone. */
	public void send(ToClient tc) throws IOException {
		for (Socket phone : phones) {
			send(phone, tc);
		}
	}

	private static void send(Socket phone, ToClient tc) throws IOException {
		byte[] b = tc.toByteArray();
		synchronized (phone) {
			DataOutputStream out = new DataOutputStream(phone.getOutputStream());
			out.writeInt(b.length);
			out.write(b);
			out.flush();
		}
	}

	/** Closes every phone's socket, as a server that goes away. */
	public void dropPhones() throws IOException {
		for (Socket phone : phones) {
			phone.close();
		}
	}

	public void close() throws IOException {
		server.close();
		dropPhones();
	}
}
