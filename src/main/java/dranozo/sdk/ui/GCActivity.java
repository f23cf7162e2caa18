/*
 * Base activity for the SDK's screens. launch stores a setup callback in a static map under a
 * random UUID and sends that UUID and a layout id in the Intent. The new instance's onCreate looks
 * the callback up, applies it, sets the layout, finds the shade view and calls didCreate. onResume
 * and onPause report focus to static listeners, run static hooks and hide the display cutout and
 * navigation bar. close slides the window out, removes the map entry and finishes. launch adds 1
 * to DranoZo.uiDelta and close subtracts it once.
 */
package dranozo.sdk.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.utilities.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public abstract class GCActivity extends AppCompatActivity {
	private final static Log log = new Log("GCActivity", true, true, true);

	public interface ClosedCallback {
		void closed();
	}

	public interface FocusListener {
		void onActivityFocusChanged(boolean hasFocus);
	}

	public interface PendingLaunch<T extends GCActivity> {
		void apply(T activity);
	}

	/**
	 * Hooks shared by every instance, run after the focus listeners on each resume or pause.
	 */
	public static Runnable onResumeBackground;
	public static Runnable onPauseBackground;
	public static boolean currentlyActive = false;

	/**
	 * The gc_window_shade view found in onCreate; it is null until then, and the fade animations
	 * recolor its background.
	 */
	protected View view;

	/**
	 * Accessed only while synchronized on the map itself.
	 */
	private static HashMap<String,PendingLaunch> _pendingLaunches = new HashMap<>();
	private static ArrayList<FocusListener> _activityFocusListeners = new ArrayList<>();

	public static void removeActivityFocusListener(FocusListener listener) {
		_activityFocusListeners.remove(listener);
	}

	public static void addActivityFocusListener(FocusListener listener) {
		_activityFocusListeners.add(listener);
	}

	protected static <T extends GCActivity> void launch(Activity prev, Class<T> clazz,
			@LayoutRes int layoutId, PendingLaunch<T> pendingLaunch) {
		// Balanced by the single uiDelta(-1) in close.
		DranoZo.uiDelta(1);

		String uuid = UUID.randomUUID().toString();
		synchronized(_pendingLaunches) {
			log.info("Launching " + clazz.getName() + " with callback GUID: " + uuid);
			_pendingLaunches.put(uuid, pendingLaunch);
		}

		Intent intent = new Intent(prev, clazz);
		intent.putExtra("EXTRA_LAYOUT_ID", layoutId);
		intent.putExtra("EXTRA_CALLBACK_ID", uuid);
		prev.startActivity(intent);
		// Disabling the system transition leaves the entrance to fadeIn.
		prev.overridePendingTransition(0, 0);

		currentlyActive = true;
	}

	@SuppressWarnings("unchecked")
	private void callPendingLaunchCallback() {
		if (getIntent() == null) {
			log.info("Instance of " + this.getClass().getName() + " started with no Intent");
			return;
		}

		// The entry is only read here, and close removes it, so every onCreate with the same
		// Intent applies the callback again until then.
		String uuid = getIntent().getStringExtra("EXTRA_CALLBACK_ID");
		PendingLaunch cb = null;
		synchronized(_pendingLaunches) {
			if (uuid != null) {
				cb = _pendingLaunches.get(uuid);
				log.info("Removing launch callback for " + this.getClass().getName() + ", GUID " + uuid);
			} else {
				log.info("Instance of " + this.getClass().getName() + " started with no callback GUID");
			}
		}

		if (cb != null) {
			// Runs outside the lock and before setContentView, so getRoot still returns null
			// inside the callback.
			cb.apply(this);
		} else {
			log.info("Instance of " + this.getClass().getName() + " started with no pending callback!");
		}
	}

	public View getRoot() {
		return view;
	}

	protected abstract void didCreate();

	// ====================
	// = Activity Overrides
	// ====================
	public boolean hideNotch = true;
	/**
	 * Both this and hideNotch are read on each onResume, so a change takes effect at the next
	 * resume.
	 */
	public boolean hideNavigationBar = true;

	@Override
	protected final void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		callPendingLaunchCallback();

		log.info("Getting intent");
		int layoutId = getIntent().getIntExtra("EXTRA_LAYOUT_ID", 0);
		log.info("Setting content");
		setContentView(layoutId);
		log.info("Finding shade");
		view = findViewById(R.id.gc_window_shade);

		log.info("Created - Calling sub class");
		didCreate();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The flag is static, so it reflects whichever instance was paused or resumed last.
		currentlyActive = false;
		for (FocusListener listener: _activityFocusListeners) {
			listener.onActivityFocusChanged(currentlyActive);
		}

		if (onPauseBackground != null) {
			onPauseBackground.run();
		}
	}

	@Override
	protected void onResume() {
		log.info("OnResume Parent");
		super.onResume();

		log.info("OnResume");
		currentlyActive = true;
		for (FocusListener listener: _activityFocusListeners) {
			listener.onActivityFocusChanged(currentlyActive);
		}

		if (onResumeBackground != null) {
			onResumeBackground.run();
		}

		if (hideNotch) {
			// Cutout modes exist only from API 28, so older devices skip this.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				final WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			}
		}

		if (hideNavigationBar) {
			log.info("Hiding navbar");

			// API 12 to 18 can only hide the bar. From 19 the sticky immersive flag lets a swipe
			// show it briefly before it hides again. API 11 and below get neither.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				// lower api
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
								View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}
			log.info("Hid navbar");
		}

		log.info("OnResumed");
	}

	// ========
	// = Fade
	// ========
	public void fadeIn() {
		// The root starts hidden one window height below its place, is shown as the slide starts
		// and rises to 0 over 340 ms. The shade darkens from alpha 0 to 255 over 1.5 s after a 100
		// ms delay.
		View root = view.findViewById(R.id.gc_window_root);
		if (root != null) {
			root.setVisibility(View.GONE);
			root.setTranslationY(getWindowSize().y);
			root.animate()
				.translationY(0)
				.setDuration(340)
				.setInterpolator(new DecelerateInterpolator(1.5f))
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationStart(Animator animation) {
						root.setVisibility(View.VISIBLE);
					}
				})
				.start();
		}

		if (view != null) {
			view.setBackground(new ColorDrawable(getResources().getColor(R.color.colorFadeOut)));
			Drawable background = view.getBackground();
			background.setAlpha(0);

			ObjectAnimator oa = ObjectAnimator.ofInt(background, "alpha", 0, 255);
			oa.setDuration(1500);
			oa.setStartDelay(100);
			oa.setInterpolator(new DecelerateInterpolator(10));
			oa.start();
		}
	}

	private boolean closed = false;
	public void close(Boolean animated, final ClosedCallback cb) {
		// The flag makes close run once per instance, keeping the uiDelta count balanced.
		if (closed) return;
		closed = true;

		DranoZo.uiDelta(-1);

		String uuid = getIntent().getStringExtra("EXTRA_CALLBACK_ID");
		synchronized (_pendingLaunches) {
			if (uuid != null) {
				_pendingLaunches.remove(uuid);
			}
		}

		if (animated) {
			View root = view.findViewById(R.id.gc_window_root);
			if (root != null) {
				// The root slides down by one window height while the shade fades from alpha 204
				// to 0.
				root.animate()
						.translationY(getWindowSize().y)
						.setDuration(340)
						.setInterpolator(new AnticipateOvershootInterpolator(0.8f))
						.start();
			}

			if (view != null) {
				view.setBackground(new ColorDrawable(getResources().getColor(R.color.colorFadeOut)));
				Drawable background = view.getBackground();
				background.setAlpha(0);

				ObjectAnimator oa = ObjectAnimator.ofInt(background, "alpha", 204, 0);
				oa.setDuration(500);
				oa.setInterpolator(new DecelerateInterpolator(5));
				oa.start();
			}

			Handler h = new Handler(Looper.getMainLooper());
			// Finishing after 500 ms lets the animations play; the callback runs right after
			// finish.
			h.postDelayed(() -> {
				finish();
				if (cb != null) cb.closed();
			}, 500);
		} else {
			finish();
			// No system exit animation.
			overridePendingTransition(0, 0);
			if (cb != null) cb.closed();
		}
	}

	// ==========
	// = General
	// ==========
	@Override
	public void onBackPressed() {
		// Back is ignored while DranoZo reports UI visible.
		if (DranoZo.hasUiVisible()) return;
		super.onBackPressed();
	}

	/**
	 * Returns the default display size in pixels; its height is how far fadeIn and close move the
	 * root so it sits just off-screen.
	 */
	public Point getWindowSize() {
		Display display = getWindowManager().getDefaultDisplay();

		Point p = new Point();
		display.getSize(p);
		return p;
	}
}
