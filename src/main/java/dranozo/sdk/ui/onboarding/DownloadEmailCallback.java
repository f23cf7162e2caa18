/*
 * Email-entry callback for the quiz flow: after the email step it shows the download scene for the
 * recommended games, then the welcome scene, then completes onboarding.
 */
package dranozo.sdk.ui.onboarding;

import java.util.ArrayList;

class DownloadEmailCallback extends OnboardingActivity.EmailCallback {
	final QuizIntroCallback quizIntro;
	final ArrayList recommendations;
	
	DownloadEmailCallback(final QuizIntroCallback quizIntro, final boolean legacyPurchaser, final ArrayList recommendations) {
		// The qualified super call binds the inherited EmailCallback to the quiz flow's activity.
		quizIntro.owner.super(legacyPurchaser);
		this.quizIntro = quizIntro;
		this.recommendations = recommendations;
	}
	

	@Override protected void proceedAfterEmail() {
		quizIntro.owner.downloadController.go(recommendations, ()->
			quizIntro.owner.welcomeController.go(()->
				quizIntro.owner.done(true, false, OnboardingActivity.CompletionReason.Completed)
			)
		);
	}	
}
