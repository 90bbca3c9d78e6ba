package cn.rongcloud.common.bean;

import java.io.Serializable;

/**
 * 资料页入口上展示的头饰或勋章图片。
 */
public class EntrancePendantsItemBean implements Serializable {
    private String imgUrl;

    public String getImgUrl() {
        return imgUrl;
    }
}
