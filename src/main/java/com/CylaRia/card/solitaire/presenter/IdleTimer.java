/*
 * Gates the presenter's one-second clock with tickCount and an enabled flag. Values 2 (idle) and 3
 * (paused by startGame) block scheduleNextTick, and reset after a deal disables ticking until
 * resumeTicking on the first touch starts it 1 s later. The first scheduleNextTick waits 3 s.
 */
package com.CylaRia.card.solitaire.presenter;

class IdleTimer {
	private GamePresenter presenter;
	private boolean firstTick = true;
	private boolean skipTick = false;
	private int tickCount = 0;
	private boolean enabled = true;

	IdleTimer(GamePresenter presenter) {
		this.presenter = presenter;
	}

	void scheduleNextTick() {
		if (tickCount <= 1 && enabled) {
			if (firstTick) {
				presenter.scheduleTick(3000L);
				firstTick = false;
			} else if (!skipTick) {
				presenter.scheduleTick(0L);
			}
			skipTick = false;
			tickCount = 0;
		}
	}

	void onStateChanged(boolean isIdle) {
		if (isIdle) {
			presenter.cancelTick();
			tickCount = 2;
		} else if (tickCount <= 2) {
			if (enabled) {
				presenter.scheduleTick(0L);
			}
			tickCount = 0;
		}
	}

	void markSkipNext() {
		skipTick = true;
	}

	void reset() {
		tickCount = 0;
		enabled = false;
	}

	void cancelTick() {
		presenter.cancelTick();
	}

	void pauseTicking() {
		tickCount = 3;
		presenter.cancelTick();
	}

	void resumeTicking() {
		if (!enabled) {
			presenter.scheduleTick(1000L);
			enabled = true;
		}
	}
}
