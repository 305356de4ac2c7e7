/*
 * Runs a watchdog loop over a Player. Each pass updates progress and, when the player flags a
 * restart, replays stationForRestart. Otherwise it counts passes where the buffer length has not
 * changed and asks for a restart after repeated stalls. It calls breakeTempFile when the temp file
 * exceeds the maximum buffer size outside PLAY_AND_REC. The loop sleeps 5 s while a restart is
 * pending and 1 s otherwise, and it ends only when interrupted.
 */
package ru.symedor.radiocent.impl.player;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.exception.PlayException;
import ru.symedor.radiocent.service.IFactoryService;

public class PlayerObserver extends Thread {
	private Player player;
	private int lastBufferLenght = -1;
	private int errorBufferAttempt = 0;

	public PlayerObserver(Player player, IFactoryService fs)
			throws PlayException {
		this.player = player;
	}

	@Override
	public void run() {
		while (true) {
			player.setProgress();

			if (player.flagNeedRestart) {
				// A pending restart clears the stall count.
				errorBufferAttempt = 0;

				if (player.stationForRestart != null) {
					try {
						player.play(player.stationForRestart);
					} catch (PlayException e) {
						e.printStackTrace();
					}
				}

			} else {
				int playerBufferLenght = player.getLastBufferLenght();

				// buffer not growing for several checks: restart the radio stream
				if (playerBufferLenght == lastBufferLenght) {
					// Example: with the length unchanged every pass, the count reaches 5 after
					// five passes, and the sixth triggers a restart. The count then resets to 0
					// and increments to 1, so later restarts come every fifth pass. The count
					// resets even for songs, which are never restarted.
					if (errorBufferAttempt >= 5) {
						if (!player.currentSourceIsSong()) {
							printDebug("errorBuffer >= 5");

							player.makeRestart((IRadioStation) player
									.getCurrentSource());
						}
						errorBufferAttempt = 0;
					}
					errorBufferAttempt++;
				} else {
					lastBufferLenght = playerBufferLenght;
					errorBufferAttempt = 0;
				}
			}

			if (player.getTempFileLength() > player.getMaxBufferSize()
					&& !player.getMode().equals(PlayerMode.PLAY_AND_REC)) {
				player.breakeTempFile();
			}

			try {
				if (player.flagNeedRestart)
					TimeUnit.SECONDS.sleep(5);
				else
					TimeUnit.SECONDS.sleep(1);
			} catch (InterruptedException e) {
				// the player's service stops its observer
				Log.e("RadioLog", e.getMessage() + "");
				return;
			}
		}

	}

	private void printDebug(Object obj) {
	}
}
