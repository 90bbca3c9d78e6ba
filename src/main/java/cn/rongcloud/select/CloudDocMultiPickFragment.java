/*
 * Cloud document pick fragment set up for selecting several documents.
 */
package cn.rongcloud.select;

public class CloudDocMultiPickFragment extends BaseCloudDocPickFragment {
    @Override
    public boolean isMulti() {
        return true;
    }
}
