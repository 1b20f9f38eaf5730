/*
 * Adapts the shared "More" menu by overriding two of its hooks. One binds the menu items to the
 * more_list view through MoreAdapter, and the other picks each item's icon from its style.
 */
package com.talvario.sdkplayground;

import android.content.res.TypedArray;
import android.widget.ListView;

import com.talvario.drivewell.R;

import java.util.List;

/** Custom "More" menu. An icon is defined for PhoneDistraction.
 */
public class MoreFragment extends com.talvario.drivewell.app.MoreFragment {
    public MoreFragment() {
    }

    public static MoreFragment newInstance() {
        return new MoreFragment();
    }

    @Override
    public void setAdapter(List<MoreItem> moreItems) {
        ListView list = (ListView) mFragmentView.findViewById(R.id.more_list);
        MoreAdapter adp = new MoreAdapter(mActivity, R.layout.more_item, moreItems);
        list.setAdapter(adp);
    }

    @Override
    public int getIconForStyle(int style, TypedArray sa) {
        // The PhoneDistraction style gets ic_menu_distraction. Any other style takes the resource
        // at index 1 of the given typed array, or 0 when that attribute is unset.
        int result = R.style.PhoneDistraction == style ?
                R.drawable.ic_menu_distraction :
                sa.getResourceId(1, 0);
        return result;
    }
}
