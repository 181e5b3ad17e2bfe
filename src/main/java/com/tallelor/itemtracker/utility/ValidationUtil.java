package com.tallelor.itemtracker.utility;

import android.text.TextUtils;
import android.util.Patterns;

public class ValidationUtil {

    /**
     * @return true when the whole text is an email address; null and empty text are not
     */
    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
