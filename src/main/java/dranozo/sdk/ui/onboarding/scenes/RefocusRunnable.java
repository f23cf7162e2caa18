/*
 * Returns focus to one code box and asks the controller's input method manager to show the
 * keyboard for it; the submitter runs it after a rejected code.
 */
package dranozo.sdk.ui.onboarding.scenes;

import android.view.inputmethod.InputMethodManager;

import dranozo.sdk.ui.onboarding.views.CodeBoxEditText;

class RefocusRunnable implements Runnable {

    final CodeBoxEditText box;
    final CodeSubmitter submitter;

    RefocusRunnable(CodeSubmitter submitter, CodeBoxEditText box) {
        this.submitter = submitter;
        this.box = box;
    }

    @Override
    public void run() {

        box.requestFocus();
        submitter.controller.mInputMethodManager.showSoftInput(box, InputMethodManager.SHOW_IMPLICIT);
    }
}
