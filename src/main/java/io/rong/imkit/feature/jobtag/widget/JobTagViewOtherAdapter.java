package io.rong.imkit.feature.jobtag.widget;

import io.rong.imkit.R;

import java.util.List;

/**
 * Read-only chips of a profile ("<status>;<name>" items, styled as JobTagViewConversationAdapter
 * styles them) in the profile's chip layout.
 */
public class JobTagViewOtherAdapter extends JobTagViewConversationAdapter {

    public JobTagViewOtherAdapter(List<String> data) {
        super(data);
    }

    @Override
    protected int getItemViewLayoutId() {
        return R.layout.adapter_item_jobtag_flexbox;
    }
}
