/*
 * Callback for lists of players added to or removed from a lobby.
 */
package no.mivoria.android.lobby;

import java.util.List;

public interface LobbyHandler {
	public void addPlayers(List<Player> players);
	public void removePlayers(List<Player> players);
}
