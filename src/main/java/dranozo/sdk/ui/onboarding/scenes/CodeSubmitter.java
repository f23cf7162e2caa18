/*
 * Gathers the four single-character code boxes into a login code and submits it with the
 * controller's email through GCApi.emailLoginPincode, replacing the fields with a spinner while
 * the request is out. A success response goes to the controller's valid-code animation and then to
 * SuccessRunnable. An error restores the fields, runs the invalid-code shake and then
 * RefocusRunnable on the first box. It reads the controller's email and input method manager, so
 * it only works after the controller's onEnter has run.
 */
package dranozo.sdk.ui.onboarding.scenes;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import dranozo.sdk.GCApi;
import dranozo.sdk.ui.onboarding.views.CodeBoxEditText;

class CodeSubmitter implements Runnable {

    final LoginCodeController controller;
    final LinearLayout fieldsLayout;
    final ProgressBar spinner;
    final ImageView thumbsUp;

    final CodeBoxEditText codeBox1;
    final CodeBoxEditText codeBox2;
    final CodeBoxEditText codeBox3;
    final CodeBoxEditText codeBox4;

    CodeSubmitter(LoginCodeController controller,
                  CodeBoxEditText codeVal1,
                  CodeBoxEditText codeVal2,
                  CodeBoxEditText codeVal3,
                  CodeBoxEditText codeVal4,
                  LinearLayout fieldsLayout, ProgressBar spinner, ImageView thumbsUp) {
        this.controller = controller;
        this.codeBox1 = codeVal1;
        this.codeBox2 = codeVal2;
        this.codeBox3 = codeVal3;
        this.codeBox4 = codeVal4;
        this.fieldsLayout = fieldsLayout;
        this.spinner = spinner;
        this.thumbsUp = thumbsUp;
    }

    @Override
    public void run() {
        EditText[] codeBoxes = {codeBox1, codeBox2, codeBox3, codeBox4};
        StringBuilder code = new StringBuilder();
        for (EditText editText : codeBoxes) {
            // A box that is empty or holds more than one character ends the run with nothing sent,
            // so a partial code never reaches the server; for example, boxes "1", "2", "", "4"
            // return here.
            if (editText.getText().toString().length() != 1) return;
            code.append(editText.getText().toString());
        }

        fieldsLayout.setVisibility(View.INVISIBLE);
        spinner.setVisibility(View.VISIBLE);

        for (EditText editText : codeBoxes) {
            controller.mInputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }

        GCApi.emailLoginPincode(controller.email, code.toString(),
                response -> controller.animateValidCode(spinner, thumbsUp, new SuccessRunnable(this, response)), error -> {
            fieldsLayout.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);

            Runnable enterNewCode = new RefocusRunnable(this, codeBox1);

            controller.animateInvalidCode(fieldsLayout, codeBoxes, enterNewCode);
        });
    }
}
