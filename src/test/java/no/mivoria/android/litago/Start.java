package no.mivoria.android.litago;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start, not a test: launches the app under Robolectric with the game-server stand-in
 * running and the open network "Litago" in range, and prints each screen as it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		try (Host host = new Host()) {
			host.launch().wifi("Litago");
			host.await(() -> host.server.phones.size() == 1);
		}
	}
}
