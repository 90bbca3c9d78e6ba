package cn.rongcloud.picker.organization;

/**
 * Check state of a row in a picker. PART_* are for a department, a position or a member set of
 * which only some members are checked (PART_CHECKED) or uncheckable (PART_UNCHECKABLE).
 * UN_CHECKABLE rows are shown checked and greyed (picked before, or fixed by the caller);
 * DISABLED rows cannot be picked at all.
 */
public enum CheckStatus {
    CHECKED,
    UN_CHECKED,
    PART_CHECKED,
    PART_UNCHECKABLE,
    UN_CHECKABLE,
    DISABLED
}
