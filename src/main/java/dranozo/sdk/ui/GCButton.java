/*
 * Builds a card-style button whose two stacked text lines, progress indicator and other children
 * come from the gc_button layout, and layers visual effects on top. Callers set text through
 * setButtonText, switch to a spinner with setButtonLoading, add a sliding shine foreground with
 * startReflections, and emit particle bursts into a parent container with startParticles.
 * makeSubscriptionButton hands the button to a ProductsHandler, which fills in the price and the
 * click behaviour once product data arrives. That handler and PurchaseHandler call back into
 * getPeriod, setButtonText, setButtonLoading and the particle methods. The button's only mutable
 * state of its own is the current particle system.
 */
package dranozo.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.plattysoft.leonids.ParticleSystem;

import dranozo.sdk.GCSubscriptions;
import dranozo.sdk.R;
import dranozo.sdk.utilities.Dimensions;
import dranozo.sdk.utilities.Log;

public class GCButton extends RelativeLayout {

    /**
     * Package-visible so PurchaseHandler can report purchase failures through it.
     */
    static final Log log = new Log("GCButton", false,true, true);

    /**
     * Holds the most recently started system so endParticles, or the next startParticles, can stop
     * its emission; it is never set back to null.
     */
    private ParticleSystem particleSystem = null;

    /**
     * Code-only constructor: no caption, colour or text style is applied, so callers must set the
     * text with setButtonText.
     */
    public GCButton(Context context) {
        super(context);
        initView();
    }

    public GCButton(final Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();

        // Attributes are looked up with a null namespace, so they must be written unprefixed in
        // XML; a missing one yields null text.
        String caption = attrs.getAttributeValue(null, "caption");
        String subcaption = attrs.getAttributeValue(null, "subcaption");

        setButtonText(caption, subcaption, false);
        setClickable(true);

        // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException on
        // anything else, so a bad value makes inflation fail; the colour goes to both lines.
        String textColor = attrs.getAttributeValue(null, "textcolor");
        if(textColor != null && !textColor.equals("")) {
            int color = Color.parseColor(textColor);
            ((TextView)findViewById(R.id.subscriptionbutton_top_text)).setTextColor(color);
            ((TextView)findViewById(R.id.subscriptionbutton_bottom_text)).setTextColor(color);
        }

        String minimal = attrs.getAttributeValue(null, "minimaltext");
        // Only the exact string "true" selects the minimal style; an absent attribute or any other
        // value gives the bold default.
        setMinimalText(minimal != null && minimal.equals("true"));
    }

    /**
     * Unlike the two-argument constructor, this one ignores attrs, so caption, colour and text
     * style are not applied.
     */
    public GCButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        // Inflated with no root, so the layout's own RelativeLayout is only a temporary holder for
        // the children.
        RelativeLayout maincontainer = (RelativeLayout) RelativeLayout.inflate(getContext(), R.layout.gc_button, null);

        // copy from maincontainer to the custom view
        while(maincontainer.getChildCount() > 0) {
            // Index 0 is always taken because each removal shifts the remaining children down. The
            // removal must come before addView, since adding a view that still has a parent throws
            // IllegalStateException.
            View child = maincontainer.getChildAt(0);
            maincontainer.removeView(child);
            addView(child);
        }

        // set elevation (only supported on Lollipop or higher)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // The 4dp elevation is converted to pixels because setElevation takes pixels.
            this.setElevation(Dimensions.convertDpToPx(getContext(), 4.0f));
        }
    }

    /**
     * The ratio fits the longer side to maxImageSize and keeps the aspect ratio, scaling up as
     * well as down. For example, 200x100 with max 60 gives min(0.3, 0.6) = 0.3, so 60x30; a 20x10
     * image gives ratio 3 and also 60x30.
     */
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) {

        float ratio = Math.min(
                maxImageSize / realImage.getWidth(),
                maxImageSize / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());

        return Bitmap.createScaledBitmap(realImage, width, height, filter);
    }

    /**
     * Maps ISO 8601 period codes, as SkuDetails reports them, to localized labels. Unlisted codes
     * come back in brackets, e.g. "P2W" gives "[P2W]". A null code throws NullPointerException
     * from the string switch.
     */
    final String getPeriod(String android_period) {

        switch (android_period) {
            // "P4W2D" shares the month label with "P1M".
            case "P4W2D":
                return getResources().getString(R.string.month);
            case "P7D":
                return getResources().getString(R.string._7days);
            case "P6D":
                return getResources().getString(R.string._6days);
            case "P5D":
                return getResources().getString(R.string._5days);
            case "P4D":
                return getResources().getString(R.string._4days);
            case "P3D":
                return getResources().getString(R.string._3days);
            case "P2D":
                return getResources().getString(R.string._2days);
            case "P1D":
                return getResources().getString(R.string.day);
            case "P1W":
                return getResources().getString(R.string.week);
            case "P1M":
                return getResources().getString(R.string.month);
        }

        return "[" + android_period + "]";
    }


    private int measureHeight(View view) {
        // UNSPECIFIED (mode 0, size 0) for both specs lets the view report its natural height with
        // no constraint; setButtonText relies on this before the view has been laid out.
        view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        return view.getMeasuredHeight();
    }

    public void setMinimalText(boolean minimal) {
        TextView mainText = ((TextView)findViewById(R.id.subscriptionbutton_top_text));

        // getDimension returns pixels, hence COMPLEX_UNIT_PX; only the top line changes size and
        // weight.
        if (minimal) {
            mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.onboarding_notsure_button_font_size));
            mainText.setTypeface(null, Typeface.NORMAL);
        } else {
            mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.onboarding_default_button_font_size));
            mainText.setTypeface(null, Typeface.BOLD);
        }
    }

    public void startReflections(int interval) {
        // Below API 23 nothing happens and no shine is shown.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Each call installs a fresh Shine, so the animation restarts with its full initial
            // delay.
            setForeground(new Shine(getResources()));
        }
    }

    public void stopReflections() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setForeground(null);
        }
    }

    /**
     * Foreground drawable that sweeps the buttonreflection image across its bounds, pausing
     * delayDuration seconds between sweeps and requesting a redraw on every frame.
     */
    static public class Shine extends Drawable {
        private Paint paint;
        private float mTranslationX=0.0f;
        private long mLastFrameTime;
        /**
         * Measured in seconds; it is counted down by real elapsed time in draw.
         */
        public float delayDuration = 3.0f; // delay before next animation
        /**
         * Measured in pixels per second.
         */
        public float scrollSpeed = 1400f; // speed of the animation
        private float mCurrentDelay;
        /**
         * The start position cannot be set in the constructor because the bounds are not known
         * until the drawable is sized, so the first draw sets it.
         */
        private boolean mInitialised;


        public Shine(Resources resources) {
            Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.buttonreflection);
            // CLAMP repeats the image's edge pixels outside the bitmap, so the area beyond it
            // takes the edge colour instead of tiling.
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(shader);

            // The first frame's delta is counted from construction, so part of the initial delay
            // may pass before the first draw.
            mLastFrameTime=System.currentTimeMillis();
            mCurrentDelay = delayDuration;
            mInitialised = false;
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            if(!mInitialised) {
                // The sweep starts one full width to the left.
                mTranslationX = -getBounds().width();
                mInitialised = true;
            }

            long curTime=System.currentTimeMillis();
            // Wall-clock delta keeps the sweep speed independent of frame rate.
            float timeSinceLastFrame=(curTime-mLastFrameTime)/1000.0f; // time in seconds since last frame
            mLastFrameTime = curTime;

            // get size of button background
            int h = getBounds().height();
            int w=getBounds().width();

            // draw reflection background
            canvas.save();
            // Translating by -tx and drawing the rect at tx cancel out, so the rounded rect (20px
            // radius) always covers 0..w. The shader, anchored to the translated origin, shows its
            // image at screen x = -tx, so as tx grows from -w to w the image moves from +w to -w,
            // right to left.
            canvas.translate(-mTranslationX,0);
            RectF rect = new RectF(mTranslationX, 0, mTranslationX + w, h);
            canvas.drawRoundRect(rect, 20, 20, paint);
            canvas.restore();

            // The countdown runs while the delay is positive; the sweep resumes on the frame after
            // it reaches zero or below.
            if(mCurrentDelay > 0) {
                mCurrentDelay -= timeSinceLastFrame;
            } else {
                mTranslationX += timeSinceLastFrame * scrollSpeed;
                // Example with w=700: tx runs from -700 to 700 at 1400 px/s, so a sweep takes
                // about 1 s, followed by a 3 s pause.
                if(mTranslationX > w) {
                    mTranslationX = -w;
                    mCurrentDelay = delayDuration;
                }
            }

            // Requests the next frame, so drawing continues nonstop, including during the pause.
            invalidateSelf();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    public void makeSubscriptionButton(
            final String productid,
            final String caption,
            final Activity activity,
            final GCSubscriptions subscriptions,
            final boolean replacesThisButton,
            final GCSubscriptions.PurchaseCallback callback)
    {
        // The caption is shown with a loading-price subtext until the handler replaces it.
        setButtonText(caption, getResources().getString(R.string.loading_price), false);

        final GCButton button = GCButton.this;
        final RelativeLayout button_layout = this;

        // The parent is captured only when replacesThisButton is set; otherwise it is null, which
        // turns startParticles into a no-op, so this flag decides whether particles ever appear.
        final ViewGroup container = (replacesThisButton ? (ViewGroup)GCButton.this.getParent() : null);

        // Every argument is passed on so the handler's retry can call this method again with the
        // same values.
        subscriptions.getProducts(new ProductsHandler(button, subscriptions, caption, button_layout, callback,
                container, activity, productid, replacesThisButton));
    }


    public void startParticles(ViewGroup container, int id, int duration) {
        // Any previous emission is stopped first, so at most one system started here is emitting.
        endParticles();

        if (container != null) {

            float scale = Dimensions.convertDpToPx(getContext(), 1.0f);
            // The image is scaled to fit a 30dp square.
            Bitmap heart = GCButton.scaleDown(BitmapFactory.decodeResource(getContext().getResources(), id), (int)(30*scale), true);

            // As the leonids constructor defines it, this allows at most 50 particles, each living
            // 1000 ms, drawn inside container.
            particleSystem = new ParticleSystem(container, 50,
                new BitmapDrawable(getContext().getResources(), heart), 1000);
            particleSystem.setScaleRange(0.7f, 1.3f);
            particleSystem.setSpeedRange(0.1f, 0.15f);
            particleSystem.setAcceleration(0.0001f, 90);
            particleSystem.setRotationSpeedRange(90, 180);
            // Particles fade during their last 300 ms.
            particleSystem.setFadeOut(300, new AccelerateInterpolator());
            // Emits 50 particles per second from this view's area for duration milliseconds.
            particleSystem.emit(this, 50, duration);
        }
    }

    public void endParticles() {
        if(particleSystem != null) {
            // Only new emission stops; particles already in flight finish their lifetime.
            particleSystem.stopEmitting();
        }
    }

    public void setButtonLoading(boolean isloading) {
        // true hides both text lines and shows the progress view; false reverses this.
        findViewById(R.id.subscriptionbutton_top_text).setVisibility(isloading ? View.GONE : View.VISIBLE);
        findViewById(R.id.subscriptionbutton_bottom_text).setVisibility(isloading ? View.GONE : View.VISIBLE);
        findViewById(R.id.progress).setVisibility(isloading ? View.VISIBLE : View.GONE);
    }

    public void setButtonText(String maintext, String subtext, boolean centeredSingleText) {
        TextView topText = (TextView) findViewById(R.id.subscriptionbutton_top_text);
        TextView bottomText = (TextView) findViewById(R.id.subscriptionbutton_bottom_text);

        topText.setText(maintext);
        bottomText.setText(subtext);

        // With a null or empty subtext both translations are cleared, so the top line stays where
        // the layout placed it.
        if(subtext == null || subtext.equals("")) {
            topText.setTranslationY(0.0f);
            bottomText.setTranslationY(0.0f);
        } else {

            // One dp in pixels, truncated to an int.
            int scaledMargin = (int)Dimensions.convertDpToPx(getContext(), 1.0f);
            // The combined height of both lines, less 6dp, which pulls them closer together.
            int totalHeight = measureHeight(topText) + measureHeight(bottomText) - scaledMargin * 6;

            // Example with hTop=40, hBottom=30 and m=2: total=58, the top shift is 20-29-6=-15 (up
            // 15px) and the bottom shift is 15+29-30=14 (down 14px). Shifts are relative to layout
            // positions, use integer division, and are recomputed on each call.
            topText.setTranslationY(measureHeight(topText)/2 - totalHeight/2 - scaledMargin * 3);
            bottomText.setTranslationY(measureHeight(bottomText)/2 + totalHeight/2 - measureHeight(bottomText));
        }
    }
}
