/*
 * Shows the user's profile as a column of rows, with an optional photo header and an optional
 * achievements panel. onCreate reads the config flags and the ordered row keys from resources.
 * onActivityCreated then calls configureUI, which builds the header, the badge view and one
 * ProfileItem per matching key inside mProfileRowsLayout. While the fragment is resumed, an inner
 * subscriber on the shared event bus forwards permission, profile and photo events, and a profile
 * pull is started. Each accepted profile is passed to every row and to the photo view. The photo
 * handler is created lazily, either on a header tap or when an activity result arrives.
 */
package com.talvario.drivewell.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.BadgeAdapter;
import com.talvario.drivewell.app.profileItems.ActivationCodeProfileItem;
import com.talvario.drivewell.app.profileItems.BirthdayProfileItem;
import com.talvario.drivewell.app.profileItems.CustomerKeyProfileItem;
import com.talvario.drivewell.app.profileItems.EmailProfileItem;
import com.talvario.drivewell.app.profileItems.FirstNameProfileItem;
import com.talvario.drivewell.app.profileItems.GroupIdProfileItem;
import com.talvario.drivewell.app.profileItems.IDProfileItem;
import com.talvario.drivewell.app.profileItems.InternationalPhoneNumberProfileItem;
import com.talvario.drivewell.app.profileItems.LastNameProfileItem;
import com.talvario.drivewell.app.profileItems.LocalChapterProfileItem;
import com.talvario.drivewell.app.profileItems.MobileProfileItem;
import com.talvario.drivewell.app.profileItems.NamePrimaryProfileItem;
import com.talvario.drivewell.app.profileItems.NameSecondaryProfileItem;
import com.talvario.drivewell.app.profileItems.PolicyNumberProfileItem;
import com.talvario.drivewell.app.profileItems.ProfileItem;
import com.talvario.drivewell.app.profileItems.RegTokenProfileItem;
import com.talvario.drivewell.app.profileItems.USFormattedMobileProfileItem;
import com.talvario.drivewell.app.profileItems.UsernameProfileItem;
import com.talvario.drivewell.app.profileItems.ZipCodeProfileItem;
import com.talvario.drivewell.cards.AchievementsCardManager;
import com.talvario.drivewell.types.PermissionGranted;
import com.talvario.drivewell.widgets.ProfilePhotoHandler;
import com.talvario.drivewell.widgets.RoundedImageView;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.NetworkCallback;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.ProfilePhotoResponse;
import com.squareup.picasso.Picasso;

import app.text.TextHelper;

import com.squareup.otto.Subscribe;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends DwFragment {
    public final static String TAG = "ProfileFragment";
    /**
     * Null until the header is tapped or an activity result arrives; handlePermissionGranted,
     * handleProfilePhotoChanged and onResume skip their photo work while it is null.
     */
    public ProfilePhotoHandler mPhotoHandler;
    public View mHeader;
    public RoundedImageView mProfilePic;
    public boolean mIsPhotoEnabled;
    /**
     * Ordered keys from R.array.profile_items, compared against the profile_* string resources in
     * addProfileItems, so their order sets the row order.
     */
    public String[] profileItems;
    /**
     * Replaced with a new list by each configureUI call; every entry is given each profile that
     * processProfileChanges accepts.
     */
    public List<ProfileItem> mProfileItems;
    public LinearLayout mProfileRowsLayout;

    public AchievementsCardManager achievementsCardManager;
    public View mBadgesLayout;
    /**
     * Overwritten from R.bool.enableBadges before configureUI runs; onPause and onResume check it
     * before touching achievementsCardManager.
     */
    public boolean mBadgesEnabled = true;
    public BadgeAdapter mAdapter;
    public LinearLayout profileHeaderLayout;
    /**
     * Set to this in configureUI so anonymous listeners and row constructors can pass the
     * fragment; it is null before that call.
     */
    public ProfileFragment mFragment;

    /**
     * This object, not the fragment itself, is registered on the bus, and only between onResume
     * and onPause, so events posted while paused are not delivered to it.
     */
    public BaseSubscriber mBaseSubscriber = new BaseSubscriber();

    /**
     * Each handler only forwards to a fragment method, so the same logic can be called directly,
     * as onResume's pull callback does with processProfileChanges.
     */
    class BaseSubscriber {
        public BaseSubscriber() {}

        @Subscribe
        public void onPermissionGranted(PermissionGranted granted) {
            handlePermissionGranted(granted);
        }

        @Subscribe
        public void onProfileChanged(Profile newProfile) {
            processProfileChanges(newProfile);
        }

        @Subscribe
        public void onProfilePhotoChanged(ProfilePhotoResponse profilePhoto) {
            handleProfilePhotoChanged(profilePhoto);
        }
    }

    // The last row has no divider below it.
    private void removeItemDividerForLastProfileItem() {
        // Guards the empty case, for example when no key matched, where get(size - 1) would throw.
        if (mProfileItems.size() > 0) mProfileItems.get(mProfileItems.size() - 1).removeItemDivider();
    }

    /**
     * Walks the keys in order and appends one row per key equal to a known string resource;
     * unknown keys are skipped without a message, and a duplicated key yields a duplicated row.
     * Each row receives the fragment, title and hint ids, an editable flag and mProfileRowsLayout
     * as its container, so mFragment and mProfileRowsLayout must already be set.
     */
    public void addProfileItems() {
        for (String profileItem : profileItems) {
            if (profileItem.equals(mActivity.getResources().getString(R.string.profile_firstname))) {
                mProfileItems.add(new FirstNameProfileItem(mFragment, R.string.profile_firstname, R.string.first_name_hint, getResources().getBoolean(R.bool.areProfileItemsEditableByDefault), null, mProfileRowsLayout, null, mActivity));
            } else if (profileItem.equals(mActivity.getResources().getString(R.string.profile_lastname))) {
                mProfileItems.add(new LastNameProfileItem(mFragment, R.string.profile_lastname, R.string.last_name_hint, getResources().getBoolean(R.bool.areProfileItemsEditableByDefault), null, mProfileRowsLayout, null, mActivity));
            } else if (profileItem.equals(mActivity.getResources().getString(R.string.profile_name_primary))) {
                mProfileItems.add(new NamePrimaryProfileItem(mFragment, R.string.profile_name_primary, R.string.name_primary_hint, getResources().getBoolean(R.bool.areProfileItemsEditableByDefault), null, mProfileRowsLayout, null, mActivity));
            } else if (profileItem.equals(mActivity.getResources().getString(R.string.profile_name_secondary))) {
                mProfileItems.add(new NameSecondaryProfileItem(mFragment, R.string.profile_name_secondary, R.string.name_secondary_hint, getResources().getBoolean(R.bool.areProfileItemsEditableByDefault), null, mProfileRowsLayout, null, mActivity));
            } else if (profileItem.equals(mActivity.getResources().getString(R.string.profile_username))) {
                // Username has its own editable flag instead of the shared default.
                mProfileItems.add(new UsernameProfileItem(mFragment, R.string.profile_username, R.string.username_hint, getResources().getBoolean(R.bool.isUserNameEditable), null, mProfileRowsLayout, null, mActivity));
            } else if (profileItem.equals(mActivity.getResources().getString(R.string.profile_mobile))) {
                // Flag precedence picks one mobile row: international wins, US formatting applies
                // only when international is off, otherwise the plain row is used. With both flags
                // true, only the international row is added.
                if (getResources().getBoolean(R.bool.isInternationalMobileEnabled)) {
                    mProfileItems.add(new InternationalPhoneNumberProfileItem(
                            mFragment, R.string.profile_mobile, R.string.mobile_hint, getResources().getBoolean(R.bool.isProfileMobileEditable), null, mProfileRowsLayout, null, mActivity
                    ));
                } else if (getResources().getBoolean(R.bool.use_US_SMS_formatting)) {
                    mProfileItems.add(getUSFormattedMobileProfileItem());
                } else {
                    mProfileItems.add(getMobileProfileItem());
                }
            } else if (profileItem.equals(mActivity.getResources().getString(R.string.profile_email))) {
                mProfileItems.add(new EmailProfileItem(mFragment, R.string.profile_email, R.string.email_hint, getResources().getBoolean(R.bool.areProfileItemsEditableByDefault), null, mProfileRowsLayout, null, mActivity));
            } else if (profileItem.equals(mActivity.getResources().getString(R.string.profile_birthday))) {
                mProfileItems.add(new BirthdayProfileItem(mFragment, R.string.profile_birthday, R.string.birthday_hint, getResources().getBoolean(R.bool.areProfileItemsEditableByDefault), null, mProfileRowsLayout, null, mActivity));
            } else if (profileItem.equals(mActivity.getResources().getString(R.string.profile_id))) {
                mProfileItems.add(new IDProfileItem(mFragment, R.string.profile_id, R.string.id_hint, getResources().getBoolean(R.bool.areProfileItemsEditableByDefault), null, mProfileRowsLayout, null, mActivity));
            } else if (profileItem.equals(mActivity.getResources().getString(R.string.profile_reg_code))) {
                // Always read-only and uses the empty hint.
                mProfileItems.add(new RegTokenProfileItem(mFragment, R.string.profile_reg_code, R.string.empty, false, null, mProfileRowsLayout, null, mActivity));
            } else if (profileItem.equals(mActivity.getResources().getString(R.string.profile_zip_code))) {
                mProfileItems.add(getZipCodeProfileItem());
            } else if (profileItem.equals(mActivity.getResources().getString(R.string.profile_group_id))) {
                // Can add zero, one or two rows: with both flags true, a row using the default
                // editable flag is added first, then a read-only row.
                if (mActivity.getResources().getBoolean(R.bool.isProfileGroupIdEditableEnabled)) {
                    mProfileItems.add(new GroupIdProfileItem(mFragment, R.string.profile_group_id, R.string.group_id_hint, getResources().getBoolean(R.bool.areProfileItemsEditableByDefault), null, mProfileRowsLayout, null, mActivity));
                }
                if (mActivity.getResources().getBoolean(R.bool.isProfileGroupIdUneditableEnabled)) {
                    mProfileItems.add(new GroupIdProfileItem(mFragment, R.string.profile_group_id, R.string.group_id_hint, false, null, mProfileRowsLayout, null, mActivity));
                }
            } else if (profileItem.equals(mActivity.getResources().getString(R.string.profile_policy_number))) {
                // Same pattern as group ID, except that the first row's editable flag comes from
                // isPolicyNumberEditable.
                if (mActivity.getResources().getBoolean(R.bool.isProfilePolicyNumberEditableEnabled)) {
                    mProfileItems.add(new PolicyNumberProfileItem(mFragment, R.string.profile_policy_number, R.string.policy_number_hint, getResources().getBoolean(R.bool.isPolicyNumberEditable), null, mProfileRowsLayout, null, mActivity));
                }
                if (mActivity.getResources().getBoolean(R.bool.isProfilePolicyNumberUneditableEnabled)) {
                    mProfileItems.add(new PolicyNumberProfileItem(mFragment, R.string.profile_policy_number, R.string.policy_number_hint, false, null, mProfileRowsLayout, null, mActivity));
                }
            } else if (profileItem.equals(mActivity.getResources().getString(R.string.profile_local_chapter))) {
                mProfileItems.add(new LocalChapterProfileItem(mFragment, R.string.profile_local_chapter, R.string.local_chapter_hint, getResources().getBoolean(R.bool.areProfileItemsEditableByDefault), null, mProfileRowsLayout, null, mActivity));
            } else if (profileItem.equals(mActivity.getResources().getString(R.string.profile_customer_key))) {
                mProfileItems.add(new CustomerKeyProfileItem(mFragment, R.string.profile_customer_key, R.string.empty, false, null, mProfileRowsLayout, null, mActivity));
            } else if (profileItem.equals(mActivity.getResources().getString(R.string.activation_code))) {
                // Always read-only; its label resource also serves as the hint.
                mProfileItems.add(new ActivationCodeProfileItem(mFragment, R.string.activation_code, R.string.activation_code, false, null, mProfileRowsLayout, null, mActivity));
            }
        }
    }

    /**
     * The header and photo views are looked up whatever the flag, because processProfileChanges
     * and onActivityResult use mProfilePic later. With photos enabled, each header tap builds a
     * new handler that replaces any earlier one; with photos disabled, the header is hidden and no
     * tap can create a handler.
     */
    public void checkEditProfilePictureEnabled() {
        mHeader = mFragmentView.findViewById(R.id.profile_header);
        mProfilePic = (RoundedImageView) mFragmentView.findViewById(R.id.profile_pic);

        if (mIsPhotoEnabled) {
            final ImageView editCrayon = (ImageView) mFragmentView.findViewById(R.id.edit_crayon);
            mHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPhotoHandler = new ProfilePhotoHandler(mFragment);
                    mPhotoHandler.setDefaultPhoto(R.drawable.photo_default);
                    // photoInit wires the handler to the photo view and the edit icon.
                    mPhotoHandler.photoInit(mProfilePic, editCrayon);
                }
            });
        } else {
            mHeader.setVisibility(View.GONE);
        }
    }

    public void configureUI() {
        // Must come first, because addProfileItems passes mFragment into every row it builds.
        mFragment = this;
        checkEditProfilePictureEnabled();

        mProfileRowsLayout = (LinearLayout) mFragmentView.findViewById(R.id.profileContainerLayout);
        // Clears rows from any earlier build so that calling configureUI again does not duplicate
        // them; the list is replaced at the same time.
        mProfileRowsLayout.removeAllViews();
        mProfileItems = new ArrayList<>();

        // Created even when badges are off, so the field is never null after configureUI; only the
        // enabled branch builds its view.
        achievementsCardManager = new AchievementsCardManager();
        profileHeaderLayout = (LinearLayout) mFragmentView.findViewById(R.id.fragment_profile);
        if(!mBadgesEnabled){
            CLog.v(TAG, "Hiding achievements in semi-live mode");
        } else {
            // The manager inflates the badge view, which gets a clear_white background and is
            // appended after the existing children of the fragment_profile layout.
            View badgesView = achievementsCardManager.onActivityCreated(this, profileHeaderLayout);
            LinearLayout mAchievementsLayout = (LinearLayout) badgesView.findViewById(R.id.achievements_layout);
            mAchievementsLayout.setBackgroundColor(androidx.core.content.ContextCompat.getColor(mActivity, R.color.clear_white));

            profileHeaderLayout.addView(badgesView);
        }

        addProfileItems();
        // Runs after addProfileItems because it needs the final last row.
        removeItemDividerForLastProfileItem();
    }

    /**
     * Same arguments as the inline rows; both mobile variants take their editable flag from
     * isProfileMobileEditable.
     */
    public MobileProfileItem getMobileProfileItem(){
        return new MobileProfileItem(mFragment, R.string.profile_mobile, R.string.mobile_hint, getResources().getBoolean(R.bool.isProfileMobileEditable), null, mProfileRowsLayout, null, mActivity);
    }

    public USFormattedMobileProfileItem getUSFormattedMobileProfileItem(){
        return new USFormattedMobileProfileItem(mFragment, R.string.profile_mobile, R.string.mobile_hint, getResources().getBoolean(R.bool.isProfileMobileEditable), null, mProfileRowsLayout, null, mActivity);
    }

    public ZipCodeProfileItem getZipCodeProfileItem(){
        return new ZipCodeProfileItem(mFragment, R.string.profile_zip_code, R.string.zip_field_hint, getResources().getBoolean(R.bool.areProfileItemsEditableByDefault), null, mProfileRowsLayout, null, mActivity);
    }

    /**
     * Acts only if a handler exists, meaning the header was tapped or a result arrived; the
     * handler then reopens its image chooser dialog.
     */
    public void handlePermissionGranted(PermissionGranted granted) {
        TextHelper.logVerboseObject("onPermissionGranted ", granted, TAG);
        if (mPhotoHandler == null) return;
        mPhotoHandler.showImageIntentDialog();
    }

    /**
     * Cached responses are ignored. A success with a null URL means the photo was removed: a toast
     * appears and any handler is given null. A failure shows the upload-failure toast.
     */
    public void handleProfilePhotoChanged(ProfilePhotoResponse profilePhotoResponse) {
        CLog.v(TAG, "onProfilePhotoChanged "+profilePhotoResponse);
        if (profilePhotoResponse.isCached()) {
            CLog.e(TAG, "onProfilePhotoChanged: not loading cached");
            return;
        }
        if (profilePhotoResponse.isSuccess) {
            if (profilePhotoResponse.photoUrl == null) {
                mActivity.toast(TAG, getString(R.string.picture_deleted), Toast.LENGTH_LONG);
            }
            if (mPhotoHandler != null) mPhotoHandler.setProfilePhotoImage(profilePhotoResponse.photoUrl);
        } else {
            toast(TAG, getString(R.string.profilePhotoUploadFailureBody), Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read before configureUI, because it decides whether the badge view is built.
        mBadgesEnabled = mActivity.getResources().getBoolean(R.bool.enableBadges);
        configureUI();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mIsPhotoEnabled) {
            if (mPhotoHandler == null) {
                // The screen was rebuilt while the camera or gallery was open, so the chosen
                // picture is handled by a new handler (without reopening the picker).
                mPhotoHandler = new ProfilePhotoHandler(this);
                mPhotoHandler.setDefaultPhoto(R.drawable.photo_default);
                // Relies on configureUI having set mProfilePic; the view is assigned directly
                // instead of through photoInit, so the edit icon is not wired up here.
                mPhotoHandler.mPhotoView = mProfilePic;
            }
            // Every result is forwarded while photos are enabled; the handler decides which
            // request codes concern it.
            mPhotoHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_profile;
        mTitleResId = R.string.menu_profile;
        // Read before the view exists, because configureUI and the event handlers branch on it.
        mIsPhotoEnabled = getResources().getBoolean(R.bool.isProfilePictureEnabled);
        profileItems = getResources().getStringArray(R.array.profile_items);
    }

    @Override
    public void onPause() {
        // Unregistering before super mirrors onResume, which registers after super.
        BusProvider.eventBus.unregister(mBaseSubscriber);
        if (mBadgesEnabled) {
            achievementsCardManager.onProfileAchievementPaused();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mIsPhotoEnabled) {
            mPhotoHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration comes before the pull so that bus events during the request are received;
        // the pull result arrives through its own callback, and both paths end in
        // processProfileChanges.
        BusProvider.eventBus.register(mBaseSubscriber);
        mModel.getAccountManager().pullProfile(null, new NetworkCallback<Profile>() {
            @Override
            public void post(Profile profile) {
                processProfileChanges(profile);
            }
        });

        if (mIsPhotoEnabled && mPhotoHandler != null) {
            // Refreshes an existing handler with the activity's current photo URL when the screen
            // returns.
            mPhotoHandler.setProfilePhotoImage(mActivity.mProfile.photoUrl);
        }

        if (mBadgesEnabled) {
            achievementsCardManager.onProfileAchievementResumed();
        }
    }

    /**
     * Only successful or cached profiles are applied; any other result leaves every row as it was.
     * With photos enabled and a URL present, Picasso loads the URL with the default photo as a
     * placeholder. Without a URL, the view keeps whatever it already shows. Visibility is
     * reapplied on every accepted profile.
     */
    public void processProfileChanges(Profile newProfile) {
        CLog.d(TAG, "onProfileChanged: " + newProfile);
        if (newProfile.isSuccess || newProfile.isCached()) {
            for (ProfileItem profileItem : mProfileItems) {
                profileItem.set(newProfile);
            }
            if (mIsPhotoEnabled) {
                if (newProfile.photoUrl != null) {
                    // Load the profile photo, showing the default photo as a placeholder
                    RequestCreator request = Picasso.with(mActivity).load(newProfile.photoUrl);
                    // Tagging with TAG groups this screen's Picasso requests, so they can be
                    // handled together by tag.
                    request.tag(TAG);
                    request.placeholder(R.drawable.photo_default);
                    request.into(mProfilePic, null);
                }
                mProfilePic.setVisibility(View.VISIBLE);
            } else {
                mProfilePic.setVisibility(View.GONE);
            }
        }
    }

    /**
     * No arguments are set; everything is read from resources in onCreate.
     */
    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }
}
