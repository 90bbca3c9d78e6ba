package cn.rongcloud.picker;

/**
 * The check box of a sub-company row of a picker was tapped. checked is the state the tap asks
 * for; position is the row's adapter position.
 */
public interface OnCheckSubCompanyItemListener {
    void onCheckSubCompany(String subCompanyId, boolean checked, int position);
}
