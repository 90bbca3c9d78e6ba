package cn.rongcloud.common.bean;

/**
 * 扫描门禁 / 餐饮二维码（rce-app/oneQrCodeAccess/scan）的返回数据；调用方只转发和记录日志，不读取字段。
 */
public class ScanOneQrCodeVoInfo {
}
