package cn.rongcloud.contactx.common;

/**
 * A company header of the contacts list was tapped; expand is the state it asks for.
 */
public interface OnCompanyCategoryItemClickListener {
    void onCompanyCategoryItemClick(String companyId, boolean expand);
}
