/*
 * Holds shared string keys and integer codes as static fields of a class with no other members.
 * Code that stores a value under one key and reads it under another stays matched only if both
 * sides use the same field rather than a copied literal.
 */
package cn.rongcloud.common;

public class Const {
    /**
     * Most string keys here are static but not final, so they are not compile-time constants: they
     * cannot be used as switch case labels, and any assignment at runtime changes the key for
     * every reader.
     */
    public static String FROM_FRIEND = "fromFriendRequestList";
    public static String FAV_CONTACT_CHANGED = "favContactChanged";
    /**
     * These final ints are compile-time constants, so their values are copied into the classes
     * that use them; after changing one, recompile those classes. The three codes 1, 2 and 80 are
     * distinct, so a result callback can tell them apart.
     */
    public static final int REQUEST_CODE_REMOVE_ITEMS = 1;
    public static final int REQUEST_CODE_ADD_ITEMS = 2;
    public static final int REQUEST_CODE_RESULT_BACK = 80;
    public static String ME_UUID = "me_uuid";
    public static String CONTACT = "contact";
    public static String USER_INFO = "userInfo";
    public static String USER_ID = "USER_ID";
    public static String POSITION = "POSITION";
    public static String USER_NAME = "USER_NAME";
    public static String ALIAS = "ALIAS";
    public static String REQUEST_ID = "requestId";
    public static String USER_ALIAS = "USER_ALIAS";
    public static String NAME = "name";
    public static String PICK_FROM_TYPE = "pick_from_type";
    public static String TARGET_ID = "targetId";
    public static String GROUP_ID = "groupId";
    public static String GROUP_NAME = "groupName";
    public static String IS_SELECT = "isSelect";
    public static String IS_DEPARTMENT_GROUP = "is_department_group";

    /**
     * Key values mix casing styles, such as "PORTRAIT" next to "fromWhere", so refer to the field
     * instead of retyping its text.
     */
    public static String PORTRAIT = "PORTRAIT";
    public static String URL = "URL";
    public static String HIDE_FULL_NAME = "user_detail_hide_full_name";
    public static String FROM_WHERE = "fromWhere";
    public static String FROM_CONVERSATION = "fromConversation";

    public static String ADD_MEMBERS = "addMembers";
    public static String REMOVE = "isRemove";
    public static String GROUP_NOTICE = "groupNotice";
    public static String MEETING_INVITE_USER_IDS = "meeting_invite_user_ids";
    public static String MEETING_PATICIPANTS = "meeting_participants";
    public static String MEETING_INVITE_TO_GROUPID = "meeting_invite_to_groupid";
    public static String MEETING_FROM_FLOATBOX = "meeting_from_floatbox";
    public static String MEETING_DUR_TIME = "meeting_dur_time";
    public static String HOST_ID = "hostId";
    /**
     * 跳转会议页面入会要带的参数：
     * MEETING_ID：会议ID
     * ME_UUID：我的uuid
     * MEETING_JOIN_FROM：从哪里跳转到会议入会
     */
    public static String MEETING_ID = "meetingId";
    public static String MEETING_START_INFO = "meeting_start_info";
    /**
     * The stored key is the short string "from", not the field's name, so it is easy to miss when
     * searching for the text.
     */
    public static String MEETING_JOIN_FROM = "from";

    public static final String GROUP_MEMBER_IDS = "groupMemberIds";
    public static final String GROUP_MEMBERS = "groupMembers";
    public static final String SELECTED_STAFF = "selectedStaff";
    public static final String SELECTED_CONTACT_IDS = "selectedContactIds";
    public static final String SELECTED_CONTACTS = "selectedContacts";
    public static final String SELECTED_GROUP = "selectedGroup";
    public static final String REMOVED_CONTACTS = "removedContacts";
    /**
     * 会议人数
     */
    public static String MEETING_PEOPLE = "meeting_people";

    /**
     * 自己的uuid
     */
    public static String MEETING_PEOPLE_ME_UUID = "meeting_people_me_uuid";
    /**
     * 是否是主持人
     */
    public static String I_AM_HOST = "isMeHost";
    public static String PAGE_ID = "pageId";

    /**
     * 发起会议预约
     */
    public static final String IS_SCHEDULE = "isSchedule";

    public static String GROUP_MUTE_TYPE = "group_mute_type";
    /**
     * Final, unlike the neighbouring GROUP_MUTE_TYPE, so this one can serve as a switch label.
     */
    public static final String GROUP_OWNER_ONLY = "group_owner_only";

    public static String ALL_MEMBER = "allMember";

    //会议人数限制
    public static final int CONFERENCE_MAX_PERSON = 16;
    //会议添加人的动作
    public static String CONFERENCE_ACTION = "conferenceAction";

    public static String CONFERENCE_INTERNAL_MEMBERS_STATUS = "conferenceInternalMembersStatus";
    public static String CONFERENCE_EXTERNAL_MEMBERS_STATUS = "conferenceExternalMembersStatus";

    public static String ACTIONBAR_TITLE = "actionbarTitle";

    public static String MEETING_SUBJECT = "meeting_subject";

    public static final String SELECTED_INVITE_PEOPLE_INFO = "selectedInvitePeopleInfo";

    /**
     * 群解散成功
     */
    public static final String GROUP_DISMISS_SUCCESS = "group_dismiss_success";
    /**
     * 群主转让成功
     */
    public static final String GROUP_OWNER_TRANSFER_SUCCESS = "group_owner_transfer_success";

}
