/*
 * Shows the lobby players in a grid and runs the team-up exchange. Tapping a player sends a
 * request and opens a waiting dialog. An incoming challenge opens a yes/no dialog whose buttons
 * send accept or decline. LobbyHandlerImpl updates the shared players list and the adapter, stores
 * the challenger id, and dismisses one of the two dialogs on ACCEPTED or CANCELLED. teamupPid and
 * challengerPid remember which player each pending dialog belongs to.
 */
package no.mivoria.android.litago;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.util.List;
import java.util.Vector;

import no.mivoria.android.lobby.LobbyHandler;
import no.mivoria.android.lobby.Player;
import no.mivoria.android.lobby.PlayerAdapter;

/**
 * Lobby grid of players. Requests go to MivoriaService as intents, and updates come back through a
 * registered Messenger.
 */
public class LobbyScreen extends Activity {
	GridView lobbyGrid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lobby);

		lobbyGrid = (GridView) findViewById(R.id.gridView1);
		// The adapter wraps the same players list that the handler changes, so every change to the
		// list is followed by notifyDataSetChanged.
		lobbyGrid.setAdapter(pa = new PlayerAdapter(this, players));
		lobbyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// The toast shows the tapped item's id, which is then also used as the player id
				// for the request.
				Toast.makeText(LobbyScreen.this, "" + id, Toast.LENGTH_SHORT)
						.show();
				showWaiting();

				Intent i = new Intent(LobbyScreen.this, MivoriaService.class);
				i.setAction(MivoriaService.ACTION_TEAM_UP);
				// Stored so that a later cancel refers to the same player.
				i.putExtra(MivoriaService.EXTRA_ID, (int) id);
				teamupPid = (int) id;
				startService(i);
			}
		});

		// Created in onCreate on the main thread, so its messages, including the adapter updates,
		// are handled there.
		LobbyHandlerImpl lhi = new LobbyHandlerImpl();

		// Register this as lobby messenger
		Intent i = new Intent(this, MivoriaService.class);
		i.setAction(MivoriaService.ACTION_REGISTER_LOBBY);
		i.putExtra(MivoriaService.EXTRA_MESSENGER, new Messenger(lhi));
		startService(i);
	}

	/**
	 * The dialog is kept in teamupDialog so ACCEPTED or CANCELLED for this request can dismiss it.
	 * Its Avbryt button sends the cancel.
	 */
	protected void showWaiting() {
		AlertDialog.Builder ask = new AlertDialog.Builder(this);
		ask.setMessage("Venter p\u00e5 svar");
		ask.setNeutralButton("Avbryt", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				sendCancel();
			}
		});
		teamupDialog = ask.create();
		teamupDialog.show();
	}

	/**
	 * Refers to the most recent outgoing request through teamupPid.
	 */
	public void sendCancel() {
		Intent i = new Intent(this, MivoriaService.class);
		i.setAction(MivoriaService.ACTION_TEAM_UP_CANCEL);
		i.putExtra(MivoriaService.EXTRA_ID, teamupPid);
		startService(i);
	}

	/**
	 * Accept and decline both answer the most recent challenger stored by the ASKED branch.
	 */
	protected void sendAccept() {
		Intent i = new Intent(this, MivoriaService.class);
		i.setAction(MivoriaService.ACTION_TEAM_UP_ACCEPT);
		i.putExtra(MivoriaService.EXTRA_ID, challengerPid);
		startService(i);
	}

	protected void sendDecline() {
		Intent i = new Intent(this, MivoriaService.class);
		i.setAction(MivoriaService.ACTION_TEAM_UP_DECLINE);
		i.putExtra(MivoriaService.EXTRA_ID, challengerPid);
		startService(i);
	}

	/**
	 * Handles five message kinds from the service: add players, remove players, an incoming
	 * challenge, an acceptance and a cancellation.
	 */
	private class LobbyHandlerImpl extends Handler implements LobbyHandler {
		@Override
		public void handleMessage(Message msg) {
			// ACCEPTED and CANCELLED both close the dialog of the player in arg1: the challenge's,
			// or else the one of one's own request.
			if (msg.what == MivoriaService.REMOVE_PLAYERS) {
				// Remove people from lobby
				List<Player> ps = (List<Player>) msg.obj;
				// removePlayers and addPlayers are called directly, since this handler already
				// runs on the main thread.
				removePlayers(ps);
			} else if (msg.what == MivoriaService.ADD_PLAYERS) {
				// Add people to lobby
				List<Player> ps = (List<Player>) msg.obj;
				addPlayers(ps);
			} else if (msg.what == MivoriaService.ASKED) {
				// Someone is asking for teamup
				Player p = (Player) msg.obj;
				// A challenge keeps its own player and dialog, so a request of one's own that
				// still waits for an answer keeps its player and dialog too.
				challengerPid = p.getId();
				// The dialog is stored in challengeDialog so ACCEPTED or CANCELLED can dismiss it
				// later.
				runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder ask = new AlertDialog.Builder(
								LobbyScreen.this);
						ask.setMessage("Spiller " + p.getName()
								+ " utfordrer deg, akseptere utfordringen?");
						ask.setPositiveButton("Ja",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										sendAccept();
									}
								});
						ask.setNegativeButton("Nei",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										sendDecline();
									}
								});
						challengeDialog = ask.create();
						challengeDialog.show();
					}
				});

			} else if (msg.what == MivoriaService.ACCEPTED) {
				// Example: with challengerPid 7, arg1 7 dismisses challengeDialog, while arg1 3
				// dismisses teamupDialog.
				runOnUiThread(new Runnable() {
					public void run() {
						(msg.arg1 == challengerPid ? challengeDialog : teamupDialog).dismiss();
					}
				});
			} else if (msg.what == MivoriaService.CANCELLED) {
				runOnUiThread(new Runnable() {
					public void run() {
						(msg.arg1 == challengerPid ? challengeDialog : teamupDialog).dismiss();
					}
				});
			}
		}

		/**
		 * List.removeAll drops every element equal to an entry of p.
		 */
		public void removePlayers(List<Player> p) {
			players.removeAll(p);
			pa.notifyDataSetChanged();

		}

		public void addPlayers(List<Player> p) {
			players.addAll(p);
			pa.notifyDataSetChanged();
		}
	}

	PlayerAdapter pa;
	/**
	 * teamupPid is the last player this device asked, and challengerPid the last player who asked
	 * this device.
	 */
	int teamupPid;
	int challengerPid;
	/**
	 * A Vector backing the adapter, changed only through the handler's add and remove methods.
	 */
	List<Player> players = new Vector<Player>();
	AlertDialog teamupDialog;
	AlertDialog challengeDialog;
}
