/*
 * Groups staff search hits under one position name, keeping each staff object and its id in two
 * parallel lists that are filled together.
 */
package io.rong.imkit.model;

import java.util.ArrayList;

public class SearchPositionInfo {
    private String position;    //职位名称
    private int count;
    private int staffCount;
    private int positionMatchStart = -1;
    private int positionMatchEnd = -1;
    ArrayList<SearchStaffInfo> searchStaffInfos = new ArrayList<>();
    ArrayList<String> searchStaffIds = new ArrayList<>();


    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public int getPositionMatchStart() {
        return positionMatchStart;
    }

    public void setPositionMatchStart(int positionMatchStart) {
        this.positionMatchStart = positionMatchStart;
    }

    /**
     * Taken from the staff list size, not from the count field, so it grows by one with each
     * addSearchStaffInfos call. Example: after two adds it returns 2.
     */
    public int getCount() {
        return searchStaffInfos.size();
    }

    public int getPositionMatchEnd() {
        return positionMatchEnd;
    }

    public void setPositionMatchEnd(int positionMatchEnd) {
        this.positionMatchEnd = positionMatchEnd;
    }

    /**
     * Appends to both lists in one call, so index i in each refers to the same staff member; info
     * must be non-null, because getId is called on it.
     */
    public void addSearchStaffInfos(SearchStaffInfo info){
        searchStaffInfos.add(info);
        searchStaffIds.add(info.getId());
    }

    /**
     * Returns the live list; adding to it directly skips the id list and breaks the pairing.
     */
    public ArrayList<SearchStaffInfo> getSearchStaffInfos() {
        return searchStaffInfos;
    }

    public ArrayList<String> getSearchStaffIds() {
        return searchStaffIds;
    }

    public int getStaffCount() {
        return staffCount;
    }

    public void setStaffCount(int staffCount) {
        this.staffCount = staffCount;
    }
}
