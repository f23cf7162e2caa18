/*
 * Runs the login-code scene: four one-character boxes are chained so that filling one moves focus
 * to the next, and filling the last runs a CodeSubmitter that sends the code. go(email, canCancel,
 * callback) stores the state that onEnter, the submitter and the back handler read. onEnter wires
 * up views, text watchers, delete callbacks and the soft-input adjuster entry that onExit removes.
 * animateValidCode and animateInvalidCode are the feedback steps the submitter calls once the
 * server answers, and the outcome reaches the host only through Callback.
 */
package dranozo.sdk.ui.onboarding.scenes;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.AbstractSceneController;
import dranozo.sdk.ui.onboarding.views.CodeBoxEditText;
import dranozo.sdk.utilities.SoftInputLayoutAdjuster;

public class LoginCodeController extends AbstractSceneController {

    private static final String VIEW_KEY = "LoginCodeScene";
    /**
     * Set by go(); onBackPressed, the cancel button and SuccessRunnable call it without a null
     * check.
     */
    Callback callback;
    String email;
    private boolean canCancel;
    /**
     * Assigned in onEnter and shared with CodeSubmitter and RefocusRunnable; it is null until
     * onEnter runs.
     */
    InputMethodManager mInputMethodManager;

    public LoginCodeController(AbstractSceneActivity context,
                               ViewGroup container,
                               SoftInputLayoutAdjuster softInputLayoutAdjuster) {
        super(context, container, R.layout.gc_onboarding_login_code_form, R.id.login_code_form);
        this.softInputLayoutAdjuster = softInputLayoutAdjuster;
    }

    /**
     * currentEditText is the box before the one this callback is installed on: it gets focus, is
     * emptied if it holds text, has its cursor moved to the start and gets the keyboard shown.
     */
    private CodeBoxEditText.Callback getDeleteButtonHandlerCallback(EditText currentEditText) {
        return new CodeBoxEditText.Callback() {
            @Override
            public void deleteKeyPressed() {
                currentEditText.requestFocus();
                if (currentEditText.getText().length() != 0) {
                    currentEditText.setText("");
                }
                currentEditText.setSelection(0);
                mInputMethodManager.showSoftInput(currentEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        };
    }

    /**
     * Chains current to next so that focus moves on once current holds exactly one character. The
     * last box is passed as its own next, and only that case runs onComplete, so the submitter
     * fires only when box four is filled.
     */
    private TextWatcher getNextTextWatcher(EditText current, EditText next, Runnable onComplete) {
        return new TextWatcher() {


            private void advanceFocus() {
                next.requestFocus();
                if (current == next) {
                    current.setSelection(current.length());
                    onComplete.run();
                } else {
                    next.setText("");
                    next.setSelection(0);
                    mInputMethodManager.showSoftInput(next, InputMethodManager.SHOW_IMPLICIT);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing a box with setText("") also lands here with length 0, so clears made by
                // the focus listener, the delete callback or the invalid-code reset never advance
                // focus.
                if (editable.toString().length() == 1)
                    advanceFocus();
            }
        };
    }

    final void animateValidCode(final ProgressBar spinner, final ImageView thumbsUp, final Runnable onSuccess) {
        thumbsUp.setAlpha(0f);
        thumbsUp.setVisibility(View.VISIBLE);

        // Duration of both fades; onSuccess runs 1000 ms after they end, at 1300 ms, so the
        // thumbs-up stays fully visible for a second.
        long ms = 300;
        spinner.animate().alpha(0f).setDuration(ms).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                spinner.setVisibility(View.GONE);
            }
        });
        thumbsUp.animate().alpha(1f).setDuration(ms);

        new Handler().postDelayed(() -> onSuccess.run(), (1000 + ms));
    }

    final void animateInvalidCode(LinearLayout fieldsLayout, final EditText[] editTexts, Runnable enterNewCode) {
        for (EditText editText : editTexts) {
            editText.setBackground(editText.getContext().getResources().getDrawable(R.drawable.rounded_input_code_field_invalid));
            editText.setTextColor(Color.parseColor("#ff0000"));
        }

        // Shakes the row horizontally over 1000 ms through offsets of 25, 15 and 6 pixels each
        // way, ending at 0 so the row settles back in place; the normal style and empty boxes come
        // back only when the shake ends.
        ObjectAnimator animator = ObjectAnimator
                .ofFloat(fieldsLayout,
                        "translationX",
                        0, 25, -25, 25, -25, 15, -15, 6, -6, 0)
                .setDuration(1000);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                for (EditText editText : editTexts) {
                    editText.setBackground(editText.getContext().getResources().getDrawable(R.drawable.rounded_input_code_field));
                    editText.setTextColor(Color.parseColor("#000000"));
                    editText.setText("");
                }
                enterNewCode.run();
            }
        });
        animator.start();
    }

    public void go(String email, boolean canCancel, Callback callback) {
        this.email = email;
        this.canCancel = canCancel;
        this.callback = callback;
        // The fields are stored before the base go() call so that onEnter and the callbacks find
        // them set.
        go();
    }

    @Override
    protected void onBackPressed() {
        // Reports a cancel on the back key whether or not canCancel is set.
        callback.cancelClicked();
    }

    @Override
    protected void onEnter() {

        final ConstraintLayout container = root.findViewById(R.id.login_code_container);

        final LinearLayout fieldsLayout = root.findViewById(R.id.codeInputFields);
        final ProgressBar spinner = root.findViewById(R.id.loadingSpinner);
        final ImageView thumbsUp = root.findViewById(R.id.thumbs_up);

        final TextView loginCodeInfo = root.findViewById(R.id.loginCodeInfo);
        final Button cancel = root.findViewById(R.id.cancel);

        mInputMethodManager = (InputMethodManager) root.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        final CodeBoxEditText codeVal1 = root.findViewById(R.id.codeVal1);
        final CodeBoxEditText codeVal2 = root.findViewById(R.id.codeVal2);
        final CodeBoxEditText codeVal3 = root.findViewById(R.id.codeVal3);
        final CodeBoxEditText codeVal4 = root.findViewById(R.id.codeVal4);

        cancel.setVisibility(View.GONE);
        if (this.canCancel) {
            cancel.setVisibility(View.VISIBLE);
            cancel.setAlpha(0f);
            cancel.animate().alpha(1f).setDuration(800).start();
        }
        cancel.setOnClickListener(view -> {
            mInputMethodManager.hideSoftInputFromWindow(codeVal1.getWindowToken(), 0);
            callback.cancelClicked();
        });

        // The layout's text is used as a format string with the email as its argument, so a %s in
        // that text becomes the address.
        final String infoText = String.format(loginCodeInfo.getText().toString(), email);
        loginCodeInfo.setText(infoText);

        softInputLayoutAdjuster.adjustVGForSoftInput.put(VIEW_KEY, container);

        final CodeSubmitter codeSubmitter = new CodeSubmitter(this, codeVal1, codeVal2, codeVal3, codeVal4, fieldsLayout, spinner, thumbsUp);

        // Shared by all four boxes: gaining focus empties the box and drops its hint so a new
        // character replaces the old one, and losing focus puts the placeholder hint back.
        final View.OnFocusChangeListener codeListener = (v, hasFocus) -> {
            EditText editText = (EditText) v;
            if (hasFocus) {
                editText.setText("");
                editText.setHint("");
            } else {
                editText.setHint("\u2b24");
            }
        };
        // update focus and selected edittext when deleting digits.
        codeVal1.addTextChangedListener(getNextTextWatcher(codeVal1, codeVal2, codeSubmitter));
        codeVal1.setOnFocusChangeListener(codeListener);
        codeVal2.addTextChangedListener(getNextTextWatcher(codeVal2, codeVal3, codeSubmitter));
        codeVal2.setOnFocusChangeListener(codeListener);
        // Box one gets no delete callback; each later box's callback steps back to the box before
        // it.
        codeVal2.callback = getDeleteButtonHandlerCallback(codeVal1);
        codeVal3.addTextChangedListener(getNextTextWatcher(codeVal3, codeVal4, codeSubmitter));
        codeVal3.setOnFocusChangeListener(codeListener);
        codeVal3.callback = getDeleteButtonHandlerCallback(codeVal2);
        codeVal4.addTextChangedListener(getNextTextWatcher(codeVal4, codeVal4, codeSubmitter));
        codeVal4.setOnFocusChangeListener(codeListener);
        codeVal4.callback = getDeleteButtonHandlerCallback(codeVal3);

        codeVal1.requestFocus();
        mInputMethodManager.showSoftInput(codeVal1, InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED);

        DranoZo.events().track("Onboarding Code Viewed");
    }

    @Override
    protected void onExit() {
        softInputLayoutAdjuster.adjustVGForSoftInput.remove(VIEW_KEY);
    }

    /**
     * validCodeEntered comes from SuccessRunnable after the tokens are saved; cancelClicked comes
     * from the cancel button or the back key.
     */
    public interface Callback {
        void validCodeEntered();

        void cancelClicked();
    }
}
