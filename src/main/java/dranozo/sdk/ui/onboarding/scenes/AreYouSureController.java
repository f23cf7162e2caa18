/*
 * Shows a confirmation scene that offers an unlimited subscription or a limited path, and reports
 * the choice through Callback.onUnlimited. go stores the texts and picks the wording for the
 * limited button. On entry the scene tracks a view event, sets up the two buttons for the current
 * orientation, then animates the bullets and buttons in. A layout-change listener is added in
 * onEnter and removed in onExit, and it re-runs the button setup whenever the root height changes.
 */
package dranozo.sdk.ui.onboarding.scenes;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import dranozo.sdk.GCSubscriptions;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.AbstractSceneController;
import dranozo.sdk.ui.GCButton;
import dranozo.sdk.ui.gateslider.GateSliderActivity;

public class AreYouSureController extends AbstractSceneController implements View.OnLayoutChangeListener
{
	private String title;
	private String subtitle;
	private String unlimitedTextlabel;
	private String limitedTextlabel;
	/**
	 * Default subtitle for the limited button; every branch of go overwrites it before the buttons
	 * are set up.
	 */
	private String limitedTextContent = "Includes ads and locked content";
	private String[] bullets;
	private Callback callback;
	/**
	 * Root height seen by the last layout pass, used to skip repeated work; onEnter resets it to 0
	 * so the next pass with a measured root does the full setup.
	 */
	private int layoutHeight;
	private boolean hardGate = false;

	/**
	 * Both fields are taken by child position in buttonsContainer, so which view each names
	 * depends on orientation; they stay null until OnLayoutChanged has assigned them.
	 */
	private GCButton selectLimited;
	private GCButton selectUnlimited;

	public interface Callback
	{
		/**
		 * confirmed is true after a successful subscription purchase, and false when the limited
		 * button is chosen or back is pressed on a hard gate.
		 */
		void onUnlimited(boolean confirmed);
	}

	public AreYouSureController(AbstractSceneActivity activity, ViewGroup vg)
	{
		super(activity, vg, R.layout.gc_onboarding_are_you_sure, R.id.are_you_sure);
	}

	private void animateButtonsIn()
	{
		View bulletContainer = root.findViewById(R.id.bullet_container);
		bulletContainer.setClipBounds( root.getClipBounds() );
		bulletContainer.setClipToOutline(false);

		// offset sums shrinking steps, so the bullets start at 0, 500, 900 and 1200 ms while each
		// slides for a fixed 500 ms; hidden bullets still advance the offset.
		int offset = 0;
		int duration = 500;

		int numBullets = 4;

		int[] bulletLineIds   = { R.id.bullet1_line,  R.id.bullet2_line,  R.id.bullet3_line,  R.id.bullet4_line  };
		int[] bulletLabelIds  = { R.id.bullet1_label, R.id.bullet2_label, R.id.bullet3_label, R.id.bullet4_label };

		for (int i=0; i<numBullets; i++)
		{
			View bullet = root.findViewById(bulletLineIds[i]);

			// A bullet shows only when a string exists for its slot: null bullets hides all four,
			// and strings past the fourth are ignored.
			if (bullets != null && i<bullets.length)
			{
				TextView bl = ((TextView)root.findViewById(bulletLabelIds[i]));
				bl.setText( bullets[i] );

				bullet.setClipBounds( root.getClipBounds() );
				bullet.setClipToOutline(false);

				// The line starts one root width to the left and slides back to its laid-out
				// position.
				bullet.setTranslationX(- root.getWidth() );
				ObjectAnimator bulletAnimator = ObjectAnimator.ofFloat( bullet, "translationX", 0 );
				bulletAnimator.setDuration( 500 );
				bulletAnimator.setStartDelay( offset );
				bulletAnimator.start();
				bullet.setVisibility(View.VISIBLE);
			}
			else
			{
				bullet.setVisibility(View.GONE);
			}

			// Each following bullet starts a little sooner after the previous one
			offset += duration;
			duration -= 100;
		}

		// After the loop offset is 1400, so the unlimited button fades in from 2200 ms over 800 ms
		// and the limited button follows at 3000 ms.
		offset += 800;

		{
			ObjectAnimator buttonBreathAnimator = ObjectAnimator.ofFloat( selectUnlimited, "alpha", 1 );
			// Alpha is set to 0 before the view is made visible, so the button does not appear at
			// full opacity before its delayed fade starts.
			selectUnlimited.setAlpha(0);
			selectUnlimited.setVisibility(View.VISIBLE);
			buttonBreathAnimator.setDuration( 800 );
			buttonBreathAnimator.setStartDelay( offset );
			buttonBreathAnimator.start();
			offset += 800;
		}

		{
			ObjectAnimator buttonBreathAnimator = ObjectAnimator.ofFloat( selectLimited, "alpha", 1 );
			selectLimited.setAlpha(0);
			selectLimited.setVisibility(View.VISIBLE);
			buttonBreathAnimator.setDuration( 800 );
			buttonBreathAnimator.setStartDelay( offset );
			buttonBreathAnimator.start();
		}
	}

	private void OnLayoutChanged()
	{
		LinearLayout buttonsContainer = (LinearLayout)root.findViewById(R.id.buttonsContainer);

		int h = root.getHeight();
		// The listener fires on every layout change, and this check limits the rebuild to real
		// height changes.
		if (h == layoutHeight)
			return;

		layoutHeight = h;

		// A 1920 by 1080 root gives 1.78, which is landscape; a square root gives 1 and takes the
		// portrait branch.
		float aspectRatio = (float)root.getWidth()/(float)h;

		// landscape?
		if (aspectRatio>1)
		{
			buttonsContainer.setOrientation( LinearLayout.HORIZONTAL );

			// In landscape the buttons sit side by side with limited first, and both use the
			// standard button height.
			selectLimited = (GCButton)buttonsContainer.getChildAt(0);
			selectUnlimited = (GCButton)buttonsContainer.getChildAt(1);

			selectLimited.getLayoutParams().height = root.getResources().getDimensionPixelSize( R.dimen.onboarding_button_height );
			selectUnlimited.getLayoutParams().height = root.getResources().getDimensionPixelSize( R.dimen.onboarding_button_height );
		}

		else
		{
			buttonsContainer.setOrientation( LinearLayout.VERTICAL );

			// In portrait unlimited is on top, and the limited button takes the
			// onboarding_button_no_height dimension instead.
			selectUnlimited = (GCButton)buttonsContainer.getChildAt(0);
			selectLimited = (GCButton)buttonsContainer.getChildAt(1);

			selectLimited.getLayoutParams().height = root.getResources().getDimensionPixelSize( R.dimen.onboarding_button_no_height );
			selectUnlimited.getLayoutParams().height = root.getResources().getDimensionPixelSize( R.dimen.onboarding_button_height );
		}

		((TextView)root.findViewById(R.id.titleLabel)).setText(title);
		((TextView)root.findViewById(R.id.subtitleLabel)).setText(subtitle);

		TextView legal = root.findViewById(R.id.tinylegal);

		GateSliderActivity.setLegalText( legal, activity, Color.GRAY );

		selectLimited.setBackground( root.getContext().getDrawable( R.drawable.rounded_button_grey ) );
		selectUnlimited.setBackground( root.getContext().getDrawable( R.drawable.rounded_button_animated_purpletoblue ) );

		selectLimited.setButtonText(limitedTextlabel, limitedTextContent, false);
		// The limited path always reports an unconfirmed choice.
		selectLimited.setOnClickListener(v -> callback.onUnlimited(false) );
		selectLimited.stopReflections();
		selectLimited.setMinimalText(true);

		selectUnlimited.startReflections( 1000 );
		selectUnlimited.setMinimalText(false);

		// Only onSuccess reports back; onStart and onFailure do nothing, so after a failed
		// purchase the scene stays on screen.
		selectUnlimited.makeSubscriptionButton(
				"Unlimited",
				unlimitedTextlabel,
				activity,
				DranoZo.getSubscriptions(),
				false,
				new GCSubscriptions.PurchaseCallback()
				{
					@Override
					public void onStart()
					{

					}

					@Override
					public void onSuccess()
					{
						callback.onUnlimited(true);
					}

					@Override
					public void onFailure(String originOfErrorCode, String errorCode, String errorDetails)
					{

					}
				} );
	}

	/**
	 * The limited button's wording is chosen in priority order: a hard gate shows Back, then
	 * enabled tokens show the tokens label, otherwise No thanks with the locked-content subtitle.
	 */
	public void go(String title, String subtitle, String unlimitedTextlabel, boolean hardGate, String[] bullets, Callback callback)
	{
		this.title = title;
		this.subtitle = subtitle;
		this.unlimitedTextlabel = unlimitedTextlabel;
		this.hardGate = hardGate;
		this.bullets = bullets;
		this.callback = callback;

		if (hardGate)
		{
			limitedTextlabel = getResources().getString(R.string.back);
			limitedTextContent = "";
		}
		else
		if (DranoZo.tokens.enabled)
		{
			limitedTextlabel = getResources().getString(R.string.play_for_free_with_tokens);
			limitedTextContent = "";
		}
		else
		{
			limitedTextlabel = getResources().getString(R.string.no_thanks);
			limitedTextContent = getResources().getString(R.string.locked_content_and_ads);
		}

		go();
	}

	@Override
	protected void onEnter()
	{
		DranoZo.events().track("Limited Confirmation Viewed");

		layoutHeight = 0;
		root.addOnLayoutChangeListener(this);
		// The layout pass must come first because animateButtonsIn uses the button fields that it
		// assigns.
		OnLayoutChanged();

		animateButtonsIn();
	}

	@Override
	protected void onBackPressed()
	{
		// Outside a hard gate, back has no effect here.
		if (hardGate)
			callback.onUnlimited(false);
	}

	@Override
	protected void onExit()
	{
		// Removing the listener stops a scene that has been left from rebuilding its buttons on
		// later layouts.
		root.removeOnLayoutChangeListener(this);
	}



	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
	{
		OnLayoutChanged();
	}
}
