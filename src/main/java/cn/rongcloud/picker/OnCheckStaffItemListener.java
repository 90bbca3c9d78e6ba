package cn.rongcloud.picker;

/**
 * A staff row of a picker was tapped. checked is the state the tap asks for; position is the
 * row's adapter position.
 */
public interface OnCheckStaffItemListener {
    void onCheckStaff(String staffId, boolean checked, int position);
}
