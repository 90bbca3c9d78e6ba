package cn.rongcloud.common.router;

/**
 * 选人页面的来源，随 Intent 的 "from" 参数传递（0 表示未指定）。
 */
public enum From {
    /**
     * 转发时多选
     */
    FORWARD_SELECT(1),
    /**
     * 转发时单选
     */
    FORWARD_SELECT_SINGLE(2),
    /**
     * 会议中添加成员
     */
    PIN_ADD_MEMBER_SELECT(3);

    private final int from;

    From(int from) {
        this.from = from;
    }

    public int getFrom() {
        return from;
    }
}
