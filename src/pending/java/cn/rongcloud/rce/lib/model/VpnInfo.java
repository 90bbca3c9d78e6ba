package cn.rongcloud.rce.lib.model;

public class VpnInfo {
    public String resetWarn;        // 重置邮件是否成功发送

    public String status;           // 0:普通发送成功  1:发送成功,但无公有云地址  2:增量发送成功  3:没有需要同步的数据变更
                                    //其他:发送失败

    public String vpnState;         //vpn是否被禁用（空字符串表示没禁用）

    public String serial;          //允许用户USB Key登陆时传递，非USB Key登陆可不传。

    public String tokenValue;      //token密码（字符串长度目前为4-16位)
                                    //用户登录时，输入vpn+动态token密码（输入formatedPin+token密码，该字符串长度目前为12-24位）进行登录操作
}
