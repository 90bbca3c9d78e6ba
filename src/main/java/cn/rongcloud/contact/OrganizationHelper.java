/*
 * Static helpers that turn organisation paths into strings: a display path of names joined by ">",
 * and id strings in which every id is followed by ";;;". getOrganizationPathString reads the
 * second path entry as a company id and drops the first entry when that company, as stored in the
 * local database, is independent.
 */
package cn.rongcloud.contact;

import io.rong.imkit.model.CompanyInfo;
import io.rong.imkit.model.OrganizationMemberInfo;
import io.rong.imkit.model.OrganizationPathInfo;
import io.rong.imkit.model.imenum.CompanyType;
import io.rong.imkit.rcelib.CompanyTask;

import java.util.ArrayList;
import java.util.List;

public class OrganizationHelper {
    private static final String ID_SPLIT = ";;;";

    /**
     * Joins names with ">" and then removes the trailing one: names A and B give "A>B>" and then
     * "A>B". An empty list gives "".
     */
    public static String getPathString(List<OrganizationPathInfo> path) {
        StringBuilder builder = new StringBuilder();
        for (OrganizationPathInfo info : path) {
            builder.append(info.getName());
            builder.append(">");
        }
        if (builder.length() > 1) {
            builder = builder.delete(builder.length()-1, builder.length());
        }
        return builder.toString();
    }

    /**
     * Keeps the trailing separator, so ids 1 and 2 give "1;;;2;;;" and an empty path gives "".
     */
    public static String getPathIdsFromPathInfo(List<OrganizationPathInfo> path) {
        StringBuilder builder = new StringBuilder();
        for (OrganizationPathInfo info : path) {
            builder.append(info.getId());
            builder.append(ID_SPLIT);
        }
        return builder.toString();
    }

    /**
     * Concatenates the id strings of every member's path with nothing between members, so ids
     * shared by several members appear more than once.
     */
    public static String getPathIdsFromMemberInfo(List<OrganizationMemberInfo> memberInfos) {
        StringBuilder builder = new StringBuilder();
        for (OrganizationMemberInfo info : memberInfos) {
            builder.append(getPathIdsFromPathInfo(info.getPath()));
        }
        return builder.toString();
    }

    /**
     * A path shorter than two entries, or one whose company is not in the local database, is shown
     * in full. For root, an independent company and a department, it gives "company>department".
     */
    public static String getOrganizationPathString(List<OrganizationPathInfo> path) {
        if (path.size() < 2) {
            return getPathString(path);
        }
        String companyId = path.get(1).getId();
        CompanyInfo company = CompanyTask.getInstance().getCompanyInfoFromDb(companyId);
        if (company == null) {
            return getPathString(path);
        }
        if (company.getCompanyType().getValue() == CompanyType.INDEPENDENT.getValue()) {
            List<OrganizationPathInfo> result = new ArrayList<>();
            for (int i = 1; i < path.size(); i++) {
                result.add(path.get(i));
            }
            return getPathString(result);
        } else {
            return getPathString(path);
        }
    }
}
