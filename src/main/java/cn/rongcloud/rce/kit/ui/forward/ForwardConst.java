/*
 * Gathers the string keys that forwarding and contact-selection code uses to put and read values
 * by name, so both sides share one spelling. The fields are static but not final, so assigning one
 * anywhere changes that key for every user at once.
 */
package cn.rongcloud.rce.kit.ui.forward;

public class ForwardConst {
    public static String PUSH_CONTENT = "push_content";
    public static String SINGLE_FORWARD = "single_transmit";
    public static String IS_FROM_QRCODE_GROUP = "is_from_qrcode_group";
    public static String IS_FROM_MOMENT = "is_from_moment";
    public static String FORWARD_MESSAGE = "message";
    public static String FORWARD_MESSAGE_LIST = "message_list";
    public static String FORWARD_TARGET_ID = "target_id";
    public static String FORWARD_CONVERSATION_TYPE = "conversation_type";
    public static String SELECTED_CONTACTS = "selected_contacts";
    /**
     * These values are camelCase, unlike most keys here, so the exact value, not a guessed
     * pattern, must be matched.
     */
    public static String COMBINE_INDEX = "CombineIndex";
    public static String IS_MULTI_SELECT = "isMultiSelect";
    public static String CREATE_NEW_CHAT = "create_new_chat";
    public static String ADD_NEW_CONTACT_TO_GROUP = "add_new_contact_to_group";
    public static String EXCEPT_ROBOT_IDS = "except_robot_ids";

    /**
     * Values differ from field names here, so any lookup must go through the field rather than
     * retyping the text.
     */
    public static String SELECTED_GROUP_BACK = "selectedGroupContents";
    public static String SELECTED_STAFF_BACK = "selectedStaffContents";
    public static String REMOVED = "removed";
    public static String IS_FROM_ONLINE_MEETING = "is_from_online_meeting";
    public static String IS_FROM_ONLINE_MEETING_PARTICIPANT_LIST = "is_from_online_meeting_participant_list";
    public static String GROUP_MEMBER_IDS = "group_member_ids";
    public static String GROUP_IDS_LIMIT = "group_ids_limit";
    public static String IS_FORWARD = "isForward";
    // 群IDS最大数量
    public static String GROUP_IDS_MAX_COUNT = "group_ids_max_count";
    public static String FROM_FORWARD = "fromForward";
    /**
     * The stored key is "from_forward_first", not "from_forward_group", so code reading this value
     * must use this field.
     */
    public static String FROM_FORWARD_GROUP = "from_forward_first";
}
