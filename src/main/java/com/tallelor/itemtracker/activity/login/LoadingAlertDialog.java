/*
 * Shows a non-cancellable loading dialog with a flipping animation and a progress bar used in two
 * halves. While resumed, a handler creeps the bar up by one every 400 ms until it reaches 50, and
 * pausing stops both the creep and the animation. On success or failure the creep stops and the
 * bar is set to 50. updateProgressMax must be called with the item count before updateOne, which
 * adds one item's share of the remaining 50 per call. Bar updates are posted to the bar, so those
 * methods may be called off the main thread.
 */
package com.tallelor.itemtracker.activity.login;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.dialog.TrackRAlertDialog;

public class LoadingAlertDialog extends TrackRAlertDialog {
	private ProgressBar progressBar;
	private TextView titleText;
	private ViewFlipper viewFlipper;

	public static final String ARG_REGISTER = "register";

	private static final int MAX_PROGRESS = 100;
	private static final int INITIAL_PROGRESS = 50;
	private Handler initialProgressHandler;
	private Runnable initialProgressRunnable;
	private int itemInterval;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_loading, container);
		this.progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
		this.titleText = (TextView) v.findViewById(R.id.title);
		// Arguments must be set before the dialog is shown; getArguments returns null otherwise
		// and this line throws.
		if (getArguments().getBoolean(ARG_REGISTER)){
			titleText.setText(getString(R.string.registering));
		} else {
			titleText.setText(getString(R.string.logging_in));
		}
		// Cancelling is turned off both on the dialog and on the fragment, and touching outside is
		// ignored, so the dialog closes only when code dismisses it.
		getDialog().setCancelable(false);
		setCancelable(false);
		getDialog().setCanceledOnTouchOutside(false);
		this.viewFlipper = (ViewFlipper) v.findViewById(R.id.view_flipper);
		return v;
	}

	/**
	 * The handler is made once and bound to the looper of the calling thread, which is the main
	 * thread via onResume; each call replaces the runnable, so stop removes only the latest one.
	 */
	private synchronized void startInitialProgressUpdater() {
		if (this.initialProgressHandler == null) {
			this.initialProgressHandler = new Handler();
		}

		this.initialProgressRunnable = new Runnable() {
			@Override
			public void run() {
				int progress = LoadingAlertDialog.this.progressBar.getProgress();
				// Example: starting from 0 the bar reaches 50 after 50 ticks, about 20 seconds,
				// and then the runnable stops reposting itself.
				if (progress < INITIAL_PROGRESS) {
					LoadingAlertDialog.this.progressBar.setProgress(progress + 1);
					initialProgressHandler.postDelayed(this, 400);
				}
			}
		};

		initialProgressHandler.postDelayed(this.initialProgressRunnable, 400);
	}

	private synchronized void stopInitialProgressUpdater() {
		if (this.initialProgressHandler != null) {
			this.initialProgressHandler.removeCallbacks(initialProgressRunnable);
		}
	}

	private void startAnimation() {
		this.viewFlipper.setFlipInterval(1500);
		this.viewFlipper.setInAnimation(getActivity(), R.anim.rotate_in);
		this.viewFlipper.setOutAnimation(getActivity(), R.anim.rotate_out);
		this.viewFlipper.startFlipping();
	}

	@Override
	public void onResume() {
		super.onResume();
		startAnimation();
		startInitialProgressUpdater();
	}

	@Override
	public void onPause() {
		super.onPause();
		stopInitialProgressUpdater();
		this.viewFlipper.stopFlipping();
	}

	public void updateProgressMax(int numItems) {
		// Integer division of the remaining 50: 3 items give 16 each, so three updates end at 98,
		// and more than 50 items give 0; numItems of zero throws ArithmeticException.
		itemInterval = (MAX_PROGRESS - INITIAL_PROGRESS) / numItems;
	}

	public void updateOne() {
		if (this.progressBar != null) {
			// The post runs the update on the UI thread, and itemInterval is read when the post
			// runs rather than when it is queued.
			this.progressBar.post(() -> progressBar.setProgress(LoadingAlertDialog.this.progressBar.getProgress() + itemInterval));
		}
	}

	public void onRegisterOrLoginSuccess() {
		// Stopping first means no pending tick moves the bar after it is set to 50 and the title
		// changes to loading items.
		stopInitialProgressUpdater();
		if (this.progressBar != null) {
			this.progressBar.post(() -> {
				LoadingAlertDialog.this.titleText.setText(LoadingAlertDialog.this.getString(R.string.loading_items));
				LoadingAlertDialog.this.progressBar.setProgress(INITIAL_PROGRESS);
			});
		}
	}

	public void onRegisterOrLoginFailure() {
		stopInitialProgressUpdater();
		if (this.progressBar != null) {
			this.progressBar.post(() -> LoadingAlertDialog.this.progressBar.setProgress(INITIAL_PROGRESS));
		}
	}

}
