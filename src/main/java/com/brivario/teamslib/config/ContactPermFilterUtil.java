/*
 * Decides whether an organization node is visible in the contact list, in contact search and in
 * staff detail. It builds each member's full id path and matches it against whitelist and
 * blacklist paths from UniformAuth. A node is visible when at least one member path is related to
 * a whitelist entry and none falls under a blacklist entry. An empty whitelist hides everything,
 * so when a pair of lists is unconfigured the current user's own company path is added as a
 * default. The four lists are public static fields that updateContactPermissionConfig replaces;
 * the singleton constructor runs it once.
 */
package com.brivario.teamslib.config;

import android.text.TextUtils;

import io.rong.imkit.model.OrganizationMemberInfoBasic;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.OrganizationTask;

import java.util.LinkedList;
import java.util.List;

public class ContactPermFilterUtil {

    public static List<String> contactWhiteList = new LinkedList<>();
    public static List<String> contactBlackList = new LinkedList<>();
    public static List<String> searchContactWhiteList = new LinkedList<>();
    public static List<String> searchContactBlackList = new LinkedList<>();

    private static class Instance{
        private static ContactPermFilterUtil mIns = new ContactPermFilterUtil();
    }

    /**
     * 单例获取
     */
    public static ContactPermFilterUtil getInstance() {
        return ContactPermFilterUtil.Instance.mIns;
    }

    private ContactPermFilterUtil(){
        updateContactPermissionConfig();
    }

    public void updateContactPermissionConfig(){
        // add is called on these returned lists below, so they must be non-null and accept
        // additions.
        contactWhiteList = UniformAuth.getInstance().getContactWhite();
        contactBlackList = UniformAuth.getInstance().getContactBlack();
        searchContactWhiteList = UniformAuth.getInstance().getSearchContactWhite();
        searchContactBlackList = UniformAuth.getInstance().getSearchContactBlack();

        // A default is added for a pair only when both its whitelist and its blacklist are empty.
        boolean contactEmpty = contactWhiteList.size() == 0 && contactBlackList.size() == 0;
        boolean searchContactEmpty = searchContactWhiteList.size() == 0 && searchContactBlackList.size() == 0;

        if (contactEmpty || searchContactEmpty) {
            StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
            if (staffInfo != null){
                String companyId = staffInfo.getCompanyId();
                String departPath = staffInfo.getDepartPath();
                // Example: companyId "c1" and departPath "d1;;;d2" give "c1/d1/d2". An empty
                // departPath is kept as it is, which yields "c1/".
                String path = TextUtils.isEmpty(departPath) ? departPath : departPath.replace(";;;","/");
                String allPath = companyId + "/" + path;
                if (contactEmpty) {
                    contactWhiteList.add(allPath);
                }

                if (searchContactEmpty) {
                    // The search default is the company id alone, so any path inside that company
                    // matches it.
                    searchContactWhiteList.add(companyId);
                }
            }
        }
    }

    /**
     * 通讯录本地列表显示过滤，true:显示；false:不显示
     */
    public boolean isOrgContactVisible(String organizationId){
        // An organization with no members is hidden.
        List<OrganizationMemberInfoBasic> members = OrganizationTask.getInstance().getOrganizationMemberInfoBasic(organizationId);
        if (members == null || members.isEmpty()) {
            return false;
        }

        return checkInWhiteList(members, contactWhiteList) && !checkInBlackList(members, contactBlackList);
    }

    /**
     * 通讯录查询显示过滤，true:显示；false:不显示
     */
    public boolean isOrgSearchVisible(String organizationId){
        // Unlike the other two checks, an empty id is rejected before the members are looked up.
        if (TextUtils.isEmpty(organizationId)) {
            return false;
        }
        List<OrganizationMemberInfoBasic> members = OrganizationTask.getInstance().getOrganizationMemberInfoBasic(organizationId);
        if (members == null || members.size() == 0) {
            return false;
        }

        return checkInWhiteList(members, searchContactWhiteList) && !checkInBlackList(members, searchContactBlackList);
    }

    /**
     * 组织架构详情显示过滤
     */
    public boolean isOrgStaffDetailVisible(String organizationId) {
        // Uses the same contact lists and rule as isOrgContactVisible.
        List<OrganizationMemberInfoBasic> members = OrganizationTask.getInstance().getOrganizationMemberInfoBasic(organizationId);
        if (members == null || members.isEmpty()) {
            return false;
        }

        return checkInWhiteList(members, contactWhiteList) && !checkInBlackList(members, contactBlackList);
    }

    private boolean checkInWhiteList(List<OrganizationMemberInfoBasic> members, List<String> whiteList) {
        if (whiteList.isEmpty()) {
            return false;
        }

        for (OrganizationMemberInfoBasic member : members) {
            String id = member.getId();
            // Example: parent path "a;;c1;;;b;;d1" and id "m9" give "c1/d1/m9". An empty parent
            // path gives "/m9".
            String fullPath = decodeFullPath(member.getParentPath()) + "/" + id;
            if (checkInWhitePath(fullPath, whiteList)) {
                return true;
            }
        }

        return false;
    }

    private boolean checkInBlackList(List<OrganizationMemberInfoBasic> members, List<String> blackList) {
        if (blackList.isEmpty()) {
            return false;
        }

        for (OrganizationMemberInfoBasic member : members) {
            String id = member.getId();
            String fullPath = decodeFullPath(member.getParentPath()) + "/" + id;
            if (checkInBlackPath(fullPath, blackList)) {
                return true;
            }
        }
        return false;
    }

    private boolean checkInWhitePath(String path, List<String> whiteList) {
        for (String whitePath : whiteList) {
            // path 或者  path的父节点 或者  path的子节点 被包含在 white  list中
            if (containsPathSegments(whitePath, path) || containsPathSegments(path, whitePath)) {
                return true;
            }
        }
        return false;
    }

    private boolean checkInBlackPath(String path, List<String> blackList) {
        for (String blackPath : blackList) {
            // A path is blocked when it contains a blacklist entry as whole path segments anywhere,
            // so the whole subtree under that entry is blocked too.
            if (TextUtils.equals(blackPath, path) || containsPathSegments(path, blackPath)) {
                return true;
            }
        }

        return false;
    }

    private boolean containsPathSegments(String outer, String inner) {
        // Both strings are padded with "/" so that only whole segments match. Example: outer
        // "c1/d1/m9" and inner "d1" test "/d1/" against "/c1/d1/m9/", which is true; inner "d"
        // tests "/d/", which is false.
        String wrappedInner = (inner.startsWith("/") ? inner : "/" + inner) + (inner.endsWith("/") ? "" : "/");
        return ("/" + outer + "/").contains(wrappedInner);
    }

    private String decodeFullPath(String type) {
        StringBuilder fullIdPath = new StringBuilder("");
        if (TextUtils.isEmpty(type)) {
            return "";
        } else {
            // 各节点以 ";;;" 分隔，节点内各字段以 ";;" 分隔，取第二个字段拼接成路径
            String[] path = type.split(";;;");
            // The array is empty when type consists only of ";;;" separators.
            if (path.length == 0) {
                return "";
            } else {
                for (int i = 0; i < path.length; i++) {
                    // Example: "a;;c1;;;b;;d1" first splits into "a;;c1" and "b;;d1", then each
                    // part yields its second field, giving "c1/d1".
                    String[] typeInPath = path[i].split(";;");
                    if (typeInPath.length == 0) {
                        return "";
                    } else {
                        fullIdPath.append(typeInPath[1]);
                        if (i != path.length - 1) {
                            fullIdPath.append("/");
                        }
                    }
                }
            }
        }

        return fullIdPath.toString();
    }
}
