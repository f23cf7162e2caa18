/*
 * Runs onboarding and login as a chain of scene controllers that all draw into one shared
 * container. Launch stores the usage and completion callback on the new instance, and didCreate
 * builds every controller and then picks the first scene from the usage. Each scene reports back
 * through a callback object (IntroCallback, EmailCallback or a lambda), which starts the next
 * scene, so control moves from the intro to email entry, then to the server login or code check,
 * the join page, the are-you-sure page and the welcome scene. Completion goes through done, which
 * closes the activity, records onboarding state and calls the caller's callback. The background
 * video is started, paused and stopped along with the activity lifecycle.
 */
package dranozo.sdk.ui.onboarding;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import dranozo.sdk.GCApi;
import dranozo.sdk.GCConfig;
import dranozo.sdk.GCExperiments;
import dranozo.sdk.GCState;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.AbstractSceneController;
import dranozo.sdk.ui.app.AppActivity;
import dranozo.sdk.ui.onboarding.scenes.AreYouSureController;
import dranozo.sdk.ui.onboarding.scenes.DownloadController;
import dranozo.sdk.ui.onboarding.scenes.EnterEmailController;
import dranozo.sdk.ui.onboarding.scenes.IntroController;
import dranozo.sdk.ui.onboarding.scenes.JoinDranoZoController;
import dranozo.sdk.ui.onboarding.scenes.LoginCodeController;
import dranozo.sdk.ui.onboarding.scenes.QuizController;
import dranozo.sdk.ui.onboarding.scenes.SpinnerController;
import dranozo.sdk.ui.onboarding.scenes.WelcomeController;
import dranozo.sdk.ui.texturevideoview.TextureVideoView;
import dranozo.sdk.utilities.Log;
import dranozo.sdk.utilities.SoftInputLayoutAdjuster;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class OnboardingActivity extends AbstractSceneActivity {
	static final Log log = new Log("OnboardingActivity");
	
	/**
	 * Chooses the first scene and background in didCreate, and decides whether done treats the run
	 * as onboarding; only AppOnboarding and GameOnboarding count as onboarding there.
	 */
	public enum Usage {
    	AppOnboarding,
    	GameOnboarding,
    	PurchaseCompletedSetup,
    	Login
    }
    
    /**
     * Passed to the caller's callback; ClosedManually is reported only when the Login usage's
     * email scene is cancelled, and every other done call here passes Completed.
     */
    public enum CompletionReason {
    	ClosedManually,
    	Completed
    }
    
    public interface Callback {
    	void completion(CompletionReason reason);
    }
    
    /**
     * Launch sets this on the launched instance, and didCreate switches on it to pick the first
     * scene.
     */
    private Usage usage = Usage.AppOnboarding;
    private ViewGroup container;
    private TextureVideoView videoView;
    
    
    private Callback callback;
    
    
    private IntroController introController;
    /**
     * Controllers that are not private are reached by QuizIntroCallback and DownloadEmailCallback
     * through their owner reference; all of them are created in didCreate on the same scene
     * container.
     */
    EnterEmailController enterEmailController;
    private LoginCodeController loginCodeController;
    JoinDranoZoController joinDranoZoController;
    
    AreYouSureController areYouSureController;
    QuizController quizController;
    SpinnerController spinnerController1;
    SpinnerController spinnerController2;
    DownloadController downloadController;
    WelcomeController welcomeController;
    
    
    
	/**
	 * The initializer receives the created instance and stores usage and callback on it, so
	 * didCreate can read the usage when it picks the first scene.
	 */
	public static void Launch(final Activity activity, final Usage usage, final Callback callback) {
		launch(activity, OnboardingActivity.class, R.layout.gc_onboarding, launched -> {
			launched.usage = usage;
			launched.callback = callback;
		});
	}
    
	/**
	 * True only inside the main app, and then either when onboarding is forced or when the
	 * QuizEnabled experiment returns exactly ReduxEnabled; an unset experiment falls back to
	 * Disabled and so gives false. Example: main app, not forced, experiment value Enabled gives
	 * false.
	 */
	public static boolean quizEnabled() {
		return DranoZo.isMainApp() &&
				(GCState.getForceOnboarding() ||
				 GCExperiments.get("QuizEnabled", "Disabled").equals("ReduxEnabled"));
	}
    
    
    /**
     * drawablePreview is a drawable resource id, with 0 meaning no still image; useVideo true
     * hides the still image and plays the looping asset video, while false sets the still image
     * (if any) at once and hides the video later.
     */
    final void setBackground(final int drawablePreview, final boolean useVideo) {
        final ImageView dimmerImage = (ImageView)view.findViewById(R.id.dimmerImage);
        if(useVideo) {
        	dimmerImage.setVisibility(View.GONE);
        	videoView.setVisibility(View.VISIBLE);
        	try {
				// A failure to open or start the asset is only logged; the video view stays
				// visible with nothing playing.
				videoView.setDataSource(getAssets().openFd("OnboardingVideo.mp4"));
				videoView.setLooping(true);
				videoView.play();
			} catch (IOException e) {
				log.error("Could not start background video", e);
			}
        } else {
        	// stop and hide the video after a delay
        	view.postDelayed(() -> {
				if(videoView.isPlaying())
					videoView.stop();
	            videoView.setVisibility(View.GONE);
        	}, 1000);
            
        	// The still image is set immediately, while the video is hidden only when the delayed
        	// task above runs 1000 ms later.
        	if(drawablePreview == 0)
            	dimmerImage.setVisibility(View.GONE);
            else {
            	dimmerImage.setVisibility(View.VISIBLE);
                dimmerImage.setImageDrawable(this.getBaseContext().getDrawable(drawablePreview));
            }
        }
	}
    
	/**
	 * Turns each game's config id string into a long and keeps list order; for example ids "12"
	 * and "7" give {12, 7}. An empty list gives an empty array, and an id that is not a decimal
	 * long makes Long.parseLong throw NumberFormatException.
	 */
	final long[] extractIds(ArrayList<QuizController.GameScore> gameScores) {
    	long[] recommendations = new long[gameScores.size()];
    	for(int i = 0; i < gameScores.size(); ++i ) {
    		QuizController.GameScore gameScore = gameScores.get(i);
    		recommendations[i] = Long.parseLong(gameScore.cfg.id);
    	}
    	return recommendations;
	}


    
 	/**
 	 * success is sent only as the Success property of the tracked event; every step runs inside
 	 * the Runnable handed to close.
 	 */
 	final void done(final boolean success, boolean fromNoThanks, final CompletionReason completionReason) {
		close(false, ()->{
			
			final Callback savedCallback = callback; // the callback will be nulled when we finish, so save a copy if you want it below
			boolean isOnboarding = usage == Usage.AppOnboarding || usage == Usage.GameOnboarding;

			// Only the two onboarding usages mark the app as initialized and send Onboarding
			// Closed; Login and PurchaseCompletedSetup skip both.
			if(isOnboarding) {
				GCState.setAppInitialized(true);
				DranoZo.events().track("Onboarding Closed",
					"Success", success
				);
			}

			if(savedCallback != null) {
				savedCallback.completion(completionReason);
			}

			finish();
		});
	}
	
    /**
     * Builds every scene controller up front on the shared container, then starts one first scene
     * chosen by usage; the callbacks start each later scene.
     */
    @Override
    protected void didCreate() {
    	super.didCreate();
    	
    	log.info("Creating");
    	
    	fadeIn();

    	if(DranoZo.isMainApp())
    		AppActivity.lockToPortraitIfSmallScreen(this);
		

        releaseMediaPlayer();
        container = (ViewGroup)view.findViewById(R.id.scenesContainer);
        videoView = (TextureVideoView)view.findViewById(R.id.videoView);
        
        // One adjuster over the whole view is shared by the login-code and email controllers.
        SoftInputLayoutAdjuster adjuster = new SoftInputLayoutAdjuster(view);
        
        adjustForCutouts();
        
        spinnerController1 = new SpinnerController(this, container, R.layout.gc_onboarding_spinner1, R.id.spinner1);
        spinnerController2 = new SpinnerController(this, container, R.layout.gc_onboarding_spinner2, R.id.spinner2);
        welcomeController = new WelcomeController(this, container);
        loginCodeController = new LoginCodeController(this, container, adjuster);
        enterEmailController = new EnterEmailController(this, container, adjuster);
        introController = new IntroController(this, container);
        quizController = new QuizController(this, container);
        downloadController = new DownloadController(this, container, DownloadController.Usage.Recommendations);
        joinDranoZoController = new JoinDranoZoController(this, container);
        areYouSureController = new AreYouSureController(this, container);

        // Any scenes still listed in the inherited currentScenes are cleaned up and dropped before
        // this run's first scene starts.
        for(AbstractSceneController sc : currentScenes)
        	sc.cleanup();
        currentScenes.clear();
        
        switch(usage) {
        // App onboarding is the only usage that plays the background video; when the quiz is
        // enabled it uses QuizIntroCallback, so get-started leads into the quiz instead of email
        // entry.
        case AppOnboarding: {
        	
            final boolean canQuiz = quizEnabled();
        	setBackground(0, true);
        	
        	DranoZo.events().track("Onboarding Started");
        	
        	if(!canQuiz) {
        		introController.go("Join the club", false, new IntroCallback());        		
        	} else {
        		introController.go("Find your first game", false, new QuizIntroCallback(this));        		
        	}
	        
	        break;
        }
        
        // Same intro and IntroCallback as app onboarding without the quiz, but with no video and
        // no still image, and with true as the second go argument.
        case GameOnboarding: {
        	setBackground(0, false);
        	
        	DranoZo.events().track("Onboarding Started");
        	
        	introController.go("Join the club", true, new IntroCallback());
	        
	        break;
        }
        
        // Login skips the intro, and the default cancel handling would call introController.go(),
        // so returnToIntro is overridden here to close with success false and ClosedManually.
        case Login: {
        	DranoZo.events().track("Login Page Viewed");
        	setBackground(0, false);
        	enterEmailController.go("Enter your e-mail:", false, true,
        		new EmailCallback(true) {
					@Override
					protected void returnToIntro() {
						done(false, true, CompletionReason.ClosedManually);
					}
        		}
			);
        	break;
		}
        
        // Setup after a purchase also starts at email entry, with existingUser false and the
        // default cancel handling, which calls introController.go().
        case PurchaseCompletedSetup: {
        	DranoZo.events().track("Login Page Viewed");
        	setBackground(0, false);
        	enterEmailController.go("Enter your e-mail:", true, false,
        		new EmailCallback(false)
			);
        	break;
		}
        } // switch(usage)

		log.info("Created");
    }
    
    /**
     * Stops playback only when a video view exists and is playing; while the field is still null
     * the method returns at once.
     */
    private void releaseMediaPlayer() {
    	if(videoView == null)
    		return;
    	if (videoView.isPlaying()) {
    		log.info("Stopping background player");
    		videoView.stop();
    	}
    }
    
    private void adjustForCutouts() {
    	log.info("Adjusting for cutouts");
    	// Posted to the view so it runs after the current pass, when root window insets can be
    	// read; below API 28, or while no insets are available yet, the container keeps its
    	// margins.
    	view.post(()-> {

			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
    			return;
    		log.info("Getting window insets");
			WindowInsets insets = view.getRootWindowInsets();
    		if(insets == null)
    			return;
    		
    		log.info("Getting layout params");
			// The cast requires the container's layout params to be MarginLayoutParams; each
			// margin becomes the matching stable inset, and setLayoutParams is called again so the
			// new margins take effect.
			MarginLayoutParams p = (MarginLayoutParams)container.getLayoutParams();
			p.setMargins(insets.getStableInsetLeft(), insets.getStableInsetTop(), insets.getStableInsetRight(), insets.getStableInsetBottom());
			
			log.info("Setting layout params");
			container.setLayoutParams(p);
			log.info("Done adjusting for cutouts");
		});

	}
    
    @Override 
    protected void onResume() {
        super.onResume();

    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// this sets the shortEdges bit in the layoutInDisplayCutoutMode:
			getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}
    	    	
        // Both bounds are exclusive, so API 12 to 18 hide only the navigation bar, 19 and later
        // also use sticky immersive mode, and 11 and below change nothing.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        
        // The video restarts only if it is still visible and not playing, so a video already
        // hidden by setBackground with useVideo false stays stopped.
        view.post(()->{
        	if(videoView != null && !videoView.isPlaying() && videoView.getVisibility() == View.VISIBLE)
    			videoView.play();
        });
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Paired with the posted restart in onResume.
    	if(videoView != null)
    		videoView.pause();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	releaseMediaPlayer();
    	callback = null;
    	introController = null;
    	enterEmailController = null;
    	loginCodeController = null;
   	}


   /**
    * Handles the intro buttons: get-started leads to email entry or, when an email is already
    * stored, straight to the post-email flow; the member and legacy-upgrade choices open email
    * entry, and requestLegacyUpgrade only opens a dialog.
    */
   class IntroCallback implements IntroController.Callback {
    	/**
    	 * The same object as OnboardingActivity.this, kept under a name so the methods can refer
    	 * to the activity explicitly.
    	 */
    	final OnboardingActivity owner = OnboardingActivity.this;
    	
   		@Override
		public void getStarted() {

			owner.setBackground(R.drawable.onboarding_background, false);

			// Users who already gave an email skip the email scene, and proceedAfterEmail runs on
			// a new EmailCallback with existingUser false.
			if (!GCState.getHasEmail()) {
				DranoZo.events().track("Onboarding Email Viewed");
				owner.enterEmailController.go("Enter your e-mail:", true, true,
						new EmailCallback(false));
			}
			else {
				new EmailCallback(false).proceedAfterEmail();
			}
		}
    	
    	@Override
    	public void alreadyAMember() {
    		DranoZo.events().track("Login Page Viewed");
			// existingUser true is later passed to GCApi.emailLogin when this email is validated.
			owner.enterEmailController.go("Existing user login", false, true, owner.new EmailCallback(true));
     	}
     	
     	@Override
     	public void getStartedWithLegacyUpgrade() {
     		DranoZo.events().track("Login Page Viewed");
     		owner.enterEmailController.go("Enter your e-mail to save your previous purchase", true, false, new EmailCallback(false));
        }

 	    @Override
		public void requestLegacyUpgrade() {
			DranoZo.openAlreadyBoughtDialog(owner);
		}

     	
   	}
   	
   	/**
   	 * Reacts to the email scene's result and, once the email step is done, drives the rest of the
   	 * flow in proceedAfterEmail. onResult is final, so subclasses change only proceedAfterEmail
   	 * and returnToIntro; existingUser is fixed at construction and sent with each login request.
   	 */
   	class EmailCallback implements EnterEmailController.Callback {
   		final private boolean existingUser;
   		final OnboardingActivity owner = OnboardingActivity.this;
   		
   		public EmailCallback(final boolean existingUser) {
			this.existingUser = existingUser;
		}

   		protected void proceedAfterEmail() {
	    	// Full members skip the join and are-you-sure pages and go straight to welcome.
	    	if(GCState.isFullMember()) {
	    		welcomeController.go(()->{done(true, false, CompletionReason.Completed);});
	    	} else {
				String joinPageHeadline;
				String joinPageDescription;
				String joinPageSubscribeNowButtonText;
				String joinPageNotSureButtonText;
				String joinPageLockedContent;
			
		    	// Three text sets for the join page: legacy upgrade, game onboarding, and
		    	// everything else (app onboarding, login and purchase setup).
		    	if(GCState.isLegacyUpgrade()) {
	    			joinPageHeadline = GCConfig.C.dranozo.name+" is fully unlocked";
	    			joinPageDescription = "Want more premium games? Subscribe to DranoZo for:";
					joinPageSubscribeNowButtonText = getRoot().getResources().getString(R.string.subscribe);
					joinPageNotSureButtonText = getRoot().getResources().getString(R.string.no_thanks);
					joinPageLockedContent = "";
	    		} // end of legacy upgrade
	    		else {
	    			if(owner.usage == Usage.GameOnboarding) {
	    				joinPageHeadline = getRoot().getResources().getString(R.string.subscribe_to_dranozo);
	    				joinPageDescription = getRoot().getResources().getString(R.string.play_1_and_other_games_unlocked, GCConfig.C.dranozo.name);
		    			joinPageSubscribeNowButtonText = getRoot().getResources().getString(R.string.subscribe);
		    			joinPageNotSureButtonText = getRoot().getResources().getString(R.string.no_thanks);
			    		// The locked-content text is filled in only when DranoZo.tokens is
			    		// disabled.
			    		if (DranoZo.tokens.enabled)
			    			joinPageLockedContent = "";
			    		else
			    			joinPageLockedContent = getRoot().getResources().getString(R.string.locked_content_and_ads);
	    			}
	    			else {
	    				joinPageHeadline = getRoot().getResources().getString(R.string.join_dranozo);
	    				joinPageDescription = getRoot().getResources().getString(R.string.get_unlimited_fun_with_one_subscription);

		    			joinPageSubscribeNowButtonText = getRoot().getResources().getString(R.string.subscribe_now);
		    			joinPageNotSureButtonText = getRoot().getResources().getString(R.string.not_sure);
		    			joinPageLockedContent = "";
	    			}
	    		} // end of normal onboarding
		    	
		    	// This flow passes no recommendation list, unlike QuizIntroCallback, which passes
		    	// the quiz results as this first argument.
		    	joinDranoZoController.go(null,
					joinPageHeadline,
					joinPageDescription,
					joinPageSubscribeNowButtonText,
					joinPageNotSureButtonText,
					joinPageLockedContent,
					(isSubscribing)->{
			    	
					if(isSubscribing) {
						log.info("selected unlimited");
						welcomeController.go(()->{done(true, false, CompletionReason.Completed);});
					} else {
						
				    	String areYouSureHeadline;
				    	String areYouSureDescription;
				    	String areYouSureSubscribeNowButtonText;
				    	boolean areYouSureIsForReAttainingUsers;
				    	String[] areYouSureFeatures;
				    	
				    	// Only the hardstartgate gate type marks the are-you-sure page as being
				    	// for re-attaining users.
				    	areYouSureIsForReAttainingUsers = GCConfig.C.gatesconfig.type == GCConfig.GatesConfig.Type.hardstartgate;
			    		// Generic reasons are used for app onboarding or hardstartgate. Otherwise
			    		// the page lists the subscriber features configured for the dranozo_2
			    		// game.
			    		if (owner.usage == Usage.AppOnboarding || GCConfig.C.gatesconfig.type == GCConfig.GatesConfig.Type.hardstartgate) {
				    		areYouSureHeadline = getRoot().getResources().getString(R.string.not_sure);
				    		areYouSureDescription = getRoot().getResources().getString(R.string.top_reasons_to_join_dranozo);
				    		areYouSureSubscribeNowButtonText = getRoot().getResources().getString(R.string.subscribe_now);
				    		areYouSureFeatures = new String[]{
				    				getRoot().getResources().getString(R.string.subscriber_feature_1),
									getRoot().getResources().getString(R.string.subscriber_feature_2),
									getRoot().getResources().getString(R.string.subscriber_feature_3)
				    		};
			    		} else {
				    		areYouSureHeadline = getRoot().getResources().getString(R.string.are_you_sure);
				    		areYouSureDescription = getRoot().getResources().getString(R.string.check_out_subscriber_features_in_1, GCConfig.C.dranozo.name);
			    			areYouSureSubscribeNowButtonText = getRoot().getResources().getString(R.string.subscribe);
				    		areYouSureFeatures = GCConfig.C.games.get(GCConfig.C.dranozo.slug).subscriberFeatures;
			    		}
				    	
						owner.areYouSureController.go(
								areYouSureHeadline,
								areYouSureDescription,
								areYouSureSubscribeNowButtonText,
								areYouSureIsForReAttainingUsers,
								areYouSureFeatures,
								(isSubscribingNow)->{
									if(isSubscribingNow) {
										log.info("selected unlimited");
										welcomeController.go(()->{done(true, false, CompletionReason.Completed);});
									}
									else {
										log.info("selected limited");
										// With hardstartgate, declining both pages does not
										// complete: the join controller's no-argument go is called
										// instead of done. Other gate types record when limited
										// mode was chosen, then still finish through welcome with
										// success true.
										if(GCConfig.C.gatesconfig.type == GCConfig.GatesConfig.Type.hardstartgate) {
											joinDranoZoController.go();
										} else {
											GCState.setLastLimitedMode(new Date());
											welcomeController.go(()->{done(true, false, CompletionReason.Completed);});
										}
									}
								}
							);
						};
					}
				);
	    	}
		}

		/**
		 * Default cancel handling; the Login usage overrides it so that cancelling closes the
		 * activity.
		 */
		protected void returnToIntro() {
			introController.go();
   		}
   		
   		/**
   		 * Skipped and Ok both continue and differ only in the Skipped event; Cancelled goes to
   		 * returnToIntro, and Validate checks the email with the server.
   		 */
   		@Override 
   		public final void onResult(EnterEmailController.Result result, String email) {
   			switch(result) {
   			case Skipped:
   				DranoZo.events().track("Onboarding Email Skipped");
   				
   				proceedAfterEmail();
   				break;
   			case Ok:
   				proceedAfterEmail();
   				break;
			case Cancelled:
				returnToIntro();
				break;
   			case Validate: {
   				// A spinner scene is shown while the login request is in flight.
   				spinnerController1.go("", true, 0, null);
   				DranoZo.events().track("Onboarding Email Attempted",
   					"Email", email
   				);
   			
					GCApi.emailLogin(email, existingUser, (r)-> {
						DranoZo.events().track(
							"Onboarding Email Submitted",
							"Email", email
						);
						
						// The server either asks for a code or returns tokens. With a code, the
						// code scene inherits the email scene's cancel setting and its Cancel goes
						// back to email entry; with tokens, they are saved before the flow
						// continues.
						if (r.needCode)
							loginCodeController.go(email, enterEmailController.getCanCancel(), new LoginCodeController.Callback() {
								@Override
								public void validCodeEntered() {
									proceedAfterEmail();
								}
	
								@Override
								public void cancelClicked() {
									enterEmailController.go();
								}
							});
						else {
							DranoZo.saveTokens(r.tokens, true);
							proceedAfterEmail();
	   				}
					}, (e) -> {
	   						DranoZo.events().track(
	   							"Onboarding Email Rejected",
	   							"Email", email,
	   							"Error", e
	   						);
	
							// Only error code offline gets the connection title, and every other
							// code is titled as an invalid email with the server's message as
							// text; OK goes back to the email scene.
							AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(owner, R.style.DranoZoAlertDialog));
	
							String title;
							if (e.code.equals("offline"))
								title = "No Internet Connection";
							else
								title = "Invalid Email";
								
							b.setTitle(title)
								.setMessage(e.message)
								.setNeutralButton(android.R.string.ok, (dialog, which) -> {
										enterEmailController.go();
										})
								.show();
						});
   				} // end of case Validate
				}
   		}
   		
   	}
   	
   	
}
