/*
 * Shows the screen that follows a successful tag link. Its two buttons lead to the dashboard or
 * the vehicles screen, and back also goes to the dashboard. A WebView shows an image from
 * marketing material or from a local resource. On each resume it asks for an immediate vehicles
 * refresh and logs the screen as open, and onPause logs it as closed.
 */
package com.talvario.drivewell.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.Delay;

public class LinkTagSuccessFragment extends DwFragment {
	public static final String TAG = "LinkTagSuccessFragment";

	public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDw.LINK_TAG_SUCCESS;

	public static LinkTagSuccessFragment newInstance() {
		LinkTagSuccessFragment fragment = new LinkTagSuccessFragment();

        CLog.v(TAG, "LinkTagSuccessFragment newInstance");

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_link_tag_success;
        mTitleResId = R.string.menu_link_tag;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mFragmentView.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                mActivity.showFragment("DashboardFragment");
			}
		});

		mFragmentView.findViewById(R.id.another).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                mActivity.showFragment("VehiclesFragment");
			}
		});

        displaySuccessImage();

		// Runs after the listeners and image are set up, so an override sees the finished view.
		adjustUI();
	}

	public void adjustUI()
	{
	    // No adjustments by default.
    }

    /**
     * Sets the background from a color resource, then loads the marketing URL unless
     * useLocalTagLinkingImage is true.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void displaySuccessImage() {
        WebView tagLinkingImage = mFragmentView.findViewById(R.id.link_tag_success);
        int backgroundGifColor = mActivity.getResources().getColor(R.color.tag_link_success_image_bg);
        tagLinkingImage.setBackgroundColor(backgroundGifColor);
        boolean showLocalImage = getResources().getBoolean(R.bool.useLocalTagLinkingImage);
        if(!showLocalImage) {
            //Shows the gif/resource that has been linked from MM.
            MarketingMaterial mm = mMarketing.resolve("TAG_INSTALLATION_GIF_LINK");
            // If material or its URL is missing, only an error is logged and the WebView keeps its
            // coloured background.
            if (mm != null && mm.url != null) {
                tagLinkingImage.loadUrl(mm.url);
            } else {
                CLog.e(TAG, "Missing TAG_INSTALLATION_GIF_LINK");
            }
        } else {
            Context context = getContext();
            // Without a context, the local branch stops here and the coloured background stays.
            if (context == null) {
                return;
            }
            String localResourceBastUrl = context.getResources().getString(R.string.activation_tag_image_location);
            //Use the local image resource.
            String localTaglinkingImage = context.getResources().getString(R.string.link_tag_image_url);
            // Same wrapper as on the scan screen: the image path resolves against the base URL,
            // and the background becomes transparent.
            String localGIFHTML = "<html><center><img src=\"" + localTaglinkingImage + "\"></html>";
            tagLinkingImage.setBackgroundColor(0x00000000);
            tagLinkingImage.loadDataWithBaseURL(localResourceBastUrl, localGIFHTML, "text/html", "utf-8", "");
        }
    }

    /**
     * Back goes to the dashboard, like the primary button, and returns true after doing so.
     */
    @Override
	public boolean onBackPressed()
	{
		CLog.v(TAG, "onBackPressed");
        mActivity.showFragment("DashboardFragment");
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pulls vehicles with no delay and a null second argument each time the screen resumes.
		mModel.getVehicleTagsManager().pullVehicles(Delay.NONE,null);  // refresh vehicles
		analyticsLogger.logAnalytics(SCREEN, true);
	}

	@Override
	public void onPause() {
		super.onPause();
		analyticsLogger.logAnalytics(SCREEN, false);
	}

}
