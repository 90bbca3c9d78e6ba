package io.rong.imkit.feature.mention;

import java.util.List;

/**
 * The mentioned user ids of an "@all" message that also names users, kept as JSON in the message's
 * extra (Gson maps the field by its name).
 */
public class MentionedInfoBean {

    private List<String> userIdList;

    public MentionedInfoBean(List<String> userIdList) {
        this.userIdList = userIdList;
    }

    public List<String> getUserIdList() {
        return userIdList;
    }
}
