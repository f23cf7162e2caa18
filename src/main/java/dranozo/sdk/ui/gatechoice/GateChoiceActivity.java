/*
 * Shows a modal choice gate that offers a subscription or limited play over a looping background
 * video, and reports one Result to the caller's Callback. Launch hands GCActivity a PendingLaunch
 * that copies the name, title, video text and callback onto the new instance, and didCreate relies
 * on those fields already being set when it fills the views and buttons. The back key, the close
 * button, the limited button and a successful purchase each call close() with an action that ends
 * in fireCompletedCallback. resize() sizes the window to the screen and is run again on every
 * configuration change.
 */
package dranozo.sdk.ui.gatechoice;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import dranozo.sdk.GCConfig;
import dranozo.sdk.GCState;
import dranozo.sdk.GCSubscriptions;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.GCActivity;
import dranozo.sdk.ui.GCButton;
import dranozo.sdk.ui.gateslider.GateSliderActivity;
import dranozo.sdk.ui.texturevideoview.TextureVideoView;
import dranozo.sdk.utilities.Dimensions;
import dranozo.sdk.utilities.Log;

import java.io.IOException;
import java.util.Date;

public class GateChoiceActivity extends GCActivity
{
    /**
     * Outcome handed to Callback: subscribed after a successful purchase, limitedplay from the
     * limited button, closed from the back key or the close button.
     */
    public enum Result
    {
        subscribed,
        limitedplay,
        closed,
    }

    public interface Callback
    {
        void completed(Result result);
    }

    private static final Log log = new Log("GateChoiceView", false, true, true);

    /**
     * Nothing is assigned here; the lambda runs later with the created instance, so the "Gate
     * Opened" event is recorded then and not when Launch is called.
     */
    public static void Launch(Activity activity, String name, String title, String videoText, Callback callback)
    {
        PendingLaunch<GateChoiceActivity> pendingLaunch =
                self ->
                {
                    self.name = name;
                    self.title = title;
                    self.videoText = videoText;
                    self.callback = callback;


                    // The same name is sent as both the referral element and the gate name.
                    DranoZo.events().track("Gate Opened",
                            "Subscription Referral Element", name,
                            "Gate Name", name,
                            "Gate Type", "choice");
                };

        GCActivity.launch(activity, GateChoiceActivity.class, R.layout.gc_choice, pendingLaunch);
    }

    /**
     * Set in didCreate and nulled in onDestroy; the null checks in onResume, onPause and the
     * prepared listener guard calls made outside that window.
     */
    private TextureVideoView _videoView;

    private String name;
    private String title;
    private String videoText;
    /**
     * May be null, in which case closing only records the event.
     */
    private Callback callback;

    /**
     * The "Gate Closed" event is tracked before the null check, so it is recorded even when no
     * callback was supplied.
     */
    private void fireCompletedCallback(Result result)
    {
        DranoZo.events().track("Gate Closed",
                "Subscription Referral Element", name,
                "Gate Name", name,
                "Gate Type", "choice");

        if (this.callback != null)
        {
            this.callback.completed(result);
        }
    }

    /**
     * Posted so the root view has been laid out and reports its real size. Width example: a
     * 360dp-wide screen with a 20dp buffer on each side gives min(400dp, 320dp) = 320dp. Height
     * example: a screen 400dp tall gives min(530dp, 360dp) = 360dp. That is under 480dp, so the
     * video is hidden and the window height is fixed at 300dp; a taller screen shows it again.
     */
    private void resize()
    {
        view.post(() ->
        {
            final int BUFFER_DP = 20;
            final int maxWidth = 400;
            final int maxHeight = 530;
            final int minHeight = 480;

            // Max dimensions: 400x530
            // Smallest height before vanishing video: 480

            int bufferPx = (int)Dimensions.convertDpToPx(this, BUFFER_DP);

            ConstraintLayout windowRoot = view.findViewById(R.id.gc_window_root);
            // Built from the current params so that attributes the layout already set are kept and
            // only size and constraints are overridden below.
            ConstraintLayout.LayoutParams params =
                    new ConstraintLayout.LayoutParams(windowRoot.getLayoutParams());

            {
                int targetWidth = Math.min((int)Dimensions.convertDpToPx(this, maxWidth), view.getRootView().getWidth() - 2 * bufferPx);
                params.width = targetWidth;
            }
            {
                int targetHeight = Math.min((int)Dimensions.convertDpToPx(this, maxHeight), view.getRootView().getHeight() - 2 * bufferPx);
                if (targetHeight < (int) Dimensions.convertDpToPx(this, minHeight))
                {
                    _videoView.setVisibility(View.GONE);
                    // This fixed height replaces the computed one however small that was.
                    targetHeight = (int) Dimensions.convertDpToPx(this, 300);
                }
                else
                {
                    _videoView.setVisibility(View.VISIBLE);
                }
                params.height = targetHeight;
            }

            // Tying all four edges to the root view centers the window both ways.
            params.startToStart = view.getId();
            params.endToEnd = view.getId();
            params.topToTop = view.getId();
            params.bottomToBottom = view.getId();
            windowRoot.setLayoutParams(params);
        });
    }

    @Override
    public void onBackPressed()
    {
        // Replaces the default back handling, so the gate always closes through close() and
        // reports closed.
        close(true, () -> fireCompletedCallback(Result.closed));
    }

    @Override
    protected void didCreate()
    {
        fadeIn();

        _videoView = view.findViewById(R.id.gc_background_video);

        TextView tvTitle = view.findViewById(R.id.tvTitle);
        tvTitle.setText(this.title);

        TextView tvVideoText = view.findViewById(R.id.videoTextLabel);
        tvVideoText.setText(this.videoText);

        GCButton unlimitedButton = view.findViewById(R.id.btn_unlimited);
        GCButton limitedButton = view.findViewById(R.id.btn_limited);

        // onStart and onFailure do nothing, so a failed or cancelled purchase leaves the gate open
        // for another choice.
        unlimitedButton.makeSubscriptionButton(this.name, "Unlimited", this, DranoZo.getSubscriptions(), true,
            new GCSubscriptions.PurchaseCallback()
            {
                @Override
                public void onStart()
                {

                }

                @Override
                public void onSuccess()
                {
                    GateChoiceActivity.this.close(true,
                            () ->
                            {
                                // The popup time is stored before the callback runs, so the caller
                                // already sees the new value.
                                GCState.setLastPopup(new Date());
                                GateChoiceActivity.this.fireCompletedCallback(Result.subscribed);
                            });
                }

                @Override
                public void onFailure(String error, String description, String remark)
                {

                }
            });

        unlimitedButton.startReflections(1000);

        limitedButton.setOnClickListener(view ->
                GateChoiceActivity.this.close(true,
                () ->
                {
                    // Limited play stores both timestamps with separate Date instances, which can
                    // differ by a few milliseconds.
                    GCState.setLastLimitedMode(new Date());
                    GCState.setLastPopup(new Date());
                    GateChoiceActivity.this.fireCompletedCallback(Result.limitedplay);
                }));

        TextView legalText = view.findViewById(R.id.tv_info);
        GateSliderActivity.setLegalText(legalText, this, Color.BLUE);

        // Runs after the views are filled; resize itself posts, so the size is read after the
        // first layout.
        resize();

        view.findViewById(R.id.gc_choice_close_btn).setOnClickListener(view -> close(true, () -> fireCompletedCallback(Result.closed)));

        // Get the video if available
        _videoView.setScaleType(TextureVideoView.ScaleType.CUSTOM);
        _videoView.setListener(new TextureVideoView.MediaPlayerListener()
        {
            @Override
            public void onVideoPrepared()
            {
                // Guards against onDestroy having already cleared the field.
                if (_videoView != null)
                {
                    _videoView.setLooping(true);
                }
            }

            @Override
            public void onVideoEnd() {}
        });

        // The bundled asset is tried first; if it cannot be opened the URL from the config is used
        // instead.
        try
        {
            _videoView.setDataSource(this.getAssets().openFd("OnboardingVideo.mp4"));
        }
        catch (IOException e)
        {
            _videoView.setDataSource(this, Uri.parse(GCConfig.instance.dranozo.backgroundVideo));
        }

        _videoView.play();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // resize posts its work, so it reads the root size after the new configuration has been
        // laid out.
        resize();
    }

    @Override protected void onResume() {
        super.onResume();
        // Posted to the view's queue, so playback starts after onResume has returned.
        view.post(() ->
        {
            if (_videoView != null)
            {
                _videoView.play();
            }
        });
    }

    @Override protected void onPause() {
        super.onPause();
        if (_videoView != null) _videoView.pause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // No null check here, unlike onPause; this relies on didCreate having set the field.
        _videoView.stop();
        _videoView = null;
    }


}
