/*
 * Feeds a list of ButtonInfo rows to a RecyclerView and draws each row as a CheckedTextView whose
 * check mark and text colour follow the row's isChecked flag. The selection lives on the
 * ButtonInfo objects themselves. The constructors and setters pass a single item or a list to one
 * of the resetList overloads. Those rewrite isChecked across the current data by comparing value
 * strings and then refresh every row, so bindData only reads the flags.
 */
package com.brivario.schedule.widget;

import android.text.TextUtils;
import android.widget.CheckedTextView;

import com.brivario.schedule.R;
import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BottomMenuAdapter extends BaseRecyclerAdapter<ButtonInfo> {


    private ButtonInfo selectedItem;
    private List<ButtonInfo> selectedItems;


    public BottomMenuAdapter(Collection<ButtonInfo> data, ButtonInfo selectedItem) {
        super(data);
        this.selectedItem = selectedItem;
        resetList(selectedItem);
    }

    public BottomMenuAdapter(Collection<ButtonInfo> data, List<ButtonInfo> selectedItems) {
        super(data);
        this.selectedItems = selectedItems;
        resetList(selectedItems);
    }


    public BottomMenuAdapter(Collection<ButtonInfo> data) {
        super(data);
    }

    public void setSelectedItem(ButtonInfo selectedItem) {
        this.selectedItem = selectedItem;
        resetList(selectedItem);
    }

    public void setSelectedItems(List<ButtonInfo> selectedItems) {
        this.selectedItems = selectedItems;
        resetList(selectedItems);
    }

    /**
     * 根据最新的选中状态，刷新列表
     */
    private void resetList(ButtonInfo selectedItem) {
        // selectedItem must be non-null. With a non-empty value, only rows with an equal value end
        // up checked: value "2" over rows "1", "2", "3" checks just the second row. Otherwise
        // every row is cleared and only the first row is compared.
        List<ButtonInfo> datas = getData();
        // An empty data list returns at once and skips the refresh.
        if (datas.size() == 0) {
            return;
        }
        if(!TextUtils.isEmpty(selectedItem.value)){
            for(ButtonInfo bi:datas){
                bi.isChecked = (TextUtils.equals(selectedItem.value,bi.value));
            }
        } else {
            for (ButtonInfo bi : datas) {
                bi.isChecked = false;
            }
            ButtonInfo buttonInfo = datas.get(0);
            buttonInfo.isChecked = (TextUtils.equals(selectedItem.value, buttonInfo.value));
        }

        notifyDataSetChanged();
    }

    /**
     * 勾选 value 与选中项相同的列表项，并刷新列表
     */
    private void resetList(List<ButtonInfo> selectedItems){
        List<ButtonInfo> datas = getData();
        if (datas.size() == 0) {
            return;
        }
        // This overload only ever sets flags to true, so rows whose value is missing from
        // selectedItems keep their previous isChecked. An empty list changes nothing but still
        // refreshes. selectedItems must be non-null.
        if(selectedItems.size()>0){

            // The values are gathered first so that each row needs just one contains lookup.
            List<String> selectedValue = new ArrayList<>();
            for (ButtonInfo button : selectedItems) {
                selectedValue.add(button.value);
            }
            for (ButtonInfo button : datas) {
                if (selectedValue.contains(button.value)) {
                    button.isChecked = true;
                }
            }
        }
        notifyDataSetChanged();
    }



    /**
     * 获取item布局
     */
    @Override
    protected int getItemLayoutId(int position) {
        return R.layout.rce_adapter_schedule_bottom_text_menu_dialog;
    }


    /**
     * 绑定数据
     */
    @Override
    protected void bindData(RecyclerViewHolder holder, int position, ButtonInfo itemData) {
        CheckedTextView ctv = holder.getView(R.id.ctv_text);
        //刷新列表时，设置最新的选中状态
        ctv.setChecked(itemData.isChecked);
        ctv.setText(itemData.label);

        // The colour is set on every bind, blue when checked and black otherwise, because a
        // recycled view would otherwise keep the colour of the row it showed before.
        if (itemData.isChecked){
            ctv.setTextColor(holder.getContext().getResources().getColor(R.color.rce_change_text_blue));
        } else {
            ctv.setTextColor(holder.getContext().getResources().getColor(R.color.rce_change_text_black));
        }
    }


}
