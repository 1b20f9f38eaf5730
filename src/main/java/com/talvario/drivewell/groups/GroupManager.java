package com.talvario.drivewell.groups;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talvario.drivewell.types.ResultSegment;
import com.talvario.drivewell.types.groups.Group;
import com.talvario.drivewell.types.groups.MemberProfile;
import com.talvario.drivewell.util.PathBuilder;
import com.talvario.sdk.CLog;
import com.talvario.sdk.Model;
import com.talvario.sdk.PassThruRequester;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

/**
 * The user's groups (family) over the v1 groups API. Created once by the tab activity.
 */
public class GroupManager {
    public static final String TAG = "GroupManager";
    public static final String GROUPS_PATH = "/api/v1/groups/";
    public static final String ME_PATH = "/api/v1/appusers/me/";
    public static final Type GROUPS_TYPE = new TypeToken<ResultSegment<Group>>() {
    }.getType();

    public static GroupManager sInstance;
    public static final Gson sGson = new Gson();

    public final Model mModel;
    public final Context mContext;
    public volatile Group mFamilyGroup;
    public volatile MemberProfile mMe;

    public GroupManager(Model model, Context context) {
        mModel = model;
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized GroupManager create(Model model, Context context) {
        if (sInstance == null) {
            sInstance = new GroupManager(model, context);
        }
        if (model.isAuthenticated()) {
            sInstance.refreshInBackground();
        }
        return sInstance;
    }

    public static GroupManager get() {
        return sInstance;
    }

    public static Gson getGson() {
        return sGson;
    }

    public String request(PassThruRequester.REQUEST_METHOD method, String path, String body) throws IOException {
        PassThruRequester.SynchronousResponse response = PassThruRequester.get(mContext)
                .synchronousRequest(method, path, null, null, body);
        if (response == null || response.response == null || response.httpCode < 200 || response.httpCode >= 400) {
            throw new IOException(method + " " + path + " failed code=" + (response == null ? -1 : response.httpCode));
        }
        return response.response;
    }

    /**
     * Reloads the user's profile and family group; blocking.
     */
    public synchronized void refresh() throws IOException {
        mMe = sGson.fromJson(request(PassThruRequester.REQUEST_METHOD.GET, ME_PATH, null), MemberProfile.class);
        ResultSegment<Group> groups = sGson.fromJson(request(PassThruRequester.REQUEST_METHOD.GET, GROUPS_PATH, null), GROUPS_TYPE);
        Group family = null;
        List<Group> results = groups != null ? groups.results : null;
        if (results != null) {
            for (Group group : results) {
                if (group.isFamily()) {
                    family = group;
                    break;
                }
            }
        }
        mFamilyGroup = family;
    }

    public void refreshInBackground() {
        Observable.fromCallable(() -> {
            refresh();
            return true;
        }).subscribeOn(Schedulers.io())
                .subscribe(ok -> CLog.v(TAG, "groups refreshed"), t -> CLog.e(TAG, "groups refresh failed", t));
    }

    public Group getFamilyGroup() {
        return mFamilyGroup;
    }

    public MemberProfile me() {
        return mMe;
    }

    /**
     * Creates the user's family group; blocking.
     */
    public Group createAFamily() throws IOException {
        Group request = new Group();
        request.groupType = Group.TYPE_FAMILY;
        Group created = sGson.fromJson(request(PassThruRequester.REQUEST_METHOD.POST, GROUPS_PATH, sGson.toJson(request)), Group.class);
        mFamilyGroup = created;
        return created;
    }

    /**
     * Joins a group by its join code; blocking.
     */
    public Group joinGroup(String joinCode) throws IOException {
        String path = PathBuilder.make(GROUPS_PATH).appendPathSegment("join/").build();
        Group joined = sGson.fromJson(request(PassThruRequester.REQUEST_METHOD.POST, path,
                "{\"join_code\":" + sGson.toJson(joinCode) + "}"), Group.class);
        if (joined != null && joined.isFamily()) {
            mFamilyGroup = joined;
        }
        return joined;
    }

    /**
     * GETs a linked resource (e.g. a member's self link) and parses it as the given type; the
     * observer is called on the main thread.
     */
    public <T> void getLinkedGroupObject(final String link, final Type type, Observer<T> observer) {
        Observable.fromCallable(() -> {
            T value = sGson.fromJson(request(PassThruRequester.REQUEST_METHOD.GET, link, null), type);
            if (value == null) {
                throw new IOException("empty response for " + link);
            }
            return value;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
}
