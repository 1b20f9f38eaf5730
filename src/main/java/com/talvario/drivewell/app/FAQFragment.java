/*
 * Shows a list of FAQ topics and opens the chosen one as HTML in a nested web-view fragment.
 * Titles, marketing handles and icons come from one of two sources. If a config flag allows it,
 * they come from the FAQ_CATEGORIES_LIST marketing material, whose entries are JSON with icon
 * URLs. Otherwise they come from resource arrays with drawable icons. Each handle may get a group
 * id suffix and a "_TW" suffix. A tap resolves the item's handle through marketing material and
 * passes its text, with newlines turned into spaces, to FaqItemFragment through its arguments.
 */
package com.talvario.drivewell.app;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.FaqAdapter;
import com.talvario.drivewell.adapters.FaqItem;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.widgets.DwWebView;
import com.talvario.drivewell.widgets.DwWebViewClient;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.google.gson.Gson;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class FAQFragment extends DwFragment {

    /**
     * One FaqItem per title, in list order, so a click position indexes straight into it.
     */
    public ArrayList<FaqItem> data;
    public FaqAdapter mAdapter;
    public ListView mFaqList;
    /**
     * titles, handles and iconUrls are parallel arrays of the same length. iconUrls is filled only
     * for custom content.
     */
    public String[] titles;
    public String[] handles;
    public String[] iconUrls;
    /**
     * Obtained only on the default path and recycled at the end of onActivityCreated.
     */
    public TypedArray icons;
    public static final String TAG = "FaqFragment";
    public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDw.CMT_FAQ;

    public TextView mHeaderTitle;
    public ImageView mHeaderImage;
    public LinearLayout faqHeaderLayout;
    /**
     * While false, onBackPressed lets the back press through; while true, it clicks faqHeader
     * instead.
     */
    public boolean isHeaderVisible = false;
    public View faqHeader;
    /**
     * Argument keys read by FaqItemFragment for the action bar title and the HTML body.
     */
    public static final String ARG_TITLE = "reg_title";
    public static final String ARG_CONTENT = "content";

    public static FAQFragment newInstance() {
        FAQFragment fragment = new FAQFragment();
        CLog.v(TAG, "FAQFragment newInstance");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_more;
        mTitleResId = R.string.menu_faq;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mFaqList =  mFragmentView.findViewById(R.id.more_list);

        MarketingMaterial faqCategories = mMarketing.resolve("FAQ_CATEGORIES_LIST");

        String displayCustomFaqConfigMobileKey = mActivity.getResources().getString(R.string.displayCustomFaqContentMobileKey);
        Boolean shouldDisplayCustomContentConfig = ConfigUtils.isConfigEnabled(
                mActivity.getApplicationContext(),
                displayCustomFaqConfigMobileKey,
                R.bool.shouldDisplayCustomFaqContent);

        // Custom content needs both the marketing material and a config flag that is true; a null
        // flag counts as off.
        boolean shouldDisplayCustomContent = faqCategories != null
                && shouldDisplayCustomContentConfig != null
                && shouldDisplayCustomContentConfig;

        int titlesSize;
        List<String> faqCategoryTextArray;
        // The assignment inside the condition also sends a null text_array to the resource
        // defaults.
        if (shouldDisplayCustomContent && ((faqCategoryTextArray = faqCategories.text_array) != null)) {
            titlesSize = faqCategoryTextArray.size();
            titles = new String[titlesSize];
            handles = new String[titlesSize];
            iconUrls = new String[titlesSize];
            addFaqCategoriesToArrays(faqCategoryTextArray, titlesSize);
        } else {
            // Reset so the loops below use resource icon ids and never read the unset iconUrls.
            shouldDisplayCustomContent = false;
            titles = getResources().getStringArray(R.array.faq_list_titles);
            handles = getResources().getStringArray(R.array.faq_list_handles);
            icons = getResources().obtainTypedArray(R.array.faq_list_icons);
            titlesSize = titles.length;
        }

        data = new ArrayList<>(titlesSize);

        // For this account, every handle in either branch gets a "_TW" suffix.
        boolean twScoring = mModel.getAccountManager().isTwScoring();

        if (!showFaqBasedOnGroupId()) {
            for (int i = 0; i< titlesSize; ++i) {
                data.add(new FaqItem(
                        titles [i],
                        shouldDisplayCustomContent ? -1 : icons.getResourceId(i, -1),
                        twScoring ? handles[i] + "_TW" : handles[i],
                        shouldDisplayCustomContent ? iconUrls[i] : null
                ));
            }
        }
        else {
            // Display FAQ Group Id based FAQ's
            for (int i = 0; i< titlesSize; ++i) {

                String marketingHandle = null;

                if(mActivity.mProfile.groupId != null) {
                    // For example, handle "faq_a" with group id "west" gives "faq_a_WEST", or
                    // "faq_a_WEST_TW" with TW scoring.
                    marketingHandle = twScoring ? handles[i] + "_" + mActivity.mProfile.groupId.toUpperCase() + "_TW" : handles[i] + "_" + mActivity.mProfile.groupId.toUpperCase();
                }

                // If there is no Group Id defined or if faq not available get the default content
                if(marketingHandle != null && mMarketing.resolve(marketingHandle)!=null) {
                    data.add(new FaqItem(
                            titles [i],
                            shouldDisplayCustomContent ? -1 : icons.getResourceId(i, -1),
                            marketingHandle, shouldDisplayCustomContent ? iconUrls[i] : null
                    ));
                }
                else {
                    // The group-specific handle is used only if marketing can resolve it;
                    // otherwise the plain handle is kept.
                    data.add(new FaqItem(
                            titles [i],
                            shouldDisplayCustomContent ? -1 : icons.getResourceId(i, -1),
                            twScoring ? handles[i] + "_TW" : handles[i], shouldDisplayCustomContent ? iconUrls[i] : null
                    ));
                }
            }
        }

        mAdapter = new FaqAdapter(getActivity().getApplicationContext(), R.layout.more_item, data);

        mFaqList.setAdapter(mAdapter);

        mFaqList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The handle stored here, which may carry suffixes, is what gets resolved on tap.
                // Items with null material or null text open nothing.
                FaqItem item = data.get(position);

                MarketingMaterial faqItem = mMarketing.resolve(item.handle);

                if(faqItem != null) {
                    String content = faqItem.text;

                    if (content != null) {
                        // Newlines become spaces before the text is handed over as the HTML body.
                        content = content.replace("\n", " ");
                        mActivity.showFragment(FaqItemFragment.TAG, FAQFragment.newFaqItemFragment(item.title, content));
                    }
                }
            }
        });

        // icons is only obtained for the default content
        if (!shouldDisplayCustomContent) {
            icons.recycle();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        analyticsLogger.logAnalytics(SCREEN, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        analyticsLogger.logAnalytics(SCREEN, false);
    }

    /**
     * Closes the header if it is visible.
     *
     * @return true if this back press was handled
     */
    @Override
    public boolean onBackPressed() {
        if (!isHeaderVisible) {
            return false;
        }
        faqHeader.callOnClick();
        return true;
    }

    /**
     * Shows one FAQ answer. Its title and HTML body come only from the arguments set by
     * newFaqItemFragment.
     */
    public static class FaqItemFragment extends DwFragment {

        public static final String TAG = "FaqItemFragment";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mLayoutResId = R.layout.faq_web_layout;
            mTitleResId = R.string.menu_faq;
        }

        @Override
        public void setFragmentTitle(int lastTitle) {
            // Ignores lastTitle and uses the title string from the arguments instead of
            // mTitleResId.
            mActivity.setActionBarTitle(getArguments().getString(ARG_TITLE));
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The web view is looked up through the activity, not through this fragment's view.
            DwWebView webView = mActivity.findViewById(R.id.faqWebView);
            webView.setWebViewClient(new DwWebViewClient(mActivity));
            webView.getSettings().setJavaScriptEnabled(true);
            // JavaScript and the client are set before loading. The content goes in as UTF-8 HTML
            // with an empty base URL.
            webView.loadDataWithBaseURL("", getArguments().getString(ARG_CONTENT), "text/html; charset=UTF-8", "UTF-8", null);
        }
    }

    public static FaqItemFragment newFaqItemFragment(String title, String content) {

        FaqItemFragment faqItemFragment = new FaqItemFragment();
        Bundle args = new Bundle();
        args.putString(FAQFragment.ARG_TITLE, title);
        args.putString(FAQFragment.ARG_CONTENT, content);
        faqItemFragment.setArguments(args);

        return faqItemFragment;
    }

    /**
     * Parses each entry as a JSON object, and a missing key becomes "". For example,
     * {"title":"Billing","handle":"faq_billing"} gives title "Billing", handle "faq_billing" and
     * icon URL "". The three arrays must already hold titlesSize slots.
     */
    public void addFaqCategoriesToArrays(List<String> faqCategoryTextArray, int titlesSize) {
        for (int i = 0; i< titlesSize; ++i) {
            String faqCategory = faqCategoryTextArray.get(i);
            Gson gson = new Gson();
            JsonObject categoryEntry = gson.fromJson(faqCategory, JsonObject.class);
            titles[i] = categoryEntry.has("title") ? categoryEntry.get("title").getAsString() : "";
            handles[i] = categoryEntry.has("handle") ? categoryEntry.get("handle").getAsString() : "";
            iconUrls[i] = categoryEntry.has("icon_url") ? categoryEntry.get("icon_url").getAsString() : "";
        }
    }

    public boolean showFaqBasedOnGroupId() {

        Boolean showFaqGroupIds = ConfigUtils.isConfigEnabled(mActivity,
                mActivity.getResources().getString(R.string.mobile_config_key_show_faq_based_on_groupId), R.bool.showFaqBasedOnGroupId);

        // A null config value is treated as false.
        return showFaqGroupIds == null ? false : showFaqGroupIds;
    }
}
