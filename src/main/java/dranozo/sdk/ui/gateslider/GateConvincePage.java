/*
 * Shows up to five cards, each with a randomly chosen game icon whose tap passes that game's
 * package name to DranoZo.openGooglePlayPage, and drops them into place with a smoke burst. init
 * inflates the layout, caches the cards and images, sets the initialized flag and calls clear.
 * clear reassigns the icons and moves the cards 1000 pixels up; update animates them back to zero
 * one after another. In portrait only the first three cards are moved and animated; the last two
 * also take part in landscape.
 */
package dranozo.sdk.ui.gateslider;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.plattysoft.leonids.ParticleSystem;

import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.utilities.Log;

import java.util.ArrayList;
import java.util.List;

public class GateConvincePage extends RelativeLayout
{
    private static final Log log = new Log("GateConvincePage", false, true, true);

    public GateConvincePage(Context context)
    {
        super(context);
        init();
    }

    public GateConvincePage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public GateConvincePage(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * A game's identity is its package name alone: hashCode uses it, and equals compares the other
     * object's toString with it, so the icon id is ignored. This is what lets clear remove an
     * entry using a key with icon id 0.
     */
    private static class GameIcon
    {
        public int iconResId;
        public String packageName;

        public GameIcon(int iconResId, String packageName)
        {
            this.iconResId = iconResId;
            this.packageName = packageName;
        }

        @Override
        public int hashCode()
        {
            return this.packageName.hashCode();
        }

        @Override
        public boolean equals(Object other)
        {
            return other.toString().equals(this.packageName);
        }

        @Override
        public String toString()
        {
            return this.packageName;
        }
    }

    /**
     * The chosen entry is removed from the list, so no icon repeats within one clear call; the
     * list must not be empty, or remove gets an invalid index. Math.random() is below 1, so with
     * 20 entries the index is 0 to 19.
     */
    private void setRandomIconAction(ImageView iv, List<GameIcon> list)
    {
        if (iv == null)
        {
            return;
        }

        GameIcon gameIcon = list.remove((int)(Math.random() * list.size()));
        // The theme is passed so theme attributes in the drawable resolve against the current
        // context.
        iv.setImageDrawable(getResources().getDrawable(gameIcon.iconResId, getContext().getTheme()));
        iv.setOnClickListener((view)-> DranoZo.openGooglePlayPage(getContext(), gameIcon.packageName));
    }

    private boolean isPortrait()
    {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Casts without a check; the view's parent is expected to be a ViewGroup.
     */
    private ViewGroup getParentViewGroup(View view)
    {
        return (ViewGroup)view.getParent();
    }

    private CardView card_convince0;
    private CardView card_convince1;
    private CardView card_convince2;
    private CardView card_convince3;
    private CardView card_convince4;

    private ImageView img_convince0;
    private ImageView img_convince1;
    private ImageView img_convince2;
    private ImageView img_convince3;
    private ImageView img_convince4;

    /**
     * Starts the animation at once and returns it so callers can attach listeners; an exception
     * from setup is logged and the animator is still returned.
     */
    private ObjectAnimator translateViewY(View target, float start, float end, long durationInMillis, long delayInMillis)
    {
        final ObjectAnimator anim = ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, start, end);
        try
        {
            anim.setDuration(durationInMillis);
            anim.setStartDelay(delayInMillis);
            anim.setInterpolator(new LinearInterpolator());
            anim.start();
        }
        catch (java.lang.Exception e)
        {
            log.error("Exception starting animation", e);
        }

        return anim;
    }

    /**
     * The particles are drawn in the card's parent view group, and one burst of 70 is emitted from
     * the card.
     */
    private void instantiateParticle(View parent)
    {
        Drawable smoke = ContextCompat.getDrawable(parent.getContext(), R.drawable.smoke);

        ParticleSystem ps = new ParticleSystem(getParentViewGroup(parent), 100,  smoke, 12000);
        ps.setScaleRange(0.7f, 1.3f);
        ps.setSpeedModuleAndAngleRange(0.07f, 0.56f, 0, 180);
        ps.setRotationSpeedRange(90, 180);
        ps.setAcceleration(0.00013f, 90);
        ps.setFadeOut(1200, new AccelerateInterpolator());
        ps.oneShot(parent, 70);
    }

    /**
     * Set in init just before clear, so clear's card movement runs; update does nothing while it
     * is false.
     */
    private boolean initialized;

    protected void init()
    {
        log.info("init");

        // Inflates the layout into this view, so the lookups below search the inflated children.
        inflate(getContext(), R.layout.gc_gate_convince, this);

        card_convince0 = findViewById(R.id.card_convince0);
        card_convince1 = findViewById(R.id.card_convince1);
        card_convince2 = findViewById(R.id.card_convince2);
        card_convince3 = findViewById(R.id.card_convince3);
        card_convince4 = findViewById(R.id.card_convince4);

        img_convince0 = findViewById(R.id.img_convince0);
        img_convince1 = findViewById(R.id.img_convince1);
        img_convince2 = findViewById(R.id.img_convince2);
        img_convince3 = findViewById(R.id.img_convince3);
        img_convince4 = findViewById(R.id.img_convince4);

        initialized = true;

        clear();

        log.info("initialized");
    }

    public void clear()
    {
        // Load a list of games available, remove this game
        List<GameIcon> list = new ArrayList<>();
        list.add(new GameIcon(R.drawable.gameicon01, "com.gun.bnc"));
        list.add(new GameIcon(R.drawable.gameicon02, "dranozo.deathbat"));
        list.add(new GameIcon(R.drawable.gameicon03, "dranozo.flickfishingredux"));
        list.add(new GameIcon(R.drawable.gameicon04, "dranozo.gears"));
        list.add(new GameIcon(R.drawable.gameicon05, "com.CasualLabs.PaintItBack"));
        list.add(new GameIcon(R.drawable.gameicon06, "com.tastypoisongames.prpg"));
        list.add(new GameIcon(R.drawable.gameicon07, "dranozo.puzzlejuice"));
        list.add(new GameIcon(R.drawable.gameicon08, "dranozo.roofbot"));
        list.add(new GameIcon(R.drawable.gameicon09, "dranozo.thepathtoluma"));
        list.add(new GameIcon(R.drawable.gameicon10, "dranozo.aralon"));
        list.add(new GameIcon(R.drawable.gameicon11, "com.armorgames.sushicatwords"));
        list.add(new GameIcon(R.drawable.gameicon12, "com.armorgames.thebigjourney.android"));
        list.add(new GameIcon(R.drawable.gameicon13, "dranozo.orcvengeance"));
        list.add(new GameIcon(R.drawable.gameicon14, "dranozo.tokitori"));
        list.add(new GameIcon(R.drawable.gameicon15, "dranozo.swapthis"));
        list.add(new GameIcon(R.drawable.gameicon16, "com.crescentmoongames.neonshadow"));
        list.add(new GameIcon(R.drawable.gameicon17, "dranozo.circa.infinity"));
        list.add(new GameIcon(R.drawable.gameicon18, "dranozo.bardbarian"));
        list.add(new GameIcon(R.drawable.gameicon19, "dranozo.spider2"));
        list.add(new GameIcon(R.drawable.gameicon20, "dranozo.fireballse"));
        list.add(new GameIcon(R.drawable.gameicon21, "dranozo.swordsandsoldiers"));

        // Remove this game; a GameIcon key is used so that GameIcon.equals does the matching
        list.remove(new GameIcon(0, getContext().getPackageName()));

        // Set random icons on all buttons
        setRandomIconAction(img_convince0, list);
        setRandomIconAction(img_convince1, list);
        setRandomIconAction(img_convince2, list);
        setRandomIconAction(img_convince3, list);
        setRandomIconAction(img_convince4, list);

        // Icons are reassigned even when this returns early.
        if(!initialized){
            return;
        }

        // Move the cards offscreen so they can animate in
        translateViewY(card_convince0, 0, -1000, 1, 0);
        translateViewY(card_convince1, 0, -1000, 1, 0);
        translateViewY(card_convince2, 0, -1000, 1, 0);

        // In portrait the fourth and fifth cards are left in place.
        if (isPortrait())
        {
            return;
        }

        translateViewY(card_convince3, 0, -1000, 1, 0);
        translateViewY(card_convince4, 0, -1000, 1, 0);
    }

    public void update()
    {
        if(!initialized) return;

        // Each card takes 150 ms and the delays step by 150 ms (0, 150, 300, 450, 600), so each
        // card starts as the previous one lands; the smoke burst fires when a card's animation
        // ends.
        translateViewY(card_convince0, -1000, 0, 150, 0).addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);

                instantiateParticle(card_convince0);
            }
        });

        translateViewY(card_convince1, -1000, 0, 150, 150).addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);

                instantiateParticle(card_convince1);
            }
        });

        translateViewY(card_convince2, -1000, 0, 150, 300).addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);

                instantiateParticle(card_convince2);
            }
        });

        // Portrait stops here, matching clear, which left the last two cards unmoved.
        if (isPortrait())
        {
            return;
        }

        translateViewY(card_convince3, -1000, 0, 150, 450).addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);

                instantiateParticle(card_convince3);
            }
        });

        translateViewY(card_convince4, -1000, 0, 150, 600).addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);

                instantiateParticle(card_convince4);
            }
        });
    }
}
