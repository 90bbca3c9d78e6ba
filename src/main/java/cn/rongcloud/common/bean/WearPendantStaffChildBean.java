package cn.rongcloud.common.bean;

import java.io.Serializable;

/**
 * 员工当前佩戴的头饰；没有佩戴时为空。
 */
public class WearPendantStaffChildBean implements Serializable {
    private String imgUrl;

    public String getImgUrl() {
        return imgUrl;
    }
}
