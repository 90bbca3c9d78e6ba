/*
 * Holds a single contract subject string behind a getter and setter; it is null until set.
 */
package cn.rongcloud.rce.lib.model;

public class ContactCard {
    private String contractSubject;

    public String getContractSubject() {
        return contractSubject;
    }

    public void setContractSubject(String contractSubject) {
        this.contractSubject = contractSubject;
    }
}
