/*
 * Shows a contact screen that is one of two things: a support page rendered as HTML from marketing
 * materials, or a text form that mails the user's message to support. onCreate picks the layout,
 * title and analytics screens from the feedback-source argument and from whether a support page
 * with HTML exists. onActivityCreated then fills the web view or wires up the form. While the form
 * is in use, keyboard state is tracked in editTextFocused and mirrored on the menu's send item,
 * which switches between a done icon and a send icon. Sending posts the body and the account email
 * to the support endpoint, then shows a success dialog that leaves the screen.
 */
package com.talvario.drivewell.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.types.FeedbackSource;
import com.talvario.drivewell.types.MarketingMaterial;
import com.talvario.drivewell.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.widgets.DwWebView;
import com.talvario.drivewell.widgets.PreImeEditText;
import com.talvario.sdk.CLog;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.types.EmailSupportRequest;
import com.talvario.sdk.types.EmailSupportResponse;

import com.squareup.otto.Subscribe;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class ContactUsByEmailFragment extends DwFragment {

    public static final String TAG = "ContactUsByEmailFragment";
    public static final String ARG_SOURCE = "source";

    /**
     * Resolved again in onActivityCreated and read by showsSupportPage, which the resume, pause
     * and menu methods use to tell page mode from form mode.
     */
    public MarketingMaterial mSupportPage;
    public AppAnalyticsScreenDw actionAnalyticsEvent;
    public AppAnalyticsScreenDw viewAnalyticsEvent;

    /**
     * Assigned only in form mode with sending enabled. The send menu item is inflated only under
     * the same conditions, so the send handler reads this field only once it is set.
     */
    public PreImeEditText emailBodyTextView;
    public MenuItem sendDoneItem;
    /**
     * True while the keyboard is taken to be up; it decides whether pressing the menu item hides
     * the keyboard or sends.
     */
    public boolean editTextFocused = false;
	/**
	 * Read from a boolean resource in onCreate; when false, the form gets no listeners and no send
	 * item.
	 */
	public boolean isSendingEnabled = true;

    public static ContactUsByEmailFragment newInstance(FeedbackSource source) {
        ContactUsByEmailFragment f = new ContactUsByEmailFragment();
        Bundle args = new Bundle();
		args.putSerializable(ARG_SOURCE, source);
        f.setArguments(args);
        CLog.v(TAG, "ContactUsByEmailFragment newInstance");
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMarketing = MarketingMaterialsManager.get(mActivity);
        MarketingMaterial supportPage = mMarketing.resolve("SUPPORT_PAGE");

        mTitleResId = R.string.menu_contact_us;

		FeedbackSource source = (FeedbackSource) getArguments().get(ARG_SOURCE);

		// A feedback-popup source takes precedence over the support page and also changes the
		// title to send feedback. Otherwise, a missing page or one with empty HTML gives the email
		// form, and a page with HTML gives the support-page layout with no analytics screens set.
		if (FeedbackSource.FEEDBACK_POPUP.equals(source)) {
			mLayoutResId = R.layout.fragment_contact_us_from_feedback_popup;
			mTitleResId = R.string.menu_send_feedback;
			viewAnalyticsEvent = AppAnalyticsScreenDw.CONTACT_US_FEEDBACK;
			actionAnalyticsEvent = AppAnalyticsScreenDw.CONTACT_US_FEEDBACK_SEND;
		}
		else if( supportPage == null || TextUtils.isEmpty(supportPage.html)) {
            mLayoutResId = R.layout.fragment_contact_us_by_email;
            viewAnalyticsEvent = AppAnalyticsScreenDw.CONTACT_US_HELP;
            actionAnalyticsEvent = AppAnalyticsScreenDw.CONTACT_US_HELP_SEND;

        } else {
            mLayoutResId = R.layout.fragment_support_page;
        }
        isSendingEnabled = getResources().getBoolean(R.bool.contactUsByEmailEnabled);

	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mSupportPage = MarketingMaterialsManager.get(getActivity()).resolve("SUPPORT_PAGE");
        // Decided from the freshly resolved page; the HTML is loaded with an empty base URL as
        // UTF-8 text.
        if (showsSupportPage()) {
            DwWebView supportPageHeader = (DwWebView)mFragmentView.findViewById(R.id.supportPageHeader);
            supportPageHeader.loadDataWithBaseURL("", mSupportPage.html, "text/html", "utf-8", null);
        }else{
			if (!isSendingEnabled) return;
            emailBodyTextView = mFragmentView.findViewById(R.id.contactUsEmailEditText);
            emailBodyTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            emailBodyTextView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch on the field is taken as the keyboard opening; returning false
                    // lets the field still handle the touch normally.
                    isKeyboardVisible(true);
                    return false;
                }
            });
            emailBodyTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the done action marks the keyboard hidden; returning false keeps the
                    // editor's default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        isKeyboardVisible(false);
                    }
                    return false;
                }
            });
            emailBodyTextView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    return false;
                }
            });

            ViewGroup ll = mFragmentView.findViewById(R.id.contactUsEmailLayout);
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSoftKeyboard();
                    isKeyboardVisible(false);
                }
            });
        }
    }

    @Subscribe public void onBackPressed(KeyEvent event) {
        isKeyboardVisible(false);
    }

    /**
     * sets up layout dependent on if keyboard is visible
     *
     * @param isVisible Keyboard is visible or not
     */
    private void isKeyboardVisible(boolean isVisible) {
        if (isVisible) {
            CLog.v(TAG, "Keyboard detected");
            editTextFocused = true;
            // The menu item exists only after onPrepareOptionsMenu, so calls before that update
            // only the flag.
            if (sendDoneItem != null) {
                sendDoneItem.setIcon(R.drawable.ic_done_24dp);
            }
        } else {
            CLog.v(TAG, "Keyboard hidden");
            editTextFocused = false;
            if (sendDoneItem != null) {
                sendDoneItem.setIcon(R.drawable.ic_send_24dp);
            }

        }
    }

    // the support page's html replaces the email form; a page with no html leaves the form
    private boolean showsSupportPage() {
        return mSupportPage != null && !TextUtils.isEmpty(mSupportPage.html);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!showsSupportPage()) {
            isKeyboardVisible(false);
        }
        if(viewAnalyticsEvent != null) analyticsLogger.logAnalytics(viewAnalyticsEvent,true);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!showsSupportPage()) {
            hideSoftKeyboard();
        }
		if(viewAnalyticsEvent != null) analyticsLogger.logAnalytics(viewAnalyticsEvent,false);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        CLog.v(super.TAG, "onCreateOptionsMenu");
        // The menu is cleared first so no earlier items remain; page mode and disabled sending
        // both leave it empty.
        menu.clear();

        if (showsSupportPage()) {
            return;
        }
		if (!isSendingEnabled) return;
        // The send item is added only if the field accepts input, since an input type of 0 means
        // the field is not editable.
        if (emailBodyTextView.getInputType() != 0) {
            inflater.inflate(R.menu.menu_send_message, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (!showsSupportPage()) {
            // Looked up on each prepare so the icon changes act on the current menu; it stays null
            // if the item was not inflated.
            sendDoneItem = menu.findItem(R.id.menu_send_message);
        }
    }

    /**
     * Called from the request's onNext; pressing OK pops the back stack to leave the screen.
     */
    public void onEmailSupportResponse(EmailSupportResponse emailSupportResponse) {
        CLog.v(TAG, "onEmailSupportResponse " + emailSupportResponse);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder
                .setTitle(R.string.supportEmailSuccessTitle)
                .setMessage(R.string.supportEmailSuccessBody)
                .setPositiveButton(R.string.OK, (dialogInterface, i) -> mActivity.popBackStack(false));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_send_message) {
            // While editing, the first press only closes the keyboard, matching the done icon; a
            // second press sends.
            if (editTextFocused) {
                hideSoftKeyboard();
                isKeyboardVisible(false);
            } else if (emailBodyTextView.getText().length() > 0) {
                if(actionAnalyticsEvent != null) analyticsLogger.logEvent(actionAnalyticsEvent);
                String msgBody = emailBodyTextView.getText().toString();
				// When the fragment was opened with a source, the source is appended after a blank
				// line. Example: a body of Hi becomes Hi, a space, two newlines, then source= and
				// the source's string form.
				FeedbackSource source = (FeedbackSource) getArguments().get(ARG_SOURCE);
				if (source != null) {
					msgBody = msgBody + " \n\nsource=" + source;
				}
                EmailSupportRequest emailSupportRequest = new EmailSupportRequest(msgBody, mModel.getAccountManager().getUserEmail());
                // Success shows the confirmation dialog. Errors show a dialog built by
                // ErrorCodeToErrorMessage from the app-server error-code strings.
                PassThruRequester.get(mActivity).post("/mobile/v3/email_support", emailSupportRequest, EmailSupportRequest.class, EmailSupportResponse.class, new Observer<EmailSupportResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(EmailSupportResponse emailSupportResponse) {
                        onEmailSupportResponse(emailSupportResponse);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorCodeToErrorMessage.showErrorInDialog(mActivity, e, TAG, R.array.appserver_error_code_strings,
                                R.string.ok, R.string.sorry, R.string.network_error_body);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
            } else {
                // An empty body sends nothing and only shows a warning toast.
                Toast.makeText(mActivity, getString(R.string.contactUsByEmailNoMessageWarning), Toast.LENGTH_SHORT).show();
            }
        }

        switch (item.getItemId()) {
        }

        return false;
    }
}
