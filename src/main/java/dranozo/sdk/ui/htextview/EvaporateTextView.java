/*
 * Animates a change of text: animateText copies the current text into a separate StaticLayout and
 * paint, sets the new text, and runs a 0-to-1 animator that stores its value in progress and
 * redraws. onDraw paints the new text through a fading layer and the copy above it, shifted up and
 * fading out, until progress reaches 1.
 */
package dranozo.sdk.ui.htextview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView whose animateText lets the old text rise and fade away while the new one fades in.
 * The bitmap given by setBitmap is shown in place of the '\uD83D' placeholder of a text.
 */
public class EvaporateTextView extends AppCompatTextView {
    /**
     * Only the first occurrence in a text is replaced, by a span one char long.
     */
    private static final char PLACEHOLDER = '\uD83D';
    private static final long DURATION = 400;

    private Bitmap bitmap;
    private ValueAnimator animator;
    /**
     * Starts at 1 so onDraw draws plainly until an animation runs.
     */
    private float progress = 1f;
    private Layout oldLayout;
    private TextPaint oldPaint;
    private float oldLeft;
    private float oldTop;

    public EvaporateTextView(Context context) {
        super(context);
    }

    public EvaporateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EvaporateTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void animateText(CharSequence text) {
        // The old text is drawn from a copy of its own layout while it evaporates.
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        oldLayout = null;
        // With no layout or width yet, oldLayout stays null and onDraw shows the new text without
        // any transition.
        if (width > 0 && getLayout() != null) {
            // A copy, so changing its alpha while drawing leaves the view's own paint untouched.
            oldPaint = new TextPaint(getPaint());
            oldLayout = new StaticLayout(getText(), oldPaint, width, getLayout().getAlignment(),
                    getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
            oldLeft = getTotalPaddingLeft();
            oldTop = getTotalPaddingTop();
        }

        setText(withBitmap(text));

        // Cancelling the previous animator keeps two animators from writing progress at once.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    private CharSequence withBitmap(CharSequence text) {
        int index = TextUtils.indexOf(text, PLACEHOLDER);
        if (bitmap == null || index < 0) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ImageSpan(getContext(), bitmap, ImageSpan.ALIGN_BASELINE), index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (progress >= 1f || oldLayout == null) {
            super.onDraw(canvas);
            return;
        }

        // New text fading in.
        int saved = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), (int) (255 * progress));
        // Drawn into a layer of alpha 255 times progress, e.g. 127 halfway, so the whole new text
        // fades in together.
        super.onDraw(canvas);
        canvas.restoreToCount(saved);

        // Old text rising by half a line and fading out.
        oldPaint.setColor(getCurrentTextColor());
        // setColor first restores the colour's own alpha each frame, so multiplying by 1 -
        // progress does not compound across frames.
        oldPaint.setAlpha((int) (oldPaint.getAlpha() * (1f - progress)));
        saved = canvas.save();
        // At the end the old text has risen by half the text size, e.g. 20 px for a size of 40.
        canvas.translate(oldLeft, oldTop - progress * getTextSize() / 2);
        oldLayout.draw(canvas);
        canvas.restoreToCount(saved);
    }
}
