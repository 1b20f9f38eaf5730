/*
 * Builds the "More" screen: a list of menu rows read from themed style resources, filtered by
 * feature flags, account type and remote config, plus an options menu of diagnostic actions.
 * disableMoreTags fills a set of hidden tags, and a config subscription can set an allow-list.
 * addItems walks the ordered styles, drops rows that are hidden or not allowed, and hands the rest
 * to MoreAdapter. Tapping a row opens an activity or a fragment by its tag. onResume rechecks
 * impact availability and rebuilds the list, so visibility tracks the impact manager's current
 * state.
 */
package com.talvario.drivewell.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.RewardsHelper;
import com.talvario.drivewell.api.impact.ImpactManager;
import com.talvario.drivewell.app.impact.ImpactActivity;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.types.configuration.MoreMenuConfig;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.CLog;
import com.talvario.sdk.util.Sp;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MoreFragment extends DwFragment {
    public static final String TAG = "MoreFragment";
    /**
     * Tags hidden from the list; disableMoreTags clears and refills it, and allowMoreItemTag and
     * disableMoreItemTag adjust single entries before the next addItems.
     */
    public HashSet<String> mDisabledMoreTags;
    public int crashDivisor = 1;
    /**
     * Static cache of noOtherDriversInPolicy, shared by all instances; it is computed at most once
     * and then reused on later list rebuilds.
     */
    public static Boolean mNoOtherDriverInPolicy = null;

    // null is all
    public HashSet<String> mAllowedTags = null;

    public static MoreFragment newInstance() {
        return new MoreFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These ids are set here, before the view is created, for the base fragment to use.
        mLayoutResId = R.layout.fragment_more;
        mTitleResId = R.string.menu_more;
        mDisabledMoreTags = new HashSet<>();
    }

    /**
     * Each impact query returns false when there is no activity to get an application context
     * from.
     */
    public boolean isImpactEnabled() {
        ImpactManager impactManager = getImpactManager();
        if (impactManager == null) {
            return false;
        }
        return impactManager.isDetectionEnabled();
    }

    public boolean hasImpactToDisplay() {
        ImpactManager impactManager = getImpactManager();
        if (impactManager == null) {
            return false;
        }
        return impactManager.hasRetryImpact();
    }

    public boolean isImpactMenuEnabled(){
        ImpactManager impactManager = getImpactManager();
        if (impactManager == null) {
            return false;
        }
        return impactManager.isImpactMenuEnabled();
    }

    private ImpactManager getImpactManager() {
        if (mActivity == null) {
            return null;
        }
        return ImpactManager.getInstance(mActivity.getApplicationContext());
    }

    /**
     * Re-evaluates only the impact row and leaves the other hidden tags as they are, then rebuilds
     * the list so a change in impact state shows at once.
     */
    private void checkForImpact() {

        if(shouldShowImpactMenuOption()) {
            allowMoreItemTag(ImpactActivity.TAG);
        } else {
            disableMoreItemTag(ImpactActivity.TAG);
        }
        addItems();
    }

    /**
     * All three conditions must hold; for example, detection on and the menu enabled but no retry
     * impact still hides the row.
     */
    private boolean shouldShowImpactMenuOption(){
        boolean impactEnabled = isImpactEnabled();
        boolean impactMenuEnabled = isImpactMenuEnabled();
        boolean hasImpactToDisplay = hasImpactToDisplay();

        return impactEnabled && impactMenuEnabled && hasImpactToDisplay;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hidden tags are computed before the first list build. The subscription only stores the
        // allow-list and does not rebuild the list, so a new config is applied on the next
        // addItems, such as the one from onResume.
        disableMoreTags();
        subscribeToConfig(MoreMenuConfig.class, config -> mAllowedTags = config.getItemSet());
        addItems();
    }

    /**
     * The order of rows comes from the string array of style names, each resolved to a style id in
     * this package.
     */
    public void addItems() {
        String[] stylesArray = getResources().getStringArray(R.array.more_item_style_order);
        int[] itemStyleIds = new int[stylesArray.length];
        for (int i = 0; i < stylesArray.length; i++) {
            itemStyleIds[i] = getResources().getIdentifier(stylesArray[i], "style", getContext().getPackageName());
        }

        List<MoreItem> items = new ArrayList<>();
        int currentSec = 0;
        for (int id : itemStyleIds) {
            TypedArray itemAttr = null;
            try {
                itemAttr = getContext().getTheme().obtainStyledAttributes(id, R.styleable.MoreItemAttribute);
                // index 2: item tag
                String tag =  itemAttr.getString(2);

                // A hidden or not-allowed row is skipped before currentSec is updated, so its
                // section header moves to the next shown row of the same section.
                if (mDisabledMoreTags.contains(tag)) {
                    continue;
                }

                if(null != mAllowedTags && !mAllowedTags.contains(tag)) {
                    continue;
                }

                MoreItem item = null;
                // Each TypedArray is read in full inside the try block, because the finally block
                // recycles it after every pass, including passes that end with continue.
                int imageResId = getIconForStyle(id, itemAttr);
                // index 3: item name, index 0: item section
                int itemName = itemAttr.getResourceId(3, 0);
                int section = itemAttr.getResourceId(0, 0);

                //If section id equals to current section, set the section id to zero which means no need to display the section
                if (section != currentSec) {
                    currentSec = section;
                } else {
                    section = 0;
                }
                item = new MoreItem(tag, itemName, section, imageResId);
                items.add(item);
            } finally {
                if (itemAttr != null) {
                    itemAttr.recycle();
                }
            }
        }

        // setAdapter replaces the list adapter each time, so calling addItems again rebuilds every
        // row from scratch.
        setAdapter(items);
    }

    /**
     * Reads the icon resource at index 1 and returns 0 if it is missing. The style id argument is
     * not used here.
     */
    public int getIconForStyle(int id, TypedArray styledAttributes) {
        // index 1: item icon
        return styledAttributes.getResourceId(1, 0);
    }

    public void allowMoreItemTag(String tag) {
        mDisabledMoreTags.remove(tag);
    }

    public void disableMoreItemTag(String tag) {
        mDisabledMoreTags.add(tag);
    }

    // Disable features based on whether the feature is enabled
    // and user privileges
    public void disableMoreTags() {
        // Clearing first means each call rebuilds the whole hidden set from current state. Any
        // allowMoreItemTag call made earlier is discarded.
        mDisabledMoreTags.clear();
        if(!shouldShowImpactMenuOption()){
            disableMoreItemTag(ImpactActivity.TAG);
        }

        if (isTwScoringUser()) {
            disableMoreItemTag("StreaksFragment");
        }
        // Builds the hidden set from build resources, account type (mModel must be set), remote
        // config flags and activity state. A tag hidden by any rule stays hidden.
        if (!getResources().getBoolean(R.bool.enableAddFriends)) {
            disableMoreItemTag("InviteFriendsFragment");
        }

        // Non-tag users lose both the vehicles and the tag statement rows. Tag users can still
        // lose the statement row through the config check below.
        if (!mModel.getAccountManager().isTagUser()) {
            disableMoreItemTag("VehiclesFragment");
            disableMoreItemTag("TagStatementFragment");
        }

		if (shouldDisableTagStatement()) {
            disableMoreItemTag("TagStatementFragment");
        }

        // Rewards
        RewardsHelper.init(getModel());
        if (!DwApplication.mClientConfigManager.getBoolean(getString(R.string.mobile_config_key_enable_rewards)) || null == RewardsHelper.settings()) {
            disableMoreItemTag("RewardsFragment");
        }
        // Family Groups
        if (!DwApplication.mClientConfigManager.getBoolean(getString(R.string.mobile_config_key_group_sharing))) {
            disableMoreItemTag("FamilyDecisionFragment");
            disableMoreItemTag("FamilyManagementFragment");
        } else {
            // With group sharing on, exactly one family row shows: the decision row when there is
            // no family group, the management row when there is one.
            if (GroupManager.get().getFamilyGroup() == null) {
                disableMoreItemTag("FamilyManagementFragment");
            } else {
                disableMoreItemTag("FamilyDecisionFragment");
            }
        }

        // Personal Insights
        if (!DwApplication.mClientConfigManager.getBoolean(getString(R.string.mobile_config_key_personal_insights))) {
            disableMoreItemTag("PersonalInsightsFragment");
        }

        // Distraction Summary screen
        if(null!=mActivity &&!ConfigUtils.isDistractionContentEnabled(mActivity)){
            disableMoreItemTag("DistractionSummaryFragment");
        }

        // Invite Drivers
        if (null != mActivity && !mActivity.getSharedPreferences().getBoolean("PREF_SHOULD_SHOW_INVITE_DRIVERS", false)) {
            disableMoreItemTag("InviteDriversFragment");
        } else {
            if (mNoOtherDriverInPolicy == null) {
                mNoOtherDriverInPolicy = noOtherDriversInPolicy();
            }
            if (mNoOtherDriverInPolicy) {
                disableMoreItemTag("InviteDriversFragment");
            }
        }
        if (null != mActivity && !mActivity.isSafetyReminderEnabled()) {
            disableMoreItemTag("SafetyReminderFragment");
        }
    }

    private boolean shouldDisableTagStatement() {
        Activity activity = mActivity;
        // Disables the statement when there is no activity or when the config gives no value.
        // Otherwise it returns the opposite of the config flag, with the resource bool passed to
        // the config lookup.
        if (null == activity) return true;
        String key = activity.getString(R.string.mobile_config_key_show_tag_statement);
        Boolean show = ConfigUtils.isConfigEnabled(mActivity, key, R.bool.show_tag_statement);
        return null == show ? true : !show;
    }

    private boolean noOtherDriversInPolicy() {
        if (null == mActivity) return false;

        // True only when both the connected and the non-connected driver lists are empty.
        return mActivity.getConnectedDrivers().isEmpty() && mActivity.getNonConnectedDrivers().isEmpty();
    }

    public boolean isTwScoringUser(){
        return mModel.getAccountManager().isTwScoring();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        CLog.v(TAG, "onCreateOptionsMenu");
        CLog.v(super.TAG, "onCreateOptionsMenu");
        // The menu is cleared before anything is inflated, so repeated calls do not stack
        // duplicate items.
        menu.clear();

        if(shouldShowOptionsMenu()){
            CLog.v(TAG, "Showing manual record");
            inflater.inflate(R.menu.menu_manual_record, menu);
            // The check mark reflects the stored fast-reporting preference, the same key that
            // onOptionsItemSelected writes when toggled.
            if(mActivity.getSharedPreferences().getBoolean("PREF_FAST_ANALYTIC_REPORTING", false)) {
                menu.findItem(R.id.menu_realtime_analytics).setChecked(true);
            }
            if(!mActivity.isSafetyReminderEnabled()){
                menu.findItem(R.id.menu_clear_safety_reminder_flag).setVisible(false);
            }

        }else{
            CLog.v(TAG, "Not showing manual record");
        }

        crashDivisor=0; // makes the crash menu item divide by zero
        // The upload-logs menu is inflated whether or not the diagnostics menu shows;
        // onPrepareOptionsMenu decides its visibility.
        inflater.inflate(R.menu.menu_upload_device_logs, menu);
    }

    /**
     * A config value, if present, decides. When it is unset, the result is true if mConfig exists
     * and otherwise the resource default.
     */
    public boolean shouldShowOptionsMenu(){
        String key = getResources().getString(R.string.mobile_config_key_diagnostics_menu);
        Boolean show = ConfigUtils.isConfigEnabled(getContext(), key);
        if(show == null) {
            if(mConfig != null){
                return true;
            }else{
                //Returns default value from resource if config value is not set
                return getResources().getBoolean(R.bool.shouldShowDiagnosticsMenuDefault);
            }
        }else{
            return show;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_manual_record) {
            mActivity.showFragment("ManualRecordFragment");
            return true;
        } else if (id == R.id.menu_realtime_analytics) {

            // Toggles the check, persists it, and sets the Analytics local dispatch period to 1
            // second when on or 30 seconds when off. This branch then falls through to return
            // false.
            item.setChecked(!item.isChecked());
            putSharedPreference("PREF_FAST_ANALYTIC_REPORTING", item.isChecked(), TAG);
            if(item.isChecked()) {
                GoogleAnalytics.getInstance(mActivity).setLocalDispatchPeriod(1);
            } else {
                GoogleAnalytics.getInstance(mActivity).setLocalDispatchPeriod(30);
            }
        } else if (id == R.id.menu_upload_device_logs) {
            getModel().getServiceManager().uploadDeviceLogs();
        } else if (id == R.id.menu_reset_sequences) {
            // Writes zero to both sequence counters in the shared preference store returned by
            // Sp.get(), not the activity's preferences.
            SharedPreferences.Editor edit = com.talvario.sdk.util.Sp.get().edit();
            edit.putInt("com.talvario.drivewell.DRIVE_LIST_SEQUENCE", 0);
            edit.putInt("com.talvario.drivewell.DRIVE_LABEL_SEQUENCE", 0);
            edit.apply();

            CLog.i(TAG, null, "reset sequences", null);
            return false;
        } else if (id == R.id.menu_enable_debug_log) {
            // Each debug toggle reads the current flag, flips it and shows a toast naming the new
            // state.
            boolean wasEnabled = getModel().getConfiguration().isLogcatVerbose();
            getModel().getConfiguration().enableVerboseLogcat(!wasEnabled);
            toast(TAG, wasEnabled ? "Disabled verbose logging" : "Enabled verbose logging", Toast.LENGTH_LONG);
            return false;
        } else if (id == R.id.menu_enable_toasts) {
            boolean wasEnabled = getModel().getConfiguration().canShowToasts();
            getModel().getConfiguration().enableToasts(!wasEnabled);
            toast(TAG, wasEnabled ? "Disabled toasts" : "Enabled toasts", Toast.LENGTH_LONG);
            return false;
        } else if (id == R.id.menu_fetch_config) {
            AppConfiguration.fetchConfig(getContext(), false, false);
            return false;
        } else if (id == R.id.menu_crash_now) {
            // crashes on purpose once the menu has set the divisor to zero
            CLog.e(TAG, "Crashed app " + (1 / crashDivisor));
            return false;
        } else  if (id == R.id.menu_shared_preferences) {
            mActivity.showFragment("SharedPreferencesFragment");
            return true;
        } else  if (id == R.id.menu_clear_safety_reminder_flag) {
            // Needs a loaded profile, because the preference key is built from its shortUserId;
            // without one, nothing is written.
            if(null!=mActivity.mProfile) {
                String safetyPreKey = "SAFETY_REMINDER_SHOWN_" + mActivity.mProfile.shortUserId;
                mActivity.getSharedPreferences().edit().putString(safetyPreKey, "").apply();
            }
        } else if (id == R.id.menu_clear_app_rating_flag) {
                // Removes the rating counters and the impact-shown date from the activity
                // preferences in one apply.
                SharedPreferences.Editor preferences = mActivity.getSharedPreferences().edit();
                preferences.remove("RATING_DIALOG_SHOWN_COUNT_IN_DASHBOARD");
                preferences.remove("RATING_DIALOG_SHOWN_DATE_IN_DASHBOARD");
                preferences.remove("IMPACT_SHOWN_DATE");
                preferences.apply();
        }

        switch (item.getItemId()) {
        default:
            // Do Nothing
        }

        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);

        // show upload device logs when the diagnostics menu is enabled
        MenuItem item =  menu.findItem(R.id.menu_upload_device_logs);
        // Only makes the item visible; nothing here hides it when diagnostics are off.
        if (item != null && shouldShowOptionsMenu()) {
            item.setVisible(true);
        }

        crashDivisor = 0; // makes the crash menu item divide by zero
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the list is rebuilt each time the fragment returns to the
        // foreground.
        checkForImpact();
    }

    public void setFooterIfRequired(ListView listView) {
        //Do nothing here
    }

    public void showActivity(String tag) {
        // Only the impact tag, matched without regard to case, starts an activity. The extra marks
        // that it was opened from this menu.
        if (tag.equalsIgnoreCase(ImpactActivity.TAG)) {
            Intent showImpactIntent = new Intent(mActivity, ImpactActivity.class);
            showImpactIntent.putExtra("FROM_MORE_MENU",true);
            startActivity(showImpactIntent);
        }
    }

    public void showFragment(String tag) {
        // The invite drivers screen gets a flag saying it was routed from this menu, and the
        // safety reminder gets a new instance built with true. Other tags open by name alone.
        if (tag.equals("InviteDriversFragment")) {
            Bundle args = new Bundle();
            args.putBoolean("IS_ROUT_FROM_MORE_MENU", true);
            mActivity.showFragment(tag, args);
        } else if (tag.equals("SafetyReminderFragment")) {
            mActivity.showFragment(tag, SafetyReminderFragment.newInstance(true));
        } else {
            mActivity.showFragment(tag);
        }
    }

    /**
     * One list row: a tag used for navigation, display text, an optional section header and an
     * icon resource.
     */
    public class MoreItem {
        public final String tag;
        public final String text;
        public final String section;
        public final int iconResId;

        public MoreItem(String tag, String text, String section, int imageResId) {
            this.tag = tag;
            this.text = text;
            this.section = section;
            this.iconResId = imageResId;
        }

        /**
         * Resolves both strings at construction, so the row keeps its text even if resources
         * change later. A section id of 0 gives a null section, which the adapter treats as "no
         * header".
         */
        public MoreItem(String tag, int textResId, int sectionResId, int imageResId) {
            this.tag = tag;
            this.text = getString(textResId);
            if (sectionResId != 0) {
                this.section = getString(sectionResId);
            } else {
                this.section = null;
            }
            this.iconResId = imageResId;
        }
    }

    public void setAdapter(List<MoreItem>items){
        // Needs the fragment view to exist, so this only works after the view has been created.
        ListView listView = (ListView) mFragmentView.findViewById(R.id.more_list);
        MoreAdapter moreAdapter = new MoreAdapter(mActivity, R.layout.more_item, items);
        listView.setAdapter(moreAdapter);
        setFooterIfRequired(listView);
    }

    public class MoreAdapter extends ArrayAdapter<MoreItem> {
        public Context context;

        public MoreAdapter(Context context, int textViewResourceId, List<MoreFragment.MoreItem> objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
        }

        private void applyStartMargin(View sectionDivider) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) sectionDivider.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.more_divider_start_margin);
                sectionDivider.setLayoutParams(layoutParams);
            }
        }
        private boolean isActivityTag(String tag) {
            return tag.equalsIgnoreCase(ImpactActivity.TAG);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call without reusing convertView, so each row is styled
            // from a fresh layout.
            boolean newDesignEnabled = context.getResources().getBoolean(R.bool.isNewDesignEnabled);
            final MoreItem item = getItem(position);
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.more_item, parent, false);

            TextView textView = (TextView) rowView.findViewById(R.id.row_name);
            textView.setText(item.text);

            ((ImageView) rowView.findViewById(R.id.row_icon)).setImageResource(item.iconResId);

            //Find views
            View sectionDivider = rowView.findViewById(R.id.divider_top);
            View contentDivider = rowView.findViewById(R.id.divider_bottom);
            View rowViewLayout = rowView.findViewById(R.id.more_layout);
            //Find and populate section name
            TextView rowSection = (TextView) rowView.findViewById(R.id.section_name);
            final String itemSection = item.section;
            if (itemSection != null) {
                rowSection.setText(itemSection);
                rowSection.setVisibility(View.VISIBLE); //show section name
                // The getCount check keeps getItem(position + 1) in range on the last row. A
                // header row followed by a row with no header loses its bottom divider and takes
                // the bordered background, so the group looks joined.
                if(newDesignEnabled && contentDivider!=null && getCount()!=position+1 ) {// if it is not the last row
                    if(getItem(position + 1).section == null) {
                        contentDivider.setVisibility(View.GONE);
                        rowViewLayout.setBackgroundResource(R.drawable.border_set);
                    }
                }
            } else {
                rowSection.setVisibility(View.GONE); //hide section name and top divider
                sectionDivider.setVisibility(View.GONE);
                if (newDesignEnabled) {
                    if(contentDivider!=null) {
                        // Not last row
                        if(getCount()!=position+1 &&  getItem(position+1).section == null){
                            contentDivider.setVisibility(View.GONE);
                            rowViewLayout.setBackgroundResource(R.drawable.border_set);
                        }  else {
                            contentDivider.setVisibility(View.VISIBLE);
                            rowViewLayout.setBackgroundResource(R.color.white);
                        }
                    }
                }
            }

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Do nothing without a tag
                    if (item.tag.isEmpty()) {
                        return;
                    }

                    if(isActivityTag(item.tag)) {
                        showActivity(item.tag);
                    }else {
                        showFragment(item.tag);
                    }
                }
            });

            return rowView;
        }
    }
}
