package com.talvario.drivewell.app;

import android.content.Context;

import com.talvario.sdk.NotificationHelper;
import com.talvario.sdk.PushMessageIntentService;

/**
 * Firebase messaging service of the app: keeps the token for DwApp.setFirebaseId and maps push
 * target views to screen tags.
 */
public class DwPushMessageIntentService extends PushMessageIntentService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        AppPrefs.get(this).edit().putString("FIREBASE_TOKEN", token).apply();
    }

    @Override
    public NotificationHelper getNotificationHelper(Context context) {
        return new DwNotificationHelper(context);
    }

    /** A known page key becomes its screen tag; anything else (e.g. a TARGET_VIEW_ key) is kept. */
    @Override
    public String getTargetView(String targetView) {
        if (targetView != null && DeepLinkHandler.PAGES.containsKey(targetView.toLowerCase())) {
            return DeepLinkHandler.PAGES.get(targetView.toLowerCase());
        }
        return targetView;
    }
}
