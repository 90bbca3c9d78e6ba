/*
 * Holds shared constants: a message type name, two meeting type strings, audio and file name keys,
 * the five special-attention reminder action codes, and two URL-encoded metadata strings passed
 * back to the workbench.
 */
package cn.rongcloud.common.constant;

public class ConstantCommonData {

    public static final String MESSAGE_TYPE_ABNORMAL_NOTICE = "AbnormalNotice";

    public static final String AUDIO_URL = "audioUrl  ";
    public static final String FILE_NAME = "fileName  ";
    public static final String MEETING_TYPE_MEETING = "meeting  ";
    public static final String MEETING_TYPE_CALL = "call";

    // 特别关注任务提醒
    public static final int SPECIAL_ATTENTION_REMIND_IGNORE = 0;// 忽略
    /**
     * The reminder action codes run from 0 to 4 with no gaps, so any code that matches on these
     * numbers depends on them staying fixed.
     */
    public static final int SPECIAL_ATTENTION_REMIND_GO_BACK_ORIGINAL = 1;// 撤回原状
    public static final int SPECIAL_ATTENTION_REMIND_MARK_AS_READ = 2;// 标记已读
    public static final int SPECIAL_ATTENTION_REMIND_CLOSE_SOMEONE = 3;// 关闭该人所有通知
    public static final int SPECIAL_ATTENTION_REMIND_DELETE_ALL = 4; // 针对该特别关注人所有通知 全部删除

    /**
     * load 标签主页给工作台的元数据
     */
    public static final String T5T_LK_META_FULL = "%7B%22full%22:1%7D";

    /**
     *用于标签中心创建标签或修改标签等返回工作台
     */
    public static final String T5T_LK_META_MAIN_TAB = "%7B%22full%22%3A0%7D";

}
