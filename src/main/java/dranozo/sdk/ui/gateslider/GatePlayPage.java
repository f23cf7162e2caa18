/*
 * Shows the third gate-slider page: three captioned rows that animate in and out, plus a text
 * effect that cycles through taglines paired with emoji bitmaps. Every constructor runs init,
 * which inflates the layout, binds the views, decodes and shrinks the emoji images, sets the row
 * captions and then calls clear so the rows start hidden. update and clear are the show and hide
 * pair for the rows, built from the small animator helpers. play_effect starts an endless
 * two-second animator whose listener callbacks advance the shared index across sentences and
 * emojiBitmaps.
 */
package dranozo.sdk.ui.gateslider;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dranozo.sdk.R;
import dranozo.sdk.ui.htextview.EvaporateTextView;
import dranozo.sdk.utilities.Dimensions;
import dranozo.sdk.utilities.Log;

public class GatePlayPage extends RelativeLayout {
    private static final Log log = new Log("GateLoginPage");
    private LinearLayout view_play0;
    private LinearLayout view_play1;
    private LinearLayout view_play2;

    private TextView txt_play0;
    private TextView txt_play1;
    private TextView txt_play2;

    private ImageView img_play0;
    private ImageView img_play1;
    private ImageView img_play2;

    private EvaporateTextView txt_eff0;


    private ObjectAnimator anim_eff0 = null;

    /**
     * Read in step with sentences at the same index in onAnimationRepeat, while the wrap check
     * there tests sentences.length, so both arrays must keep the same length (six here) or the
     * bitmap read can go out of bounds.
     */
    Bitmap[] emojiBitmaps = new Bitmap[6];
    String[] sentences = {"Tons of iconic games", "No ads\uD83D", "No additional purchases\uD83D","Pure, uninterupted fun\uD83D","New games every week\uD83D" ,"Cancel anytime\uD83D"};

    /**
     * Position of the next tagline, shared by both listener callbacks; it is reset to 0 before use
     * once it reaches sentences.length, so it cycles 0 to 5.
     */
    int index = 0;

    public GatePlayPage(Context context) {
        super(context);
        init();
    }

    public GatePlayPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GatePlayPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }



    /**
     * Takes the smaller of the two ratios so the longer side becomes maxImageSize and the aspect
     * ratio is kept; for example, 120x60 with a max of 30 gives ratio min(0.25, 0.5) = 0.25 and a
     * result of 30x15. A ratio above 1 enlarges images smaller than the limit.
     */
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize,
                                   boolean filter) {
        float ratio = Math.min(
                maxImageSize / realImage.getWidth(),
                maxImageSize / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());

        return Bitmap.createScaledBitmap(realImage, width,
                height, filter);
    }


    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }


    /**
     * This and the three helpers below each build and start a new ObjectAnimator on one View
     * property, with explicit from and to values rather than the view's current value, and an
     * optional start delay.
     */
    private void rotateView(View v, float from, float to, long duration, long delay) {
        ObjectAnimator rotate = ObjectAnimator.ofFloat(v, View.ROTATION, from, to);
        rotate.setDuration(duration);
        rotate.setStartDelay(delay);
        rotate.start();
    }

    private void scaleView(View v, float from, float to, long duration, long delay) {
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.SCALE_X, from, to);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.SCALE_Y, from, to);
        ObjectAnimator scale = ObjectAnimator.ofPropertyValuesHolder(v, pvhX, pvhY);
        scale.setDuration(duration);
        scale.setStartDelay(delay);
        scale.start();
    }

    private void translateView(View v, float from, float to, long duration, long delay) {
        ObjectAnimator translation = ObjectAnimator.ofFloat(v, View.TRANSLATION_X, from, to);
        translation.setDuration(duration);
        translation.setStartDelay(delay);
        translation.start();
    }

    private void fadeinView(View v, float from, float to, long duration, long delay) {
        ObjectAnimator fade = ObjectAnimator.ofFloat(v, View.ALPHA, from, to);
        fade.setDuration(duration);
        fade.setStartDelay(delay);
        fade.start();
    }



    protected void init()
    {
        log.info("init");
        // Passing this as the root attaches the layout's children to this RelativeLayout, which
        // the findViewById calls below rely on.
        inflate(getContext(), R.layout.gc_gate_play, this);

        view_play0 = (LinearLayout)findViewById(R.id.view_play0);
        view_play1 = (LinearLayout)findViewById(R.id.view_play1);
        view_play2 = (LinearLayout)findViewById(R.id.view_play2);

        txt_play0 = (TextView)findViewById(R.id.txt_play0);
        txt_play1 = (TextView)findViewById(R.id.txt_play1);
        txt_play2 = (TextView)findViewById(R.id.txt_play2);

        txt_eff0 = (EvaporateTextView) findViewById(R.id.text_eff0);


        // Slots 0 and 5 use the same drawable; decodeResource can return null, which the scaling
        // loop and onAnimationRepeat both check for.
        emojiBitmaps[0] =  BitmapFactory.decodeResource(getResources(), R.drawable.sunglass);
        emojiBitmaps[1] =  BitmapFactory.decodeResource(getResources(), R.drawable.heartface);
        emojiBitmaps[2] =  BitmapFactory.decodeResource(getResources(), R.drawable.checkmarker);
        emojiBitmaps[3] =  BitmapFactory.decodeResource(getResources(), R.drawable.tongue);
        emojiBitmaps[4] =  BitmapFactory.decodeResource(getResources(), R.drawable.bestfinger);
        emojiBitmaps[5] =  BitmapFactory.decodeResource(getResources(), R.drawable.sunglass);


        // imgbase is pixels per dp, so 30 * imgbase is 30 dp in pixels; at a density of 2 the
        // emoji are scaled to at most 60 px on their longer side.
        float imgbase = Dimensions.convertDpToPx(getContext(),1);
        for(int i =0; i<emojiBitmaps.length; i++){
            if(emojiBitmaps[i]!= null) {
                emojiBitmaps[i] = scaleDown(emojiBitmaps[i],  (int)(30 * imgbase), true);

            }

        }

        // Assumes the second child of each row is a TextView; any other view type there throws a
        // ClassCastException on these casts.
        TextView pt0 = (TextView)view_play0.getChildAt(1);

        TextView pt1 = (TextView)view_play1.getChildAt(1);
        TextView pt2 = (TextView)view_play2.getChildAt(1);

        if(isPortrait()) {


            pt0.setText(Html.fromHtml("<b>Download PlayHub games</b> <br>free on the App Store"));
            pt1.setText(Html.fromHtml("<b>Your subscription works <br>automatically</b> in all games"));
            pt2.setText(Html.fromHtml("<b>Play the full games</b> with no <br>ads or interruptions!"));

        }
        else
        {
            pt0.setText(Html.fromHtml("<b>Download PlayHub games</b> <br>free on the App Store"));
            pt1.setText(Html.fromHtml("<b>Your subscription works <br>automatically</b> in all games"));
            pt2.setText(Html.fromHtml("<b>Play the full games</b> with no <br>ads or interruptions!"));
        }


        // Hides the rows right after setup, so nothing shows until update is called for this page.
        clear();
        log.info("initialized");
    }


    /**
     * Uses 1 ms animations with no delay, so each row drops to alpha 0 almost at once and its
     * caption turns to -90 degrees at scale 0, the start state that update animates from.
     */
    public void clear()
    {
        fadeinView(view_play0, 1.0f, 0.0f, 1,0);
        rotateView(txt_play0, 0, -90, 1,0);
        scaleView(txt_play0, 1.0f, 0.0f, 1,0);
        fadeinView(view_play1, 1.0f, 0.0f, 1,0);
        rotateView(txt_play1, 0, -90, 1,0);
        scaleView(txt_play1, 1.0f, 0.0f, 1,0);
        fadeinView(view_play2, 1.0f, 0.0f, 1,0);
        rotateView(txt_play2, 0, -90, 1,0);
        scaleView(txt_play2, 1.0f, 0.0f, 1,0);
    }

    /**
     * Row i fades in over 1000 ms starting at i*100 ms; its caption scales in over 500 ms from the
     * same moment and rotates back to 0 over 500 ms starting 200 ms later. For the third row, the
     * fade runs 200 to 1200 ms, the scale 200 to 700 ms and the rotation 400 to 900 ms.
     */
    public void update()
    {
        fadeinView(view_play0, 0.0f, 1.0f, 1000,0);
        rotateView(txt_play0, -90, 0, 500,200);
        scaleView(txt_play0, 0.0f, 1.0f, 500,0);

        fadeinView(view_play1, 0.0f, 1.0f, 1000,100);
        rotateView(txt_play1, -90, 0, 500,300);
        scaleView(txt_play1, 0.0f, 1.0f, 500,100);


        fadeinView(view_play2, 0.0f, 1.0f, 1000,200);
        rotateView(txt_play2, -90, 0, 500,400);
        scaleView(txt_play2, 0.0f, 1.0f, 500,200);
    }
    /**
     * The rotation goes from 0 to 0, so the view does not move; the animator acts as a 2000 ms
     * repeating timer for the listener. Because the repeat is infinite it stays running once
     * started, so later calls skip the whole block and never stack a second listener.
     */
    public void play_effect(){
        if (anim_eff0==null || !anim_eff0.isRunning()) {
            anim_eff0 = ObjectAnimator.ofFloat(txt_eff0, View.ROTATION, 0, 0);
            anim_eff0.setDuration(2000);
            anim_eff0.setStartDelay(0);
            anim_eff0.setRepeatMode(ObjectAnimator.RESTART);
            anim_eff0.setRepeatCount(ObjectAnimator.INFINITE);
            // The start handler shows a caption without touching the bitmap. Repeats set the
            // matching emoji before the text. The listener is added before start, which notifies
            // a start with no delay at once.
            anim_eff0.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // The check comes before the read, so the index never goes past the end of the
                    // array even after a wrap in onAnimationRepeat.
                    if(index >= sentences.length){
                        index = 0;
                    }
                    // On the first call this shows sentence 0 and leaves index at 1.
                    txt_eff0.animateText(sentences[index++]);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    super.onAnimationRepeat(animation);
                    // Continuing from the start handler, the first repeat shows emoji 1 and
                    // sentence 1 and then moves index to 2; after sentence 5, index becomes 6 and
                    // wraps to 0 on the next repeat.
                    if(index >= sentences.length){
                        index = 0;
                    }
                    if(emojiBitmaps[index]!= null) {
                        txt_eff0.setBitmap(emojiBitmaps[index]);
                    }
                    txt_eff0.animateText(sentences[index]);
                    index++;
                }

            });
            anim_eff0.start();
        }
    }
    /**
     * Character.toChars gives one char for a code point in the Basic Multilingual Plane and a
     * surrogate pair for a higher one; an invalid code point throws IllegalArgumentException.
     */
    public String getEmojiByUnicode(int unicode){
        return new String(Character.toChars(unicode));
    }

}
