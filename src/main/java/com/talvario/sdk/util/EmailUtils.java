package com.talvario.sdk.util;

import android.util.Patterns;

/** E-mail address checks. */
public class EmailUtils {
    public static boolean isValidEmail(CharSequence email) {
        return email != null && email.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
