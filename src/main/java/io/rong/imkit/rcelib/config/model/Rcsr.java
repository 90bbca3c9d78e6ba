/*
 * Models speech-related settings read from JSON: the audio capture format, sample rate, channel
 * count and bit depth, plus a vendor name, an enable flag and the xunfei_appid value. Fields with
 * @SerializedName map to snake_case keys, while vendor and enable have no annotation and go by
 * their field names.
 */
package io.rong.imkit.rcelib.config.model;

import com.google.gson.annotations.SerializedName;

public class Rcsr {
    //语音设置
    @SerializedName("config_format")
    private String configFormat;//采样格式
    /**
     * The three numeric capture settings are int primitives. A key absent from the data leaves
     * them at 0 rather than null, so a missing rate looks the same as an explicit 0.
     */
    @SerializedName("config_rate")
    private int configRate;//采样率
    @SerializedName("config_channel")
    private int configChannel;//采样声道
    @SerializedName("config_bitdepth")
    private int configBitdepth;//采样精度

    //参数
    private String vendor;//供应商
    private boolean enable;//是否启动
    @SerializedName("xunfei_appid")
    private String xunfeiAppid;

    public String getConfigFormat() {
        return configFormat;
    }

    public void setConfigFormat(String configFormat) {
        this.configFormat = configFormat;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }


    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public int getConfigRate() {
        return configRate;
    }

    public void setConfigRate(int configRate) {
        this.configRate = configRate;
    }

    public int getConfigChannel() {
        return configChannel;
    }

    public void setConfigChannel(int configChannel) {
        this.configChannel = configChannel;
    }

    public String getXunfeiAppid() {
        return xunfeiAppid;
    }

    public void setXunfeiAppid(String xunfeiAppid) {
        this.xunfeiAppid = xunfeiAppid;
    }

    public int getConfigBitdepth() {
        return configBitdepth;
    }

    public void setConfigBitdepth(int configBitdepth) {
        this.configBitdepth = configBitdepth;
    }
}
