/*
 * Shows the registration form, checks its fields locally and, when they pass, starts a
 * LoginOrRegisterTask in registration mode with the entered name, email and password. A link sends
 * the host activity back to the login screen. The host must be an AccountLoginActivity, since the
 * fragment casts its activity to that type.
 */
package com.tallelor.itemtracker.activity.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.tallelor.itemtracker.R;

public class RegistrationFragment extends Fragment {
    public static final String LOG_TAG = RegistrationFragment.class.getSimpleName();

    private EditText fullName;
    private EditText email;
    private EditText password;
    private EditText confirmPassword;

    @Nullable
    @Override
    public View onCreateView(
              @NonNull LayoutInflater inflater,
              @Nullable ViewGroup container,
              @Nullable Bundle savedInstanceState
    ) {
        final View view = inflater.inflate(R.layout.fragment_registration, container, false);

        // Setting the title and switching fragments both depend on this cast.
        final AccountLoginActivity activity = ((AccountLoginActivity) getActivity());

        activity.setActionBarTitle(getActivity().getResources().getString(R.string.register));
        // register button
        final View register = view.findViewById(R.id.register);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                register();
            }
        });

        // have account text view
        final View haveAnAccount = view.findViewById(R.id.haveAccount);
        haveAnAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                haveAccount();
            }
        });

        fullName = view.findViewById(R.id.full_name);
        email = view.findViewById(R.id.email);
        password = view.findViewById(R.id.password);
        confirmPassword = view.findViewById(R.id.confirm_password);
        // The keyboard's Done action on the last field submits the form like the button does;
        // returning false for other actions lets the default handling run.
        confirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // done button on keyboard executes registration:
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    register();
                    return true;
                }
                return false;
            }
        });

        return view;
    }

    private void haveAccount() {
        // switch back to the login screen
        ((AccountLoginActivity) getActivity()).startLoginFragment();
    }

    /**
     * Arguments must stay in the order name, email, password, which is how LoginOrRegisterTask
     * reads them when registering.
     */
    private void register() {
        if (validate()) {
            final LoginOrRegisterTask loginOrRegisterTask = new LoginOrRegisterTask(getActivity(), true, getActivity().getSupportFragmentManager());
            loginOrRegisterTask.execute(fullName.getText().toString(), email.getText().toString(), password.getText().toString());
        }
    }

    /**
     * Short-circuits, so only the first failing field shows an error; later fields are not checked
     * until it passes.
     */
    boolean validate() {
        return validateName() && validateEmail() && validatePassword();
    }

    /**
     * Returns true for a non-empty name; otherwise sets the field's error and returns false.
     */
    boolean validateName() {
        boolean error = false;
        if (!TextUtils.isEmpty(fullName.getText())) {
            error = true;
        } else {
            fullName.setError(getResources().getString(R.string.error_no_name));
        }
        return error;
    }

    /**
     * Passes only when the text is non-empty and matches the platform's email pattern; any other
     * text gets the no-email error.
     */
    boolean validateEmail() {
        boolean error = false;
        if (!TextUtils.isEmpty(email.getText()) && Patterns.EMAIL_ADDRESS.matcher(email.getText()).matches()) {
            error = true;
        }

        if (!error) {
            email.setError(getString(R.string.error_no_email));
        }
        return error;
    }

    /**
     * Checks run in order and stop at the first failure: empty password, empty confirmation, a
     * password shorter than 4 characters, then a mismatch. For example, "abc" with a matching
     * confirmation fails the length check, while "abcd" entered twice passes.
     */
    boolean validatePassword() {
        if (TextUtils.isEmpty(password.getText())) {
            password.setError(getString(R.string.error_no_password));
        } else if (TextUtils.isEmpty(confirmPassword.getText())) {
            confirmPassword.setError(getString(R.string.error_no_confirm_password));
        } else if (password.getText().length() < 4) {
            password.setError(getString(R.string.password_must_be_greater));
        } else if (!TextUtils.equals(password.getText(), confirmPassword.getText())) {
            confirmPassword.setError(getString(R.string.error_password_dont_match));
        } else {
            return true;
        }
        return false;
    }

}
