/*
 * Runs the rewards screen: it shows the user's balance, a two-column grid of reward brands grouped
 * into category tabs, a list of values for the chosen brand, and a confirm dialog that posts the
 * claim. Data arrives through PassThroughManager requests: the balance and the reward spec are
 * fetched separately, and the spec is turned into per-category brand lists by RewardsAdapter.
 * Tapping a brand swaps the grid for a BrandAdapter value list. Tapping a value opens either the
 * confirm dialog or, for SMS logins without a valid e-mail, an e-mail prompt whose saved profile
 * leads to the confirm dialog through the bus. The outer fragment holds the state that the
 * adapters, holders and dialogs read, such as balance, selected tab, chosen value and open dialog,
 * and onResume is used as the reset back to the grid.
 */
package com.talvario.drivewell.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.RewardsHelper;
import com.talvario.drivewell.types.LoginIdentifier;
import com.talvario.drivewell.types.RewardCardConfig;
import com.talvario.drivewell.types.v2.ClaimRewardRequest;
import com.talvario.drivewell.types.v2.ClaimRewardResponse;
import com.talvario.drivewell.types.v2.GetRewardsBalanceV2Response;
import com.talvario.drivewell.types.v2.GetRewardsSpecV2Response;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.FrontendUtilities;
import com.talvario.drivewell.util.RewardUtils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.AppAnalyticsScreenDefault;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.util.EmailUtils;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;

import com.squareup.otto.Subscribe;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Most state is public and is read or written directly by the nested dialogs, adapters and
 * holders, so changing a field's meaning affects all of them.
 */
public class RewardsFragment extends DwFragment {

    public static final String TAG = "RewardsFragment";

    /**
     * Compared case-insensitively with the first brand item's valueType; a brand whose first item
     * matches neither constant is dropped from the grid.
     */
    public static final String VALUE_TYPE_VARIABLE = "VARIABLE_VALUE";
    public static final String VALUE_TYPE_FIXED = "FIXED_VALUE";

    /**
     * Minimum shown for a variable brand whose own minValue is above MIN_REWARD_VALUE; see
     * getMinValue.
     */
    public static final float ALT_MIN_REWARD_VALUE = 5.0f;
    /**
     * Upper bound, inclusive, for the generated variable values: with the 5.0 step this yields 5,
     * 10, 15 up to 50, which is ten values.
     */
    public static final float MAX_VARIABLE_REWARD_VALUE = 50.0f;
    /**
     * Width-to-height ratio of reward images: a 360 px wide image gets a height of 360 / 1.618 =
     * 222 px after truncation.
     */
    public static final float GOLDEN_RATIO = 1.618f;

    /**
     * Screen density, set in onActivityCreated and used to turn mImageWidthDp into pixels.
     */
    public static float mDpScale;

    // Reward item image width in dp, capped by MAX_IMAGE_WIDTH
    public static int mImageWidthDp = 200;
    /**
     * Cap on mImageWidthDp: a screen of 800 dp wide would give 400 dp and is cut down to 300 dp.
     */
    public final int MAX_IMAGE_WIDTH = 300;

    // Smallest variable reward value, read from resources
    public static float MIN_REWARD_VALUE;

    // Variable rewards offer range of values (e.g. $5, $10, $15, etc)
    public static final float VARIABLE_REWARD_VALUE_INCREMENT = 5.0f;

    /**
     * Positions of the three category buckets built by RewardsAdapter before they are reordered to
     * follow allowedRewardTypes.
     */
    public static final int GIFT_CARD_INDEX = 0;
    public static final int DONATION_INDEX = 1;
    public static final int CASH_EQUIVALENT_INDEX = 2;

    /**
     * Number of reward categories
     */
    public static final int TAB_COUNT = 3;

    /**
     * mState tells onBackPressed whether the value list is showing, so that back returns to the
     * grid instead of leaving the screen.
     */
    public static final int STATE_LIST_REWARDS = 0;
    public static final int STATE_SELECT_VALUE = 1;
    public static final int STATE_CONFIRM_REWARD = 2;

    public int mState = STATE_LIST_REWARDS;

    /**
     * Latest known balance, written by displayBalance and by a successful claim; tiles and value
     * rows compare against it and the claim request sends it.
     */
    public float mBalance = 0;

    /**
     * Prompts for an e-mail address, saves it in the fragment's profile and pushes the profile. It
     * does not claim anything itself: the profile event that later arrives on the bus lets
     * processProfileChanges replace it with the confirm dialog.
     */
    public static class RewardsSaveEmailDialog extends AppCompatDialogFragment {
        public static final String TAG = "RewardsSaveEmailDialog";

        /**
         * Set only by newInstance, so it is null when the system recreates the dialog; onCreate
         * checks this.
         */
        public RewardsFragment fragment;
        public EditText savedEmail;
        /**
         * Set on the first accepted tap so that further taps do nothing while the profile is being
         * pushed.
         */
        public boolean mIsClaiming = false;

        public static RewardsSaveEmailDialog newInstance(RewardsFragment fragment) {
            RewardsSaveEmailDialog d = new RewardsSaveEmailDialog();
            d.fragment = fragment;
            return d;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Recreated by the system (after a rotation) it has no fragment to save the e-mail to.
            if (fragment == null) {
                setShowsDialog(false);
                dismiss();
            }
        }

        /**
         * Builds the dialog from the rewards_save_email_dialog layout with a coloured custom title
         * view in place of the standard title.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Resources res = getContext().getResources();

            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setView(getActivity().getLayoutInflater().inflate(R.layout.rewards_save_email_dialog, null));

            TextView title = new TextView(getActivity());
            title.setText(R.string.rewards_save_email_title);
            title.setPadding(20, 20, 20, 20);
            title.setGravity(Gravity.LEFT);
            title.setTextColor(res.getColor(R.color.rewards_card_bar_text_color));
            title.setBackgroundColor(res.getColor(R.color.main_color));
            title.setTextSize(20);
            b.setCustomTitle(title);

            // The null listener leaves the button in place, and the real listener is attached in
            // onShow so that a tap does not close the dialog automatically; an empty or invalid
            // address then just leaves the dialog open.
            b.setPositiveButton(R.string.rewards_save_email_positive, null);
            final AlertDialog dialog = b.create();
            // The button and the layout views exist only once the dialog is shown, so they are
            // looked up here rather than in onCreateDialog.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {

                    final ProgressBar loading = dialog.findViewById(R.id.rewards_loading);

                    Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    positive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!mIsClaiming) {

                                if (!TextUtils.isEmpty(savedEmail.getText().toString().trim()) && EmailUtils.isValidEmail(savedEmail.getText().toString().trim())) {
                                    mIsClaiming = true;
                                    loading.setVisibility(View.VISIBLE);

                                    fragment.mProfile.email = savedEmail.getText().toString().trim();
                                    // The profile object is changed in place before it is pushed,
                                    // so the fragment's mProfile already holds the new address.
                                    fragment.mModel.getAccountManager().pushProfile(fragment.mProfile, null);
                                    fragment.hideSoftKeyboard();
                                }
                            }
                        }
                    });

                    Window window = dialog.getWindow();
                    window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

                    // Assigned as onShow runs, before the user can tap the button whose listener
                    // reads it.
                    savedEmail = (EditText) dialog.findViewById(R.id.rewards_email);
                }
            });

            return dialog;
        }
    }

    /**
     * Confirms one claim: it shows the brand image, the chosen value, the balance after the claim,
     * the description and the terms, and on Continue it posts ClaimRewardRequest through
     * PassThroughManager.
     */
    public static class RewardsDialog extends AppCompatDialogFragment {
        public static final String TAG = "RewardsDialog";

        public ValueToken mValueToken;
        public GetRewardsSpecV2Response.Brand mBrand;
        public RewardsFragment mFragment;
        /**
         * Blocks repeat taps on Continue while a claim request is in flight; it is cleared by both
         * the success and the error callback.
         */
        public boolean mIsClaiming = false;

        /**
         * The fragment, value and brand are held in plain fields, not in arguments, which is why
         * onCreate gives up when mFragment is null after recreation.
         */
        public static RewardsDialog newInstance(RewardsFragment fragment, ValueToken token, GetRewardsSpecV2Response.Brand brand) {
            RewardsDialog d = new RewardsDialog();
            d.mValueToken = token;
            d.mBrand = brand;
            d.mFragment = fragment;
            return d;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Recreated by the system (after a rotation) it has no brand, value or fragment to claim for.
            if (mFragment == null) {
                setShowsDialog(false);
                dismiss();
            }
        }

        /**
         * Posts the value's token, the value and the current balance. On success it reports to the
         * user, takes the balance from the response and calls the fragment's onResume to rebuild
         * the grid; on failure it dismisses and shows the shared error dialog.
         */
        private void claim(final AlertDialog dialog, final ProgressBar loading) {
            CLog.i(TAG, null, new StringBuilder("claim rewardName=")
                    .append(mBrand.items.get(0).rewardName)
                    .append(" value=")
                    .append(mValueToken.value)
                    .append(" balance=")
                    .append(mFragment.mBalance)
                    .toString(), null);
            // The dialog and the progress bar are passed in because both callbacks must hide the
            // bar and close the dialog whatever the outcome.
            PassThroughManager.mManager.postAppServerData(ClaimRewardResponse.class, new ClaimRewardRequest(mValueToken.token, mValueToken.value, mFragment.mBalance), null, null, new Observer<ClaimRewardResponse>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(ClaimRewardResponse response) {
                    mIsClaiming = false;
                    loading.setVisibility(View.GONE);
                    dialog.dismiss();

                    mFragment.mActivity.showDialog(R.string.rewards_confirm_success_title,
                            R.string.rewards_confirm_success_body, true);
                    CLog.i(TAG, null, "claim succeeded balance=" + response.balance, null);

                    // The balance in the response replaces the local one, so the grid rebuilt by
                    // onResume enables tiles against what the server reports.
                    mFragment.mBalance = response.balance;
                    mFragment.mBalanceView.setText(getRewardBalance(response.balance, mFragment.mActivity));

                    //Trigger a reload. This will:
                    // 1. Update rewards balance
                    // 2. Update reward items in the grid.
                    mFragment.onResume();
                }

                @Override
                public void onError(Throwable e) {
                    mIsClaiming = false;
                    loading.setVisibility(View.GONE);
                    dialog.dismiss();

                    CLog.e(TAG, "claim reward failed " + e.getMessage());
                    // The fragment's own dialog is dismissed here, but mSelectedValueDialog keeps
                    // pointing at it until the next onResume clears it.
                    mFragment.showGenericFailure();
                }

                @Override
                public void onComplete() {

                }
            });
        }

        /**
         * Builds the confirm dialog; the view contents are filled in onShow once the inflated
         * layout is attached.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Resources res = getContext().getResources();

            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setView(getActivity().getLayoutInflater().inflate(R.layout.rewards_dialog_confirm, null));

            TextView title = new TextView(getActivity());
            // The label comes from getSelectedTypeIndex because the tab position follows the
            // configured order, not the fixed category indexes.
            title.setText(mBrand.brandName + " " + getString(getSelectedTabResId(mFragment.getSelectedTypeIndex())));
            title.setPadding(20, 20, 20, 20);
            title.setGravity(Gravity.LEFT);
            title.setTextColor(res.getColor(R.color.rewards_card_bar_text_color));
            title.setBackgroundColor(res.getColor(R.color.main_color));
            title.setTextSize(20);
            b.setCustomTitle(title);

            // As in the e-mail dialog, Continue's listener is attached in onShow so that the
            // dialog stays open while the claim runs; Cancel keeps the default behaviour of
            // closing it.
            b.setPositiveButton(R.string.Continue, null);
            b.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            final AlertDialog dialog = b.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {

                    final ProgressBar loading = dialog.findViewById(R.id.rewards_loading);

                    Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    positive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only the first tap starts a claim; later taps are ignored until a
                            // callback resets the flag.
                            if (!mIsClaiming) {
                                mIsClaiming = true;
                                loading.setVisibility(View.VISIBLE);
                                claim(dialog, loading);
                            }
                        }
                    });

                    Window window = dialog.getWindow();
                    window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

                    ImageView image = (ImageView) dialog.findViewById(R.id.rewards_selected_image);
                    // Sizes the image view with the same width and golden-ratio height used for
                    // the grid tiles.
                    setImageViewDimensions(image);
                    Picasso.with(getContext())
                            .load(getImageUrl(mBrand))
                            .into(image, null);

                    TextView value = (TextView) dialog.findViewById(R.id.rewards_selected_value_selected);

                    value.setText(Html.fromHtml(String.format(Locale.US,
                            getString(R.string.rewards_selected_value),
                            getFormattedCurrency(mValueToken.value, getContext()))));

                    TextView newBalance = (TextView) dialog.findViewById(R.id.rewards_selected_new_balance);

                    // Shows the balance left after the claim: a balance of 25 and a value of 10
                    // give 15, formatted as points or currency by getRewardBalance.
                    newBalance.setText(Html.fromHtml(String.format(Locale.US,
                            getString(R.string.rewards_selected_new_balance),
                            getRewardBalance(mFragment.mBalance - mValueToken.value, getContext()))));

                    TextView info = (TextView) dialog.findViewById(R.id.rewards_selected_info);
                    // The brand's description is stripped of paragraph tags before Html.fromHtml,
                    // and LinkMovementMethod makes its links tappable.
                    info.setText(Html.fromHtml(getNoHtmlParagraphs(mBrand.description)));
                    info.setMovementMethod(LinkMovementMethod.getInstance());

                    TextView restrictions = (TextView) dialog.findViewById(R.id.rewards_selected_restrictions);
                    restrictions.setText(Html.fromHtml(getNoHtmlParagraphs(mBrand.disclaimer)));
                    restrictions.setMovementMethod(LinkMovementMethod.getInstance());
                }
            });

            return dialog;
        }
    }

    /**
     * Splits the spec's brands into category lists and serves the list of the selected tab as a
     * grid of brand tiles.
     */
    class RewardsAdapter extends RecyclerView.Adapter<RewardsHolder> {
        public final Context mContext;
        public List<List<GetRewardsSpecV2Response.Brand>> mBrands;

        /**
         * Builds three buckets in the fixed gift card, donation, cash equivalent order, fills them
         * from the brands, then reorders them to match allowedRewardTypes when that config is
         * present.
         */
        public RewardsAdapter(Context context, List<GetRewardsSpecV2Response.Brand> brands) {
            mBrands = new ArrayList<>();
            //giftcards, donations, cash equivalents
            mContext = context.getApplicationContext();

            for (int i = 0; i < TAB_COUNT; i++) {
                mBrands.add(new ArrayList<GetRewardsSpecV2Response.Brand>());
            }

            // A brand goes into every bucket named by one of its items' rewardType values, so a
            // brand with both gift card and donation items appears in both tabs.
            for (GetRewardsSpecV2Response.Brand brand : brands) {
                boolean valid = true;
                // A set, so several items of the same type add the brand to that bucket only once.
                Set<Integer> indexes = new HashSet<>();

                // A brand with no items, or whose first item has a missing or unknown valueType,
                // is logged and left out of every bucket.
                if (brand.items == null || brand.items.size() == 0) {
                    valid = false;
                    CLog.w(TAG, brand.brandName + " contains no items", null);
                } else if (brand.items.get(0).valueType == null || !(
                        VALUE_TYPE_VARIABLE.equalsIgnoreCase(brand.items.get(0).valueType) ||
                                VALUE_TYPE_FIXED.equalsIgnoreCase(brand.items.get(0).valueType))) {
                    valid = false;
                    CLog.w(TAG, brand.brandName + " contains bad valueType " + brand.items.get(0).valueType, null);
                } else {
                    // Items whose rewardType matches none of the three names add no index; if none
                    // match, the brand appears in no tab.
                    for (GetRewardsSpecV2Response.BrandItem item : brand.items) {
                        if ("cash equivalent".equalsIgnoreCase(item.rewardType)) {
                            indexes.add(CASH_EQUIVALENT_INDEX);
                        } else if ("gift card".equalsIgnoreCase(item.rewardType)) {
                            indexes.add(GIFT_CARD_INDEX);
                        } else if ("donation".equalsIgnoreCase(item.rewardType)) {
                            indexes.add(DONATION_INDEX);
                        }
                    }
                }

                if (valid) {
                    for (Integer index : indexes) {
                        mBrands.get(index).add(brand);
                    }
                }
            }

            // Without the config the three buckets stay in fixed order, so tab positions and
            // category indexes are the same.
            if (allowedRewardTypes == null) {
                CLog.w(TAG, "AllowedRewardTypes contains no items", null);
            } else {
                // The new list has one entry per configured type, in config order, so tab position
                // i shows newMbrands[i]; for example a config of donations then gift card puts
                // donations at position 0.
                List<List<GetRewardsSpecV2Response.Brand>> newMbrands = new ArrayList<>();
                for (String string : allowedRewardTypes) {
                    if (string.equals(mContext.getString(R.string.rewards_tab_gift_card_config))) {
                        newMbrands.add(mBrands.get(GIFT_CARD_INDEX));
                    } else if (string.equals(mContext.getString(R.string.rewards_tab_donations_config))) {
                        newMbrands.add(mBrands.get(DONATION_INDEX));
                    } else {
                        // Any configured string that matches neither the gift card nor the
                        // donations config value maps to the cash equivalent bucket.
                        newMbrands.add(mBrands.get(CASH_EQUIVALENT_INDEX));
                    }
                }
                mBrands = newMbrands;
            }
        }

        /**
         * Reads the fragment's mSelectedTab, so notifyDataSetChanged is enough to switch tabs.
         */
        @Override
        public int getItemCount() {
            return mBrands.get(mSelectedTab).size();
        }

        @Override
        public RewardsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.reward_item, parent, false);
            setImageViewDimensions(view);
            return new RewardsHolder(mContext, view);
        }

        @Override
        public void onBindViewHolder(RewardsHolder holder, int position) {
            // The same mSelectedTab indexes both the count and the binding, which keeps the two in
            // step.
            holder.bindBrand(mBrands.get(mSelectedTab).get(position));
        }

        /**
         * Removes the tabs whose brand list is empty. <br>
         * The removal index is shifted back for every tab already removed.
         */
        public void hideEmptyTabs() {
            // A strip already trimmed by an earlier call is left as it is.
            if (mTabLayout != null && mTabLayout.getTabCount() < mBrands.size()) {
                return;
            }
            // Counts positions in the trimmed strip: it goes up once per bucket and back down once
            // per removed tab. With buckets [full, empty, empty] it removes position 1 twice,
            // leaving only the first tab.
            int toRemoveIndex = 0;
            for (int i = 0; i < mBrands.size(); i++) {
                if (mBrands.get(i).isEmpty()) {

                    if (mTabLayout != null) {
                        // Tabs keep their original tags after removals, so a remaining tab's tag
                        // still points at its bucket in mBrands.
                        mTabLayout.removeTabAt(toRemoveIndex);
                        toRemoveIndex--;
                    }
                }

                toRemoveIndex++;
            }
        }
    }

    /**
     * Pairs a reward value with the token sent in the claim; it orders by value so that value
     * lists sort in ascending order.
     */
    class ValueToken implements Comparable<ValueToken> {
        public final float value;
        public final String token;

        public ValueToken(float value, String token) {
            this.value = value;
            this.token = token;
        }

        @Override
        public int compareTo(ValueToken other) {
            return Float.compare(this.value, other.value);
        }
    }

    class ValueHolder extends RecyclerView.ViewHolder {
        public final Button mButton;
        public final TextView mText;

        public ValueHolder(View view) {
            super(view);
            mButton = (Button) view.findViewById(R.id.button);
            mText = (TextView) view.findViewById(R.id.text);
        }

        /**
         * Both branches set the enabled state, text and listener, because recycled holders may
         * still carry settings from an earlier row.
         */
        public void bindValue(final ValueToken value, final GetRewardsSpecV2Response.Brand brand) {
            String formattedValue = getFormattedCurrency(value.value, mActivity);
            mButton.setText(formattedValue);

            // A value is claimable only when the balance covers it; a balance of 10 enables 5 and
            // 10 and disables 15 and above.
            if (mBalance >= value.value) {
                mText.setText(String.format(Locale.US, getString(R.string.rewards_reward_item), formattedValue));
                mButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onValueSelected(value, brand);
                    }
                });
                mButton.setEnabled(true);
                mText.setEnabled(true);
            } else {
                // The button keeps its old listener, but a disabled button ignores taps.
                mButton.setEnabled(false);
                mText.setEnabled(false);
                mText.setText(R.string.rewards_insufficient_funds);
            }
        }
    }

    class BrandAdapter extends RecyclerView.Adapter<ValueHolder> {
        public final GetRewardsSpecV2Response.Brand mBrand;
        public final List<ValueToken> mValues = new ArrayList<>();

        /**
         * Builds the value list from the brand's items, either filtered through the configured
         * allowed amounts or generated from the fixed step, depending on a boolean resource.
         */
        public BrandAdapter(GetRewardsSpecV2Response.Brand brand) {
            mBrand = brand;
            GetRewardsSpecV2Response.BrandItem item = brand.items.get(0);

            boolean shouldTakeAllowedRewardAmountFromConfig = mActivity.getResources().getBoolean(R.bool.shouldTakeAllowedRewardAmountFromConfig);

            // e.g. $5, $10, $15, etc
            if (shouldTakeAllowedRewardAmountFromConfig) {

                String[] allowedRewardAmounts = RewardUtils.getRewardSettingsConfig(mActivity).allowedRewardAmounts;

                // The value type is read from the first item only, as it is in getMinValue and in
                // the grid's validity check.
                if (VALUE_TYPE_VARIABLE.equalsIgnoreCase(item.valueType)) {

                    // Variable brands offer exactly the configured amounts, in config order, each
                    // carrying the first item's utid as its token.
                    for (String allowedRewardAmount : allowedRewardAmounts) {
                        mValues.add(new ValueToken(Float.parseFloat(allowedRewardAmount), item.utid));
                    }
                } else {
                    // For fixed brands only items whose faceValue equals one of the allowed
                    // amounts after parsing are kept, one token per item, and the list is then
                    // sorted by value.
                    for (GetRewardsSpecV2Response.BrandItem bt : brand.items) {
                        for (String allowedRewardAmount : allowedRewardAmounts) {
                            if (Float.parseFloat(allowedRewardAmount) == bt.faceValue) {
                                mValues.add(new ValueToken(bt.faceValue, bt.utid));
                                break;
                            }
                        }
                        Collections.sort(mValues);
                    }
                }
            } else {
                // Without the config, a variable brand gets MIN_REWARD_VALUE first, if its own
                // minimum allows it, then 5, 10 up to 50.
                if (VALUE_TYPE_VARIABLE.equalsIgnoreCase(item.valueType)) {
                    float minimum = MIN_REWARD_VALUE;
                    // A brand whose minValue is higher than MIN_REWARD_VALUE does not get that
                    // lowest option.
                    if (item.minValue <= minimum) {
                        mValues.add(new ValueToken(minimum, item.utid));
                    }
                    for (float value = VARIABLE_REWARD_VALUE_INCREMENT; value <= MAX_VARIABLE_REWARD_VALUE; value += VARIABLE_REWARD_VALUE_INCREMENT) {
                        mValues.add(new ValueToken(value, item.utid));
                    }
                } else {
                    // Fixed brands offer each item's face value with that item's utid, and the
                    // list is re-sorted after each addition, so it ends in ascending order.
                    for (GetRewardsSpecV2Response.BrandItem bt : brand.items) {
                        mValues.add(new ValueToken(bt.faceValue, bt.utid));
                        Collections.sort(mValues);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        @Override
        public ValueHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.reward_value_item, parent, false);
            return new ValueHolder(view);
        }

        @Override
        public void onBindViewHolder(ValueHolder holder, int position) {
            holder.bindValue(mValues.get(position), mBrand);
        }
    }

    /**
     * One grid tile: the brand's image plus an overlay shown when the brand cannot be claimed yet.
     */
    class RewardsHolder extends RecyclerView.ViewHolder {
        public final Context mContext;
        public final ImageView mImage;
        public final ImageView mDisabled;

        public RewardsHolder(Context context, View view) {
            super(view);
            mImage = (ImageView) view.findViewById(R.id.image);
            mDisabled = (ImageView) view.findViewById(R.id.disabled);
            mContext = context.getApplicationContext();
        }

        /**
         * Loads the image via getImageUrl's cache and sets both the overlay and the click listener
         * on every bind, because tiles are recycled across brands.
         */
        public void bindBrand(final GetRewardsSpecV2Response.Brand brand) {
            Picasso.with(mContext)
                    .load(getImageUrl(brand))
                    .into(mImage, null);

            // Claimable means the balance reaches getMinValue and, when the card config requires
            // it, the effective date has been reached.
            boolean enabled = mBalance >= getMinValue(brand);
            boolean isEffectiveDateReached = true;
            if (rewardCardConfig.redeemRewardsAfterEffectiveDate) {
                isEffectiveDateReached = RewardUtils.isEffectiveDateReached(mActivity);
            }

            enabled = enabled && isEffectiveDateReached;

            if (enabled) {
                mDisabled.setVisibility(View.INVISIBLE);
                mImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // A click on a brand with no items is ignored.
                        if (brand.items.size() == 0) {
                            return;
                        }
                        onBrandSelected(brand);
                    }
                });
            } else {
                mDisabled.setVisibility(View.VISIBLE);
                // Clearing the listener stops a recycled tile from keeping the click handler of an
                // earlier, enabled brand.
                mImage.setOnClickListener(null);
            }
        }
    }

    /**
     * Receives Profile events from the bus on the fragment's behalf; isRegistered keeps register
     * and unregister paired even though onResume is also called directly.
     */
    public class BaseSubscriber {
        public boolean isRegistered = false;

        @Subscribe
        public void onProfileChanged(Profile profile) {
            processProfileChanges(profile);
        }
    }

    public BaseSubscriber mBaseSubscriber = new BaseSubscriber();

    public Profile mProfile;
    public TextView mBalanceView;
    public RecyclerView mListView;
    public RewardsAdapter mAdapter;
    public ImageView mSelectedBrandImage;
    public TextView mSelectedBrandTitle;
    public TextView mSelectedBrandType;
    public TextView mGeneralTerms;
    public BrandAdapter mBrandAdapter;
    /**
     * The chosen value and brand are kept so that processProfileChanges can reopen the confirm
     * dialog after a profile update.
     */
    public ValueToken mChosenVT;
    public GetRewardsSpecV2Response.Brand mChosenBrand;
    /**
     * Holds the tab's tag, which is its position in the configured order, not a fixed category
     * index; getSelectedTypeIndex translates it.
     */
    public int mSelectedTab = GIFT_CARD_INDEX; // Which tab the user has selected
    public RewardCardConfig rewardCardConfig;
    /**
     * The configured category order; it sets the tab order and the order of RewardsAdapter's
     * buckets.
     */
    public String[] allowedRewardTypes;
    public TabLayout mTabLayout;
    // Stores displayed dialog - rewards dialog or save e-mail dialog
    public AppCompatDialogFragment mSelectedValueDialog;
    /**
     * Static cache of the chosen image URL per brand key, shared by all instances, so an entry
     * outlives the fragment.
     */
    public static Map<String, String> brandKey2imageUrl = new HashMap<>();
    /**
     * The last spec received; onPause clears it, so each return to the screen requests it again,
     * while direct onResume calls reuse it.
     */
    public GetRewardsSpecV2Response mCachedResponse;
    public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDefault.REWARDS;

    // returns true if e-mail is needed to claim rewards
    private boolean checkIfEmailNeeded() {
        // Only logins identified by SMS need an e-mail on file; a missing profile is logged and
        // treated as not needing one.
        LoginIdentifier identifier = LoginIdentifier.identifierFrom(getResources().getInteger(R.integer.loginIdentifierType));

        if (mProfile == null) {
            CLog.i(TAG, null, "Attempting to redeem reward with null profile", null);
            return false;
        }
        if (identifier == LoginIdentifier.SMS) {
            // Ensure we have a valid e-mail address
            if (mProfile.email == null || !EmailUtils.isValidEmail(mProfile.email)) {
                CLog.d(TAG, "No valid e-mail on file; prompting user for e-mail address");
                return true;
            }
        }
        return false;
    }

    private void displayBalance() {
        // Requests the balance asynchronously; on error it only logs, so mBalance keeps its
        // previous value.
        PassThroughManager.mManager.requestAppServerData(GetRewardsBalanceV2Response.class, new Observer<GetRewardsBalanceV2Response>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(GetRewardsBalanceV2Response response) {
                CLog.v(TAG, "response=" + response);
                // The spec and the balance replies can arrive in either order, so the grid is
                // refreshed here so that tiles are enabled against the new balance.
                mBalance = response.balance;
                mBalanceView.setText(getRewardBalance(response.balance, mActivity));
                // the spec's reply may have come first: its tiles are enabled against this balance
                if (mAdapter != null) mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable e) {
                CLog.i(TAG, null, new StringBuilder("get_rewards_balance_v2 failed ").append(e.getMessage()).toString(), null);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * A config flag picks between two formatters, so every amount shown on this screen goes
     * through the same choice.
     */
    public static String getFormattedCurrency(float rewardValue, Context context) {
        String formattedValue;
        if (ConfigUtils.isCurrencyFormattingEnabled(context)) {
            formattedValue = RewardUtils.formatCurrency(context, rewardValue);
        } else {
            formattedValue = FrontendUtilities.formatCurrencyWithRewardSettings(context, rewardValue);
        }
        return formattedValue;
    }

    /**
     * The card config decides whether balances are shown as points or as currency.
     */
    public static String getRewardBalance(float balance, Context context) {
        return (RewardUtils.getRewardCardConfig(context).showRewardsAsPoints)
                ? FrontendUtilities.getRewardBalanceAsPoints(balance, context) :
                getFormattedCurrency(balance, context);
    }

    private void displayRewards(GetRewardsSpecV2Response rewardSpec) {
        // Builds a fresh adapter on each display, so a reload picks up the current balance and
        // config.
        mAdapter = new RewardsAdapter(mActivity, rewardSpec.brands);

        // With empty categories hidden, a second display of the same screen leaves the already
        // trimmed strip alone; see hideEmptyTabs.
        if (rewardCardConfig.shouldHideEmptyRedeemableRewardCategory) {
            mAdapter.hideEmptyTabs();
        }

        // The tab strip is shown only when at least two categories are configured and at least two
        // tabs are left after trimming.
        if (allowedRewardTypes.length >= 2 && mTabLayout.getTabCount() >= 2) {
            mTabLayout.setVisibility(View.VISIBLE);
        } else {
            mTabLayout.setVisibility(View.GONE);
        }

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        mListView.setLayoutManager(layoutManager);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Shows the user's rewards, requesting them from the server when none are cached
     */
    private void fetchRewards() {

        // A cached spec is shown at once, without a request.
        if (mCachedResponse != null) {
            displayRewards(mCachedResponse);
            return;
        }

        PassThroughManager.mManager.requestAppServerData(GetRewardsSpecV2Response.class, new Observer<GetRewardsSpecV2Response>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(GetRewardsSpecV2Response rewardSpec) {
                CLog.v(TAG, "response=" + rewardSpec);
                // Cached so that back presses and post-claim reloads before the next pause do not
                // fetch the spec again.
                mCachedResponse = rewardSpec;
                displayRewards(rewardSpec);
            }

            @Override
            public void onError(Throwable e) {
                // The failure is shown to the user, and the grid keeps whatever it held before.
                mActivity.toast(TAG, "There was an error showing your rewards.  Please try again later", Toast.LENGTH_LONG);

                CLog.i(TAG, null, "get_rewards_spec_v2 failed " + e.getMessage(), null);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /* Remove <p> and <P> tags on TextView objects */
    public static String getNoHtmlParagraphs(String desc) {
        // Only these four exact tags are removed; a tag with attributes such as <p class="x"> is
        // left in place. For example "<p>Hi</p>" becomes "Hi".
        return desc.replace("<P>", "").replace("</P>", "").replace("<p>", "").replace("</p>", "");
    }

    /**
     * Depends on mImageWidthDp and mDpScale, which onActivityCreated sets before any tile or
     * dialog image is sized.
     */
    public static void setImageViewDimensions(View view) {
        // For a screen of 360 dp at density 2.0: 180 dp times 2.0 gives 360 px wide, and the
        // height is 360 / 1.618, truncated to 222 px.
        view.getLayoutParams().width = (int) (mImageWidthDp * mDpScale);
        view.getLayoutParams().height = (int) (view.getLayoutParams().width / GOLDEN_RATIO);
    }

    /**
     * Picks one image URL per brand and caches it by brandKey, so the choice is made only once per
     * brand.
     */
    public static String getImageUrl(GetRewardsSpecV2Response.Brand brand) {
        if (!brandKey2imageUrl.containsKey(brand.brandKey)) {
            String bestImageUrlFound = null;
            // The first entry sets the result, and any later entry whose key starts with "1200"
            // replaces it; with no such key the first entry iterated wins. An empty map caches
            // null.
            for (Map.Entry<String, String> entry : brand.imageUrls.entrySet()) {
                if (bestImageUrlFound == null || entry.getKey().startsWith("1200")) {
                    bestImageUrlFound = entry.getValue();
                }
            }
            brandKey2imageUrl.put(brand.brandKey, bestImageUrlFound);
        }
        return brandKey2imageUrl.get(brand.brandKey);
    }

    public static RewardsFragment newInstance() {
        return new RewardsFragment();
    }

    /**
     * The lowest amount the brand can be claimed for, used to enable its grid tile.
     */
    private float getMinValue(GetRewardsSpecV2Response.Brand brand) {
        float minValue;

        GetRewardsSpecV2Response.BrandItem item = brand.items.get(0);
        if (VALUE_TYPE_VARIABLE.equalsIgnoreCase(item.valueType)) {
            // For variable brands this is MIN_REWARD_VALUE when the brand's own minimum allows it,
            // otherwise ALT_MIN_REWARD_VALUE.
            minValue = item.minValue <= MIN_REWARD_VALUE ? MIN_REWARD_VALUE : ALT_MIN_REWARD_VALUE;
        } else {
            // For fixed brands it is the smallest face value among all items: for items of 25, 10
            // and 50 it is 10.
            minValue = brand.items.get(0).faceValue;
            for (GetRewardsSpecV2Response.BrandItem bt : brand.items) {
                if (bt.faceValue < minValue) {
                    minValue = bt.faceValue;
                }
            }
        }
        return minValue;
    }

    /**
     * Swaps the grid for a one-column list of the brand's values in the same RecyclerView and
     * hides the tabs; onResume switches back.
     */
    private void onBrandSelected(GetRewardsSpecV2Response.Brand brand) {
        mState = STATE_SELECT_VALUE;
        mTabLayout.setVisibility(View.GONE);
        mBrandAdapter = new BrandAdapter(brand);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mListView.setLayoutManager(layoutManager);
        mListView.setAdapter(mBrandAdapter);

        showBrandHeader(brand);
    }

    /**
     * Records the choice and opens the e-mail prompt or the confirm dialog; either way the dialog
     * is kept in mSelectedValueDialog so onResume and processProfileChanges can dismiss it.
     */
    private void onValueSelected(ValueToken vt, GetRewardsSpecV2Response.Brand brand) {
        CLog.i(TAG, null, new StringBuilder("onValueSelected value=")
                .append(vt.value)
                .append(" brand=")
                .append(brand.brandName)
                .toString(), null);
        mChosenVT = vt;
        mChosenBrand = brand;

        if (checkIfEmailNeeded()) {
            mSelectedValueDialog = RewardsSaveEmailDialog.newInstance(this);
            mSelectedValueDialog.show(mActivity.getSupportFragmentManager(), RewardsSaveEmailDialog.TAG);
        } else {
            mSelectedValueDialog = RewardsDialog.newInstance(this, vt, brand);
            mSelectedValueDialog.show(mActivity.getSupportFragmentManager(), RewardsDialog.TAG);
        }
    }

    private void showBrandHeader(GetRewardsSpecV2Response.Brand brand) {
        // Null shows the general terms in place of the brand header; onResume uses this when it
        // returns to the grid.
        if (brand == null) {
            mSelectedBrandTitle.setVisibility(View.INVISIBLE);
            mSelectedBrandImage.setVisibility(View.INVISIBLE);
            mSelectedBrandType.setVisibility(View.INVISIBLE);
            mGeneralTerms.setVisibility(View.VISIBLE);

        } else {
            mSelectedBrandTitle.setText(brand.brandName);
            mSelectedBrandType.setText(getString(getSelectedTabResId(getSelectedTypeIndex())));

            mSelectedBrandTitle.setVisibility(View.VISIBLE);
            mSelectedBrandImage.setVisibility(View.VISIBLE);
            mSelectedBrandType.setVisibility(View.VISIBLE);
            mGeneralTerms.setVisibility(View.GONE);

            Picasso.with(getContext()).load(getImageUrl(brand)).into(mSelectedBrandImage, null);
        }
    }

    /**
     * The text for the type of reward, i.e. gift card, cash equivalent, or donation.
     *
     * @param selectedTab Selected tab position in a zero-based array
     * @return the text that describes the type of reward selected
     */
    public static int getSelectedTabResId(int selectedTab) {
        // Any index other than the gift card and donation indexes resolves to the cash equivalent
        // label.
        switch (selectedTab) {
            case GIFT_CARD_INDEX:
                return R.string.rewards_tab_gift_card;
            case DONATION_INDEX:
                return R.string.rewards_tab_donations;
            default:
                return R.string.rewards_tab_cash_equivalent;
        }
    }

    /**
     * Maps the selected tab position back to a fixed category index through the configured order.
     * For example, with the donations config value first, position 0 gives DONATION_INDEX; without
     * a config the position is returned unchanged.
     */
    private int getSelectedTypeIndex() {
        if (allowedRewardTypes == null) {
            return mSelectedTab;
        }
        String type = allowedRewardTypes[mSelectedTab];
        if (type.equals(getString(R.string.rewards_tab_gift_card_config))) {
            return GIFT_CARD_INDEX;
        } else if (type.equals(getString(R.string.rewards_tab_donations_config))) {
            return DONATION_INDEX;
        }
        return CASH_EQUIVALENT_INDEX;
    }

    /**
     * Fragments must keep a public no-argument constructor so that the system can recreate them.
     */
    public RewardsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout and title resources are set here, for the base class to use.
        mLayoutResId = R.layout.fragment_rewards;
        mTitleResId = R.string.menu_rewards;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        RewardsHelper.init(getModel());

        mListView = (RecyclerView) mFragmentView.findViewById(R.id.rewards_list);
        mBalanceView = (TextView) mFragmentView.findViewById(R.id.rewards_point_balance);
        // A placeholder adapter for the tab listener to refresh before the first spec arrives;
        // allowedRewardTypes is assigned only further down, so this one keeps the three fixed
        // buckets.
        mAdapter = new RewardsAdapter(mActivity, new ArrayList<GetRewardsSpecV2Response.Brand>());

        mSelectedBrandTitle = (TextView) mFragmentView.findViewById(R.id.rewards_selected_title);
        mSelectedBrandImage = (ImageView) mFragmentView.findViewById(R.id.rewards_selected_image);
        mSelectedBrandType = (TextView) mFragmentView.findViewById(R.id.rewards_selected_type);
        mGeneralTerms = (TextView) mFragmentView.findViewById(R.id.rewards_general_terms);

        // The lowest variable value is read from a string resource and parsed with
        // Float.parseFloat.
        MIN_REWARD_VALUE = Float.parseFloat(mActivity.getResources().getString(R.string.reward_min_value));
        // Each tile takes half the screen width, matching the grid's two columns, capped below at
        // MAX_IMAGE_WIDTH.
        mImageWidthDp = getResources().getConfiguration().screenWidthDp / 2;

        if (mImageWidthDp > MAX_IMAGE_WIDTH) {
            mImageWidthDp = MAX_IMAGE_WIDTH;
        }
        mDpScale = getResources().getDisplayMetrics().density;

        mTabLayout = (TabLayout) mFragmentView.findViewById(R.id.rewards_tabs);
        rewardCardConfig = RewardUtils.getRewardCardConfig(mActivity);
        String[] rewardTypes = rewardCardConfig.allowedRewardTypes;
        allowedRewardTypes = rewardCardConfig.allowedRewardTypes;

        for (String type : rewardTypes) {
            String rewardType = RewardUtils.getRewardDisplayType(mActivity, type);

            // Each tab's tag is its position at creation, 0, 1, 2 in config order, which matches
            // the bucket order RewardsAdapter builds.
            TabLayout.Tab tab = mTabLayout.newTab().setText(rewardType).setTag(mTabLayout.getTabCount());
            mTabLayout.addTab(tab);
        }

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab's tag holds its index in the reordered mBrands list, so changing it only
                // needs a redraw.
                mSelectedTab = (Integer) tab.getTag();
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The endpoints are registered here, before the balance and spec requests that onResume
        // makes.
        PassThroughManager.mManager.registerEndpoint(new PassThroughManager.EndpointConfiguration("/mobile/v3/get_rewards_balance_v2", GetRewardsBalanceV2Response.class));
        PassThroughManager.mManager.registerEndpoint(new PassThroughManager.EndpointConfiguration("/mobile/v3/get_rewards_spec_v2", GetRewardsSpecV2Response.class));
        PassThroughManager.mManager.registerEndpoint(new PassThroughManager.EndpointConfiguration("/mobile/v3/claim_reward_v2", ClaimRewardResponse.class));

        //request rewards balance if feature is enabled
        if (mActivity.isFirstDriveRewardDialogEnabled()) {
            // An early balance request made only when the first-drive reward dialog is enabled.
            requestRewardBalance();
        }
    }

    /**
     * Acts as the screen's reset: it closes any open dialog, shows the grid with general terms,
     * refreshes the balance and rewards, and reloads the profile. Back presses and successful
     * claims also call it.
     */
    @Override
    public void onResume() {
        super.onResume();

        analyticsLogger.logAnalytics(SCREEN, true);

        // Clearing the reference keeps processProfileChanges from reopening a dialog after the
        // reset.
        if (mSelectedValueDialog != null) {
            mSelectedValueDialog.dismiss();
            mSelectedValueDialog = null;
        }

        showBrandHeader(null);
        displayBalance();
        fetchRewards();
        // State is reset after fetchRewards has rebuilt the grid, so back then leaves the screen.
        mState = STATE_LIST_REWARDS;

        // Guarded because this method also runs outside the lifecycle, from onBackPressed and
        // after a claim.
        if (!mBaseSubscriber.isRegistered) {
            BusProvider.bus.register(mBaseSubscriber);
            mBaseSubscriber.isRegistered = true;
        }

        // Reload the profile to pick up any changes to it.
        mModel.getAccountManager().loadProfile();
    }

    @Override
    public void onPause() {
        super.onPause();

        analyticsLogger.logAnalytics(SCREEN, false);

        // Dropping the cache makes the next real resume fetch the spec again.
        mCachedResponse = null;
        if (mBaseSubscriber.isRegistered) {
            BusProvider.bus.unregister(mBaseSubscriber);
            mBaseSubscriber.isRegistered = false;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back from the value list returns to the grid and consumes the event; in any other state
        // the host handles it.
        if (mState == STATE_SELECT_VALUE) {
            onResume();
            return true;
        }
        return false;
    }

    /**
     * Accepts only successful or cached profiles. If a dialog is open and a value and brand have
     * been chosen, it swaps that dialog for a fresh confirm dialog, which is how the e-mail prompt
     * moves on to the claim.
     */
    public void processProfileChanges(Profile profile) {
        CLog.d(TAG, "onProfileChanged: " + profile);
        if (profile.isSuccess || profile.isCached()) {
            mProfile = profile;
            if (mSelectedValueDialog != null && mChosenBrand != null && mChosenVT != null) {
                //Need to refresh RewardDialog or close it
                mSelectedValueDialog.dismiss();
                // The new dialog is stored again, so later resets and profile events can still
                // close it.
                mSelectedValueDialog = RewardsDialog.newInstance(this, mChosenVT, mChosenBrand);
                mSelectedValueDialog.show(mActivity.getSupportFragmentManager(), RewardsDialog.TAG);
            }
        }
    }

    /**
     * Shown when a claim request fails.
     */
    private void showGenericFailure() {
        mActivity.showDialog(0, R.string.appserver_error_code_8, true);
    }
}
