package io.rong.imkit.model;

/**
 * Reply of /departments/{departmentId}/members/{memberId}. No caller reads its fields.
 */
public class DepartmentMemberDetailInfo {


}
