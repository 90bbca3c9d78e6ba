package cn.rongcloud.contactx.portal;

/**
 * The "other companies" row of the contacts home was tapped.
 */
public interface OnOtherCompanyItemClickListener {
    void onOtherCompanyItemClick();
}
