package cn.rongcloud.contactx.common;

/**
 * A sub-company row was tapped, to open its level.
 */
public interface OnSubCompanyItemClickListener {
    void onSubCompanyItemClick(String subCompanyId, String subCompanyName);
}
