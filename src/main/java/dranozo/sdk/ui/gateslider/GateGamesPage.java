/*
 * Builds an animated backdrop of game icons. After inflating its layout, the page fills the main
 * ConstraintLayout with 40 icon views that cycle through the 21 drawables. Each icon wobbles
 * endlessly after a random delay and scrolls endlessly from a far-right x position to a negative
 * one. Portrait places the icons as ten staggered stacks of four and landscape as one row, with
 * orientation read once in init. The views are kept in iconViews so that clear can detach them.
 */
package dranozo.sdk.ui.gateslider;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import dranozo.sdk.R;
import dranozo.sdk.utilities.Dimensions;
import dranozo.sdk.utilities.Log;

import java.util.Random;

@SuppressWarnings("unused")
public class GateGamesPage extends RelativeLayout {
    private static final Log log = new Log("GateGamesPage");

    public GateGamesPage(Context context) {
        super(context);
        init();
    }

    public GateGamesPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GateGamesPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Starts at once and never stops: the view swings from from to to over duration ms and then
     * back, so one full back-and-forth takes twice duration.
     */
    private void rotateView(View v, float from, float to, long duration, long delay) {
        ObjectAnimator rotatorAnim = ObjectAnimator.ofFloat(v, View.ROTATION, from, to);
        rotatorAnim.setDuration(duration);
        rotatorAnim.setStartDelay(delay);
        rotatorAnim.setRepeatMode(ObjectAnimator.REVERSE);
        rotatorAnim.setRepeatCount(ObjectAnimator.INFINITE);
        rotatorAnim.start();
    }

    /**
     * Returns the animator unstarted so the caller can set an interpolator and seek before
     * starting it; RESTART snaps the view back to from after each pass.
     */
    private ObjectAnimator translateView(View v, float from, float to, long duration, long delay) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(v, View.TRANSLATION_X, from, to);
        objectAnimator.setDuration(duration);
        objectAnimator.setStartDelay(delay);
        objectAnimator.setRepeatMode(ObjectAnimator.RESTART);
        objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);

        return objectAnimator;
    }

    protected void init() {
        log.info("Inflating");
        inflate(getContext(), R.layout.gc_gate_games, this);

        // At this point iconViews still holds the 40 empty slots from its field initializer, so
        // nothing is removed; clear only sets it to null before a builder assigns a fresh array.
        clear();
        log.info("Init icons");

        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            init_icons();
        }
        else
        {
            init_icons_land();
        } log.info("Initialized");
    }

    public void clear() {
        if (iconViews == null) {
            return;
        }

        for (int i = 0; i < iconViews.length; i++) {
            View view = iconViews[i];
            // Each stored icon is detached through its parent's ViewManager interface, and then
            // its slot is emptied.
            if (view != null) {
                ((ViewManager)view.getParent()).removeView(view);
                iconViews[i] = null;
            }
        }
        iconViews = null;
    }

    public void load() {
        ConstraintLayout mainLayout = (ConstraintLayout) findViewById(R.id.gc_mainConstraint);
        log.debug("height=" + mainLayout.getHeight());
    }

    public void update(){
        ConstraintLayout mainLayout = (ConstraintLayout) findViewById(R.id.gc_mainConstraint);

        log.debug(mainLayout.getWidth() + ":" + mainLayout.getHeight());
    }
    /**
     * 21 drawables are picked as gameicons[i % 21], so icon 21 reuses the first drawable, icon 22
     * the second, and so on.
     */
    int[] gameicons = {R.drawable.gameicon01, R.drawable.gameicon02,R.drawable.gameicon03,R.drawable.gameicon04,R.drawable.gameicon05,R.drawable.gameicon06,R.drawable.gameicon07,R.drawable.gameicon08,R.drawable.gameicon09,R.drawable.gameicon10,R.drawable.gameicon11 ,R.drawable.gameicon12,R.drawable.gameicon13,R.drawable.gameicon14,R.drawable.gameicon15 ,R.drawable.gameicon16,R.drawable.gameicon17,R.drawable.gameicon18,R.drawable.gameicon19,R.drawable.gameicon20,R.drawable.gameicon21};

    View[] iconViews = new View[40];
    public void init_icons() {

        ConstraintLayout mainLayout = (ConstraintLayout) findViewById(R.id.gc_mainConstraint);
        ConstraintSet constraintSet = new ConstraintSet();

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        iconViews = new View[40];

        // One dp in pixels; spacingX (50 dp) is used for the vertical margin and the stagger, and
        // spacingY (100 dp) for the horizontal step.
        float dp = Dimensions.convertDpToPx(getContext(), 1);
        float spacingX = dp * 50;
        float spacingY = dp * 100;

        for(int i = 0; i< 40; i++) {

            // col sets the top margin and row sets the start margin, so each row becomes a
            // vertical stack of four; for example, i = 5 is col 1, row 1, which gives top 50 dp
            // and start 100 + 50 = 150 dp.
            int col = i % 4;
            int row = i / 4;
            View view = layoutInflater.inflate(R.layout.gc_game_icon, mainLayout, false);
            view.setId(View.generateViewId());
            ImageView fieldIcon = (ImageView)view.findViewById(R.id.img_game_icon);
            fieldIcon.setImageResource( gameicons[i%gameicons.length]);

            // The view must be added before clone, because clone copies constraints only for
            // current children; index 0 makes each new icon draw beneath the earlier ones.
            mainLayout.addView(view, 0);

            constraintSet.clone(mainLayout);
            constraintSet.connect(view.getId(), ConstraintSet.TOP, mainLayout.getId(), ConstraintSet.TOP, col * (int) spacingX);
            constraintSet.connect(view.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, (int) (row * spacingY + ((col % 2) * spacingX)));
            constraintSet.applyTo(mainLayout);

            this.iconViews[i] = view;

            // The rotation delay is one of 0, 500, … 4500 ms, so neighbouring icons wobble out of
            // phase.
            Random r = new Random();
            rotateView(this.iconViews[i], -5, 5, 2000, (r.nextInt(10) * 500));

            // The translation range is offset by the start margin, so every icon follows the same
            // absolute path from 9.5 × spacingY to -spacingY.
            float start_position = row * spacingY + ((col % 2) * spacingX);
            float end_position = -spacingY - (row * spacingY + ((col % 2) * spacingX));
            long durationMili = 50000;

            // The seek scales the remaining distance over 11 × spacingY. With spacingY = 100 px,
            // start 0 gives 950 × 50000 / 1100 ≈ 43181 ms and start 900 gives ≈ 2272 ms, so icons
            // further left begin further into the 50 s cycle.
            float fullsize = spacingY * 11f;
            float playtime = (spacingY * 9.5f) - start_position;
            playtime = playtime * durationMili / fullsize;

            ObjectAnimator anim = translateView(this.iconViews[i], (spacingY * 9.5f) - start_position, end_position, durationMili, 0 );
            anim.setInterpolator(new LinearInterpolator());
            anim.setCurrentPlayTime((long)playtime);
            anim.start();

        }
    }
    public void init_icons_land() {

        ConstraintLayout mainLayout = (ConstraintLayout) findViewById(R.id.gc_mainConstraint);
        ConstraintSet constraintSet = new ConstraintSet();

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        iconViews = new View[40];

        int spacingX = (int)(100 * Dimensions.convertDpToPx(getContext(), 1));

        for(int i = 0; i < 40; i++) {
            View view = layoutInflater.inflate(R.layout.gc_game_icon_land, mainLayout, false);
            view.setId(View.generateViewId());
            ImageView fieldIcon = (ImageView)view.findViewById(R.id.img_game_icon);
            fieldIcon.setImageResource( gameicons[i%gameicons.length]);
            mainLayout.addView(view, 0);

            constraintSet.clone(mainLayout);
            constraintSet.connect(view.getId(), ConstraintSet.TOP, mainLayout.getId(), ConstraintSet.TOP, 30);
            constraintSet.connect(view.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, i * spacingX);
            constraintSet.applyTo(mainLayout);


            iconViews[i] = view;

            Random r = new Random();
            rotateView(iconViews[i], -5, 5, 2000, (r.nextInt(10)*500));

            // The absolute path runs from 40 × spacingX to -300 px, so the travel distance is
            // fullsize + 300, the same divisor used by the seek below.
            float start_position = i * spacingX;
            float end_position = -300f - start_position;
            long durationMili = 200000;

            // The seek leaves translationX at 0, so each icon starts at its laid-out spot. With
            // spacingX = 100 px, icon 0 seeks to 4000 × 200000 / 4300 ≈ 186046 ms and icon 39
            // (start 3900) seeks to ≈ 4651 ms.
            float fullsize = spacingX * 40;
            float playtime = fullsize - start_position;
            playtime = playtime * durationMili / (fullsize + 300f);

            ObjectAnimator anim = translateView(iconViews[i], (spacingX * 40f) - start_position, end_position, durationMili, 0 );
            anim.setInterpolator(new LinearInterpolator());
            anim.setCurrentPlayTime((long)playtime);
            anim.start();

        }
    }
}
