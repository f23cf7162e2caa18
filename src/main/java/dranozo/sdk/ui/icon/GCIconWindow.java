/*
 * Floats an icon button at the top-right corner of the activity's content frame, inset by any
 * display cutout. Around it sit a countdown timer label, a token-count pop-out and a queue of
 * slide-in notifications. installInActivity inflates these views and adds them to the content
 * frame inside a posted runnable. update() then places the root and moves the icon and timer
 * between their expanded and collapsed poses, and finally asks checkNotificationQueue to show the
 * next waiting notification. hideNotification slides the current notification out and pulls the
 * next one, while a background Timer polls the parent width and reposts update() when it changes.
 */
package dranozo.sdk.ui.icon;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.view.WindowInsets;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import dranozo.sdk.GCConfig;
import dranozo.sdk.GCConfig.GatesConfig.Position;
import dranozo.sdk.GCState;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.utilities.ApkInfoUtils;
import dranozo.sdk.utilities.Dimensions;
import dranozo.sdk.utilities.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most view work is posted with view.post or container.post, so it runs on the view's UI thread.
 * The width watcher runs on its own Timer thread and only posts update().
 */
public class GCIconWindow
{
	private static Log log = new Log("GCIconWindow");

	/**
	 * Root of the icon layout, 2*size wide and size tall, placed so that its right half lies past
	 * the right edge. The icon slides between its two halves.
	 */
	private View view;
	private ImageButton iconView;

	@SuppressWarnings("FieldCanBeLocal")
	private View timerView;
	/**
	 * Remaining countdown in seconds.
	 */
	private int timeCount;
	/**
	 * Pixel sizes: timeWidth (50dp) fits "m:ss", timeUpWidth (80dp) fits the time-up text,
	 * timeTargetWidth is the width currently applied, timeHeight is 20dp.
	 */
	private int timeWidth, timeUpWidth, timeTargetWidth, timeHeight;
	private ViewPropertyAnimator timeanim;

	@SuppressWarnings("FieldCanBeLocal")
	private View notificationView, notificationPop;
	/**
	 * Kept in insertion order, but entries marked expandedOnly are skipped while collapsed, so a
	 * later entry can be shown before them.
	 */
	private ArrayList<QueuedNotification> notificationQueue = new ArrayList<>();
	private ViewPropertyAnimator notificationAnim;
	/**
	 * Cap on the notification container width (400dp) and the gap from the screen edge when no
	 * icon is shown (10dp), both set at install.
	 */
	private int notificationMaxWidth = 0;
	private int notificationNoIconMargin = 0;
	/**
	 * Non-null while a notification is on screen; a showWhenCollapsed one also keeps the icon
	 * expanded.
	 */
	private QueuedNotification currentNotification = null;

	@SuppressWarnings("FieldCanBeLocal")
	private View tokenView;
	private View tokenImage;
	private View tokenPop;
	private ViewPropertyAnimator tokenAnim;

	private Callback callback;
	/**
	 * Limits the debug panel to one showing per instance.
	 */
	private boolean haveShownDebugView = false;

	private boolean expanded, forceHidden;
	private int size = 0;
	/**
	 * Reset to false on each install, so the first update() snaps into place instead of animating.
	 */
	private Boolean initialized = false;
	private Activity installedInActivity;

	private Timer checkPositionTimer;
	@SuppressWarnings("FieldCanBeLocal")
	private ViewPropertyAnimator animation;
	private TextView debugView;

	/**
	 * Does nothing until a positive countdown has armed the timer. update() is called only when
	 * the target width actually changes, so per-second ticks don't restart the animations. For
	 * example, 125 s shows "2:05", and 0 switches to the wider time-up text.
	 */
	private void updateTimer()
	{
		if (!timerHasBeenSet)
		{
			return;
		}

		if (timerView != null)
		{
			if (GCState.isFullMember() || GCState.isLegacyUpgrade())
			{
				timerView.setVisibility(View.INVISIBLE);
			}
			else
			{
				timerView.setVisibility(View.VISIBLE);

				TextView text = timerView.findViewById(R.id.textTime);
				int mins, secs;

				if (timeCount == 0)
				{
					text.setText("Time's up!");
					if (timeTargetWidth != timeUpWidth)
					{
						timeTargetWidth = timeUpWidth;
						update();
					}
				}
				else
				{
					mins = timeCount / 60;
					secs = timeCount % 60;
					text.setText(String.format("%d:%02d", mins, secs));

					if (timeTargetWidth != timeWidth)
					{
						timeTargetWidth = timeWidth;
						update();
					}
				}
			}
		}
	}

	/**
	 * Latches true on the first positive countdown; the shown code never sets it back to false.
	 */
	private boolean timerHasBeenSet;

	/**
	 * The width watcher starts at once and then runs every 600 ms. It does nothing until a view
	 * has been installed.
	 */
	public GCIconWindow(Callback c)
	{
		expanded = false;
		callback = c;

		checkPositionTimer = new Timer();
		checkPositionTimer.scheduleAtFixedRate(new ParentWidthWatcher(this), 0, 600);
	}

	/**
	 * The cast truncates toward zero, so 50dp at a density of 2.625 (131.25) gives 131 px.
	 */
	private int dpToPix(Activity activity, float dp)
	{
		return (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				dp,
				activity.getResources().getDisplayMetrics()
		);
	}

	private enum Edge {Left, Right, Top, Bottom};

	/**
	 * Returns null so a caller can cancel and clear its field in one assignment.
	 */
	private ViewPropertyAnimator safelyRemoveAnim(ViewPropertyAnimator anim)
	{
		if (anim != null)
		{
			anim.cancel();
		}
		return null;
	}

	/**
	 * Detaches the view from its parent if it is attached, and returns null for the same one-line
	 * clearing.
	 */
	private View safelyRemoveView(View view)
	{
		if (view != null)
		{
			ViewParent parent = view.getParent();
			if (parent != null && parent instanceof ViewGroup)
			{
				((ViewGroup)parent).removeView(view);
			}
		}
		return null;
	}

	/**
	 * Returns early until installInActivity has set the root and icon, so calls made before
	 * installation or after cleanup have no effect.
	 */
	private void update()
	{
		if (iconView == null || view == null)
		{
			return;
		}

		// With size 270 and a parent width of 1080, the root sits at x 810. The icon is then at
		// 810 when expanded and at 1080, just off screen, when collapsed.
		int x = (int)getRightEdge() - size;
		int y = (int)getTopEdge();

		view.bringToFront();
		view.setX(x);
		view.setY(y);
		view.setBackground(new ColorDrawable(Color.argb(0, 0, 0, 0)));

		// A visible token view forces the expanded pose even while force-hidden. Otherwise the
		// icon expands when expanded is set or a showWhenCollapsed notification is up, and
		// forceHidden is false.
		boolean expandNow = (tokenView != null && tokenView.getVisibility() == View.VISIBLE) ||
				((expanded || (currentNotification != null && currentNotification.showWhenCollapsed)) && !forceHidden);

		float iconTargetX = expandNow ? 0f : size;
		// The -350 degree turn combined with the overshoot interpolator gives the icon a spin as
		// it comes in.
		int iconTargetRotation = expandNow ? -350 : 0;
		float iconTargetAlpha = expandNow ? 1f : 0f;
		float iconTargetScale = expandNow ? 1f : 0.8f;

		if (debugView != null)
		{
			debugView.bringToFront();
			debugView.setY(y);
			debugView.setX(0);
		}

		// Cancelling first lets the new animations start from whatever values the old ones had
		// reached.
		animation = safelyRemoveAnim(animation);
		timeanim = safelyRemoveAnim(timeanim);

		// Before the timer's first tick no width has been chosen, so the short m:ss width is used.
		if (timeTargetWidth == 0)
		{
			timeTargetWidth = timeWidth;
		}

		timerView.bringToFront();
		timerView.setBackground(new ColorDrawable(Color.argb(0, 0, 0, 0)));
		timerView.setLayoutParams(new FrameLayout.LayoutParams(timeTargetWidth, timeHeight));

		if (!initialized)
		{
			iconView.setX(iconTargetX);
			iconView.setRotation(iconTargetRotation);
			iconView.setAlpha(iconTargetAlpha);
			iconView.setScaleX(iconTargetScale);
			iconView.setScaleY(iconTargetScale);

			timerView.setX(getTimerViewX(expandNow));
			timerView.setY(getTimerViewY(expandNow));
			timerView.setAlpha(expandNow ? 1f : 0.5f);
			timerView.setScaleX(iconTargetScale);
			timerView.setScaleY(iconTargetScale);

			initialized = true;
		}
		else
		{
			animation = iconView.animate()
							.x(iconTargetX)
							.rotation(iconTargetRotation)
							.alpha(iconTargetAlpha)
							.scaleX(iconTargetScale)
							.scaleY(iconTargetScale)
							.setDuration(300)
							.setInterpolator(new OvershootInterpolator(0.8f));
			animation.start();

			timeanim = timerView.animate()
							.x(getTimerViewX(expandNow))
							.y(getTimerViewY(expandNow))
							.alpha(expandNow ? 1f : 0.5f)
							.scaleX(iconTargetScale)
							.scaleY(iconTargetScale)
							.setDuration(300)
							.setInterpolator(new OvershootInterpolator(0.8f));
			timeanim.start();
		}

		// Runs last so that an expandedOnly notification waiting for the icon can appear now that
		// it may be expanded.
		checkNotificationQueue();
	}

	/**
	 * When expanded, the timer is centred vertically on the icon; the integer division rounds
	 * down. When collapsed, it sits 10 px inside the top or bottom edge, depending on the
	 * configured timer position.
	 */
	private float getTimerViewY(boolean checkExpanded)
	{
		if (checkExpanded)
		{
			return view.getY() + (size - timeHeight) / 2;
		}
		else
		{
			if (GCConfig.C.gatesconfig.timerPosition == Position.top_right
				|| GCConfig.C.gatesconfig.timerPosition == Position.top_left)
			{
				return getTopEdge() + 10;
			}
			return getBottomEdge() - timeHeight - 10;
		}
	}

	/**
	 * When expanded, the timer is centred on the root's left half, which is where the expanded
	 * icon sits. When collapsed, it sits 10 px inside the right or left edge, depending on the
	 * configured timer position.
	 */
	private float getTimerViewX(boolean checkExpanded)
	{
		if (checkExpanded)
		{
			return view.getX() + (size - timeTargetWidth) / 2;
		}
		else
		{
			if (GCConfig.C.gatesconfig.timerPosition == Position.top_right
				|| GCConfig.C.gatesconfig.timerPosition == Position.bottom_right)
			{
				return getRightEdge() - timeTargetWidth - 10;
			}
			return getLeftEdge() + 10;
		}
	}

	private float getLeftEdge()
	{
		return getDisplayCutout(Edge.Left);
	}

	/**
	 * Uses the parent's height while attached, otherwise the display height, minus the bottom safe
	 * inset.
	 */
	private float getBottomEdge()
	{
		int bottom = view.getContext().getResources().getDisplayMetrics().heightPixels;
		if (view.getParent() != null)
		{
			bottom = ((View)view.getParent()).getHeight();
		}

		return (int)(bottom - getDisplayCutout(Edge.Bottom));
	}

	/**
	 * Same as the bottom edge, but uses width and the right inset.
	 */
	private float getRightEdge()
	{
		int right = view.getContext().getResources().getDisplayMetrics().widthPixels;
		if (view.getParent() != null)
		{
			right = ((View)view.getParent()).getWidth();
		}

		return (int)(right - getDisplayCutout(Edge.Right));
	}

	private float getTopEdge()
	{
		return getDisplayCutout(Edge.Top);
	}

	/**
	 * Returns the cutout's safe inset in pixels. It returns 0 below API 28, while the view has no
	 * root insets yet, or when there is no cutout.
	 */
	private float getDisplayCutout(Edge edge)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			WindowInsets insets = view.getRootWindowInsets();
			if (insets == null)
			{
				return 0f;
			}

			DisplayCutout cutout = insets.getDisplayCutout();
			if (cutout == null)
			{
				return 0f;
			}

			switch (edge)
			{
				case Left: return cutout.getSafeInsetLeft();
				case Right: return cutout.getSafeInsetRight();
				case Bottom: return cutout.getSafeInsetBottom();
				case Top:
				default:
					return cutout.getSafeInsetTop();
			}
		}
		else
		{
			return 0f;
		}
	}

	/**
	 * Only one notification is shown at a time. The posted check does nothing while the pop is
	 * visible, or before install when the pop is null. It shows the first eligible entry, removes
	 * it from the queue and stops.
	 */
	private void checkNotificationQueue()
	{
		if (view == null)
		{
			return;
		}

		view.post(() ->
		{
			if (notificationPop != null && notificationPop.getVisibility() != View.VISIBLE)
			{
				if (notificationQueue.size() > 0)
				{
					for (int i = 0; i < notificationQueue.size(); i++)
					{
						QueuedNotification n = notificationQueue.get(i);

						if (n.expandedOnly && !isExpanded())
						{
							continue;
						}

						currentNotification = n;
						notificationQueue.remove(i);

						// With an icon, the container's right edge meets the icon's centre.
						// Without one, it stops notificationNoIconMargin short of the screen edge.
						boolean withIcon = n.expandedOnly || n.showWhenCollapsed || isExpanded();
						// The width is limited to the room left of the root. With the root at x
						// 810 and a cap of 1050, the width is 810.
						int width = Math.min((int)view.getX(), notificationMaxWidth);

						ViewGroup.LayoutParams params = notificationView.getLayoutParams();
						// The container's height is a fixed 1000 px; only the pop's Y inside it is
						// set below.
						params.height = 1000;
						params.width = width;
						notificationView.setLayoutParams(params);
						notificationView.setX(view.getX() - width + (withIcon ? size / 2 : size - notificationNoIconMargin));
						notificationView.setY(view.getY());
						notificationView.setVisibility(View.VISIBLE);
						notificationView.forceLayout();

						((TextView)notificationPop.findViewById(R.id.textHeader)).setText(n.title);
						((TextView)notificationPop.findViewById(R.id.textBody)).setText(n.body != null ? n.body : "");
						notificationPop.findViewById(R.id.textBody).setVisibility(n.body == null || n.body.length() == 0 ? View.GONE : View.VISIBLE);
						notificationPop.findViewById(R.id.notification).setOnClickListener(v -> hideNotification());
						notificationPop.setAlpha(0);
						notificationPop.setVisibility(View.VISIBLE);
						notificationPop.forceLayout();

						if (n.icon != null)
						{
							iconView.setImageDrawable(n.icon);
						}

						// A duration of 2.5 s gives 2500 ms. The 300 ms delay for expandedOnly
						// entries matches the icon's 300 ms expand animation.
						final int duration = (int)(n.durationSeconds * 1000);
						final int delay = n.expandedOnly ? 300 : 0;

						// The pop's size is read 10 ms later, after the visibility change has had
						// a chance to lay it out. It starts just past the container's right edge
						// and slides left until its right edge meets the container's.
						notificationPop.postDelayed(() ->
						{
							// Centred on the icon when shown with it, otherwise held
							// notificationNoIconMargin from the top, and never above 0.
							notificationPop.setY(Math.max(0, withIcon ? size / 2 - notificationPop.getHeight() / 2 : notificationNoIconMargin));
							notificationPop.setX(width);

							notificationAnim = safelyRemoveAnim(notificationAnim);
							notificationAnim = notificationPop.animate()
								.setStartDelay(delay)
                                .alpha(1)
								.x(width - notificationPop.getWidth())
								.setDuration(300)
								.setInterpolator(new OvershootInterpolator(0.8f));
							notificationAnim.start();
						}, 10);

						if (!n.persistent)
						{
							// Hide after the start delay, the 300 ms slide-in and the display
							// time. For example, an expandedOnly 3 s notification hides after
							// 300+300+3000 = 3600 ms. A notification already dismissed leaves the next
							// one alone.
							view.postDelayed(() ->
							{
								if (currentNotification == n)
								{
									hideNotification();
								}
							}, delay + 300 + duration);
						}

						// Reposting update() expands the icon if this notification is
						// showWhenCollapsed.
						view.post(this::update);

						return;
					}
				}
			}
		});
	}

	/**
	 * Does nothing when no notification is showing. The pop slides back out to the container's
	 * width and fades. The end action restores the default icon image even if the notification did
	 * not change it, runs onDismiss, then clears the current notification and shows the next one.
	 */
	private void hideNotification()
	{
		if (currentNotification != null)
		{
			final QueuedNotification queued = currentNotification;
			notificationAnim = safelyRemoveAnim(notificationAnim);
			ViewGroup.LayoutParams params = notificationPop.getLayoutParams();
			notificationAnim = notificationPop.animate()
				.setDuration(300)
				.x(params.width)
				.alpha(0)
				.setInterpolator(new OvershootInterpolator(0.8f))
				.withEndAction(() ->
				{
					iconView.setImageDrawable(view.getResources().getDrawable(R.drawable.logomark, null));
					notificationPop.setVisibility(View.INVISIBLE);

					if (queued.onDismiss != null)
					{
						queued.onDismiss.run();
					}

					notificationAnim = safelyRemoveAnim(notificationAnim);

					notificationView.setVisibility(View.INVISIBLE);
					currentNotification = null;
					checkNotificationQueue();
					view.post(this::update);
				});
			notificationAnim.start();
		}
	}

	/**
	 * A first count of 0 leaves the timer unarmed and hidden. After a positive count has armed it,
	 * a later 0 shows the time-up text.
	 */
	public void setTimerCountdown(int secs, Position pos)
	{
		timeCount = secs;
		if(timeCount > 0)
		{
			timerHasBeenSet = true;
		}
		updateTimer();
	}

	public boolean isExpanded()
	{
		return expanded;
	}

	/**
	 * If the pop is already showing, only the number changes. Otherwise the token view is placed
	 * with its right edge at the icon's centre and the pop slides in the same way as a
	 * notification. The following update() keeps the icon expanded while the token view is
	 * visible.
	 */
	public void showTokenCount(int count)
	{
		if (view == null)
		{
			return;
		}

		view.post(() ->
		{
			((TextView)tokenPop.findViewById(R.id.textTokenCount)).setText(Integer.toString(count));

			if (tokenView.getVisibility() == View.VISIBLE)
			{
				return;
			}

			final int width = tokenView.getWidth();
			tokenView.setX(view.getX() - width + size / 2);
			tokenView.setY(view.getY());
			tokenView.setVisibility(View.VISIBLE);

			tokenPop.setAlpha(0);
			tokenPop.setVisibility(View.VISIBLE);
			tokenPop.postDelayed(() ->
			{
				tokenPop.setY(Math.max(0, size / 2 - tokenPop.getHeight() / 2));
				tokenPop.setX(width);

				tokenAnim = safelyRemoveAnim(tokenAnim);
                tokenAnim = tokenPop.animate()
                    .alpha(1)
                    .x(width - tokenPop.getWidth())
                    .setDuration(300)
                    .setInterpolator(new OvershootInterpolator(0.8f));
                tokenAnim.start();
			}, 10);

			view.post(this::update);
		});
	}

	/**
	 * Slides the pop right by its own width while fading it out, then hides the token view and
	 * reposts update() so the icon can collapse.
	 */
	public void hideTokenCount()
	{
		if (view == null)
		{
			return;
		}

		tokenAnim = safelyRemoveAnim(tokenAnim);
		tokenAnim = tokenPop.animate()
			.setDuration(300)
			.xBy(tokenPop.getWidth())
			.alpha(0)
			.setInterpolator(new OvershootInterpolator(0.8f))
			.withEndAction(() ->
			{
				tokenPop.setVisibility(View.INVISIBLE);
				tokenAnim = safelyRemoveAnim(tokenAnim);
				tokenView.setVisibility(View.INVISIBLE);
				view.post(this::update);
			});
		tokenAnim.start();
	}

	public View getTokenImage()
	{
		return tokenImage;
	}

	/**
	 * Repeat calls for the same activity are ignored. The setup is posted to the content container
	 * and starts with cleanup(), so views from a previous activity are removed before new ones are
	 * added.
	 */
	public void installInActivity(final Activity activity)
	{
		if (installedInActivity == activity)
		{
			return;
		}

		final ViewGroup container = activity.findViewById(android.R.id.content);
		container.post(() ->
		{
			cleanup();

			LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.gc_icon, null, false);
			container.addView(view, container.getLayoutParams());
			installedInActivity = activity;

			size = (int) Dimensions.convert("90dip", activity);
			ViewGroup.LayoutParams params = view.getLayoutParams();
			// The root is two icons wide so the icon has an on-screen slot and an off-screen slot.
			params.width = size * 2;
			params.height = size;
			view.setLayoutParams(params);

			initialized = false;

			// Shown only in development mode, once per instance, and removed after 4 s.
			if (DranoZo.isDevelopmentMode())
			{
				if (!haveShownDebugView)
				{
					haveShownDebugView = true;
					debugView = new TextView(activity);
					debugView.setLayoutParams(new ViewGroup.LayoutParams(
						dpToPix(activity, 286),
						dpToPix(activity, 100)
					));
					debugView.setBackgroundColor(Color.BLACK);
					debugView.setTextColor(Color.WHITE);

					String versionCode = ApkInfoUtils.getAppVersionCode(activity);
					String text = ""
						+ " version: " + ApkInfoUtils.getAppVersion(activity)
						+ "\n versionCode: " + versionCode
						+ "\n sdk: " + DranoZo.getSdkVersion();
					try
					{
						int realVersionCode = Integer.parseInt(versionCode);
						// For one specific package name, a fixed offset is subtracted before the
						// code is read.
						if (activity.getPackageName().equals("com.CasualLabs.PaintItBack"))
						{
							realVersionCode -= 2134886307;
						}

						// build server version codes count minutes since 2018-01-01
						if (realVersionCode >= 1199803)
						{
							Calendar c = Calendar.getInstance();
							c.set(2018, 0, 1, 0, 0, 0);
							c.add(Calendar.SECOND, realVersionCode * 60);

							text += "\n built: " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(c.getTime()) + " (on build server)";
						}
					}
					catch (RuntimeException ex)
					{
						text += ex.toString();
					}
					debugView.setText(text);

					container.addView(debugView);
					// The timer is cancelled by its only task, so its thread ends.
					final Timer debugTimer = new Timer();
					debugTimer.schedule(new TimerTask()
					{
						@Override
						public void run()
						{
							debugTimer.cancel();
							container.post(() ->
							{
								debugView = (TextView) safelyRemoveView(debugView);
							});
						}
					}, 4000);
				}
			}

			iconView = view.findViewById(R.id.gc_icon_main_btn);
			// Taps while collapsed are ignored; only taps on the expanded icon reach the callback.
			iconView.setOnClickListener(v ->
			{
				if (expanded)
				{
					callback.onIconTapped();
				}
			});

			// The timer stays gone until updateTimer makes it visible once a countdown has armed
			// it.
			timerView = inflater.inflate(R.layout.gc_timer, null, false);
			timeWidth = dpToPix(activity, 50);
			timeUpWidth = dpToPix(activity, 80);
			timeHeight = dpToPix(activity, 20);
			container.addView(timerView, container.getLayoutParams());
			timerView.setVisibility(View.GONE);

			// The token view and its pop stay invisible until showTokenCount.
			tokenView = inflater.inflate(R.layout.gc_tokens, null, false);
			tokenView.setVisibility(View.INVISIBLE);
			tokenPop = tokenView.findViewById(R.id.pop);
			tokenImage = tokenView.findViewById(R.id.tokenImage);
			container.addView(tokenView, container.getLayoutParams());
			tokenPop.setVisibility(View.INVISIBLE);

			notificationView = inflater.inflate(R.layout.gc_notification, null, false);
			notificationView.setVisibility(View.INVISIBLE);
			notificationPop = notificationView.findViewById(R.id.notification);

			container.addView(notificationView, container.getLayoutParams());
			notificationPop.setVisibility(View.INVISIBLE);

			notificationMaxWidth = dpToPix(activity, 400);
			notificationNoIconMargin = dpToPix(activity, 10);

			update();

			// Shows any notification that was queued while nothing was installed.
			checkNotificationQueue();
		});
	}

	/**
	 * Cancels the animations, detaches every overlay view and nulls the fields, so later update()
	 * and queue checks return early. The queue and the current notification are left as they are.
	 */
	public void cleanup()
	{
		animation = safelyRemoveAnim(animation);
		timeanim = safelyRemoveAnim(timeanim);
		notificationAnim = safelyRemoveAnim(notificationAnim);
		tokenAnim = safelyRemoveAnim(tokenAnim);

		if (iconView != null)
		{
			iconView.setOnClickListener(null);
		}
		iconView = null;

		view = safelyRemoveView(view);
		timerView = safelyRemoveView(timerView);
		debugView = (TextView) safelyRemoveView(debugView);
		notificationView = safelyRemoveView(notificationView);
		tokenView = safelyRemoveView(tokenView);
	}

	/**
	 * When expanding, the icon is reinstalled first if the current activity has changed. The event
	 * is tracked and the view updated only when the state actually changes. Retracting also hides
	 * a current notification flagged hideOnRetract.
	 */
	public void setExpanded(boolean isExpanded)
	{
		if (isExpanded && DranoZo.getActivity() != installedInActivity)
		{
			installInActivity(DranoZo.getActivity());
		}

		if (expanded != isExpanded)
		{
			expanded = isExpanded;
			DranoZo.events().track(isExpanded ? "Icon Expanded" : "Icon Retracted");

			if (view != null)
			{
				view.post(() ->
				{
					if (!isExpanded && currentNotification != null && currentNotification.hideOnRetract)
					{
						hideNotification();
					}

					update();
				});
			}
		}
	}

	/**
	 * Only a real change in the flag reposts update().
	 */
	public void setForceHidden(boolean _forceHidden)
	{
		if (forceHidden != _forceHidden)
		{
			forceHidden = _forceHidden;
			if (view != null)
			{
				view.post(this::update);
			}
		}
	}

	/**
	 * showWhenCollapsed keeps the icon out while the notification shows; expandedOnly waits for
	 * expansion and delays the slide-in by 300 ms. hideOnRetract hides the notification on
	 * retract, and persistent turns off the timed auto-hide.
	 */
	private static class QueuedNotification
	{
		String title;
		String body;
		Drawable icon;
		float durationSeconds;
		boolean persistent;
		boolean showWhenCollapsed;
		boolean expandedOnly;
		boolean hideOnRetract;
		Runnable onDismiss;

		public QueuedNotification(String title, String body, float durationSeconds, Drawable icon, boolean showCollapsed, boolean expandedOnly, boolean hideOnRetract, boolean persistent, Runnable onDismiss)
		{
			this.title = title;
			this.body = body;
			this.icon = icon;
			this.persistent = persistent;
			showWhenCollapsed = showCollapsed;
			this.expandedOnly = expandedOnly;
			this.hideOnRetract = hideOnRetract;
			this.durationSeconds = durationSeconds;
			this.onDismiss = onDismiss;
		}
	}

	/**
	 * A null or empty byte array leaves the icon as it is. The bytes are decoded with the current
	 * activity's resources.
	 */
	public void queueNotification(String title, String body, float durationSeconds, byte[] icon, boolean showCollapsed, boolean expandedOnly, boolean hideOnRetract, boolean persistent, Runnable onDismiss)
	{
		Drawable drawable = null;
		if (icon != null && icon.length > 0)
		{
			drawable = new BitmapDrawable(DranoZo.getActivity().getResources(), BitmapFactory.decodeByteArray(icon, 0, icon.length));
		}

		notificationQueue.add(new QueuedNotification(title, body, durationSeconds, drawable, showCollapsed, expandedOnly, hideOnRetract, persistent, onDismiss));

		checkNotificationQueue();
	}

	/**
	 * The drawable is loaded from the current activity.
	 */
	public void queueNotification(String title, String body, float durationSeconds, int resId, boolean showCollapsed, boolean expandedOnly, boolean hideOnRetract, boolean persistent, Runnable onDismiss)
	{
		notificationQueue.add(new QueuedNotification(title, body, durationSeconds, DranoZo.getActivity().getDrawable(resId), showCollapsed, expandedOnly, hideOnRetract, persistent, onDismiss));

		checkNotificationQueue();
	}

	/**
	 * The first width it reads is only recorded, since -1 marks "none yet". Each later change, for
	 * example 1080 to 2340 on rotation, posts update() to the UI thread.
	 */
	private static class ParentWidthWatcher extends TimerTask
	{
		private int lastParentWidth = -1;
		private GCIconWindow window;

		public ParentWidthWatcher(GCIconWindow w)
		{
			window = w;
		}

		@Override
		public void run()
		{
			// Read once: cleanup on the main thread may null the field while this runs.
			View view = window.view;
			if (view == null)
			{
				return;
			}

			ViewParent parent = view.getParent();
			if (parent == null || !(view instanceof View))
			{
				return;
			}

			int parentWidth = ((View)parent).getWidth();
			if (parentWidth != lastParentWidth)
			{
				if (lastParentWidth != -1)
				{
					view.post(window::update);
				}
				lastParentWidth = parentWidth;
			}
		}
	}

	/**
	 * Called when the icon is tapped while expanded.
	 */
	public interface Callback
	{
		void onIconTapped();
	}
}
