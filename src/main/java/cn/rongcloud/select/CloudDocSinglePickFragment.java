/*
 * Cloud document pick fragment set up for selecting only one document.
 */
package cn.rongcloud.select;

public class CloudDocSinglePickFragment extends BaseCloudDocPickFragment {

    @Override
    public boolean isMulti() {
        return false;
    }
}
