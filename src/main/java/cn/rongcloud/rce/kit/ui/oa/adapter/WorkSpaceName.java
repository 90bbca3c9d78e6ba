/*
 * Fixed catalogue of workspace entries, each pairing a drawable resource with a display label. The
 * fields carry the same icon and label pair that WorkSpaceItem holds for one tile.
 */
package cn.rongcloud.rce.kit.ui.oa.adapter;

import cn.rongcloud.rce.kit.R;

/** 工作台数据对应的名字 */
public enum WorkSpaceName {
    WEEK(R.drawable.rce_ic_workspace_week, "周报"),
    APPROVAL(R.drawable.rce_ic_workspace_approval, "发起申请"),
    OKR(R.drawable.rce_ic_workspace_okr, "OKR"),
    INNER(R.drawable.rce_ic_workspace_inner, "内推"),
    SAFETY(R.drawable.rce_ic_workspace_safety, "信息安全"),
    BILL(R.drawable.rce_ic_workspace_bill, "开票信息"),
    RULES(R.drawable.rce_ic_workspace_rules, "规章制度"),
    STUDY(R.drawable.rce_ic_workspace_study, "学习平台"),
    SERVICE_PHONE(R.drawable.rce_ic_workspace_service_phone, "服务热线"),
    VPN(R.drawable.rce_ic_workspace_vpn, "VPN"),
    COMM_SERVICE(R.drawable.rce_ic_workspace_comm_service, "公共服务"),
    CYCLE(R.drawable.rce_ic_workspace_cycle, "绩效考核");

    public final String nameText;
    public final int iconResourceId;

    /**
     * The icon comes first and the label second, the reverse of the field declaration order.
     */
    WorkSpaceName(int iconResourceId, String nameText) {
        this.nameText = nameText;
        this.iconResourceId = iconResourceId;
    }

}
