package com.talvario.drivewell.app;

import com.talvario.drivewell.R;
import com.talvario.sdk.TagStatusManager;
import com.talvario.sdk.types.TagSummary;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Diagnostics of the user's Bluetooth tags: connection, versions, battery and counters.
 */
public class TagDiagnosticsFragment extends DwRxFragment {
    public static final String TAG = "TagDiagnosticsFragment";

    public static DwFragment newInstance() {
        return new TagDiagnosticsFragment();
    }

    public TagDiagnosticsFragment() {
        mLayoutResId = R.layout.screen_list;
        mTitleResId = R.string.tag_diagnostics_title;
    }

    @Override
    public void configureUI() {
        DateFormat format = DateFormat.getDateTimeInstance();
        List<String> rows = new ArrayList<>();
        List<TagSummary> summaries = TagStatusManager.get(mActivity).getTagSummaryList();
        if (summaries != null) {
            for (TagSummary s : summaries) {
                rows.add(getString(R.string.tag_diagnostics_row, s.mac,
                        getString(s.isConnected ? R.string.tag_connected : R.string.tag_not_connected),
                        String.valueOf(s.hardwareVersion), String.valueOf(s.firmwareVersion), s.batteryLevel,
                        s.lastConnectionTs > 0 ? format.format(new Date(s.lastConnectionTs)) : "-",
                        s.tripCount, s.tagConnectionCount, s.phoneConnectionCount));
            }
        }
        showRows(rows);
    }
}
