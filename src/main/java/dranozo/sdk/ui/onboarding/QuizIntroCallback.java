/*
 * Replaces the intro's get-started step with the quiz. The quiz results are sent to the wishlist,
 * two timed spinner scenes announce the recommendation count, and a join page built around the
 * recommendations follows. Both join answers and both are-you-sure answers continue to email entry
 * with a DownloadEmailCallback.
 */
package dranozo.sdk.ui.onboarding;

import dranozo.sdk.GCApi;
import dranozo.sdk.GCConfig;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;

class QuizIntroCallback extends OnboardingActivity.IntroCallback {
   	final OnboardingActivity owner;
   	
   	QuizIntroCallback(final OnboardingActivity owner) {
   		// owner.super() binds the inherited IntroCallback to this activity, so both owner fields
   		// point to the same object.
   		owner.super();
   		this.owner = owner;
   	}
	
	@Override
	public void getStarted() {
		owner.setBackground(R.drawable.onboarding_background, false);
		
		owner.quizController.go((recommendations)->{
			// Recommended game ids go to the wishlist with both handlers empty, so the flow
			// continues whatever the result.
			GCApi.wishlistSet(owner.extractIds(recommendations), okResult->{}, error->{});
			// Each scene's last argument is the next step: spinner one, then spinner two with the
			// game count, then the join page for the recommendations.
			owner.spinnerController1.go("Finding recommended games for you...", true, 2000,
				()->owner.spinnerController2.go("We found " + recommendations.size() + " games recommended just for you!", false, 2000,
					()->owner.joinDranoZoController.go(recommendations,
						"Subscribe to play your " + recommendations.size() + " recommended games!", 
						"(and all the other DranoZo games)",
						owner.getRoot().getResources().getString(R.string.subscribe_now), 
						owner.getRoot().getResources().getString(R.string.not_sure), 
						"",
						isSubscribing->{
							
							// Inside the lambda, this is the QuizIntroCallback, which
							// DownloadEmailCallback uses to reach the activity; existingUser is
							// false.
							Runnable runContinue = () -> {DranoZo.events().track("Onboarding Email Viewed");
														  owner.enterEmailController.go(
																"Enter your e-mail:", false, false,
																new DownloadEmailCallback(this, false, recommendations));
													  };
							
							if(isSubscribing) {
								OnboardingActivity.log.info("selected unlimited");
								runContinue.run();
							} else {
								
						    	String areYouSureHeadline;
						    	String areYouSureDescription;
						    	String areYouSureSubscribeNowButtonText;
						    	boolean areYouSureIsForReAttainingUsers;
						    	String[] areYouSureFeatures;
						    	
				    			areYouSureHeadline = owner.getRoot().getResources().getString(R.string.not_sure);
				    			areYouSureDescription = owner.getRoot().getResources().getString(R.string.top_reasons_to_join_dranozo);
				    			areYouSureSubscribeNowButtonText = owner.getRoot().getResources().getString(R.string.subscribe_now);
						    	areYouSureIsForReAttainingUsers = GCConfig.C.gatesconfig.type == GCConfig.GatesConfig.Type.hardstartgate;
					    		areYouSureFeatures = new String[]{
						    		owner.getRoot().getResources().getString(R.string.subscriber_feature_1),
						    		owner.getRoot().getResources().getString(R.string.subscriber_feature_2),
						    		owner.getRoot().getResources().getString(R.string.subscriber_feature_3)
					    		};
						    	
								owner.areYouSureController.go(
										areYouSureHeadline,
										areYouSureDescription,
										areYouSureSubscribeNowButtonText,
										areYouSureIsForReAttainingUsers,
										areYouSureFeatures,
										(areYouSureIsSubscribingNow)->{
											// Either answer on the are-you-sure page continues to
											// email entry; only the log line differs.
											OnboardingActivity.log.info(areYouSureIsSubscribingNow?"selected unlimited":"selected limited");
											runContinue.run();
										}
									);
							}
						}
					)
				)
			);
		});
	}
}
