/*
 * Started service that drives the client. Screens send it intents whose action string picks a
 * branch in onStartCommand. From there it opens the next activity, owns the ServerConnection and
 * stores the screens' reply Messengers. receivedMessage turns each ToClient message into Messenger
 * messages for the login, lobby and highscore screens, and into the next activity to launch.
 * lastIntent keeps the last launched screen so ACTION_RESUME can reopen it; when it is null the
 * flow restarts at ConnectScreen. A wake lock is held from offline login until disconnected runs.
 */
package no.mivoria.android.litago;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.facebook.android.Facebook;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import no.mivoria.android.lobby.Player;
import no.mivoria.protocol.client.ClientProtos;

public class MivoriaService extends Service {
	/**
	 * started is set by the first onStartCommand, which always opens ConnectScreen.
	 */
	boolean started = false;
	int startedFirstId = -1;
	private PowerManager.WakeLock wl;

	public static final String ACTION_WLAN_CONNECTED = "mivoria://wlan/connected";
	public static final String ACTION_EXIT = "mivoria://logout";
	public static final String ACTION_RESUME = "mivoria://resume";
	public static final String ACTION_LOGIN_OFFLINE = "mivoria://login/offline";
	public static final String ACTION_SHOW_OFFLINE_LOGIN = "mivoria://login/show_offline";
	public static final String ACTION_LOGIN_FACEBOOK = "mivoria://login/facebook";
	public static final String ACTION_CONNECTION_CONNECTED = "mivoria://login/ready";
	public static final String ACTION_REGISTER_LOBBY = "mivoria://lobby/register";
	public static final String ACTION_FETCH_HIGHSCORE = "mivoria://highscore/fetch";
	
	public static final String ACTION_TEAM_UP = "mivoria://team/ask";
	public static final String ACTION_TEAM_UP_ACCEPT = "mivoria://team/accept";
	public static final String ACTION_TEAM_UP_CANCEL = "mivoria://team/cancel";
	public static final String ACTION_TEAM_UP_DECLINE = "mivoria://team/decline";
	
	/**
	 * Copied from the server's Role message. A value of 1 selects GameScreen or GameWaitScreen,
	 * and any other value selects RiderScreen.
	 */
	int role;
	/**
	 * Set by login and passed to WaitingForPairingScreen when the server shows the lobby.
	 */
	String username;

	public static final String EXTRA_MESSENGER = "MESSENGER";
	public static final String EXTRA_USERNAME = "USERNAME";
	public static final String EXTRA_EMAIL = "EMAIL";
	public static final String EXTRA_ID = "ID";
	
	/**
	 * Reply channels that screens register through EXTRA_MESSENGER: login through
	 * ACTION_LOGIN_OFFLINE, lobby through ACTION_REGISTER_LOBBY, highscore through
	 * ACTION_FETCH_HIGHSCORE.
	 */
	Messenger loginMessenger;
	Messenger lobbyMessenger;
	Messenger highscoreMessenger;
	/**
	 * Values for Message.what. HIGHSCORE goes to the highscore messenger and the others go to the
	 * lobby messenger.
	 */
	public static final int REMOVE_PLAYERS = 0;
	public static final int ADD_PLAYERS = 1;
	public static final int ASKED = 2;
	public static final int ACCEPTED = 3;
	public static final int CANCELLED = 4;
	private static final int HIGHSCORE = 5;
	
	public static final String READY_LOGIN = "ready_login";
	static final public int WAIT_READY = 0;
	public static final String IP = "game-server.example";
	ServerConnection connection;
	/**
	 * The last activity intent launched. notConnected and lostConnection clear it, so the next
	 * start or resume goes back to ConnectScreen.
	 */
	Intent lastIntent;
	
	/**
	 * Players added by the server, keyed by player id, so that removals, which carry only ids, can
	 * be turned back into Player objects.
	 */
	Map<Integer,Player> playersInLobby = new HashMap<Integer,Player>();
	/**
	 * Static so that LoginScreen authorizes and handles callbacks on this same instance.
	 */
	static Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
    @Override
    public void onCreate() {
    	
    }
	private void startConnection() {
		setConnection(new ServerConnection(IP,this));
	}
	   @Override
	    public int onStartCommand(Intent intent,int flags, int startId) {
	    	// The first start always opens ConnectScreen. Later starts do so only after lastIntent
	    	// has been cleared.
	    	if (!started) {
	    		started = true;
	    		startedFirstId = startId;
	    		startConnecting();
	    	} else {
	    		if (lastIntent == null) {
	    			startConnecting();
	    		}
	    	}
        Log.d(MivoriaService.class.getName(),"onstartcommand " + intent.getAction() + " " + intent.getExtras());
        if (intent!=null && intent.getAction()!=null) {
        	if (intent.getAction().equals(ACTION_RESUME)) {
        		if (lastIntent==null) {
        			startConnecting();
        		} else {
        			getApplication().startActivity(lastIntent);
        		}
        	} else if (intent.getAction().equals(ACTION_WLAN_CONNECTED)) {
        		// Shows LoginScreen and opens the server connection at the same time, so the
        		// connection may already be up when the user logs in.
        		final Intent dialogIntent = new Intent(getBaseContext(), LoginScreen.class);
        		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		getApplication().startActivity(dialogIntent);
        		lastIntent = dialogIntent;
        		startConnection();
        	} else if (intent.getAction().equals(ACTION_SHOW_OFFLINE_LOGIN)) {
        		final Intent dialogIntent = new Intent(getBaseContext(), LoginOfflineScreen.class);
        		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		getApplication().startActivity(dialogIntent);
        		lastIntent = dialogIntent;

        	} else if (intent.getAction().equals(ACTION_LOGIN_OFFLINE)) {
        		// This is the Messenger wrapping the login screen's handler; receivedMessage sends
        		// to it when a LogInResponse arrives.
        		loginMessenger = (Messenger) intent.getExtras().get(EXTRA_MESSENGER);
        		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        		// A later login keeps the lock it finds, so the single release in disconnected
        		// frees it even after several logins. It is not reference counted.
        		if (wl == null) {
        			wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Litago Ku-rodeo live");
        		}
        		wl.setReferenceCounted(false);
        		wl.acquire();
        		if (connection==null) {
        			startConnection();
        		}
        		// onStartCommand runs on the main thread, so the wait for the server has a thread of
        		// its own.
        		new Thread(new Runnable() {
        			public void run() {
        				int retryCount = 0;
        				// Polls every 100 ms, at most 300 times, so it waits about 30 seconds for
        				// the connection before falling back to lostConnection.
        				while(!connection.isConnected() && retryCount < 300) {
        					try {
        						Thread.sleep(100);
        					} catch (InterruptedException e) {
        						e.printStackTrace();
        					}
        					retryCount++;
        				}
        				if (!connection.isConnected()) {
        					//LostConnectionScreen
        					lostConnection();
        				} else {
        					// Username and email are the extras put in by LoginOfflineScreen or
        					// LoginScreen.
        					login(intent.getExtras().getString(EXTRA_USERNAME),intent.getExtras().getString(EXTRA_EMAIL));
        				}
        			}
        		}).start();
        		
        	} else if (intent.getAction().equals(ACTION_REGISTER_LOBBY)) {
        		// Only stores the Messenger; receivedMessage waits for it before sending lobby
        		// changes.
        		lobbyMessenger = (Messenger) intent.getExtras().get(EXTRA_MESSENGER);
        	} else if (intent.getAction().equals(ACTION_FETCH_HIGHSCORE)) {
        		highscoreMessenger = (Messenger) intent.getExtras().get(EXTRA_MESSENGER);
        		try {
    				// The answer arrives later in receivedMessage as a Highscore part and is sent
    				// on to highscoreMessenger.
    				connection.fetchHighscore();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
        	} else if (intent.getAction().equals(ACTION_EXIT)) {
        		// Closes the connection when there is one, then releases the wake lock and stops
        		// the service.
        		if (connection != null) {
        			connection.disconnect();			    
        		}
    			disconnected();
        	} else if (intent.getAction().equals(ACTION_TEAM_UP)) {
        		try {
					// For every team-up action, EXTRA_ID carries the other player's id.
					connection.teamUp(intent.getExtras().getInt(EXTRA_ID));
				} catch (IOException e) {
					e.printStackTrace();
				}
        	} else if (intent.getAction().equals(ACTION_TEAM_UP_ACCEPT)) {
        		try {
					connection.teamUpAccept(intent.getExtras().getInt(EXTRA_ID));
				} catch (IOException e) {
					e.printStackTrace();
				}
        	} else if (intent.getAction().equals(ACTION_TEAM_UP_CANCEL)) {
        		try {
					connection.teamUpCancel(intent.getExtras().getInt(EXTRA_ID));
				} catch (IOException e) {
					e.printStackTrace();
				}
        	} else if (intent.getAction().equals(ACTION_TEAM_UP_DECLINE)) {
        		try {
					connection.teamUpDecline(intent.getExtras().getInt(EXTRA_ID));
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        }
	    // START_NOT_STICKY means the system does not recreate the service after killing it until a
	    // new intent arrives.
	    return START_NOT_STICKY;

	   }

	/**
	 * Launching an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
	 */
	private void startConnecting() {
		Intent i = new Intent(this,ConnectScreen.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplication().startActivity(i);
		lastIntent = i;
	}
	@Override
	public IBinder onBind(Intent intent) {

		// Binding is not supported; clients communicate through startService intents and
		// Messengers.
		return null;
	}

	@Override
    public void onDestroy() {

    }

    /**
     * Each part of the message is checked on its own, so one message can update the lobby and
     * change the screen. The order matters: the lobby is cleared before additions, the role is set
     * before the screen switch reads it, and the screen change comes last.
     */
    public void receivedMessage(ClientProtos.ToClient tc) {
    	if (tc.hasLogInResponse()) {
			Message msg = new Message();
			Bundle b = new Bundle();
			msg.setData(b);
			// The reply carries the client id from the connection as a string under EXTRA_ID and
			// leaves what at 0.
			b.putString(EXTRA_ID,Integer.toString(connection.clientId));
			try {
				loginMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
    	}
		// Entering the lobby empties the map before this message's additions, so later removals
		// only match players added from this point.
		if (tc.hasScreen() && tc.getScreen() == ClientProtos.ToClient.Screen.LOBBY) {
			playersInLobby.clear();
		}
		if (tc.getAddToLobbyCount()>0) {
			// Blocks the calling thread in 50 ms steps until the lobby screen registers its
			// Messenger, so additions sent before the screen is ready are not dropped.
			while (lobbyMessenger==null) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Vector<Player> adding = new Vector<Player>();
			for (ClientProtos.ToClient.AddToLobby atl: tc.getAddToLobbyList()) {
				Player p = new Player(atl.getPlayerName());
				p.setId(atl.getPlayerId());
				if (atl.getImage()!=null)
					p.setImage(atl.getImage().toByteArray());
				// put replaces any earlier Player stored under the same id.
				playersInLobby.put(atl.getPlayerId(),p);
				adding.add(p);
			}
			Message msg = Message.obtain();
			msg.what = ADD_PLAYERS;
			msg.obj = adding;
			try {
				lobbyMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (tc.hasHighscore()) {
			Message msg = Message.obtain();
			msg.what = HIGHSCORE;
			msg.obj = tc.getHighscore().getScoresList();
			try {
				highscoreMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
    	}
		if (tc.getRemoveFromLobbyCount()>0) {
			while (lobbyMessenger==null) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Vector<Player> removing = new Vector<Player>();
			for (ClientProtos.ToClient.RemoveFromLobby rfl: tc.getRemoveFromLobbyList()) {
				// remove returns null for an id that is not in the map, for example one added
				// before the latest LOBBY clear, and that null is added to the vector.
				removing.add(playersInLobby.remove(rfl.getPlayerId()));
			}
			Message msg = Message.obtain();
			msg.what = REMOVE_PLAYERS;
			msg.obj = removing;
			try {
				lobbyMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if(tc.hasTeamUpRequest()) {
			Message msg = Message.obtain();
			// arg1 repeats the asker's id, and obj holds the asker as a Player.
			msg.arg1= tc.getTeamUpRequest().getPlayerId();
			Player asker = new Player(tc.getTeamUpRequest().getPlayerName());
			asker.setId(tc.getTeamUpRequest().getPlayerId());
			msg.obj = asker;
			switch (tc.getTeamUpRequest().getType()) {
				case ASK: msg.what = ASKED; break;
				case ACCEPTED: msg.what = ACCEPTED; break;
				case CANCELLED: msg.what = CANCELLED; break;
				// Any other type matches no branch of the lobby's handler.
				default: msg.what = -1; break;
	        }
			try {
				Log.d(MivoriaService.class.getName(),"Teamuprequest " + msg.what);
				lobbyMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// Processed before the screen switch, so a message carrying both a role and GAME or
		// WAIT_GETREADY picks the screen for the new role.
		if (tc.hasRole()) {
			role = tc.getRole().getType();
		}
		if (tc.hasScreen()) {
			Intent dialogIntent = null;
	        switch (tc.getScreen()) {
				case VOTING:
					dialogIntent = new Intent(getBaseContext(), WaitingScreen.class);
					break;
				case GAME:
					if (role == 1)
						dialogIntent = new Intent(getBaseContext(), GameScreen.class);
					else
						dialogIntent = new Intent(getBaseContext(), RiderScreen.class);
					break;
				case HIGHSCORE:
					dialogIntent = new Intent(getBaseContext(), HighscoreScreen.class);
					// The highscore and YouTube screens receive the server's display text under
					// EXTRA_ID.
					dialogIntent.putExtra(EXTRA_ID, tc.getShowPlayerInfo().getDisplayText());
					break;
				case WAIT_GETREADY:
					if (role == 1)
						dialogIntent = new Intent(getBaseContext(), GameWaitScreen.class);
					else
						dialogIntent = new Intent(getBaseContext(), RiderScreen.class);
					break;
				case LOBBY:
					dialogIntent = new Intent(getBaseContext(), WaitingForPairingScreen.class);
					dialogIntent.putExtra(EXTRA_ID, username);
					break;
				case TEAM_UP:
					dialogIntent = new Intent(getBaseContext(), LobbyScreen.class);
					break;
				case YOUTUBE_UPLOADING:
					dialogIntent = new Intent(getBaseContext(), YoutubeUploadingScreen.class);
					dialogIntent.putExtra(EXTRA_ID, tc.getShowPlayerInfo().getDisplayText());
					break;
				case YOUTUBE_UPLOADED:
					dialogIntent = new Intent(getBaseContext(), YoutubeUploadedScreen.class);
					dialogIntent.putExtra(EXTRA_ID, tc.getShowPlayerInfo().getDisplayText());
					break;
				default:
					break;
			}
			// A screen with no mapping launches nothing, and lastIntent keeps the previous screen.
			if (dialogIntent != null) {
				dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplication().startActivity(dialogIntent);
				lastIntent = dialogIntent;
			}
		}


	}
	public void setConnection(ServerConnection serverConnection) {
		connection = serverConnection;
	}
	/**
	 * Stores the username before sending. An IOException shows LostConnectionScreen and stops the
	 * service.
	 */
	public void login(String username, String email) {
		this.username=username;
		try {
			connection.login(username, email);
		} catch (IOException e) {
			e.printStackTrace();
			lostConnection();
		}
	}
	/**
	 * Clearing lastIntent makes the next start reopen ConnectScreen.
	 */
	public void notConnected() {
		lastIntent = null;
		Intent dialogIntent = new Intent(getBaseContext(), NotConnectedScreen.class);
		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplication().startActivity(dialogIntent);
	}
	public void lostConnection() {
		lastIntent = null;
		Intent dialogIntent = new Intent(getBaseContext(), LostConnectionScreen.class);
		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplication().startActivity(dialogIntent);		
		disconnected();
	}
	/**
	 * One release frees the lock because it is not reference counted. wl is set to null so the
	 * next login creates a new lock, and stopSelf then ends the service.
	 */
	public void disconnected() {
		if (wl != null) { 
			wl.release();
			wl = null;
		}
		stopSelf();
	}

	
}
