/*
 * Slides four feature rows in from the left, fades in their icons, fills them from a gate config
 * and drives a background video. init inflates and caches the views and calls clear, which parks
 * the rows off-screen, fades the icons out and pauses the video. update runs the entry animation,
 * sets the header and bullet texts, and starts looping playback. load_video sets the video source
 * and close stops playback.
 */
package dranozo.sdk.ui.gateslider;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dranozo.sdk.GCConfig;
import dranozo.sdk.R;
import dranozo.sdk.ui.texturevideoview.TextureVideoView;
import dranozo.sdk.utilities.Dimensions;
import dranozo.sdk.utilities.Log;

public class GateFeaturePage extends RelativeLayout
{
    private static final Log log = new Log("GateFeaturePage");

    public GateFeaturePage(Context context)
    {
        super(context);
        init();
    }

    public GateFeaturePage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public GateFeaturePage(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private LinearLayout view_feature0;
    private LinearLayout view_feature1;
    private LinearLayout view_feature2;
    private LinearLayout view_feature3;

    private ImageView img_feature0;
    private ImageView img_feature1;
    private ImageView img_feature2;
    private ImageView img_feature3;

    private TextureVideoView mTextureVideoView;

    private void translateView(View target, float start, float end, long durationInMillis, long delayInMillis)
    {
        final ObjectAnimator anim = ObjectAnimator.ofFloat(target, View.TRANSLATION_X, start, end);
        anim.setDuration(durationInMillis);
        anim.setStartDelay(delayInMillis);
        anim.start();
    }

    /**
     * Also used to fade out when start is above end, as clear does with a 1 ms duration.
     */
    private void fadeinView(View target, float start, float end, long durationInMillis, long delayInMillis)
    {
        final ObjectAnimator anim = ObjectAnimator.ofFloat(target, View.ALPHA, start, end);
        anim.setDuration(durationInMillis);
        anim.setStartDelay(delayInMillis);
        anim.start();
    }

    protected void init()
    {
        log.info("init");

        inflate(getContext(), R.layout.gc_gate_feature, this);

        view_feature0 = (LinearLayout) findViewById(R.id.view_feature0);
        view_feature1 = (LinearLayout) findViewById(R.id.view_feature1);
        view_feature2 = (LinearLayout) findViewById(R.id.view_feature2);
        view_feature3 = (LinearLayout) findViewById(R.id.view_feature3);

        img_feature0 = (ImageView) findViewById(R.id.img_feature0);
        img_feature1 = (ImageView) findViewById(R.id.img_feature1);
        img_feature2 = (ImageView) findViewById(R.id.img_feature2);
        img_feature3 = (ImageView) findViewById(R.id.img_feature3);

        mTextureVideoView = findViewById(R.id.cropTextureView);

        clear();

        log.info("initialized");
    }

    public void clear()
    {
        {
            // 1000 dp converted to pixels; update animates from its own start value, so this
            // offset only matters until update runs.
            view_feature0.setTranslationX(-Dimensions.convertDpToPx(getContext(), 1000));
            view_feature1.setTranslationX(-Dimensions.convertDpToPx(getContext(), 1000));
            view_feature2.setTranslationX(-Dimensions.convertDpToPx(getContext(), 1000));
            view_feature3.setTranslationX(-Dimensions.convertDpToPx(getContext(), 1000));

            fadeinView(img_feature0, 1, 0, 1, 0);
            fadeinView(img_feature1, 1, 0, 1, 0);
            fadeinView(img_feature2, 1, 0, 1, 0);
            fadeinView(img_feature3, 1, 0, 1, 0);
            // Pauses playback; clear runs from init before any source has been set.
            mTextureVideoView.pause();
        }
    }

    /**
     * Stops any current playback before switching source; it does not start playing, which update
     * does.
     */
    public void load_video()
    {
        mTextureVideoView.stop();
        mTextureVideoView.setScaleType(TextureVideoView.ScaleType.CENTER_CROP);
        mTextureVideoView.setDataSource(getContext(), Uri.parse(GCConfig.instance.dranozo.backgroundVideo));
    }

    public void close(){
        mTextureVideoView.stop();
    }

    /**
     * Header and bullets are compared with equals, so none of them may be null; an empty header
     * falls back to "Pro features in " plus the configured name.
     */
    public void update(GCConfig.GateConfig.GateType gateConfig)
    {
        ((TextView)findViewById(R.id.header)).setText(
                gateConfig.config.header.equals("") ? "Pro features in " + GCConfig.instance.dranozo.name :
                        gateConfig.config.header);

        {
            // Rows start 100 ms apart and slide for 500 ms; each icon fades in as its row lands,
            // e.g. row 1 runs 100 to 600 ms and its icon 600 to 1100 ms. Before the first layout
            // getWidth() is 0, so the start is just -200 px.
            translateView(view_feature0, -view_feature0.getWidth()-200, 0, 500, 0);
            fadeinView(img_feature0, 0, 1, 500, 500);
            translateView(view_feature1, -view_feature1.getWidth()-200, 0, 500, 100);
            fadeinView(img_feature1, 0, 1, 500, 600);
            translateView(view_feature2, -view_feature2.getWidth()-200, 0, 500, 200);
            fadeinView(img_feature2, 0, 1, 500, 700);
            translateView(view_feature3, -view_feature3.getWidth()-200, 0, 500, 300);
            fadeinView(img_feature3, 0, 1, 500, 800);
        }



        {
            ((TextView) findViewById(R.id.feature0)).setText(gateConfig.config.bullet1);
            ((TextView) findViewById(R.id.feature1)).setText(gateConfig.config.bullet2);
            ((TextView) findViewById(R.id.feature2)).setText(gateConfig.config.bullet3);
            ((TextView) findViewById(R.id.feature3)).setText(gateConfig.config.bullet4);

            // An empty bullet hides its row entirely; a bullet with text shows it again.
            findViewById(R.id.view_feature0).setVisibility(gateConfig.config.bullet1.equals("") ? GONE : VISIBLE);
            findViewById(R.id.view_feature1).setVisibility(gateConfig.config.bullet2.equals("") ? GONE : VISIBLE);
            findViewById(R.id.view_feature2).setVisibility(gateConfig.config.bullet3.equals("") ? GONE : VISIBLE);
            findViewById(R.id.view_feature3).setVisibility(gateConfig.config.bullet4.equals("") ? GONE : VISIBLE);
        }
        // Starts playback, then turns on looping so the video repeats when it ends.
        mTextureVideoView.play();
        mTextureVideoView.setLooping(true);
    }
}
