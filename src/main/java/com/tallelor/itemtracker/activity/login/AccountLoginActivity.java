/*
 * Hosts the sign-in and registration screens in one fragment container and routes the user onward
 * once a login attempt finishes. onCreate injects dependencies, reads an optional tracked item and
 * the start screen from the launching intent, and places either LoginFragment or
 * RegistrationFragment. LoginFragment calls back into setActionBarTitle and
 * startRegistrationFragment. After a successful login the flow either opens the device chooser or,
 * through setActionRedirectToHome, opens the home screen carrying the item and closes this
 * activity.
 */
package com.tallelor.itemtracker.activity.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.tallelor.common.DaggerAndroid;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.ChooseDeviceActivity;
import com.tallelor.itemtracker.activity.home.HomeActivity;
import com.tallelor.itemtracker.dialog.tos.TosCheckerUtil;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.data.preferences.FirstDevicePreference;
import com.tallelor.trackr.data.preferences.TosPreference;
import com.tallelor.utility.analytics.AnalyticsHelper;

import javax.inject.Inject;

/**
 * Activity which displays the information required for account registration and login.
 */
public class AccountLoginActivity extends AppCompatActivity {

	public static final String EXTRA_GO_TO_CHOOSE_DEVICE = "EXTRA_GO_TO_CHOOSE_DEVICE";
	public static final String EXTRA_FROM_COMPATIBILITY_REPORT = "from_compatibility_report";
	public static final String EXTRA_FROM_ADD_ITEM = "added_item";
	/**
	 * The value must be the exact name of an AccountScreens constant, LOGIN or REGISTER, because
	 * onCreate passes it to valueOf, which throws on any other string.
	 */
	public static final String EXTRA_START_SCREEN = "login_screen";

	/**
	 * These are filled by DaggerAndroid.inject at the start of onCreate and must not be read
	 * before that.
	 */
	@Inject
	AnalyticsHelper analyticsHelper;
	@Inject
	FirstDevicePreference firstDevicePref;
	@Inject
	Context context;
	@Inject
	TosPreference tosPreference;

	public enum AccountScreens {
		LOGIN,
		REGISTER
	}

	/**
	 * Set by retrieveExtras from the launching intent; when absent it stays null and the home
	 * intent carries no item.
	 */
	private TrackrItem trackrItem;
	private boolean isLoggedIn = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Injection runs before super.onCreate so the fields are already set when the superclass
		// and any restored fragments run.
		DaggerAndroid.inject(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_login);

		retrieveExtras();

		String startScreen = getIntent().getStringExtra(EXTRA_START_SCREEN);
		// Defaults to LOGIN when the extra is missing, so a null value never reaches valueOf.
		AccountScreens screen = AccountScreens.LOGIN;
		if (startScreen != null) {
			screen = AccountScreens.valueOf(startScreen);
		}

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Each launch replaces whatever is in the container, so a fragment restored from saved
		// state is swapped for a new one.
		switch(screen) {
			case LOGIN:
			default:
				transaction.replace(R.id.account_login_fragment_container, new LoginFragment()).commit();
				break;
			case REGISTER:
				transaction.replace(R.id.account_login_fragment_container, new RegistrationFragment()).commit();
				break;
		}
	}

	/**
	 * The null checks cover a launch without extras; the item is read only when its specific key
	 * is present.
	 */
	private void retrieveExtras() {
		if (getIntent() != null) {
			if (getIntent().getExtras() != null) {
				Bundle extras = getIntent().getExtras();
				if (getIntent().hasExtra("com.tallelor.trackr.extra.trackritem")) {
					trackrItem = extras.getParcelable("com.tallelor.trackr.extra.trackritem");
				}
			}
		}
	}

	public void startRegistrationFragment() {
		getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.account_login_fragment_container, new RegistrationFragment())
			.commit();
	}

	public void startLoginFragment() {
		getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.account_login_fragment_container, new LoginFragment())
			.commit();
	}

	public void setActionBarTitle(String title) {
		this.getSupportActionBar().setTitle(title);
	}

	/**
	 * A failed login does nothing here. A logged-in but unverified account gets a toast and a
	 * fresh LoginFragment. A verified one completes at once if the terms were already accepted,
	 * otherwise it shows the foreground terms check and completes when that dialog is dismissed.
	 */
	public void onLoginTaskCompletionCheckTOU(boolean isSuccess, boolean isNotVerified) {
		if (isSuccess) {
			if (isNotVerified) {
				Toast.makeText(this, getString(R.string.crowd_login_not_verified), Toast.LENGTH_LONG).show();
				getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.account_login_fragment_container, new LoginFragment())
					.commit();
			} else {
				if (TosCheckerUtil.Companion.isTosAcceptedBackgroundCheck(tosPreference, this)) {
					onLoginTaskCompletion(true, true);
				} else {
                    // Inside this branch isNotVerified is false, so the listener always passes
                    // true for isVerified.
                    DialogInterface.OnDismissListener listener = dialog -> AccountLoginActivity.this.onLoginTaskCompletion(true, !isNotVerified);
					TosCheckerUtil.Companion.isTosAcceptedForegroundCheck(tosPreference, this, listener);
				}
			}
		}
	}

	/**
	 * Only a successful, verified login whose launching intent asked for it opens
	 * ChooseDeviceActivity, and that branch leaves this activity running; any other success goes
	 * home and finishes it, and a failure only shows a toast.
	 */
	public void onLoginTaskCompletion(boolean isSuccess, boolean isVerified) {
		if (isSuccess) {
			isLoggedIn = true;
			if (shouldGoToChooseDevice() && isVerified) {
				startActivity(new Intent(this, ChooseDeviceActivity.class));
			} else {
				setActionRedirectToHome();
			}
		} else {
			Toast.makeText(this, getString(R.string.login_failed), Toast.LENGTH_LONG).show();
		}
	}

	public boolean shouldGoToChooseDevice() {
		// False when there is no intent or the flag extra is absent.
		boolean shouldGoToChooseDevice = getIntent() != null && getIntent().getBooleanExtra(EXTRA_GO_TO_CHOOSE_DEVICE, false);
		return shouldGoToChooseDevice;
	}

	public void setActionRedirectToHome() {
		Intent intent = new Intent(this, HomeActivity.class);
		intent.setAction("com.tallelor.itemtracker.action.requestselectitem");
		if (trackrItem != null) {
			intent.putExtra("com.tallelor.itemtracker.extra.item", trackrItem);
		}
		// SINGLE_TOP with CLEAR_TOP reuses an existing HomeActivity in the task and removes the
		// activities above it, instead of stacking another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);
		// The first-device flag is cleared once any login reaches home, so later checks see false.
		if (firstDevicePref.isFirstDevice()) {
			firstDevicePref.setIsFirstDevice(false);
		}
		finish();
	}
}
