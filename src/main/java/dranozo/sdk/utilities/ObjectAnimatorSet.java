/*
 * Groups ObjectAnimators under a name so they can be configured, started and ended together, with
 * an optional callback once the group is done. A static map holds the current group for each name,
 * and creating a group ends and finishes any group already registered under that name. Starting
 * attaches an end/cancel listener to the animator with the longest delay plus duration, and that
 * listener's finish removes the group from the map, strips the animator's listeners and runs the
 * callback.
 */
package dranozo.sdk.utilities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.HashMap;

public class ObjectAnimatorSet {
    private final ObjectAnimator[] _set;
    private final String _name;
    /**
     * Holds one entry per name; the constructor adds entries and finish removes them.
     */
    private static final HashMap<String, ObjectAnimatorSet> _animSets = new HashMap<>();
    private Runnable _then;
    private ObjectAnimator _lastAnim;

    public static void end(String name) {
        ObjectAnimatorSet set = _animSets.get(name);

        if (set != null) {
            // Ending the animators can already fire the end listener and run finish; because
            // finish clears _then after running it, this second call does not run the callback
            // twice.
            set.end();
            set.finish();
        }
    }

    public ObjectAnimatorSet(String name, ObjectAnimator... anims) {
        _set = anims;
        _name = name;

        ObjectAnimatorSet.end(name);

        _animSets.put(name, this);
    }

    private void finish() {
        _animSets.remove(_name);

        if (_lastAnim != null) {
            // This removes every listener on that animator, including any added outside this
            // class.
            _lastAnim.removeAllListeners();
        }

        if (_then != null) {
            _then.run();
            _then = null;
        }
    }

    public void start() {
        startThen(null);
    }

    public void startThen(Runnable then) {
        _then = then;
        // The set leaves the map when it ends, with or without a callback
        long longestDuration = 0;
        int longestDurationIndex = 0;

        for (int i = 0; i < _set.length; i++) {
            // Example: 300 ms with no delay against 200 ms with a 200 ms delay picks the second
            // animator (400 ms); ties keep the earlier one. Durations are read here, so the
            // setters must be called before starting.
            long duration = _set[i].getDuration() + _set[i].getStartDelay();

            if (duration > longestDuration) {
                longestDuration = duration;
                longestDurationIndex = i;
            }
        }

        _lastAnim = _set[longestDurationIndex]; // the animation that finishes last

        _lastAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                finish();
            }
        });

        for (int i = 0; i < _set.length; i++) {
            _set[i].start();
        }
    }

    public void end() {
        for (int i = 0; i < _set.length; i++) {
            _set[i].end();
        }
    }

    /**
     * Each setter applies to every animator in the group and returns this for chaining.
     */
    public ObjectAnimatorSet setDuration(int duration) {
        for (int i = 0; i < _set.length; i++) {
            _set[i].setDuration(duration);
        }
        return this;
    }

    public ObjectAnimatorSet setInterpolator(Interpolator interpolator) {
        for (int i = 0; i < _set.length; i++) {
            _set[i].setInterpolator(interpolator);
        }
        return this;
    }

    public ObjectAnimatorSet setStartDelay(int delay) {
        for (int i = 0; i < _set.length; i++) {
            _set[i].setStartDelay(delay);
        }
        return this;
    }

    public ObjectAnimatorSet clearAnimations() {
        for (int i = 0; i < _set.length; i++) {
            Object target = _set[i].getTarget();
            if (target instanceof View) {
                ((View)target).clearAnimation();
            }
        }
        return this;
    }

}
