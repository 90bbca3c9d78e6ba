package cn.rongcloud.widget;

import android.view.View;
import android.widget.AdapterView;

import cn.rongcloud.common.util.KeyBoardUtil;

/**
 * 防止重复点击  在指定时间内不执行
 */
public interface NoDoubleItemClickListener extends AdapterView.OnItemClickListener {

    /**
     * 对于列表item点击事件 不要同时点击同一条数据
     * @param parent parent
     * @param view view
     * @param position position
     * @param id id
     */
    @Override
    default void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The key is the row view's id, not the position. Rows inflated from one layout share it,
        // so a quick tap on a different row is also dropped.
        if (KeyBoardUtil.isFastDoubleClick("" + view.getId())) {
            return;
        }
        onNoDoubleItemClick(parent, view, position, id);
    }

    /**
     * 列表item点击事件 单位时间内item只会有一个处理 在此重写
     * @param parent parent
     * @param view view
     * @param position position
     * @param id id
     */
     void onNoDoubleItemClick(AdapterView<?> parent, View view, int position, long id);
}
