/*
 * Lists recommended games as cards that open their store page, and lets the user continue only
 * after opening one. go stores the games and callback, and onEnter rebuilds the list on each
 * entry. An empty or null list ends the scene at once through Callback.onDone. The done flag makes
 * the continue button fade in once per entry, and an experiment can show the button from the
 * start.
 */
package dranozo.sdk.ui.onboarding.scenes;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import dranozo.sdk.GCExperiments;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.AbstractSceneController;
import dranozo.sdk.ui.app.AppActivity;
import dranozo.sdk.ui.onboarding.views.QuizDownloadCard;
import dranozo.sdk.utilities.ObjectAnimatorSet;

import java.util.ArrayList;

public class DownloadController extends AbstractSceneController
{
	private ArrayList<QuizController.GameScore> games;
	private Callback callback;
	private View doneButton;
	/**
	 * Set once the continue button is shown or scheduled to fade in, so further card taps do not
	 * start the fade again.
	 */
	private boolean done;
	private final Usage usage;

	public enum Usage
	{
		Recommendations,
		EarnTokens
	}

	public interface Callback
	{
		void onDone();
	}

	public DownloadController(AbstractSceneActivity activity, ViewGroup vg, Usage usage)
	{
		super(activity, vg, R.layout.gc_onboarding_download, R.id.download_recommendations);
		this.usage = usage;
	}

	private void showDoneButton()
	{
		if (!done)
		{
			ObjectAnimator animDoneButton = ObjectAnimator.ofFloat(doneButton, "alpha", 1);
			// The button stays disabled until the fade ends, 500 ms of delay plus 600 ms, so about
			// 1100 ms after the first card tap.
			new ObjectAnimatorSet("DoneFadeIn", animDoneButton).setStartDelay(500).setDuration(600).startThen(() -> doneButton.setEnabled(true));
			done = true;
		}
	}

	public void go(ArrayList<QuizController.GameScore> games, Callback callback)
	{
		this.games = games;
		this.callback = callback;
		go();
	}

	@Override
	protected void onEnter()
	{
		DranoZo.events().track("Download Games Viewed");

		// With nothing to recommend the scene finishes without building any views.
		if (games == null || games.size() == 0)
		{
			callback.onDone();
			return;
		}

		TextView label = (TextView) root.findViewById(R.id.titleLabel);
		String text = "Download your recommendations";

		if (usage == Usage.EarnTokens)
		{
			text = "Play any of these games to earn tokens";
		}

		label.setText(text);

		doneButton = root.findViewById(R.id.buttonContinue);

		doneButton.setOnClickListener(v -> callback.onDone());

		// Only the value "Enabled" shows the button at once; any other value, including the
		// default "Disabled", hides it until a card is opened.
		if (GCExperiments.get("QuizContinueAlwaysAllowed", "Disabled").equals("Enabled"))
		{
			doneButton.setAlpha(1);
			doneButton.setEnabled(true);
			done = true;
		}
		else
		{
			doneButton.setAlpha(0);
			doneButton.setEnabled(false);
			done = false;
		}

		LinearLayout gamesList = (LinearLayout) root.findViewById(R.id.gamesList);

		// Cards left from an earlier entry are cleared so that entering again does not duplicate
		// them.
		while (gamesList.getChildCount() > 0)
		{
			gamesList.removeViewAt(0);
		}

		for (int i = 0; i < games.size(); i++)
		{
			final QuizController.GameScore score = games.get(i);

			QuizDownloadCard card = new QuizDownloadCard(activity, score, i, v ->
			{
				// Origin records which usage the card was opened from.
				DranoZo.events().track("App Store Launched",
						"App ID", score.cfg.androidPackageName,
						"App Bundle ID", score.cfg.androidPackageName,
						"Origin", usage == Usage.Recommendations ? "Onboarding Download" : "EarnTokens Download",
						"App Name", score.cfg.name,
						"Game", score.cfg.name);

				DranoZo.openGooglePlayPage(root.getContext(), score.cfg.androidPackageName);

				showDoneButton();
			});

			gamesList.addView(card, i);
		}

		if (usage == Usage.EarnTokens)
		{
			// In EarnTokens mode a final card opens the app's Games tab, started with
			// FLAG_ACTIVITY_NO_HISTORY, and it also reveals the continue button.
			gamesList.addView(new QuizDownloadCard(activity, "...or select from our entire catalogue of awesome games", "DranoZo", games.size() + 1, v ->
			{
				DranoZo.events().track("DranoZo Launched",
						"App ID", "dranozo.app",
						"App Bundle ID", "dranozo.app",
						"Origin", "EarnTokens Download",
						"App Name", "DranoZo App",
						"Game", "DranoZo App");
				Intent intent = new Intent(activity, AppActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.putExtra("StartTab", "Games");
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.slide_in_right, R.anim.nothing);
				DranoZo.uiDelta(1);
				showDoneButton();
			}));
		}
	}

	@Override
	protected void onExit()
	{

	}
}
