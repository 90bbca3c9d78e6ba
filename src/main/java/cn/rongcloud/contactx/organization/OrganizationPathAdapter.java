/*
 * Backs a path of organization nodes shown as a list. Every entry but the last is enabled and
 * shows an arrow with blue text. The last entry, the current node, is disabled and shows
 * hint-coloured text with no arrow. setOrganizationNames swaps the list without refreshing the
 * view itself.
 */
package cn.rongcloud.contactx.organization;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.contact.R;

import java.util.List;

public class OrganizationPathAdapter extends BaseAdapter {
    /**
     * May be null until set; only getCount guards against that.
     */
    private List<OrganizationPathNode> organizationNames;

    public void setOrganizationNames(List<OrganizationPathNode> organizationNames) {
        this.organizationNames = organizationNames;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Reports that some entries are disabled, so the list consults isEnabled per position.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // With three nodes, positions 0 and 1 are clickable and position 2 is not.
        return position < organizationNames.size() - 1;
    }

    @Override
    public int getCount() {
        return organizationNames == null ? 0 : organizationNames.size();
    }

    @Override
    public Object getItem(int position) {
        return organizationNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflates and caches a holder only for a fresh view; recycled views reuse the holder
        // stored in their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rce_contactx_organization_path_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.update(position);
        return convertView;
    }

    private class ViewHolder {

        private TextView textView;

        private ImageView indicator;

        public ViewHolder(View itemView) {
            textView = itemView.findViewById(R.id.organization_name);
            indicator = itemView.findViewById(R.id.indicatorArrow);
        }

        public void update(int position) {
            textView.setText(organizationNames.get(position).getName());

            // The last position marks the current node, so its arrow is hidden and its text is
            // dimmed.
            if (position == organizationNames.size() - 1) {
                indicator.setVisibility(View.GONE);
                textView.setTextColor(textView.getResources().getColor(R.color.rce_change_text_hint));
            } else {
                indicator.setVisibility(View.VISIBLE);
                textView.setTextColor(textView.getResources().getColor(R.color.rce_change_text_blue));
            }
        }
    }
}
