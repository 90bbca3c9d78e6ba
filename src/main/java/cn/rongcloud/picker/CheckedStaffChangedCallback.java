package cn.rongcloud.picker;

import java.util.List;

/**
 * Told the ids of the staff now checked.
 */
public interface CheckedStaffChangedCallback {
    void updateCheckedStaffIds(List<String> ids);
}
