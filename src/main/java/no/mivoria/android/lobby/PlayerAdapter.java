package no.mivoria.android.lobby;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import no.mivoria.android.litago.R;

/**
 * Lobby grid cells over the list the lobby screen shares with it. An item's id is the player's id,
 * which the lobby sends as the team-up target.
 */
public class PlayerAdapter extends BaseAdapter {
	Context context;
	List<Player> players;

	public PlayerAdapter(Context context, List<Player> players) {
		this.context = context;
		this.players = players;
	}

	public int getCount() {
		return players.size();
	}

	public Object getItem(int position) {
		return players.get(position);
	}

	public long getItemId(int position) {
		return players.get(position).getId();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView;
		if (cell == null) {
			cell = LayoutInflater.from(context).inflate(R.layout.playerview, parent, false);
		}
		Player p = players.get(position);
		((TextView) cell.findViewById(R.id.playerTextView)).setText(p.getNick());
		ImageView image = (ImageView) cell.findViewById(R.id.playerImage);
		byte[] bytes = p.getImage();
		image.setImageBitmap(bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
		return cell;
	}
}
