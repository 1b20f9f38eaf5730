/*
 * Sends support messages to the app server through the model's task scheduler. A plain email
 * request goes out as given, with the user's email filled in when it is absent. Map feedback is
 * turned into JSON with the model's Gson and wrapped as the body of a new email support request
 * that carries the current user's email. Both are posted to the same email-support endpoint as
 * unique tasks, and the caller's callback gets the typed response.
 */
package com.talvario.sdk;

import com.talvario.sdk.types.EmailSupportRequest;
import com.talvario.sdk.types.EmailSupportResponse;
import com.talvario.sdk.types.MapFeedbackRequest;
import com.talvario.sdk.types.MapFeedbackResponse;
import com.talvario.sdk.types.QueuedNetworkCallback;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class SupportManager extends AbstractManager {
    public final UserManager userManager;

    public SupportManager(Model model) {
        super(model);
        userManager = UserManager.get(model.getContext());
    }

    public void emailSupportRequest(EmailSupportRequest emailSupportRequest,
                                    QueuedNetworkCallback<EmailSupportResponse> callback) {
        // Runs before the request is changed or any task is built.
        ensureReady();
        if (emailSupportRequest.email == null) {
            // Fills in only a missing email; an email the caller supplied is kept.
            emailSupportRequest.email = userManager.getUserEmail();
        }
        EmailSupportTask emailSupportTask = new EmailSupportTask(
                emailSupportRequest,
                callback,
                model);
        model.getTaskScheduler().runUniqueTask(emailSupportTask, callback);
    }

    public void mapFeedbackRequest(MapFeedbackRequest mapFeedbackRequest,
                                    QueuedNetworkCallback<MapFeedbackResponse> callback) {
        ensureReady();
        // The explicit type token makes Gson serialise with the declared request type.
        Type datatype = new TypeToken<MapFeedbackRequest>() {}.getType();
        String dataString = model.getGson().toJson(mapFeedbackRequest, datatype);
        EmailSupportRequest emailSupportRequest = new EmailSupportRequest(dataString);
        // Set without a null check because the wrapping request is new.
        emailSupportRequest.email = userManager.getUserEmail();
        MapFeedbackTask mapFeedbackTask = new MapFeedbackTask(
                emailSupportRequest,
                callback,
                model);
        // The callback goes both to the task and to the scheduler, as in emailSupportRequest.
        model.getTaskScheduler().runUniqueTask(mapFeedbackTask, callback);
    }

    class EmailSupportTask extends AppServerAsyncTask<EmailSupportRequest, EmailSupportResponse> {

        public EmailSupportTask(final EmailSupportRequest request,
                                final QueuedNetworkCallback<EmailSupportResponse> callback,
                                Model model) {
            super(
                    AppServerAsyncTask.HttpMethod.POST,
                    "/mobile/v3/email_support",
                    request,
                    new TypeToken<EmailSupportRequest>() {}.getType(),
                    new TypeToken<EmailSupportResponse>() {}.getType(),
                    callback,
                    "EmailSupportRequestTask",
                    model
            );
        }
    }

    /**
     * Same endpoint and request body type as EmailSupportTask; only the response type and the task
     * name differ.
     */
    class MapFeedbackTask extends AppServerAsyncTask<EmailSupportRequest, MapFeedbackResponse> {

        public MapFeedbackTask(final EmailSupportRequest request,
                                final QueuedNetworkCallback<MapFeedbackResponse> callback,
                                Model model) {
            super(
                    AppServerAsyncTask.HttpMethod.POST,
                    "/mobile/v3/email_support",
                    request,
                    new TypeToken<EmailSupportRequest>() {}.getType(),
                    new TypeToken<MapFeedbackResponse>() {}.getType(),
                    callback,
                    "MapFeedbackRequestTask",
                    model
            );
        }
    }
}
