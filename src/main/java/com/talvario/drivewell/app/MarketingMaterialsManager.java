package com.talvario.drivewell.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.types.MarketingMaterials;
import com.talvario.sdk.CLog;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.Badge;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

/**
 * Marketing content (texts, html pages, links) by key, fetched from the app server and kept in
 * preferences so it is available offline.
 */
public class MarketingMaterialsManager {
    public static final String TAG = "MarketingMaterials";
    public static final String PREFS_NAME = "marketing_materials";
    public static final String PREF_MATERIALS = "materials_json";
    public static final String PATH = "/mobile/v3/get_marketing_materials";
    public static final String BADGE_PREFIX = "BADGE_";

    public static MarketingMaterialsManager sInstance;

    public final Context mContext;
    public final SharedPreferences mPrefs;
    public final Gson mGson = new Gson();
    public volatile MarketingMaterials mMaterials;

    public MarketingMaterialsManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPrefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mMaterials = load();
    }

    public static synchronized MarketingMaterialsManager get(Context context) {
        if (sInstance == null) {
            sInstance = new MarketingMaterialsManager(context);
        }
        return sInstance;
    }

    private MarketingMaterials load() {
        String json = mPrefs.getString(PREF_MATERIALS, null);
        MarketingMaterials materials = null;
        if (json != null) {
            try {
                materials = mGson.fromJson(json, MarketingMaterials.class);
            } catch (Exception e) {
                CLog.e(TAG, "stored materials unreadable", e);
            }
        }
        if (materials == null || materials.materials == null) {
            materials = new MarketingMaterials(0, new HashMap<String, MarketingMaterial>());
        }
        return materials;
    }

    private void save(MarketingMaterials materials) {
        mMaterials = materials;
        mPrefs.edit().putString(PREF_MATERIALS, mGson.toJson(materials)).apply();
    }

    public MarketingMaterial resolve(String key) {
        Map<String, MarketingMaterial> materials = mMaterials.materials;
        return key == null || materials == null ? null : materials.get(key);
    }

    /**
     * Html (or text) of a target view page, or null.
     */
    public String getTargetViewContent(String key) {
        MarketingMaterial material = resolve(key);
        if (material == null) {
            return null;
        }
        return material.html != null ? material.html : material.text;
    }

    /**
     * Fills the badge's texts from BADGE_<id>_TITLE / _TEXT / _SUMMARY when present.
     */
    public void fill(Badge badge) {
        if (badge == null || badge.id == null) {
            return;
        }
        String prefix = BADGE_PREFIX + badge.id.toUpperCase();
        MarketingMaterial title = resolve(prefix + "_TITLE");
        MarketingMaterial text = resolve(prefix + "_TEXT");
        MarketingMaterial summary = resolve(prefix + "_SUMMARY");
        if (title != null && title.text != null) badge.title = title.text;
        if (text != null && text.text != null) badge.text = text.text;
        if (summary != null && summary.text != null) badge.summary = summary.text;
    }

    /**
     * Blocking fetch; the stored sequence is sent so the server can answer with changes only.
     */
    public void fetch() throws Exception {
        String path = PATH + "/?sequence=" + mMaterials.sequence;
        PassThruRequester.SynchronousResponse response = PassThruRequester.get(mContext)
                .synchronousRequest(PassThruRequester.REQUEST_METHOD.GET, path, null, null, null);
        if (response == null || response.response == null || response.httpCode < 200 || response.httpCode >= 400) {
            throw new Exception("marketing materials fetch failed code=" + (response == null ? -1 : response.httpCode));
        }
        MarketingMaterials fetched = mGson.fromJson(response.response, MarketingMaterials.class);
        if (fetched == null || fetched.materials == null) {
            return;
        }
        Map<String, MarketingMaterial> merged = new HashMap<>(mMaterials.materials);
        merged.putAll(fetched.materials);
        MarketingMaterials materials = new MarketingMaterials(fetched.sequence, merged);
        materials.isSuccess = !response.isCached;
        materials.httpCode = response.isCached ? 0 : response.httpCode;
        save(materials);
        BusProvider.bus.post(materials);
        CLog.i(TAG, null, "materials updated sequence=" + fetched.sequence + " count=" + merged.size(), null);
    }

    public void fetchOnBackgroundThread() {
        Observable.fromCallable(() -> {
            fetch();
            return true;
        }).subscribeOn(Schedulers.io())
                .subscribe(ok -> CLog.v(TAG, "fetch done"), t -> CLog.e(TAG, "fetch failed", t));
    }

    /**
     * After logout the content stays for the welcome screens, but the next fetch reloads it all.
     */
    public void localSaveAfterDeregister() {
        save(new MarketingMaterials(0, new HashMap<>(mMaterials.materials)));
    }
}
