package com.talvario.drivewell.drivingPlans;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.talvario.drivewell.types.ResultSegment;
import com.talvario.drivewell.types.drivingPlans.DrivingPlan;
import com.talvario.drivewell.types.drivingPlans.UserDrivingPlan;
import com.talvario.drivewell.util.PathBuilder;
import com.talvario.sdk.Model;
import com.talvario.sdk.PassThruRequester;

import io.reactivex.Single;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Monthly driving plans: the plans on offer and the user's chosen plan.
 */
public class DrivingPlanManager {
    public static final String DRIVING_PLANS_PATH = "/api/v1/driving_plans/";
    public static final String USER_DRIVING_PLANS_PATH = "/api/v1/user_driving_plans/";
    public static final Type PLANS_TYPE = new TypeToken<ResultSegment<DrivingPlan>>() {
    }.getType();

    public final Model mModel;
    public final Context mContext;
    public final Gson mGson = new Gson();

    public DrivingPlanManager(Model model, Context context) {
        mModel = model;
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private String request(PassThruRequester.REQUEST_METHOD method, String path, String body) throws IOException {
        PassThruRequester.SynchronousResponse response = PassThruRequester.get(mContext)
                .synchronousRequest(method, path, null, null, body);
        if (response == null || response.response == null || response.httpCode < 200 || response.httpCode >= 400) {
            throw new IOException(method + " " + path + " failed code=" + (response == null ? -1 : response.httpCode));
        }
        return response.response;
    }

    /**
     * All plans on offer, every page.
     */
    public Single<List<DrivingPlan>> getDrivingPlans() {
        return Single.fromCallable(() -> {
            List<DrivingPlan> plans = new ArrayList<>();
            String path = DRIVING_PLANS_PATH;
            while (path != null) {
                ResultSegment<DrivingPlan> page = mGson.fromJson(request(PassThruRequester.REQUEST_METHOD.GET, path, null), PLANS_TYPE);
                if (page == null || page.results == null) {
                    break;
                }
                plans.addAll(page.results);
                path = page.next;
            }
            return plans;
        });
    }

    public Single<UserDrivingPlan> selectMonthlyDrivingPlan(DrivingPlan plan) {
        return Single.fromCallable(() -> {
            JsonObject body = new JsonObject();
            body.addProperty("driving_plan", plan.id);
            return mGson.fromJson(request(PassThruRequester.REQUEST_METHOD.POST, USER_DRIVING_PLANS_PATH, body.toString()),
                    UserDrivingPlan.class);
        });
    }

    public Single<UserDrivingPlan> updateMonthlyDrivingPlan(Integer userDrivingPlanId, int newPlanId) {
        return Single.fromCallable(() -> {
            JsonObject body = new JsonObject();
            body.addProperty("driving_plan", newPlanId);
            String path = PathBuilder.make(USER_DRIVING_PLANS_PATH).appendPathSegment(userDrivingPlanId + "/").build();
            return mGson.fromJson(request(PassThruRequester.REQUEST_METHOD.PATCH, path, body.toString()), UserDrivingPlan.class);
        });
    }
}
