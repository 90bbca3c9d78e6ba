package cn.rongcloud.contactx.portal;

/**
 * The star-contacts header was tapped; expand is the state it asks for.
 */
public interface OnStarContactCategoryItemClickListener {
    void onStarContactCategoryItemClick(boolean expand);
}
