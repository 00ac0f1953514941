/*
 * Animates a ProgressBar's progress property from its current value to the new one with
 * ObjectAnimator, first cancelling any animation still running. Updates run on the main thread,
 * directly when the caller is already there and otherwise posted to a Handler on the main looper.
 */
package com.cyratix;

import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

/**
 * Moves the listening progress bar to a new percentage, animating the change over a set time.
 * Calls from other threads are handed to the main thread.
 */
public class ListenProgressController {

	private final ProgressBar progressBar;
	private final long durationMs;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Touched only inside the update runnable, which always runs on the main thread, so it needs
	 * no locking.
	 */
	private ObjectAnimator animator;

	public ListenProgressController(ProgressBar progressBar, long durationMs) {
		this.progressBar = progressBar;
		this.durationMs = durationMs;
	}

	/**
	 * @param progress percentage read, 0 to 100
	 */
	public void setProgress(final int progress) {
		Runnable update = new Runnable() {
			@Override
			public void run() {
				if (animator != null) {
					animator.cancel();
				}
				// Starting from getProgress makes a cancelled animation's midpoint the new start:
				// stopped at 40 on its way from 20 to 60, a call for 80 then runs from 40 to 80.
				animator = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), progress);
				animator.setDuration(durationMs);
				animator.start();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			update.run();
		} else {
			mainHandler.post(update);
		}
	}
}
