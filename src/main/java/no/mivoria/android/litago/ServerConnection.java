/*
 * Keeps one TCP connection to the host on port 1901 and exchanges length-prefixed protobuf
 * messages over it. The constructor starts a SocketDealer thread that retries the connect, then
 * reads ToClient messages and hands each to the MivoriaService. The public request methods build
 * ToServer messages stamped with clientId and write them through the same dealer. The
 * shouldBeConnected flag is shared by both sides: it turns true once the streams are open and
 * false on disconnect, and it decides whether a read failure is reported as a lost connection.
 */
package no.mivoria.android.litago;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import no.mivoria.protocol.client.ClientProtos.ControllerType;
import no.mivoria.protocol.client.ClientProtos.ToClient;
import no.mivoria.protocol.client.ClientProtos.ToServer;

public class ServerConnection {
	private class SocketDealer implements Runnable {
		Socket clientSocket;
		DataOutputStream toServerStream;
		DataInputStream fromServerStream;
		
		public void run() {
			try {
				clientSocket = new Socket();
				// The loop allows 30 attempt units. A timeout costs 10 (the x += 9 plus the loop
				// step), so three 10-second timeouts end it after about 30 seconds. Any other
				// failure costs 1 unit and waits a second.
				for (int x = 0; x < 30 && !clientSocket.isConnected(); x += 1) {
					try {
						clientSocket = new Socket();
						Log.d("mivoria","Retry " + x);
						clientSocket.connect( new InetSocketAddress(InetAddress.getByName(host),1901), 10000);
					} catch (SocketTimeoutException e) {
						e.printStackTrace();
						x += 9;
					} catch (UnknownHostException e) {
						e.printStackTrace();
						Thread.sleep(1000);
					} catch (SocketException e) {
						e.printStackTrace();
						Thread.sleep(1000);
					} catch (IOException e) {
						e.printStackTrace();
						Thread.sleep(1000);
					}
				}
				// When every attempt has failed, the service is told and run returns here, so it
				// never reaches the final disconnect.
				if(!clientSocket.isConnected()) {
					ms.notConnected();
					return;
				}
				Log.d("mivoria","Accepted connection");
				toServerStream = new DataOutputStream(clientSocket.getOutputStream());
				fromServerStream = new DataInputStream(clientSocket.getInputStream());

				shouldBeConnected = true;
				
				while(fromServerStream != null) {
					if(!shouldBeConnected) {
						break;
					}
					
					int len = fromServerStream.readInt();
					byte[] buffer = readMessage(len);
					ToClient tc = ToClient.parseFrom(buffer);
					if(tc.hasLogInResponse()) {
						// An id of 0 closes the connection, but the response is still stored and
						// passed to the service. The loop then ends because disconnect cleared
						// fromServerStream.
						if(tc.getLogInResponse().getId() == 0) {
							disconnect();
						}
						clientId = tc.getLogInResponse().getId();
					}
					receivedMessage(tc);
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
				ms.lostConnection();
			} catch (IOException e) {
				e.printStackTrace();
				// When disconnect closes the socket, the blocked read fails and lands here with
				// the flag already false. So only an unexpected drop is reported as lost.
				if(shouldBeConnected) {
					ms.lostConnection();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// This runs after every exit from the loop, including one already caused by
			// disconnect. On that repeat the null checks close nothing, though ms.disconnected()
			// is called again.
			try {
				disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Reads exactly len bytes in pieces of at most 8192; with full reads, len 20000 arrives as
		 * 8192, 8192 and 3616. A length of 0 gives an empty array. A negative length or an early
		 * end of stream throws, and run handles that as a dropped connection.
		 */
		private byte[] readMessage(int len) throws IOException {
			if (len < 0) {
				throw new IOException("Invalid message length: " + len);
			}
			byte[] chunk = new byte[8192];
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, chunk.length));
			int remaining = len;
			while (remaining > 0) {
				int n = fromServerStream.read(chunk, 0, Math.min(chunk.length, remaining));
				if (n < 0) {
					throw new EOFException();
				}
				out.write(chunk, 0, n);
				remaining -= n;
			}
			return out.toByteArray();
		}
		
		public void send(ToServer msg) throws IOException {
			byte[] buf = msg.toByteArray();
			// Uses the same length-prefix framing the reader expects. The stream is read once, as
			// the reader thread clears the field when an answer closes the connection.
			DataOutputStream out = toServerStream;
			out.writeInt(buf.length);
			out.write(buf);
			out.flush();
		}
		
		public void disconnect() {
			try {
				// The flag is cleared before closing, so the reader thread, whose read fails on
				// close, does not report a lost connection.
				ServerConnection.this.shouldBeConnected = false;
				ms.disconnected();
				if(toServerStream != null) toServerStream.close();
				if(fromServerStream != null) fromServerStream.close();
				if(clientSocket != null) clientSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			toServerStream = null;
			fromServerStream = null;
			clientSocket = null;
		}
		public boolean isConnected() {
			return shouldBeConnected;
		}
	}
	
	boolean shouldBeConnected = false;
	
	/**
	 * Stays zero until a login response arrives; every request except login carries it as its id.
	 */
	int clientId;
	MivoriaService ms;
	String host;
	SocketDealer sd;
	public static ServerConnection instance;
	
	public ServerConnection(String host, MivoriaService ms) {
		this.host = host;
		this.ms = ms;
		new Thread(sd = new SocketDealer()).start();
		instance = this;
	}
	
	public boolean isConnected() {
		return sd == null ? false : sd.isConnected();
	}
	
	void receivedMessage(ToClient tc) {
		ms.receivedMessage(tc);
	}
	
	public void login(String name, String email) throws IOException {
		ToServer ts = ToServer.newBuilder().setLogIn(ToServer.LogIn.newBuilder().setName(name).setEmail(email)).build();
		sd.send(ts);
	}
	
	/**
	 * Sends the pad position as two int values, x then y; sendAccelController uses the same layout
	 * with a third value.
	 */
	public void sendController(int x, int y) throws IOException {
		ToServer ts = ToServer.newBuilder().setId(clientId)
				.setControllerEvent(ToServer.ControllerEvent.newBuilder()
						.setType(ControllerType.DIRECTION_PAD)
						.addIntValues(x).addIntValues(y)).build();
		sd.send(ts);
	}
	
	public void sendAccelController(int x, int y, int z) throws IOException {
		ToServer ts = ToServer.newBuilder().setId(clientId)
				.setControllerEvent(ToServer.ControllerEvent.newBuilder()
						.setType(ControllerType.ACCELEROMETER)
						.addIntValues(x).addIntValues(y).addIntValues(z)).build();
		sd.send(ts);
	}
	
	public void disconnect() {
		sd.disconnect();
	}
	
	public void teamUp(int playerId) throws IOException{
		ToServer ts = ToServer.newBuilder().setId(clientId)
				.setTeamUpRequest(ToServer.TeamUpRequest.newBuilder()
						.setPlayerId(playerId)).build();
		sd.send(ts);
	}
	
	public void teamUpAccept(int pid) throws IOException {
		ToServer ts = ToServer.newBuilder().setId(clientId)
				.setTeamUpResponse(ToServer.TeamUpResponse.newBuilder()
						.setPlayerId(pid)
						.setStatus(ToServer.TeamUpResponse.Status.ACCEPTED)).build();
		sd.send(ts);
	}
	
	public void teamUpCancel(int pid) throws IOException {
		ToServer ts = ToServer.newBuilder().setId(clientId)
				.setTeamUpResponse(ToServer.TeamUpResponse.newBuilder()
						.setPlayerId(pid)
						.setStatus(ToServer.TeamUpResponse.Status.CANCELLED)).build();
		sd.send(ts);
	}
	
	public void teamUpDecline(int pid) throws IOException {
		ToServer ts = ToServer.newBuilder().setId(clientId)
				.setTeamUpResponse(ToServer.TeamUpResponse.newBuilder()
						.setPlayerId(pid)
						.setStatus(ToServer.TeamUpResponse.Status.CANCELLED)).build();
		sd.send(ts);
	}
	
	public void fetchHighscore() throws IOException {
		ToServer ts = ToServer.newBuilder().setId(clientId)
				.setGetHighscore(ToServer.GetHighscore.newBuilder()).build();
		sd.send(ts);
	}
}
