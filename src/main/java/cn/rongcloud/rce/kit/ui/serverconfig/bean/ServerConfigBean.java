package cn.rongcloud.rce.kit.ui.serverconfig.bean;

/**
 * One server address in the saved list of the server-address screen: the address, whether it is
 * the one in use, and when it was added (ms; newer first in the list). Kept as JSON.
 */
public class ServerConfigBean {

    private String address;
    private boolean check;
    private long addressAddTemp;

    public String getAddress() {
        return address;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public long getAddressAddTemp() {
        return addressAddTemp;
    }
}
