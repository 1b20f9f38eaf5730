/*
 * Sends a friend-invitation request to the server and follows up on the device.
 * doInBackgroundEndCallback posts an InviteFriendResponse on the bus whether or not the request
 * succeeded. That event carries the invitees, the success flag and whether the request had a
 * mobile number. On success, onPostExecuteCallback passes the response to the friend manager. For
 * each returned mobile text whose number equals the request's mobile, it opens an SMS compose
 * screen through sendSms.
 */
package com.talvario.sdk;

import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.widget.Toast;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.FriendMobileText;
import com.talvario.sdk.types.InviteFriendRequest;
import com.talvario.sdk.types.InviteFriendResponse;
import com.talvario.sdk.types.InviteFriendsResponse;
import com.talvario.sdk.types.QueuedNetworkCallback;

import app.text.TextHelper;

import com.google.gson.reflect.TypeToken;

import java.util.List;

@Deprecated
public class InviteFriendTask extends AppServerAsyncTask<InviteFriendRequest, InviteFriendsResponse> {
    public final InviteFriendRequest request;
    /**
     * Captured from request.to at construction and reused in the bus event and log.
     */
    public List<InviteFriendRequest.Invitee> invitees;
    public boolean hasMobile = false;

    public InviteFriendTask(InviteFriendRequest request, QueuedNetworkCallback<InviteFriendsResponse> callback, Model model) {
        super(HttpMethod.POST, "/mobile/v3/invite_friends",
                request,
                new TypeToken<InviteFriendRequest>() {
                }.getType(),
                new TypeToken<InviteFriendsResponse>() {
                }.getType(),
                callback, "InviteFriendTask", model);
        // Logs the request before the fields are assigned.
        TextHelper.logVerboseObject("InviteFriendTask start ", request, "InviteFriendTask");
        this.invitees = request.to;
        this.request = request;
    }

    @Override
    public void doInBackgroundEndCallback(InviteFriendsResponse response) {
        CLog.v("InviteFriendTask", "doInBackgrounEndCallback start");
        if (response.isSuccess) {
            CLog.d("InviteFriendTask", TextHelper.newBuilderFrom("invite response: ").append(response.rawBody).toString());
            CLog.v("InviteFriendTask", "invited " + invitees);
        }
        // Computed on both success and failure, so the bus event always reports whether a mobile
        // was given.
        hasMobile = request.getMobile() != null;
        // Posted for failed responses too, with isSuccess false, so subscribers learn of both
        // outcomes.
        BusProvider.bus.post(new InviteFriendResponse(invitees, response.isSuccess, hasMobile));

        CLog.v("InviteFriendTask", "doInBackgroundEndCallback end");
    }

    @Override
    public void onPostExecuteCallback(InviteFriendsResponse response) {
        CLog.v("InviteFriendTask", "onPostExecuteCallback start");
        if (response.isSuccess) {
            model.getFriendManager().handleInviteFriendsResponse(response);

            String mobile = request.getMobile();
            // A null mobile, or a null or empty mobileTexts list, skips sending any SMS.
            if(mobile != null && response.mobileTexts != null && response.mobileTexts.size() > 0){
                for(FriendMobileText fmt : response.mobileTexts){
                    // Every matching entry opens its own compose screen, so two texts for the same
                    // number would launch two.
                    if(mobile.equals(fmt.mobile)){
                        CLog.v("InviteFriendTask", TextHelper.newBuilderFrom("Sending text to: ").append(fmt.mobile).toString());
                        sendSms(fmt.text, fmt.mobile);
                    }
                }
            }
        }
        CLog.v("InviteFriendTask", "onPostExecuteCallback end");
    }

    /**
     * Builds an ACTION_SENDTO intent with an smsto: URI for the number and the message in the
     * sms_body extra. exit_on_sent asks the SMS app to return once the message is sent.
     */
    private void sendSms(String smsText, String smsNumber){

        try{
            CLog.v("InviteFriendTask", "sendSms method");
            // May return null when no default SMS app is set. The check below handles that case.
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(model.getContext());
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            sendIntent.setType("text/plain");
            sendIntent.putExtra("sms_body", smsText);
            sendIntent.setData(Uri.parse("smsto:" + smsNumber));
            sendIntent.putExtra("exit_on_sent", true);

            // Without a default SMS app the user can choose any app that handles the intent
            if(defaultSmsPackageName != null){
                sendIntent.setPackage(defaultSmsPackageName);
            }
            // Required for startActivity when the context is not an Activity.
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            model.getContext().startActivity(sendIntent);
        }catch(Exception e){
            // Any failure to build or start the intent shows this toast and is logged. It is not
            // rethrown, so onPostExecuteCallback always finishes.
            Toast.makeText(model.getContext(), "Error sending SMS.  Please send an email instead.", Toast.LENGTH_LONG).show();
            CLog.e("InviteFriendTask", "sendSms", e);
        }
    }

}
