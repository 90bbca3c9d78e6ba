package cn.rongcloud.picker;

/**
 * A department row of a picker was tapped. checked is the state the tap asks for; position is the
 * row's adapter position.
 */
public interface OnCheckDepartItemListener {
    void onCheckDepart(String departId, boolean checked, int position);
}
