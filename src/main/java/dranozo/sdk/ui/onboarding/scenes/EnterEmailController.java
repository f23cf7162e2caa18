/*
 * Asks the user for an e-mail address and reports a Result through Callback.onResult. The confirm
 * button reports Validate with the raw field text and does no checking itself. Skip and cancel are
 * shown only when allowed, and back cancels only when canCancel is set. 600 ms after entry the
 * input container is registered with the soft-input adjuster and the keyboard is shown. onExit
 * cancels that pending step, hides the keyboard and unregisters the container.
 */
package dranozo.sdk.ui.onboarding.scenes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.AbstractSceneController;
import dranozo.sdk.utilities.SoftInputLayoutAdjuster;

public class EnterEmailController extends AbstractSceneController
{
	public enum Result
	{
		Ok,
		Validate,
		Cancelled,
		Skipped
	}

	public interface Callback
	{
		void onResult(Result result, String email);
	}

	private static final String VIEW_KEY = "EnterEmailScene";
	private EditText emailEntryField;
	private Callback callback;
	private ConstraintLayout inputContainer;
	private String headerText = "Enter your e-mail:";
	private boolean canSkipEmail;
	private boolean canCancel;
	private InputMethodManager inputMethodManager;
	/**
	 * Kept as a field so onExit can cancel it if the scene is left within the 600 ms delay.
	 */
	private Runnable registerAndShowKeyboard;

	public EnterEmailController(AbstractSceneActivity activity, ViewGroup vg, SoftInputLayoutAdjuster softInputLayoutAdjuster)
	{
		super(activity, vg, R.layout.gc_onboarding_enter_email_form, R.id.email_input_form);
		this.softInputLayoutAdjuster = softInputLayoutAdjuster;

		inputMethodManager = (InputMethodManager)root.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	private void showKeyboard()
	{
		// Posting runs the focus request and keyboard call later on the field's message queue, not
		// during the current call.
		emailEntryField.post(() ->
		{
			emailEntryField.requestFocus();
			inputMethodManager.showSoftInput(emailEntryField, InputMethodManager.SHOW_IMPLICIT);
		});
	}

	public void go(String headerText, boolean canSkipEmail, boolean canCancel, Callback callback)
	{
		this.canSkipEmail = canSkipEmail;
		this.canCancel = canCancel;
		this.headerText = headerText;
		this.callback = callback;
		go();
	}

	@Override
	protected void onBackPressed()
	{
		if (canCancel)
		{
			// When canCancel is false, back is ignored here.
			callback.onResult(Result.Cancelled, null);
		}
	}

	@Override
	protected void onEnter()
	{
		Button emailEnteredButton = (Button) root.findViewById(R.id.emailEntered);
		Button skipButton = (Button) root.findViewById(R.id.skip);
		inputContainer = root.findViewById(R.id.container);
		emailEntryField = root.findViewById(R.id.emailField);
		root.findViewById(R.id.skip).setVisibility(canSkipEmail ? View.VISIBLE : View.GONE);

		((TextView) root.findViewById(R.id.enterEmailLabel)).setText(headerText);

		{
			Button cancelButton = (Button) root.findViewById(R.id.cancel);
			cancelButton.setVisibility(View.GONE);

			if (canCancel)
			{
				cancelButton.setVisibility(View.VISIBLE);
				cancelButton.setAlpha(0);
				cancelButton.animate().alpha(1).setDuration(800).start();
			}

			cancelButton.setOnClickListener(v ->
			{
				callback.onResult(Result.Cancelled, null);
			});
		}

		emailEnteredButton.setOnClickListener(v ->
		{
			// The text is passed as typed, possibly empty; deciding whether it is valid is left to
			// the callback.
			callback.onResult(Result.Validate, emailEntryField.getText().toString());
		});

		skipButton.setOnClickListener(v ->
		{
			callback.onResult(Result.Skipped, null);
		});

		// The container is registered with the adjuster and the keyboard shown 600 ms after
		// entering, unless the scene is left before then.
		registerAndShowKeyboard = () ->
		{
			softInputLayoutAdjuster.adjustVGForSoftInput.put(VIEW_KEY, inputContainer);
			showKeyboard();
		};
		root.postDelayed(registerAndShowKeyboard, 600);
	}

	@Override
	protected void onExit()
	{
		root.removeCallbacks(registerAndShowKeyboard);
		// Hiding the keyboard and removing VIEW_KEY stop the adjuster from resizing this container
		// after the scene is gone.
		inputMethodManager.hideSoftInputFromWindow(emailEntryField.getWindowToken(), 0);
		softInputLayoutAdjuster.adjustVGForSoftInput.remove(VIEW_KEY);
	}

	public boolean getCanCancel()
	{
		return canCancel;
	}
}
