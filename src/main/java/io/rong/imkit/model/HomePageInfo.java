/*
 * Plain holder with public fields for a viewer, a respondent, a browseAuth flag and a seat
 * description; toString prints all four and quotes the strings.
 */
package io.rong.imkit.model;

public class HomePageInfo {
    public String viewer;
    public String respondent;
    public boolean browseAuth;
    public String seatDescr;

    @Override
    public String toString() {
        return "HomePageInfo{" +
                "viewer='" + viewer + '\'' +
                ", respondent='" + respondent + '\'' +
                ", browseAuth=" + browseAuth +
                ", seatDescr='" + seatDescr + '\'' +
                '}';
    }
}
