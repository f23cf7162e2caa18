package dranozo.sdk.ui.onboarding;

import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionSet;

import dranozo.sdk.R;

// Helper class for some frequently used transition types...
public class ViewTransitionDefinitions
{
	/**
	 * The leaving scene slides out to the left while the new one enters from the right. Both
	 * slides are linear and run together over 200 ms.
	 */
	public static Transition forward(int idOfSceneToSlideLeft, int idOfSceneToSlideIn)
	{
		// Scene sliding left...
		Slide left = new Slide(Gravity.LEFT);
		left.addTarget( idOfSceneToSlideLeft );
		left.setInterpolator(new LinearInterpolator());

		// Scene sliding in...
		Slide right = new Slide(Gravity.RIGHT);
		right.addTarget( idOfSceneToSlideIn);
		right.setInterpolator(new LinearInterpolator());

		// Put the two transitions above in a transition set and run them simultaneously...
		TransitionSet transitionSet = new TransitionSet()
				.setOrdering(TransitionSet.ORDERING_TOGETHER)
				.addTransition(left)
				.addTransition(right)
				.setDuration(200);

		return transitionSet;
	}

	/**
	 * This mirrors forward. The first id is the leaving scene, which exits to the right, and the
	 * second id enters from the left.
	 */
	public static Transition back(int idOfSceneToSlideRight, int idOfSceneToSlideIn)
	{
		// Scene sliding in from the left...
		Slide left = new Slide(Gravity.LEFT);
		left.addTarget( idOfSceneToSlideIn );
		left.setInterpolator(new LinearInterpolator());

		// Scene sliding out to the right...
		Slide right = new Slide(Gravity.RIGHT);
		right.addTarget(idOfSceneToSlideRight);
		right.setInterpolator(new LinearInterpolator());

		// Put the two transitions above in a transition set and run them simultaneously...
		TransitionSet transitionSet = new TransitionSet()
				.setOrdering(TransitionSet.ORDERING_TOGETHER)
				.addTransition(right)
				.addTransition(left)
				.setDuration(200);

		return transitionSet;
	}

	// Transition to hide the intro animation...
	static public Transition getIntroLeaveTransition(final View root /* For setting dimmer alpha */, int vgToPanOff)
	{
		Slide logoSlide = new Slide( Gravity.TOP );
		logoSlide.addTarget(R.id.dranoZoLogo);
		logoSlide.setInterpolator(new LinearInterpolator());

		Slide signInButtonSlide = new Slide( Gravity.BOTTOM );
		signInButtonSlide.addTarget( R.id.get_started_button );
		signInButtonSlide.setInterpolator(new LinearInterpolator());

		Slide alreadyMemberButtonSlide = new Slide( Gravity.BOTTOM );
		alreadyMemberButtonSlide.addTarget( R.id.already_a_member_button );
		alreadyMemberButtonSlide.setInterpolator(new LinearInterpolator());

		// The root must contain R.id.dimmer. The dimmer is set to full alpha at once rather than
		// animated by this set.
		View dimmer = root.findViewById( R.id.dimmer );
		dimmer.setAlpha(1);


		// Only the panels decelerate. The logo and both buttons move linearly.
		Slide slidingPanels = new Slide( Gravity.BOTTOM );
		slidingPanels.addTarget( vgToPanOff );
		slidingPanels.setInterpolator(new DecelerateInterpolator());

		// Slide out the panels, the logo and the buttons together...
		TransitionSet buttonsTransition = new TransitionSet()
				.setOrdering(TransitionSet.ORDERING_TOGETHER)
				.addTransition(slidingPanels)
				.addTransition(logoSlide)
				.addTransition(signInButtonSlide)
				.addTransition(alreadyMemberButtonSlide)
				.addListener(new TransitionListenerAdapter()
				{
					@Override
					public void onTransitionStart(@NonNull Transition transition)
					{
						super.onTransitionStart(transition);
					}

					@Override
					public void onTransitionEnd(@NonNull Transition transition)
					{
						super.onTransitionEnd(transition);
					}
				})
				.setDuration(400);

		return buttonsTransition;
	}
}
