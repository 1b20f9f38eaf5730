package com.talvario.sdk.types;

/**
 * An SMS text the app should send to an invited mobile number.
 */
public class FriendMobileText {
    public String mobile;
    public String text;
}
