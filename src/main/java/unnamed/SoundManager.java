package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Holds up to 16 players. Index 0 is never filled. lastStarted is the index last started, or -1.
 */
public final class SoundManager {
	private Player[] players;
	private byte[] types;
	private int count;
	private int lastStarted;

	public SoundManager() {
		lastStarted = -1;
		players = new Player[16];
		types = new byte[16];
		for (int i = 0; i < 16; i++) {
			types[i] = -1;
		}
		count = 0;
	}

	/**
	 * Type 0 is MIDI, 1 AMR, 2 MP3 and 3 WAV. Returns the new index, or -1 on failure.
	 */
	public final int load(byte[] data, int type) {
		Player mp = null;
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
		try {
			// count advances before anything can fail, so failed and unknown-type loads still use
			// up an index. Past 15, every load fails.
			count++;
			switch (type) {
			case 0:
				mp = Manager.createPlayer(byteArrayInputStream, "audio/midi");
				players[count] = mp;
				types[count] = 0;
				break;
			case 1:
				mp = Manager.createPlayer(byteArrayInputStream, "audio/amr");
				players[count] = mp;
				types[count] = 1;
				break;
			case 2:
				mp = Manager.createPlayer(byteArrayInputStream, "audio/mp3");
				players[count] = mp;
				types[count] = 2;
				break;
			case 3:
				mp = Manager.createPlayer(byteArrayInputStream, "audio/x-wav");
				players[count] = mp;
				types[count] = 3;
				break;
			}
			if (mp != null) {
				mp.realize();
				mp.prefetch();
			}
			return count;
		} catch (Exception exception) {
			if (mp != null) {
				mp.close();
			}
			return -1;
		}
	}

	/**
	 * With interrupt set, the sound last started is stopped first; without it, nothing starts while
	 * any sound plays. An index with no type returns true without playing.
	 */
	public final boolean play(int index, boolean interrupt) {
		if (index <= count) {
			if (interrupt) {
				if (isPlaying(lastStarted)) {
					stop(lastStarted);
				}
			} else if (isAnyPlaying()) {
				return false;
			}
			try {
				switch (types[index]) {
				case 0:
				case 1:
				case 2:
				case 3:
					players[index].start();
					lastStarted = index;
					break;
				}
				return true;
			} catch (Exception exception) {
				return false;
			}
		}
		return false;
	}

	public final void stop(int index) {
		if (index <= count) {
			// lastStarted is cleared even when index is not the sound in lastStarted.
			if (lastStarted != -1) {
				try {
					switch (types[index]) {
					case 0:
					case 1:
					case 2:
					case 3:
						players[index].stop();
						lastStarted = -1;
						break;
					}
				} catch (Exception exception) {
				}
			} else {
				return;
			}
		} else {
			return;
		}
	}

	public final boolean isAnyPlaying() {
		try {
			for (int i = 0; i < 16; i++) {
				// Empty slots are skipped so their null players are not queried.
				if (types[i] != -1 && players[i].getState() == Player.STARTED) {
					return true;
				}
			}
			return false;
		} catch (Exception exception) {
			return false;
		}
	}

	public final boolean isPlaying(int index) {
		try {
			if (players[index].getState() == Player.STARTED) {
				return true;
			}
			return false;
		} catch (Exception exception) {
			return false;
		}
	}
}
