/*
 * Plays a downloaded video ad in its own screen and reports the outcome through Callback. Launch
 * hands the ad and callback to the new activity instance, and didCreate wires the video view, a
 * close button that fades in after the ad's skip time, and an optional action button. Each
 * media-player info event calls resize, which fits the video and its container to the window and
 * places the action button below it. done stops playback and closes the screen, passing a runnable
 * that reports the interaction count and whether the ad was skipped.
 */
package dranozo.sdk.ui.ads;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dranozo.sdk.R;
import dranozo.sdk.ui.GCActivity;
import dranozo.sdk.utilities.Dimensions;
import dranozo.sdk.utilities.Log;

public class AdViewActivity extends GCActivity
{
    private static final Log log = new Log("AdView");

    public static void Launch(Activity activity, final GCAds.Ad ad, final Callback callback)
    {
        // The initializer runs against the created activity and stores the ad and callback on it;
        // didCreate reads both, so they must be set before it runs.
        launch(activity, AdViewActivity.class, R.layout.gc_adview, target -> {
            target.ad = ad;
            target.callback = callback;
        });
    }

    private GCAds.Ad ad;
    private Callback callback;

    public interface Callback
    {
        void onAdShown(int interactions, boolean skipped);
        void onAdAction(GCAds.Ad ad);
    }

    /**
     * Counts action-button clicks; passed to onAdShown when the screen closes.
     */
    private int interactions = 0;


    /**
     * skipped is true for the close button and for action clicks after the close button is shown,
     * and false only when playback completes.
     */
    private void done(MyVideoView videoView, boolean skipped)
    {
        videoView.stopPlayback();
        close(true, () -> callback.onAdShown(interactions, skipped));
    }

    @Override
    public void onBackPressed()
    {
        // BackButton is ignored when the ad is shown!
    }

    @Override
    protected void didCreate()
    {
        fadeIn();

        MyVideoView videoView = (MyVideoView) view.findViewById(R.id.gc_adview_video);
        videoView.setZOrderMediaOverlay(true);

        // The button stays GONE, and so cannot be clicked, until the fade-in starts ad.skipTime
        // seconds later (skipTime 5 gives a 5000 ms delay), then fades to full opacity over 500
        // ms.
        final View closeBtn = view.findViewById(R.id.gc_adview_close_btn);
        closeBtn.setOnClickListener(v -> done(videoView, true));
        closeBtn.setVisibility(View.GONE);
        closeBtn.setAlpha(0.0f);
        closeBtn.animate().alpha(1.0f).setStartDelay(ad.skipTime * 1000).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator ani)
            {
                closeBtn.setVisibility(View.VISIBLE);
            }
        }).start();

        View actionBtn = view.findViewById(R.id.gc_adview_action_button);
        if (ad.actionCaption != null && ad.actionCaption.length() > 0) {
            ((TextView) view.findViewById(R.id.gc_adview_action_title)).setText(ad.actionCaption);
            ((TextView) view.findViewById(R.id.gc_adview_action_subtitle)).setText(ad.actionSubCaption);
            // Before the close button appears, a click only counts and reports the action; once it
            // is visible, a click also closes the ad as skipped.
            actionBtn.setOnClickListener(v -> {
                interactions++;
                callback.onAdAction(ad);
                // Close on first interaction if close button is already shown
                if (closeBtn.getVisibility() == View.VISIBLE)
                    done(videoView, true);
            });
        }
        // Kept invisible until resize has computed a position below the video.
        actionBtn.setVisibility(View.INVISIBLE);

        log.debug("Loading video from path " + ad.localPath);
        // setVideoURI and start can throw; the error is only logged, and the close button still
        // appears after the skip time as the way out.
        try {
            videoView.setVideoURI(ad.localPath);
            videoView.setOnCompletionListener(mp -> done(videoView,false));

            videoView.setOnInfoListener((mp, what, extra) -> {
                // Runs on every info event, so the layout is recomputed each time from the
                // player's current video size.
                resize(view, mp.getVideoWidth(), mp.getVideoHeight(), mp.getDuration()/1000.0f);
                return false;
            });

            videoView.start();
        } catch (Exception ex) {
            log.error("exception", ex);
        }

        closeBtn.bringToFront();
        actionBtn.bringToFront();
    }

    /**
     * Measures the view so its size can be read before it has been laid out; resize uses this to
     * centre the action button.
     */
    protected Point getViewSize(View v)
    {
        v.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return new Point(v.getMeasuredWidth(), v.getMeasuredHeight());
    }

    /**
     * Example for a 1080x1920 window, a 16px margin and a 1920x1080 video (stretch 1.78): the
     * available area is 1048x1888; fitting to height gives a 3356px width, which exceeds 1048, so
     * the size becomes 1048x589.5 and the container sits at x 16, y 665.25. With fullscreencover
     * the scale is max(0.5625, 1.78), giving 3413x1920, which covers the window and extends past
     * it at the sides.
     */
    private void resize(View view, float mediaWidth, float mediaHeight, float duration)
    {
        final float stretch = mediaWidth / mediaHeight;
        Point windowSize = getWindowSize();
        final float windowWidth = windowSize.x;
        final float windowHeight = windowSize.y;

        CustomVideoView videoView = (MyVideoView) view.findViewById(R.id.gc_adview_video);
        float gcAdviewVideomargin = getResources().getDimension(R.dimen.gc_adview_videomargin);

        float targetWidth;
        float targetHeight;

        if (ad.presentation != GCAds.Ad.PresentationType.fullscreencover) {
            float gapX = windowWidth - 2 * gcAdviewVideomargin;
            float gapY = windowHeight - 2 * gcAdviewVideomargin;

            // Fit to the available height first, fall back to the available width
            targetHeight = gapY;
            targetWidth = targetHeight * stretch;
            if (targetWidth > gapX) {
                targetHeight = gapX / stretch;
                targetWidth = gapX;
            }

            videoView.setVideoSize((int)targetWidth, (int)targetHeight, (int)targetWidth, (int)targetHeight, (int)(targetWidth/2), (int)(targetHeight/2), (int)Dimensions.convert("20dip", this));
        } else {
            float scaleX = windowWidth/mediaWidth;
            float scaleY = windowHeight/mediaHeight;
            float scale = Math.max(scaleX, scaleY);

            targetWidth = mediaWidth * scale;
            targetHeight = mediaHeight * scale;

            videoView.setVideoSize((int)targetWidth, (int)targetHeight, windowSize.x, windowSize.y, (int)(targetWidth/2), (int)(targetHeight/2), 0);

            // The container covers the whole window
            targetWidth = windowWidth;
            targetHeight = windowHeight;
        }

        final View videoContainer = view.findViewById(R.id.gc_adview_video_container);
        // The clamp keeps the container within the window even when a fullscreencover video is
        // larger than it.
        videoContainer.getLayoutParams().width = (int) Math.min(windowSize.x, targetWidth);
        videoContainer.getLayoutParams().height = (int) Math.min(windowSize.y, targetHeight);
        videoContainer.setX((windowSize.x - targetWidth) / 2);
        videoContainer.setY((windowSize.y - targetHeight) / 2);

        if (ad.actionCaption != null && ad.actionCaption.length() > 0) {
            final View actionBtn = view.findViewById(R.id.gc_adview_action_button);
            Point actionBtnSize = getViewSize(actionBtn);
            // Places the button one margin below the video's bottom edge, but no lower than one
            // margin above the window's bottom; in the example above that is min(1904 minus the
            // button height, 1270.75).
            actionBtn.setY(Math.min(windowSize.y - gcAdviewVideomargin - actionBtnSize.y, (windowSize.y+targetHeight)/2 + gcAdviewVideomargin));
            actionBtn.setX((windowSize.x - actionBtnSize.x) / 2);
            actionBtn.setVisibility(View.VISIBLE);
            // Posted so the opacity change runs on a later pass of the UI message loop, after the
            // visibility change.
            actionBtn.post(() -> actionBtn.setAlpha(1.0f));
        }

        log.debug("Requesting resize to " + targetWidth + "x" + targetHeight);
        videoContainer.requestLayout();
    }

    /**
     * Gives the layout a concrete class to inflate, with the three constructors the view system
     * calls; the activity casts the found view to this type.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static class MyVideoView extends CustomVideoView
    {
        public MyVideoView(Context context)
        {
            super(context);
        }

        public MyVideoView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        public MyVideoView(Context context, AttributeSet attrs, int defStyle)
        {
            super(context, attrs, defStyle);
        }
    }
}
