/*
 * Stacks Page views inside one layout, sliding each new page in from the right and each popped one
 * back out, while a back button slides into view only when more than one page is stacked. Pages
 * are added with push and removed with pop or onBackPressed. The hasFocus flag is set by onFocus
 * and cleared by onLostFocus. It decides whether a push animates and hands focus across, and
 * whether a pop refocuses the page now on top. create (or setup) must run before push, since
 * updateBackButton needs the back button that setup looks up.
 */
package dranozo.sdk.ui.browser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import dranozo.sdk.R;

import java.util.Stack;

public class BrowserView extends ConstraintLayout {
    /**
     * Contract for anything the browser stacks; push casts each Page to View, so an implementation
     * must also be a view.
     */
    public interface Page {
        void onFocus();
        void onLostFocus();
        void reload();
        void refreshContent();
        boolean onBackPressed();
        Activity getActivity();
    }

    /**
     * The top entry is the visible page; pop never removes the bottom entry, so once a page is
     * pushed the stack keeps at least one.
     */
    private Stack<Page> stack = new Stack<>();
    private ImageButton backButton;
    private boolean hasFocus = false;

    public boolean statusBarIsPurple = false;

    public BrowserView(Context context) {
        super(context);
    }
    public BrowserView(Context context, AttributeSet attrs){
        super(context, attrs);
    }
    public BrowserView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    public static BrowserView create(Activity activity) {
        // Inflated without a parent, so the caller must attach the returned view; setup runs here
        // so the back button is wired before the first push.
        BrowserView view = (BrowserView) LayoutInflater.from(activity).inflate(R.layout.gc_browser, null);
        view.setup();
        return view;
    }

    private void updateBackButton() {
        backButton.bringToFront();
        ViewPropertyAnimator animator = backButton.animate();
        // Example: with two pages the button slides to x=10 and shows; with one page it slides to
        // -100, off the left edge.
        animator.translationX(stack.size() > 1 ? 10 : -100).setDuration(500).setInterpolator(new DecelerateInterpolator(4)).start();
    }

    public void setup() {
        backButton = (ImageButton)findViewById(R.id.back_button);

        // Starts hidden off the left edge; before layout getWidth may still be 0, giving -100.
        backButton.setTranslationX(-backButton.getWidth() - 100);
        backButton.setOnClickListener((view) -> {
            if (stack.size() > 1) {
                this.onBackPressed();
            }
        });
    }

    public void push(Page page) {
        Page previous = null;
        if (!stack.empty()) {
            previous = stack.peek();
        }

        stack.push(page);
        View view = (View)page;
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(view, params);

        // Without focus the page is only added, with no focus call or animation; a later onFocus
        // focuses whatever is on top.
        if (hasFocus) {
            if (previous != null) {
                previous.onLostFocus();
            }
            page.onFocus();
            view.setTranslationX(getWidth());
            view.animate().translationX(0).setDuration(250).setInterpolator(new DecelerateInterpolator(4)).start();
        }

        updateBackButton();
    }

    public boolean pop() {
        if (stack.size() > 1) {
            Page page = stack.pop();
            final View view = (View)page;
            // The view is removed only when the slide-out ends, so it stays in the layout for the
            // 250 ms animation.
            view.animate().translationX(getWidth()).setDuration(250).setInterpolator(new DecelerateInterpolator(4)).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    removeView(view);
                }
            }).start();
            if (hasFocus) {
                this.onFocus();
            }

            updateBackButton();
            return true;
        }

        return false;
    }

    public void refreshContent() {
        Page page = stack.peek();
        if (page != null) {
            page.refreshContent();
        }
    }

    public void onFocus() {
        hasFocus = true;
        Page page = stack.peek();
        if (page != null) {
            page.onFocus();
        }
    }
    public void onLostFocus() {
        hasFocus = false;
        Page page = stack.peek();
        if (page != null) {
            page.onLostFocus();
        }
    }

    public boolean onBackPressed() {
        // With one page, that page decides how to handle Back; with more, the top page is popped
        // and true is returned.
        if (stack.size() == 1) {
            return stack.peek().onBackPressed();
        } else {
            return this.pop();
        }
    }
}
