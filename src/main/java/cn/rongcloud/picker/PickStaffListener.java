/*
 * Callback contract through which pick events and over-limit notices reach the host.
 */
package cn.rongcloud.picker;

import java.util.List;

public interface PickStaffListener {

    void onPickStaff(List<String> isChecked,boolean checked);
    void onPickGroup(List<String> isChecked,boolean checked);
    void onPickOrgnization(List<String> isChecked,boolean checked);

    void onPickStaffOverMaxLimit(int max);
}
