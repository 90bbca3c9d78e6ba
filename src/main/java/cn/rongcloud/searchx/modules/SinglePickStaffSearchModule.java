package cn.rongcloud.searchx.modules;

/**
 * Staff search of a single-pick screen: a tapped row is the pick (reported through the result
 * click listener), so rows offer no call icon.
 */
public class SinglePickStaffSearchModule extends StaffSearchModule {

    public SinglePickStaffSearchModule() {
        super();
        setCallIconVisible(false);
    }
}
