/*
 * Keeps one shared MediaPlayer behind a lazily built singleton and drives it from a background
 * HandlerThread. play() first resets state in beforePlay on the caller's thread, then posts an
 * OnPlayRunnable that sets the source and calls prepareAsync; onPrepared then starts playback.
 * View updates and listener callbacks are posted to the main looper. A 10-second countdown and the
 * error listener send failures to an AsyncTask retry that switches storage origin. isPlay tracks
 * whether a ring counts as active for the UI, while isMediaPlaying tracks the player itself.
 */
package com.evlario.funny.free;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evlario.funny.free.common.Commons;
import com.evlario.funny.free.common.InternetChecker;
import com.evlario.funny.free.model.Ringtone;
import com.evlario.funny.free.reference.RingtonePreferences;
import com.evlario.funny.free.request.URLBuilder;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Media player. Only one instance of RingtonePlayer can be at a time.
 */
public class RingtonePlayer {
	/**
	 * Created on the first getInstance call; destroy sets it back to null so the next call builds
	 * a fresh player and thread.
	 */
	private static RingtonePlayer instance;
	private Handler uiHandler = null;
	private HandlerThread handlerThread;
	private Handler playHandler;

	private ProgressBar progressBarTiming;
	private ImageView imgIconStatus;
	private String path;

	private Ringtone ringPlaying;
	/**
	 * runnable is the progress ticker, startRunnable a pending start and playRunnable a pending
	 * prepare; reset removes each of them from the play handler.
	 */
	private Runnable runnable, startRunnable = null;
	private OnPlayRunnable playRunnable = null;

	/**
	 * Numeric id of the current ring, or -1 when nothing is loaded or the id does not parse as an
	 * int.
	 */
	private int currentPos = -1;
	/**
	 * Starts at 1 and is replaced by MediaPlayer.getDuration once playback starts on the play
	 * thread; getCurrentProgressPosition divides by it.
	 */
	private int ringDuration = 1;
	private boolean isMediaPlaying = false;
	private boolean isPlay = false;
	/**
	 * Set to false after a local-file failure has already re-queued play(); the next play() call
	 * is then skipped once and sets it back to true.
	 */
	private boolean isFirstPlay = true;

	/**
	 * Keyed by caller-chosen name; registering the same name again replaces the earlier listener.
	 */
	private Map<String, OnPlayRingStateListener> onPlayRingStateListeners = new HashMap<String, RingtonePlayer.OnPlayRingStateListener>();

	private MediaPlayer.OnCompletionListener playerDoneListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			reset();
		}
	};
	private MediaPlayer mPlayer = new MediaPlayer();

	public static RingtonePlayer getInstance() {
		if (instance == null) {
			instance = new RingtonePlayer();
		}
		return instance;
	}

	/**
	 * Runs the retry on the AsyncTask thread pool so that download URL resolution stays off the
	 * play thread.
	 */
	private static void retryPlayAsyncTask() {
		OnRetryAsyncTask retryAsyncTask = new OnRetryAsyncTask();
		retryAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private RingtonePlayer() {
		mPlayer.setOnCompletionListener(playerDoneListener);
		handlerThread = new HandlerThread("RingtonePlayerThread",
				android.os.Process.THREAD_PRIORITY_BACKGROUND);
		// The thread is started here; getPlayHandler builds its Handler lazily from this thread's
		// looper.
		handlerThread.start();
	}

	protected boolean isPlaying() {
		return isPlay;
	}

	/**
	 * On Lollipop and later the tracked flag is returned; on older versions the player is asked
	 * directly. Any exception, for example from a released player, counts as not playing.
	 */
	public boolean isMediaPlaying() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				return isMediaPlaying;
			} else {
				return mPlayer.isPlaying();
			}
		} catch (Exception e) {
			return false;
		}
	}

	private void setPlay() {
		this.isPlay = true;
	}

	private void setStop() {
		this.isPlay = false;
	}

	public void reset() {
		if (isMediaPlaying()) {
			isMediaPlaying = false;
			// Stop and reset are posted to the play thread so they run in order with the other
			// player operations queued there.
			getPlayHandler().post(new Runnable() {
				@Override
				public void run() {
					try {
						mPlayer.stop();
						mPlayer.reset();
					} catch (Exception e) {
						Commons.LOG(e);
					}
				}
			});
		}
		currentPos = -1;
		if (runnable != null) {
			getPlayHandler().removeCallbacks(runnable);
		}
		if (startRunnable != null) {
			getPlayHandler().removeCallbacks(startRunnable);
			this.startRunnable = null;
		}
		if (playRunnable != null) {
			getPlayHandler().removeCallbacks(playRunnable);
			this.playRunnable = null;
		}
		// Called last so the ring status, progress bar and icon are updated only after the pending
		// callbacks are removed.
		stop();
	}

	public int getPos() {
		return this.currentPos;
	}

	public void setCurrentPos(int pos) {
		currentPos = pos;
	}

	/**
	 * Stops any previous ring and marks the new one active. It chooses the source: a stored file
	 * that exists, otherwise the ring's URL. When the stored file is missing, it clears the file
	 * and calls online(false). Finally it sends onBeforePlay to the listeners.
	 */
	private void beforePlay(final Ringtone ring,
			ProgressBar progressBarTimingTemp, ImageView imgIconStatusTemp) {
		if (isMediaPlaying()) {
			reset();
		} else {
			stop();
		}
		setPlay();
		ringDuration = 1;

		// Set before preparation begins, so reset and the error listener treat the ring as playing
		// while it is still loading.
		isMediaPlaying = true;
		if (progressBarTiming != null) {
			progressBarTiming.setProgress(0);
		}
		if (progressBarTimingTemp != null) {
			progressBarTiming = progressBarTimingTemp;
		}
		if (imgIconStatusTemp != null) {
			imgIconStatus = imgIconStatusTemp;
		}
		ringPlaying = ring;
		currentPos = -1;
		try {
			currentPos = Integer.valueOf(ring.getId());
		} catch (Exception e1) {
			Commons.LOG(e1);
		}
		path = ring.getFile();
		if (TextUtils.isEmpty(path)) {
			path = ring.getUrl();
		} else {
			File file = new File(path);
			if (!file.exists()) {
				path = ring.getUrl(); // Use online url
				ring.setFile("");
				ring.online(false);
			}
		}
		doRingStateListener(null);
	}

	public synchronized void play(final Ringtone ring, final BaseActivity act,
			ProgressBar progressBarTimingTemp, ImageView imgIconStatusTemp) {
		// A skipped call returns without touching the current ring or views.
		if (!isFirstPlay) { // skip playing cause media error crash then
							// restart
			isFirstPlay = true;
			return;
		}

		beforePlay(ring, progressBarTimingTemp, imgIconStatusTemp);
		// Replaces a prepare that has not run yet, so that only the latest ring is loaded.
		if (playRunnable != null) {
			getPlayHandler().removeCallbacks(playRunnable);
		}

		playRunnable = new OnPlayRunnable(act);
		getPlayHandler().post(playRunnable);
	}

	private void doPlay() {
		showProgressbar();
		setImageResource(Commons.Status.playing);
		doRingStateListener(Commons.Status.playing);
	}

	/**
	 * After this, handlerThread is null and getPlayHandler returns null, so this object must not
	 * be used again; getInstance creates a new one.
	 */
	public synchronized void destroy() {
		try {
			if (mPlayer != null) {
				mPlayer.reset();
				mPlayer.release();
				mPlayer = null;
			}
			imgIconStatus = null;
			progressBarTiming = null;
			ringPlaying = null;
			runnable = null;
			if (handlerThread != null) {
				handlerThread.quit();
			}
			handlerThread = null;
			playHandler = null;
			uiHandler = null;
			instance = null;
		} catch (Exception e) {
			Commons.LOG(e);
		}
	}

	public void pause() {
		if (!isPlay) {
			return;
		}
		// isPlay stays true while paused, so stop() and the progress logic still treat the ring as
		// active.
		setPlay();
		getPlayHandler().post(new Runnable() {
			@Override
			public void run() {
				if (isMediaPlaying()) {
					isMediaPlaying = false;
					mPlayer.pause();
				}
			}
		});
		doRingStateListener(Commons.Status.pause);
		setImageResource(Commons.Status.pause);
	}

	/**
	 * A preference decides whether start happens on the play thread, which also refreshes
	 * ringDuration, or directly on the calling thread.
	 */
	private synchronized void playMedia() {
		if (RingtonePreferences.getInstance().isPlayHandler()) {
			if (startRunnable != null) {
				getPlayHandler().removeCallbacks(startRunnable);
			}
			startRunnable = new Runnable() {
				@Override
				public void run() {
					RingtonePlayer.getInstance().mPlayer.start();
					ringDuration = mPlayer.getDuration();
					showProgressbar();
				}
			};

			getPlayHandler().post(startRunnable);
		} else {
			mPlayer.start();
			showProgressbar();
		}
		doPlay();
	}

	public void pauseResume() {
		setPlay();
		if (isMediaPlaying()) {
			pause();
		} else {
			// Posts start on the play thread, then refreshes ringDuration, sets the flag, reports
			// playing and restarts the progress ticker.
			isMediaPlaying = false;
			getPlayHandler().post(new Runnable() {
				@Override
				public void run() {
					mPlayer.start();
					isMediaPlaying = true;
					ringDuration = mPlayer.getDuration();
					doPlay();
					showProgressbar();
				}
			});
		}
	}

	public int getDuration() {
		return ringDuration;
	}

	/**
	 * Returns 0 when no ring is active or when the player throws.
	 */
	public int getOriginCurrentPosition() {
		if (isPlay) {
			try {
				return mPlayer.getCurrentPosition();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Gives a percentage. For example, position 15000 ms of duration 60000 gives (15000/60000)*100
	 * = 25. A duration of zero or less, an inactive ring or a player exception gives 0.
	 */
	public int getCurrentProgressPosition() {
		if (isPlay) {
			try {
				if (ringDuration > 0)
					return (int) ((float) mPlayer.getCurrentPosition()
							/ ringDuration * 100);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Both views are replaced even with null; the bar is shown again only while a ring is active.
	 */
	public void setChangeView(ProgressBar progressBarTimingTemp,
			ImageView imgIconStatusTemp) {
		imgIconStatus = imgIconStatusTemp;
		progressBarTiming = progressBarTimingTemp;
		if (isPlay && progressBarTiming != null) { // In playing
			progressBarTiming.setVisibility(View.VISIBLE);
		}
	}

	public void setOnPlayRingStateListener(final String name,
			OnPlayRingStateListener onPlayRingStateListener) {
		onPlayRingStateListeners.put(name, onPlayRingStateListener);
	}

	public void removePlayListener(String name) {
		if (onPlayRingStateListeners.containsKey(name)) {
			onPlayRingStateListeners.remove(name);
		}
	}

	/**
	 * Always stops and notifies onError. It logs to Crashlytics only when it has an exception, the
	 * path is non-empty and the log-play preference is on.
	 */
	private void onErrorRingStateListener(String path, Exception e) {
		stop();
		doRingStateListener(Commons.Status.error);
		if (e != null && !TextUtils.isEmpty(path)) {
			if (RingtonePreferences.getInstance().isLogPlay()) {
				Crashlytics.logException(new RingtoneException(
						"Play error: " + path + "\n", e));
			}
		}
	}

	private void doRingStateListener(final String state) {
		// Takes a snapshot of the ring now, so listeners get the ring that was current when the
		// state changed, not when the post runs.
		final Ringtone ring = ringPlaying;
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				// States are compared by reference, so only the Commons.Status constants
				// themselves match; a null state means onBeforePlay.
				for (OnPlayRingStateListener item : onPlayRingStateListeners
						.values()) {
					if (state == null) {
						item.onBeforePlay(ring);
						continue;
					}
					if (state == Commons.Status.playing) {
						item.onPlay(ring);
						continue;
					}
					if (state == Commons.Status.pause) {
						item.onPause(ring);
						continue;
					}
					if (state == Commons.Status.stop) {
						item.onStop(ring);
						continue;
					}
					if (state == Commons.Status.resume) {
						item.onResume(ring);
						continue;
					}
					if (state == Commons.Status.error) {
						item.onError(ring);
						continue;
					}
				}
			}
		});
	}

	private void setImageResource(final String state) {
		if (imgIconStatus != null) {
			// The playlist icon uses big drawables and falls back to pause_big for any state
			// except playing. The other icon shows the download-status drawable for a stopped ring
			// that is not online, or the normal drawable otherwise.
			boolean isPlayList = (imgIconStatus.getId() == R.id.icon_playing_status);
			int resource = R.drawable.icon_pause_big;
			if (isPlayList) {
				if (Commons.Status.pause.equals(state)) {
					resource = R.drawable.icon_pause_big;
				} else if (Commons.Status.playing.equals(state)) {
					resource = R.drawable.icon_playing_big;
				}
			} else {
				if (Commons.Status.pause.equals(state)) {
					resource = R.drawable.icon_pause;
				} else if (Commons.Status.playing.equals(state)) {
					resource = R.drawable.icon_playing;
				} else {
					if (ringPlaying != null && !ringPlaying.isOnline()) {
						resource = R.drawable.icon_download_status;
					} else {
						resource = R.drawable.icon_normal;
					}
				}
			}
			final int imgRes = resource;
			// The view is captured now, so a later setChangeView does not redirect this pending
			// update.
			final ImageView imgIcon = imgIconStatus;
			runOnUIThread(new Runnable() {
				@Override
				public void run() {
					imgIcon.setImageResource(imgRes);
				}
			});
		}
	}

	public void stop() {
		if (ringPlaying != null) {
			// The ring's status is always set to stop, but the views change only if the ring was
			// active, so repeated calls leave the UI alone.
			ringPlaying.setStatus(Commons.Status.stop);
		}
		if (isPlay) {
			setStop();
			hideProgressBar();
			setImageResource(Commons.Status.stop);
		}

	}

	private void showProgressbar() {
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (progressBarTiming != null) {
						progressBarTiming.setVisibility(View.VISIBLE);
						// Called on the UI thread after the bar is shown, to start the 600 ms
						// progress loop.
						primarySeekBarProgressUpdater();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

	}

	private void hideProgressBar() {
		final ProgressBar progressBarUpdate = progressBarTiming;
		if (progressBarUpdate != null) {
			runOnUIThread(new Runnable() {
				@Override
				public void run() {
					progressBarUpdate.setProgress(0);
					progressBarUpdate.setVisibility(View.GONE);
				}
			});

		}
	}

	/**
	 * Together with RunnableRingTone, this forms a loop: it posts the ticker every 600 ms while
	 * the media counts as playing. The loop ends once isMediaPlaying is false, or when reset
	 * removes the callback.
	 */
	private void primarySeekBarProgressUpdater() {
		if (isMediaPlaying()) {
			if (runnable == null) {
				runnable = new RunnableRingTone(this);
			}
			setImageResource(Commons.Status.playing);
			if (handlerThread != null) {
				getPlayHandler().postDelayed(runnable, 600);
			}
		}
	}

	/**
	 * Returns null once destroy has cleared handlerThread.
	 */
	synchronized private Handler getPlayHandler() {
		if (playHandler == null && handlerThread != null) {
			playHandler = new Handler(handlerThread.getLooper());
		}
		return playHandler;
	}

	synchronized private void runOnUIThread(final Runnable runnable) {
		if (uiHandler == null) {
			uiHandler = new Handler(Looper.getMainLooper());
		}
		if (uiHandler != null) {
			uiHandler.post(runnable);
		}
	}

	/**
	 * Each callback is delivered on the main thread through doRingStateListener.
	 */
	public interface OnPlayRingStateListener {
		public void onBeforePlay(Ringtone ring);

		public void onPlay(Ringtone ring);

		public void onPause(Ringtone ring);

		public void onResume(Ringtone ring);

		public void onStop(Ringtone ring);

		public void onError(Ringtone ring);
	}

	/**
	 * Stops the player and resolves the download URL for the current path. It switches storage
	 * origin, then posts reset, setDataSource and prepareAsync to the play thread. It returns true
	 * once that work is posted; failures inside the posted work are only printed. A false result
	 * is reported on the main thread in onPostExecute.
	 */
	private static class OnRetryAsyncTask extends AsyncTask<String, Integer, Boolean> {

		private String ringPath = "";
		private Exception throwException;

		@Override
		protected Boolean doInBackground(String... params) {
			final RingtonePlayer thePlayer = RingtonePlayer.getInstance();
			try {
				if (thePlayer.mPlayer.isPlaying()) {
					thePlayer.mPlayer.stop();
				}
				ringPath = URLBuilder.getInstance().download()
						.with(thePlayer.path).url();
				// If the resolved URL contains the failing origin, the next retry uses the other
				// one. For example, when STORAGE_FAILED equals CONF1 it becomes CONF2, and the
				// reverse.
				if (ringPath.contains(URLBuilder.STORAGE_FAILED)) {
					if (URLBuilder.STORAGE_FAILED
							.equalsIgnoreCase(URLBuilder.STORAGE_CONF1)) {
						URLBuilder.STORAGE_FAILED = URLBuilder.STORAGE_CONF2;
					} else {
						URLBuilder.STORAGE_FAILED = URLBuilder.STORAGE_CONF1;
					}
				}
				URLBuilder.getInstance().setStorageOrigin(
						URLBuilder.STORAGE_FAILED);
				thePlayer.getPlayHandler().post(new Runnable() {
					@Override
					public void run() {
						try {
							thePlayer.mPlayer.reset();
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {

							// The new prepare reuses the prepared and error listeners that
							// OnPlayRunnable set on the same player.
							thePlayer.mPlayer
									.setDataSource(URLBuilder.STORAGE_FAILED
											+ thePlayer.ringPlaying
													.getUrl());
							thePlayer.mPlayer.prepareAsync();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				return true;
			} catch (Exception e) {
				Commons.LOG(e);
				throwException = e;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean b) {
			super.onPostExecute(b);
			try {
				if (b == false) {
					RingtonePlayer.getInstance().onErrorRingStateListener(
							ringPath, throwException);
				}
			} catch (Exception e) {
				Commons.LOG(e);
			}
		}
	}

	/**
	 * Holds the player weakly; each run sets the bar's progress and schedules the next tick.
	 */
	private static class RunnableRingTone implements Runnable {
		private WeakReference<RingtonePlayer> weakPlayer;

		public RunnableRingTone(RingtonePlayer ring) {
			weakPlayer = new WeakReference<RingtonePlayer>(ring);
		}

		@Override
		public void run() {
			final RingtonePlayer ring = weakPlayer.get();
			if (ring != null) {
				final ProgressBar progressBarUpdate = ring.progressBarTiming;
				if (progressBarUpdate != null) {
					progressBarUpdate.setProgress(ring.getCurrentProgressPosition());
				}
				ring.primarySeekBarProgressUpdater();
			}
		}
	}

	/**
	 * Runs on the play thread and holds the activity weakly, so a queued prepare does not keep a
	 * finished activity alive.
	 */
	private static class OnPlayRunnable implements Runnable {
		private WeakReference<BaseActivity> weakActivity;

		public OnPlayRunnable(BaseActivity act) {
			weakActivity = new WeakReference<BaseActivity>(act);
		}

		// Reports an error when an online ring is played without a connection
		// (checked here only before Lollipop)
		private boolean isErrorInternet(final Activity act,
				final RingtonePlayer player, final Ringtone ring) {
			if (ring.isOnline()
					&& Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
					&& !InternetChecker.isNetworkConnected(act, true)) { // play online but no
													// internet
													// connection
				player.setPlay();
				// setPlay comes first so that stop(), inside the error report, sees an active ring
				// and hides the bar and resets the icon.
				player.onErrorRingStateListener("", null);
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void run() {
			final RingtonePlayer thePlayer = RingtonePlayer.getInstance();
			final Ringtone ring = thePlayer.ringPlaying;
			final BaseActivity act = weakActivity.get();
			if (act == null || ring == null) {
				return;
			}
			String ringPath = thePlayer.path;
			// Gives preparation 10 seconds. onPrepared, onError and the catch block each cancel
			// it; otherwise onFinish reports an error and retries.
			PlayerCountDownTimer.startCountDown();
			try {
				// A paused, completed or failed player takes no new source until it is reset.
				thePlayer.mPlayer.reset();
				if (ring.isOnline()) {
					ringPath = URLBuilder.getInstance().download()
							.with(thePlayer.path).url();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						thePlayer.mPlayer.setAudioAttributes(new AudioAttributes.Builder()
								.setLegacyStreamType(AudioManager.STREAM_MUSIC)
								.build());
					} else {
						thePlayer.mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					}
					thePlayer.mPlayer.setDataSource(ringPath);
				} else {
					// Local rings are opened as a file Uri through the activity context; online
					// rings use the resolved download URL.
					thePlayer.mPlayer.setDataSource(act,
							Uri.fromFile(new File(thePlayer.path)));
				}

				thePlayer.mPlayer
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								PlayerCountDownTimer.onCancel();
								// Does nothing if the ring was stopped while preparing, or if it
								// is online with no connection before Lollipop.
								if (!thePlayer.isPlay
										|| isErrorInternet(act, thePlayer, ring)) {
									return;
								}
								thePlayer.isMediaPlaying = true;
								thePlayer.playMedia();
							}

						});

				thePlayer.mPlayer
						.setOnErrorListener(new MediaPlayer.OnErrorListener() {
							@Override
							public boolean onError(MediaPlayer mp, int what,
									int extra) {
								PlayerCountDownTimer.onCancel();
								// Both branches return true, so MediaPlayer does not go on to call
								// the completion listener. A retry happens only while the ring
								// still counts as playing and the network check passes; the flag
								// is set again only when a source prepares, so a failed retry is
								// reported instead of retried.
								if (thePlayer.isMediaPlaying()
										&& !isErrorInternet(act, thePlayer,
												ring)) {
									thePlayer.isMediaPlaying = false;
									retryPlayAsyncTask();
									return true;
								}
								if (!thePlayer.isMediaPlaying()) {
									thePlayer.onErrorRingStateListener(thePlayer.path, null);
								}
								return true;
							}
						});
				thePlayer.mPlayer.prepareAsync();
				// On Lollipop and later, being offline only cancels the timer and keeps the ring
				// active; no error is reported here, so any failure arrives through the error
				// listener.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (ring.isOnline()
							&& !InternetChecker.isNetworkConnected(act, true)) {
						thePlayer.setPlay();
						PlayerCountDownTimer.onCancel();
					}

				}
			} catch (Exception e) {
				PlayerCountDownTimer.onCancel();
				if (ring == null) {
					return;
				}
				// A local file that fails is deleted and the ring is switched to online and played
				// again. isFirstPlay is cleared afterwards, so the next play() call is skipped
				// once.
				if (!ring.isOnline()) {
					try {
						File path = new File(ring.getFile());
						if (path.exists())
							path.delete();
					} catch (Exception e1) {
					}
					ring.setFile("").online(true).getUrl();
					thePlayer.play(ring, act, thePlayer.progressBarTiming,
							thePlayer.imgIconStatus);
					thePlayer.isFirstPlay = false;
				} else {
					try {
						retryPlayAsyncTask();
					} catch (Exception ex) {
						thePlayer.onErrorRingStateListener(ringPath, ex);
					}
				}
			}
		}
	}

	/**
	 * Only one reference is kept; each startCountDown replaces it, and onCancel cancels the timer
	 * it currently points to.
	 */
	private static class PlayerCountDownTimer extends CountDownTimer {
		private static PlayerCountDownTimer countDownTimer;

		public PlayerCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public static void startCountDown() {
			// Runs for 10000 ms with 1000 ms ticks, so onTick logs the remaining time about ten
			// times.
			countDownTimer = new PlayerCountDownTimer(10000, 1000);
			countDownTimer.start();
		}

		public static void onCancel() {
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			Commons.LOG("PlayerCountDownTimer.onTick() "
					+ millisUntilFinished
					+ " "
					+ Thread.currentThread().getName());
		}

		@Override
		public void onFinish() {
			// Reports an error and sets the current failing storage origin. If a ring is still
			// loaded, it sends onBeforePlay again and starts a retry.
			final RingtonePlayer player = RingtonePlayer.getInstance();
			try {
				player.onErrorRingStateListener("", null);
				URLBuilder.getInstance().setStorageOrigin(
						URLBuilder.STORAGE_FAILED);
				if (player.ringPlaying != null) {
					player.doRingStateListener(null);
					retryPlayAsyncTask();
				}
			} catch (Exception e) {
				// If the timeout handling itself throws, listeners are told the ring stopped.
				player.doRingStateListener(Commons.Status.stop);
				Commons.LOG(e, "PlayerCountDownTimer.onFinish()");
			}
		}
	}
}
