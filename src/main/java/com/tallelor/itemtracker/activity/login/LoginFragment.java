/*
 * Collects email and password for sign-in and starts either a login request or a password-reset
 * request. The login button and the Enter or D-pad center key on the password field both run
 * login, which validates both fields and then hands them to LoginOrRegisterTask. The
 * forgot-password link starts ForgotPasswordTask, guarded by the running flag so only one runs at
 * a time. Its result leads either to ResetPasswordActivity or to an error toast. onPause cancels
 * that task, and the show/hide link toggles the password between masked and visible text.
 */
package com.tallelor.itemtracker.activity.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.tallelor.common.Log;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.ResetPasswordActivity;
import com.tallelor.itemtracker.activity.home.HomeActivity;
import com.tallelor.itemtracker.crowd.CrowdClient;

public class LoginFragment extends Fragment {

	private static final String LOG_TAG = LoginFragment.class.getSimpleName();
	/**
	 * When the hosting activity's intent has this extra, the reset-password screen receives a
	 * HomeActivity intent under the same key.
	 */
	public static final String EXTRA_NEXT_INTENT = "com.tallelor.itemtracker.activity.loginactivity.extra.next";

	private EditText email;
	private EditText password;
	private TextView showHide;
	private boolean isPasswordShown = false;

	private ProgressBar progressBar;
	/**
	 * True while a ForgotPasswordTask is in flight; cleared in onCancelled or onPostExecute, both
	 * of which run on the main thread.
	 */
	private boolean running = false;
	private ForgotPasswordTask forgotPasswordTask;

	public LoginFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
			Log.d(LOG_TAG, "onCreate");
		}
		// The view is inflated without attaching because the fragment manager adds the returned
		// view; the host must be an AccountLoginActivity for the cast that follows.
		View v = inflater.inflate(R.layout.fragment_login, container, false);
		((AccountLoginActivity) getActivity()).setActionBarTitle(getActivity().getResources().getString(R.string.sign_in));
		progressBar = (ProgressBar) v.findViewById(R.id.loading);

		email = (EditText) v.findViewById(R.id.email);
		password = (EditText) v.findViewById(R.id.password);
		showHide = (TextView) v.findViewById(R.id.showHide);

		v.findViewById(R.id.login).setOnClickListener(view -> login());
		// Only the key-down event triggers login and is consumed, so one Enter press submits once;
		// every other key returns false and is handled normally.
		password.setOnKeyListener((view, keyCode, event) -> {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (keyCode == KeyEvent.KEYCODE_ENTER ||
					keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					login();
					return true;
				}
			}
			return false;
		});
		v.findViewById(R.id.showHide).setOnClickListener(view -> showHidePassword());
		v.findViewById(R.id.forgot_password).setOnClickListener(view -> startPasswordTask());
		v.findViewById(R.id.needAccount).setOnClickListener(view -> loginToRegistration());

		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (forgotPasswordTask != null) {
			// cancel(true) interrupts the background call, and onCancelled then hides the progress
			// bar and clears running.
			forgotPasswordTask.cancel(true);
		}
	}
	

	private void loginToRegistration() {
		((AccountLoginActivity) getActivity()).startRegistrationFragment();
	}

	/**
	 * Synchronized on the fragment, the same monitor the reset result handler locks.
	 */
	private synchronized void showHidePassword() {
		isPasswordShown = !isPasswordShown;
		if (isPasswordShown) {
			password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
			showHide.setText(getString(R.string.hide));
		} else {
			password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
			showHide.setText(getString(R.string.show));
		}
		// After the type change the cursor is placed after the last character, unless the field is
		// empty.
		if (!TextUtils.isEmpty(password.getText())) {
			password.setSelection(password.getText().length());
		}
	}

	private void startPasswordTask() {
		if (!running) {
			running = true;
			forgotPasswordTask = new ForgotPasswordTask();
			forgotPasswordTask.execute();
		}
	}

	private boolean validateEmail() {
		boolean valid = false;
		// Empty text fails before the pattern is tried, and text without a domain part fails the
		// address pattern; the error shows only on failure.
		if (!(TextUtils.isEmpty(email.getText())) && Patterns.EMAIL_ADDRESS.matcher(email.getText()).matches()) {
			valid = true;
		}
		if (!valid) {
			email.setError(getString(R.string.error_no_email));
		}
		return valid;
	}

	private boolean validatePassword() {
		boolean valid = false;
		if (!(TextUtils.isEmpty(password.getText()))) {
			valid = true;
		} else {
			password.setError(getString(R.string.error_no_password));
		}
		return valid;
	}

	private void login() {
		// Short-circuit: with an invalid email the password is not checked, so only the email
		// error shows.
		if (validateEmail() && validatePassword()) {
			// The field values are copied to strings at the moment of submission.
			new LoginOrRegisterTask(getActivity(), false, getActivity().getSupportFragmentManager()).execute(email.getText().toString(), password.getText().toString());
		}
	}

	/**
	 * Reads the email on the main thread in onPreExecute, calls CrowdClient.lostPassword on a
	 * background thread, and returns -1 when cancelled early or when the email is empty.
	 */
	private class ForgotPasswordTask extends AsyncTask<String, Void, Integer> {

		String emailText;

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			emailText = email.getText().toString();
		}

		@Override
		protected void onCancelled() {
			progressBar.setVisibility(View.INVISIBLE);
			running = false;
		}

		@Override
		protected Integer doInBackground(String... params) {
			if (isCancelled() || emailText.equals("")) {
				return -1;
			}
			return CrowdClient.lostPassword(emailText);
		}

		@Override
		protected void onPostExecute(Integer responseCode) {
			synchronized (LoginFragment.this) {
				if (!isCancelled()) {
					progressBar.setVisibility(View.INVISIBLE);
					// -1 is the local marker for an empty email or an early cancel and maps to the
					// please-enter error.
					if (responseCode == -1) {
						email.setError(getString(R.string.please_enter));
					} else {
						// 200 opens the reset screen with the entered account, 400 reports that no
						// user has that email, and any other code reports that the reset cannot be
						// done.
						switch (responseCode) {
							case 200:
								Toast.makeText(getActivity(), getResources().getString(R.string.receive_email), Toast.LENGTH_LONG).show();
								Intent intent = new Intent(getActivity(), ResetPasswordActivity.class);
								intent.putExtra("com.tallelor.itemtracker.activity.loginactivity.extra.reset", true);
								// The reset screen gets a home intent only when the hosting
								// activity was started with a next-intent extra.
								if (getActivity().getIntent().hasExtra(EXTRA_NEXT_INTENT)) {
									intent.putExtra(EXTRA_NEXT_INTENT, new Intent(getActivity(), HomeActivity.class));
								}
								intent.putExtra("com.tallelor.itemtracker.activity.loginactivity.extra.accountname", email.getText().toString());
								startActivity(intent);
								break;
							case 400:
								Toast.makeText(getActivity(), getResources().getString(R.string.no_user_with_email), Toast.LENGTH_LONG).show();
								break;
							default:
								Toast.makeText(getActivity(), getResources().getString(R.string.cannot_reset), Toast.LENGTH_LONG).show();
						}
					}
					progressBar.setVisibility(View.INVISIBLE);
				}
				// Cleared even when the task was cancelled, so another reset request can start.
				running = false;
			}
		}
	}

}
