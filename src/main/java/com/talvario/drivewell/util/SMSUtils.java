/*
 * Validates phone numbers against regex patterns after stripping separators, and turns valid
 * US/Canadian input into a digit string that starts with country code 1. isValidNumber is the
 * shared check: it rejects null and any text holding an ASCII letter, strips separators with
 * PhoneNumberUtils, then requires a full-string match. formatInputToUSCanadianNumber validates
 * before calling formatPhoneNumber, so that path only formats input that already passed the
 * US/Canadian pattern.
 */
package com.talvario.drivewell.util;

import android.os.Build;
import android.telephony.PhoneNumberUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class SMSUtils {
    public static final String TAG = SMSUtils.class.getSimpleName();
    public static final String US_CANADA_COUNTRY_CODE = "1";
    public static final String MAURITIUS_COUNTRY_CODE = "2";
    /**
     * A full match needs an optional '+', an optional leading 1, then exactly ten digits:
     * '+18081234567' and '8081234567' pass, a nine-digit number fails.
     */
    public static final String US_CANADA_VALID_NUMBER_PATTERN = "^\\+?1?[0-9]{10}";
    public static final String US_CANADA_VALID_NUMBER_WITH_NO_COUNTRY_CODE_PATTERN = "^[0-9]{10}";
    public static final String MAURITIUS_VALID_NUMBER_PATTERN = "^\\+?2?[0-9]{10}";
    public static final String DEFAULT_COUNTRY_CODE = "US";
    public static final String GENERIC_VALID_NUMBER_PATTERN = "^\\+?[1-9]\\d{1,14}$";
    //Locales for which SMS number formatting is supported.
    public static Set<Locale> VALID_SMS_LOCALES = new HashSet<Locale>() {{
        add(Locale.US);
        add(Locale.CANADA);
    }};

    public static String formatInputToUSCanadianNumber(String inputNumber) {
        if(!isValidUSCanadianNumber(inputNumber)){
            return inputNumber;
        }
        return formatPhoneNumber(inputNumber, US_CANADA_VALID_NUMBER_WITH_NO_COUNTRY_CODE_PATTERN, US_CANADA_COUNTRY_CODE);
    }

    public static String formatPhoneNumber(String inputNumber, String pattern, String countryCode) {
        String strippedInputNumber = PhoneNumberUtils.stripSeparators(inputNumber);
        final Pattern validNumberPattern = Pattern.compile(pattern);
        boolean matches = validNumberPattern.matcher(strippedInputNumber).matches();
        // Ten bare digits match and get the country code in front: '(808) 123-4567' strips to
        // '8081234567' and returns '18081234567'. '+1 808 123 4567' strips to '+18081234567' and
        // only loses the '+'.
        if (matches) {
            return countryCode + strippedInputNumber;
        }

        if (strippedInputNumber.charAt(0) == '+') { //Sanitize formatted numbers (i.e. +18081234567)
            strippedInputNumber = strippedInputNumber.substring(1);
        }

        return strippedInputNumber;
    }

    public static boolean isValidLocaleForSmsFormatting(Locale currentLocale){
        // Locale equality is exact, so only en_US and en_CA qualify; a language-only locale such
        // as 'en' does not.
        if (VALID_SMS_LOCALES.contains(currentLocale)) {
            return true;
        }
        return false;
    }

    public static boolean isValidNumber(String inputNumber, String pattern) {
        // Letters are checked before stripping, so input like '1-800-FLOWERS' is rejected rather
        // than reduced to digits.
        if(null == inputNumber || inputNumber == "" || inputNumber.matches(".*[a-zA-Z].*")) {
            return false; //Validate if string contains english letters or not
        }
        inputNumber = PhoneNumberUtils.stripSeparators(inputNumber);
        final Pattern validNumberPattern = Pattern.compile(pattern);
        boolean matches = validNumberPattern.matcher(inputNumber).matches();
        return matches;
    }

    public static boolean isValidUSCanadianNumber(String inputNumber) {
        return isValidNumber(inputNumber, US_CANADA_VALID_NUMBER_PATTERN);
    }

    public static boolean isValidMauritiusNumber(String inputNumber){
        return isValidNumber(inputNumber, MAURITIUS_VALID_NUMBER_PATTERN);
    }

    public static String prettifyUSCanadianNumber(String inputNumber) {
        if (inputNumber == null) {
            return "";
        }
        String countryCode = "US";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            countryCode = DEFAULT_COUNTRY_CODE;
        }
        return PhoneNumberUtils.formatNumber(inputNumber, countryCode);
    }
}
