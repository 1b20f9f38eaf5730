/*
 * Base screen for showing one family member's profile. configureUI takes the profile from one of
 * three places: a profile link in the arguments, fetched asynchronously through GroupManager; a
 * profile set earlier with setProfile; or the current user from GroupManager.me(). Each path ends
 * in onMemberProfileRetrieved, which throws on null. A pending link lookup is disposed in onPause
 * and started again in onResume with the same observer.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;

import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.types.groups.MemberProfile;
import com.talvario.sdk.CLog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class FamilyFragment extends DwFragment {

    public static final String TAG = "FamilyFragment";
    public MemberProfile mMemberProfile;
    /**
     * Argument key for the profile self URL written by getProfileBundle.
     */
    public static final String FAMILY_FRAGMENT_PROFILE_LINK_BUNDLE_KEY = "PROFILE-LINK";
    /**
     * Non-null only while a link lookup is pending. onNext and onError act only when it is set, so
     * callbacks after disposal, or a second callback, are ignored.
     */
    public Disposable mMemberRetrievalDisposable;
    private Observer<MemberProfile> mProfileObserver;
    /**
     * Set when onPause cancels a pending lookup, so that onResume restarts it.
     */
    private boolean mProfileLookupPaused;


    /**
     * Factory contract with three creation forms: empty, from a profile, or from a bundle.
     */
    public interface Constructor {
        DwFragment create();
        DwFragment create(MemberProfile memberProfile);
        DwFragment create(Bundle b);
    }


    public void configureUI(Bundle savedInstanceState) {

        // The link argument takes priority over a profile passed through setProfile.
        if(getArguments() != null && getArguments().getString(FAMILY_FRAGMENT_PROFILE_LINK_BUNDLE_KEY) != null)
        {
            String profileLink = getArguments().getString(FAMILY_FRAGMENT_PROFILE_LINK_BUNDLE_KEY);
            mProfileObserver = new Observer<MemberProfile>() {
                @Override
                public void onSubscribe(Disposable disposable) {
                    mMemberRetrievalDisposable = disposable;
                }

                @Override
                public void onNext(MemberProfile memberProfile) {
                    //normal flow - we got a member profile
                    if(mMemberRetrievalDisposable != null) {
                        // Cleared before handling, so any later onNext or onError is ignored.
                        mMemberRetrievalDisposable = null; //clear our subscription
                        mMemberProfile = memberProfile;
                        onMemberProfileRetrieved(mMemberProfile);
                    }
                }

                @Override
                public void onError(Throwable t) {
                    //protect us from a double callback
                    if(mMemberRetrievalDisposable != null) {
                        mMemberRetrievalDisposable = null; //clear our subscription
                        onMemberRetrieveError(t);
                    }
                }

                @Override
                public void onComplete() {
                    // Completion only clears the handle; the profile is delivered through onNext.
                    mMemberRetrievalDisposable = null; //clear our subscription
                }
            };
            // The observer's onSubscribe stores the disposable, which makes later callbacks count
            // as pending.
            GroupManager.get().getLinkedGroupObject(profileLink, MemberProfile.SERIALIZABLE_TYPE, mProfileObserver);
        }
        else if (mMemberProfile != null) {
            onMemberProfileRetrieved(mMemberProfile);
        }
        else {
            mMemberProfile =  GroupManager.get().me();
            onMemberProfileRetrieved(mMemberProfile);
        }
    }


    /**
     * Throws a RuntimeException wrapping an IllegalStateException when the profile is null;
     * otherwise it does nothing here.
     */
    public void onMemberProfileRetrieved(MemberProfile memberProfile){
        if(memberProfile == null){
            RuntimeException e = new RuntimeException(new IllegalStateException("Member profile data cannot be null"));
            throw(e);
        }
    }

    public void onMemberRetrieveError(Throwable t) {
        String message = "Errors retrieving member profile: " + t.toString();
        // Only Exception instances are passed to the logger with a stack; other Throwables log
        // just the message.
        if (t instanceof Exception) {
            CLog.e(TAG, message, (Exception) t);
        } else {
            CLog.e(TAG, message);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        configureUI(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.setDisplayHomeAsUpEnabled(true);
        if (mProfileLookupPaused) {
            mProfileLookupPaused = false;
            // Restarts with the same link and observer, and onSubscribe records the new
            // disposable.
            GroupManager.get().getLinkedGroupObject(getArguments().getString(FAMILY_FRAGMENT_PROFILE_LINK_BUNDLE_KEY), MemberProfile.SERIALIZABLE_TYPE, mProfileObserver);
        }
    }

    @Override
    public void onPause() {
        // A pending link lookup is cancelled on pause and started again in onResume.
        if(mMemberRetrievalDisposable != null) {
            mMemberRetrievalDisposable.dispose();
            mProfileLookupPaused = true;
        }
        // Cleared in every case, so a callback arriving after the pause is ignored.
        mMemberRetrievalDisposable = null;
        super.onPause();
    }

    /**
     * Builds arguments that send configureUI down the link-lookup path, using the member's self
     * URL.
     */
    public static Bundle getProfileBundle(MemberProfile member) {
        Bundle b = new Bundle();
        b.putString(FAMILY_FRAGMENT_PROFILE_LINK_BUNDLE_KEY, member.getSelfUrl());
        return b;
    }

    /**
     * Returns this so a call can be chained after creation. The profile is used only when no link
     * argument is present.
     */
    public FamilyFragment setProfile(MemberProfile memberProfile) {
        mMemberProfile = memberProfile;
        return this;
    }

}
