/*
 * Holds one organization search hit: its name with a match span, id, portrait, counts, type and a
 * path list, all set through setters with no logic linking the fields.
 */
package io.rong.imkit.model;

import java.util.List;

public class SearchOrganizationInfo {
    private String name;
    /**
     * Unlike the other search models, these bounds default to 0 rather than -1, so an unset span
     * reads the same as a match at the first character.
     */
    private int nameMatchStart;
    private int nameMatchEnd;
    private String id;
    private int count;       //该组织人员数量
    private String portraitUrl;
    private String namePinYinFull;
    private OrganizationType organizationType;
    private int excutiveCount;       //公司法人数量
    /**
     * Left null until setPath is called; the getter returns the stored list itself, so changes
     * made through it affect this object.
     */
    private List<OrganizationPathInfo> path;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getNameMatchStart() {
        return nameMatchStart;
    }

    public void setNameMatchStart(int nameMatchStart) {
        this.nameMatchStart = nameMatchStart;
    }

    public int getNameMatchEnd() {
        return nameMatchEnd;
    }

    public void setNameMatchEnd(int nameMatchEnd) {
        this.nameMatchEnd = nameMatchEnd;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }


    public String getNamePinYinFull() {
        return namePinYinFull;
    }

    public void setNamePinYinFull(String namePinYinFull) {
        this.namePinYinFull = namePinYinFull;
    }

    public OrganizationType getOrganizationType() {
        return organizationType;
    }

    public void setOrganizationType(OrganizationType organizationType) {
        this.organizationType = organizationType;
    }

    public int getExcutiveCount() {
        return excutiveCount;
    }

    public void setExcutiveCount(int excutiveCount) {
        this.excutiveCount = excutiveCount;
    }

    public List<OrganizationPathInfo> getPath() {
        return path;
    }

    public void setPath(List<OrganizationPathInfo> path) {
        this.path = path;
    }
}
