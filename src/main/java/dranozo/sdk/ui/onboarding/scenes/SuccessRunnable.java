/*
 * Finishes a successful code login: saves the tokens from the server response, tracks the success
 * event, then tells the controller's callback that the code was valid, in that order.
 */
package dranozo.sdk.ui.onboarding.scenes;

import dranozo.sdk.GCApi;
import dranozo.sdk.DranoZo;

class SuccessRunnable implements Runnable {

    final GCApi.emailLoginPincodeResponse response;
    final CodeSubmitter submitter;

    SuccessRunnable(CodeSubmitter submitter, GCApi.emailLoginPincodeResponse response) {
        this.submitter = submitter;
        this.response = response;
    }

    @Override
    public void run() {

        DranoZo.saveTokens(response.tokens, true);

        DranoZo.events().track("Onboarding Code Success");
        submitter.controller.callback.validCodeEntered();
    }
}
