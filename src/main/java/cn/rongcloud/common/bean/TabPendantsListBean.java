package cn.rongcloud.common.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 一个分类下的头饰或勋章（分类 1 为组织，2 为活动）。
 */
public class TabPendantsListBean implements Serializable {
    private int categoryId;
    private String categoryName;
    private List<TabPendantsItemBean> list;

    public int getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public List<TabPendantsItemBean> getList() {
        return list;
    }
}
