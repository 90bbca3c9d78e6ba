/*
 * Holds a single private contract subject string with a getter and setter.
 */
package io.rong.imkit.model;

public class ContactCard {
    private String contractSubject;

    public String getContractSubject() {
        return contractSubject;
    }

    public void setContractSubject(String contractSubject) {
        this.contractSubject = contractSubject;
    }
}
