/*
 * Holds a lobby player's nick, a numeric id and optional image bytes. The id stays 0 until setId
 * is called, and getName returns the same nick as getNick.
 */
package no.mivoria.android.lobby;

public class Player {
	int id;
	String nick;
	byte[] image;
	
	public Player(String nick) {
		super();
		this.nick = nick;
	}
	
	/**
	 * The array reference is stored as given, so later changes the caller makes to it show through
	 * getImage.
	 */
	public Player(String nick, byte[] image) {
		super();
		this.nick = nick;
		this.image = image;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public int getId() {
		return id;
	}

	public String getNick() {
		return nick;
	}

	public byte[] getImage() {
		return image;
	}
	
	@Override
	public String toString() {
		return "Player id " + id + ": " + nick;
	}

	public String getName() {
		return nick;
	}

	public void setImage(byte[] byteArray) {
		image = byteArray;		
	}

}
