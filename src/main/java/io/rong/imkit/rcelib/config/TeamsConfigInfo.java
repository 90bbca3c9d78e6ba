/*
 * Holds a second group of feature settings, each held in its own model object. Most fields start
 * with a default instance, and five getters also return a fresh default when their field has been
 * set to null. The VPN settings field can be read and written under two pairs of accessor names.
 */
package io.rong.imkit.rcelib.config;

import io.rong.imkit.rcelib.config.model.AppAiMinutesRemindConfig;
import io.rong.imkit.rcelib.config.model.AppClientAiConfig;
import io.rong.imkit.rcelib.config.model.AppClientScheduleConfig;
import io.rong.imkit.rcelib.config.model.AppPerformanceConfig;
import io.rong.imkit.rcelib.config.model.AppRobotConfig;
import io.rong.imkit.rcelib.config.model.CloudSearch;
import io.rong.imkit.rcelib.config.model.MessageReceiptConfig;
import io.rong.imkit.rcelib.config.model.PushReceiptConfig;
import io.rong.imkit.rcelib.config.model.SearchConfig;
import io.rong.imkit.rcelib.config.model.TeamsClientGuidance;
import io.rong.imkit.rcelib.config.model.VpnAddressConfig;

public class TeamsConfigInfo {

    /**
     * The only field without an initializer, so getApp_robot returns null until setApp_robot is
     * called. Every other field starts with a new default instance.
     */
    private AppRobotConfig app_robot;
    private TeamsClientGuidance client_guidance = new TeamsClientGuidance();
    private CloudSearch cloud_search = new CloudSearch();
    private SearchConfig client_search = new SearchConfig();
    private PushReceiptConfig android_receipt = new PushReceiptConfig();
    private MessageReceiptConfig client_receipt = new MessageReceiptConfig();
    private VpnAddressConfig client_snow_vpn = new VpnAddressConfig();
    private AppPerformanceConfig ios_performance = new AppPerformanceConfig();
    private AppClientScheduleConfig client_schedule = new AppClientScheduleConfig();
    private AppClientAiConfig clent_ai = new AppClientAiConfig();
    private AppAiMinutesRemindConfig schedule = new AppAiMinutesRemindConfig();

    /**
     * If the field was set to null, each call returns a new AppPerformanceConfig without storing
     * it. Changes to that object are lost. The same pattern applies to the four getters that
     * follow.
     */
    public AppPerformanceConfig getIos_performance() {
        return ios_performance==null?new AppPerformanceConfig():ios_performance;
    }

    public void setIos_performance(AppPerformanceConfig ios_performance) {
        this.ios_performance = ios_performance;
    }

    public TeamsClientGuidance getClient_guidance() {
        return client_guidance==null?new TeamsClientGuidance():client_guidance;
    }

    public void setClient_guidance(TeamsClientGuidance client_guidance) {
        this.client_guidance = client_guidance;
    }

    public CloudSearch getCloud_search() {
        return cloud_search==null?new CloudSearch():cloud_search;
    }

    public void setCloud_search(CloudSearch cloud_search) {
        this.cloud_search = cloud_search;
    }

    public SearchConfig getClient_search() {
        return client_search==null?new SearchConfig():client_search;
    }

    public void setClient_search(SearchConfig client_search) {
        this.client_search = client_search;
    }

    public PushReceiptConfig getAndroid_receipt() {
        return android_receipt==null?new PushReceiptConfig():android_receipt;
    }

    public void setAndroid_receipt(PushReceiptConfig android_receipt) {
        this.android_receipt = android_receipt;
    }

    /**
     * Has no null fallback, unlike the getters above. After setClient_receipt(null) this returns
     * null.
     */
    public MessageReceiptConfig getClient_receipt() {
        return client_receipt;
    }

    public void setClient_receipt(MessageReceiptConfig client_receipt) {
        this.client_receipt = client_receipt;
    }


    /**
     * Reads the client_snow_vpn field. This pair and getClient_snow_vpn/setClient_snow_vpn are two
     * names for one value, so a write through either setter is seen by both getters.
     */
    public VpnAddressConfig getAndroid_vpn_address() {
        return client_snow_vpn;
    }

    public void setAndroid_vpn_address(VpnAddressConfig vpn_address) {
        this.client_snow_vpn = vpn_address;
    }

    public AppRobotConfig getApp_robot() {
        return app_robot;
    }

    public void setApp_robot(AppRobotConfig app_robot) {
        this.app_robot = app_robot;
    }

    /**
     * Returns the same field as getAndroid_vpn_address, with no null fallback.
     */
    public VpnAddressConfig getClient_snow_vpn() {
        return client_snow_vpn;
    }

    public void setClient_snow_vpn(VpnAddressConfig client_snow_vpn) {
        this.client_snow_vpn = client_snow_vpn;
    }

    /**
     * This getter and the two below return their field as is. They start non-null from the
     * initializers, but become null if set to null.
     */
    public AppClientScheduleConfig getClient_schedule() {
        return client_schedule;
    }

    public void setClient_schedule(AppClientScheduleConfig client_schedule) {
        this.client_schedule = client_schedule;
    }

    public AppClientAiConfig getClent_ai() {
        return clent_ai;
    }

    public void setClent_ai(AppClientAiConfig clent_ai) {
        this.clent_ai = clent_ai;
    }

    public AppAiMinutesRemindConfig getSchedule() {
        return schedule;
    }

    public void setSchedule(AppAiMinutesRemindConfig schedule) {
        this.schedule = schedule;
    }
}
