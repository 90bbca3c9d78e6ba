/*
 * Shows group search results as rows with a checkbox inside a picker, and turns a row tap into a
 * check or uncheck request to PickManager. The search framework asks getItemViewType for a layout
 * id per row, onCreateViewHolder maps that id to either a checkable group holder or the shared
 * footer holder, and onBindViewHolder fills it. Each bind overwrites type, member count, portrait
 * and status from the cached GroupInfo when one exists, then builds the highlighted title and type
 * tag, and reads the group's current CheckStatus to draw the box. Paging goes through pageOffset,
 * advanced by changeOffset and zeroed by resetOffset.
 */
package cn.rongcloud.picker.search;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.contact.R;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.picker.organization.CheckStatus;
import cn.rongcloud.searchx.BackStackManager;
import cn.rongcloud.searchx.SearchManager;
import cn.rongcloud.searchx.modules.GroupSearchModule;
import cn.rongcloud.searchx.viewHolder.FootViewHolder;

import com.brivario.teamslib.config.CommonExtendDataUtil;

import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.SearchGroupInfo;
import io.rong.imkit.model.imenum.GroupType;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;

import java.util.List;

/**
 * 多选群组搜索模块
 */
public class CheckableGroupSearchModule extends GroupSearchModule {
    private static final String TAG = "CheckableGroupSearchModule";
    private Context context;

    @Override
    public void onInit(SearchManager searchManager, Context context) {
        super.onInit(searchManager, context);
        this.context = context;
        this.searchManager = searchManager;
    }

    @Override
    public int getItemViewType(SearchGroupInfo data, int position) {
        // Layout resource ids double as view types, so onCreateViewHolder can compare against the
        // same ids; position 0 and any position above 1 give the group row, and position 1 gives
        // the footer.
        int type = R.layout.rce_searchx_fragment_base_checkable_group_result_item;
        if (position == 0) {
            type = R.layout.rce_searchx_fragment_base_checkable_group_result_item;
        } else if (position == 1) {
            type = R.layout.rce_searchx_item_footview;
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView, int viewType, List keywords) {
        // Any other view type yields null, so the two ids checked here must stay in step with
        // those returned by getItemViewType.
        if (viewType == R.layout.rce_searchx_fragment_base_checkable_group_result_item) {
            return new CheckableGroupItemViewHolder(itemView);
        } else if (viewType == R.layout.rce_searchx_item_footview) {
            return new FootViewHolder(itemView, keywords);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, SearchGroupInfo data, boolean
            isExpend) {
        // A footer gets only the expanded flag, a group row gets the data, and any other holder
        // type is left as it is.
        if (holder instanceof FootViewHolder) {
            ((FootViewHolder) holder).update(isExpend);
        } else if (holder instanceof CheckableGroupItemViewHolder) {
            ((CheckableGroupItemViewHolder) holder).update(data);
        }
    }

    @Override
    public void onItemClick(Context activity, BackStackManager backStackManager, SearchGroupInfo data) {
        // This only forwards to the listener when one is set; with none set nothing happens here,
        // and checking is left to the holder's own click handler.
        if (onSearchResultItemClickListener != null) {
            onSearchResultItemClickListener.onResultItemClick(data);
        }
    }

    /**
     * 是否去做选中
     */
    protected boolean isToCheck(CheckStatus status) {
        // True means the next tap should check: UN_CHECKED, PART_CHECKED and PART_UNCHECKABLE all
        // ask to check, while CHECKED, UN_CHECKABLE or any other status gives false, which asks to
        // uncheck.
        return status == CheckStatus.PART_CHECKED || status == CheckStatus.PART_UNCHECKABLE || status == CheckStatus.UN_CHECKED;
    }

    @Override
    public int getItemCount(List datas) {
        // A null list counts as zero rows rather than failing.
        if (datas == null) return 0;
        return datas.size();
    }

    @Override
    public void changeOffset() {
        // Moves to the next page: with a pageSize of 20, successive calls give offsets 0, 20, 40,
        // and resetOffset goes back to the first page.
        pageOffset += pageSize;
    }

    @Override
    public void resetOffset() {
        pageOffset = 0;
    }

    /**
     * Row holder that keeps the bound group id and the CheckStatus read at bind time, so onClick
     * can choose between check and uncheck without another lookup.
     */
    protected class CheckableGroupItemViewHolder extends BaseCheckableResultItemViewHolder<SearchGroupInfo> implements View.OnClickListener {

        private TextView tvGroupType;
        private View view;
        private String id;
        private CheckStatus status;

        public CheckableGroupItemViewHolder(View itemView) {
            super(itemView, false);
            tvGroupType = itemView.findViewById(R.id.my_group_type);
            setItemView(tvGroupType);
            view = itemView;
            // The whole row is the click target; updateCheckBox turns clickability off for
            // statuses that must not be toggled.
            itemView.setOnClickListener(this);
        }

        @Override
        public void update(SearchGroupInfo data) {
            super.update(data);
            // 用缓存中的群信息补全搜索结果
            GroupInfo infoTemp = UserDataCacheManager.getInstance().getGroupInfo(data.getId());
            if (infoTemp != null) {
                // The cached type is stored by its enum ordinal, so whenever a cache entry exists,
                // the int passed to GroupType.valueOf below comes from this ordinal.
                data.setType(infoTemp.getType().ordinal());
                data.setMemberCnt(infoTemp.getMemberCnt());
                data.setGroupPortraitUrl(infoTemp.getPortraitUrl());
                data.setStatus(infoTemp.getGroupStatus().getValue());
                data.setGroupPortraitUrl(infoTemp.getPortraitUrl());
            }

            String portraitUrl = data.getGroupPortraitUrl();
            RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(portrait.getContext(), portraitUrl, portrait);

            String name;
            int matchStart;
            int matchEnd;

            if (TextUtils.isEmpty(data.getGroupName()) || data.getGroupNameMatchStart() < 0) {
                name = data.getGroupName();
                // With no usable name match the start stays as given, so the "> -1" checks below
                // show the plain name.
                matchStart = data.getGroupNameMatchStart();
                matchEnd = data.getGroupNameMatchEnd();
            } else {
                name = data.getGroupName();
                matchStart = data.getGroupNameMatchStart();
                matchEnd = data.getGroupNameMatchEnd();
            }
            //部门群组不显示成 1个成员
            GroupType groupType = GroupType.valueOf(data.getType());
            // Custom groups go through the member-count title logic below, while every other type
            // gets its title and an optional tag in the else branch.
            if (groupType != null && groupType == GroupType.CUSTOM) {
                // 群类型
                tvGroupType.setText(R.string.rce_group_tag_self);
                tvGroupType.setBackgroundResource(R.drawable.rce_tag_button_shape_self);
                tvGroupType.setTextColor(ContextCompat.getColor(tvGroupType.getContext(), R.color.color_tag_button_self));
                // The custom tag is styled and then hidden, so custom groups end up showing no
                // tag.
                tvGroupType.setVisibility(View.GONE);

                // Groups the filter does not exclude can show a member count: for a group named
                // Team with 5 members and a match at 0 to 2, the title becomes Team(5) with the
                // match highlighted, and because the count is appended after the name the match
                // range still points into the name.
                if (!CommonExtendDataUtil.getInstance().shouldGroupFilter(data.getId())) {
                    int memberCnt = data.getMemberCnt();
                    // A member count of zero is left out of the title.
                    if (memberCnt == 0) {
                        if (matchStart > -1) {
                            title.setTextAndStyle(name, matchStart, matchEnd);
                        } else {
                            title.setText(name);
                        }
                    } else {
                        if (matchStart > -1) {
                            title.setTextAndStyle(name + "(" + memberCnt + ")", matchStart, matchEnd);
                        } else {
                            // Without a match the plain name is shown, and the count is left off.
                            title.setText(name);
                        }
                    }
                } else {
                    title.setTextAndStyle(name, matchStart, matchEnd);
                }
            } else {
                if (matchStart > -1) {
                    title.setTextAndStyle(name, matchStart, matchEnd);
                } else {
                    title.setText(name);
                }
                // The tag is hidden first so that a recycled row from another group type does not
                // keep an old tag; only department, company and all groups turn it back on.
                this.tvGroupType.setVisibility(View.GONE);
                // 群类型
                if (GroupType.DEPARTMENT.equals(groupType)) {
                    tvGroupType.setVisibility(View.VISIBLE);
                    tvGroupType.setText(R.string.rce_group_tag_department);
                    tvGroupType.setBackgroundResource(R.drawable.rce_tag_button_shape_depart);
                    tvGroupType.setTextColor(ContextCompat.getColor(tvGroupType.getContext(), R.color.color_tag_button_depart));
                    tvGroupType.setVisibility(View.VISIBLE);
                } else if (GroupType.COMPANY.equals(groupType)) {
                    tvGroupType.setVisibility(View.VISIBLE);
                    tvGroupType.setText(R.string.rce_group_tag_company);
                    tvGroupType.setBackgroundResource(R.drawable.rce_tag_button_shape_depart);
                    tvGroupType.setTextColor(ContextCompat.getColor(tvGroupType.getContext(), R.color.color_tag_button_depart));
                    tvGroupType.setVisibility(View.VISIBLE);
                } else if (GroupType.ALL.equals(groupType)) {
                    tvGroupType.setVisibility(View.VISIBLE);
                    tvGroupType.setText(R.string.rce_group_tag_all);
                    tvGroupType.setBackgroundResource(R.drawable.rce_tag_button_shape_all);
                    tvGroupType.setTextColor(ContextCompat.getColor(tvGroupType.getContext(), R.color.color_tag_button_all));
                    tvGroupType.setVisibility(View.VISIBLE);
                }
            }
            checkBox.setVisibility(View.VISIBLE);
            id = data.getId();
            // The row's tag carries the id that onClick reads back.
            view.setTag(id);
            // The status is read fresh from PickManager on every bind and kept in the field, so
            // onClick decides based on the state the box was last drawn with.
            status = PickManager.getInstance().getGroupCheckStatus(id);
            updateCheckBox(status);
        }


        private void updateCheckBox(CheckStatus status) {
            // Clickability is reset on each draw because holders are recycled; only UN_CHECKABLE
            // and statuses not listed here leave the row untappable.
            view.setClickable(true);
            switch (status) {
                case CHECKED:
                    checkBox.setImageResource(R.drawable.comm_ic_checkbox_full);
                    break;
                case UN_CHECKED:
                    checkBox.setImageResource(R.drawable.comm_ic_checkbox_none);
                    break;
                case PART_CHECKED:
                    checkBox.setImageResource(R.drawable.comm_ic_checkbox_part_full);
                    break;
                case UN_CHECKABLE:
                    checkBox.setImageResource(R.drawable.comm_ic_checkbox_full_gray);
                    view.setClickable(false);
                    break;
                case PART_UNCHECKABLE:
                    checkBox.setImageResource(R.drawable.comm_ic_checkbox_part_gray);
                    break;
                default:
                    checkBox.setImageResource(R.drawable.comm_ic_checkbox_none);
                    view.setClickable(false);
            }
        }

        @Override
        public void onClick(View view) {
            String id = (String) view.getTag();
            // This uses the status stored at the last bind rather than a fresh lookup, so the next
            // tap goes the right way only if the row has been rebound after PickManager's state
            // changes.
            PickManager.getInstance().checkGroup(id, isToCheck(status));
        }
    }
}
