/*
 * Holds one portal address string, set by the constructor and replaceable through the setter.
 */
package com.quavetia.vpnclient.sdk.appsdk;

public class SpaAuthResponse {
    public SpaAuthResponse(String value){
        portalAddress=value;
    }

    private String portalAddress;

    public String getPortalAddress(){
        return portalAddress;
    }

    public void setPortalAddress(String portalAddress){
        this.portalAddress=portalAddress;
    }


}
