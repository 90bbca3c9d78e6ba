package io.rong.imkit.rcelib;

import android.net.Uri;
import android.util.LruCache;
import io.rong.imkit.message.GroupNotifyMessage;
import io.rong.imkit.model.UserType;
import java.util.ArrayList;
import java.util.List;

public class GroupTask extends ITask {

    private static final String GROUP_CREATE = "/groups";

    /**
     * Format arguments in order are offset, limit and type, e.g. offset 0 and limit 20 give
     * "offset=0&limit=20".
     */
    private static final String GROUP_LIST = "/groups/mine?offset=%d&limit=%d&type=%s";

    private static final String GROUP_UPDATE_NAME = "/groups/%s/name";

    private static final String GROUP_UPDATE_PORTRAIT = "/groups/%s/portrait";

    private static final String GROUP_UPDATE_ALIAS = "/groups/%s/members/%s/alias";

    private static final String GROUP_GET_RECEIVERS = "/groups/receivers";

    private static final String GROUP_JOIN = "/groups/%s/join";

    private static final String GROUP_INVITE = "/groups/%s/invite";

    private static final String GROUP_QUIT = "/groups/%s/quit";

    private static final String GROUP_MEMBER = "/groups/%s/members/%s";

    private static final String GROUP_DELETE = "/groups/%s";

    private static final String GROUP_REMOVE_MEMBER = "/groups/%s/remove";

    private static final String GROUP_TRANSFER_OWNER = "/groups/%s/transfer_manager";

    private static final String GROUP_UPDATE_PERMISSION = "/groups/%s/permission";

    private static final String GROUP_PASS_APPROVAL = "/groups/%s/approve_receiver/%s";

    private static final String GROUP_CLEAR_APPROVAL_LIST = "/groups/clear_receiver";

    private static final String GROUP_CLEAR_APPROVE_UNREAD_COUNT
            = "/groups/clear_receiver_unread";

    private static final String GROUP_SEARCH = "/rce-app/search/groups";

    private static final String GROUP_JOIN_STATUS = "/groups/%s/receiver";

    private static final String GROUP_JOIN_RECEIVER_UNREAD_COUNT = "/groups/receiver_unread";

    private static final String GROUP_SET_MEMBER_MUTE_STATUS = "/groups/%s/gag/set_member_mute";

    private static final String GROUP_SET_ALL_MUTE_STATUS = "/groups/%s/gag/set_all_mute";

    /**
     * Same path as GROUP_DELETE, so the path alone does not tell the two requests apart.
     */
    private static final String GROUP_DIFF = "/groups/%s";

    private static final String GROUP_MEMBERS_LIST = "/rce-app/app/groups/members/%s";

    private static final String GROUP_INFO_BY_GID = "/rce-app/app/groups/info/%s";

    /**
     * All three favorite-group constants share one path.
     */
    private static final String FAV_GROUP_ADD = "/favgroups";

    private static final String FAV_GROUP_DELETE = "/favgroups";

    private static final String FAV_GROUP_LIST = "/favgroups";

    private static final String GROUP_NOTICE_PUBLISH = "/groups/%s/notice/publish";

    private static final String GROUP_GET_NOTICE = "/groups/%s/notice";

    private static final String GROUP_CLEAR_NOTICE = "/groups/%s/notice/delete";

    private static final String GROUP_SET_NOTICE_READED = "/rce-app/app/groups/readNotice/%s";

    private long connectedTime = 0;

    private List<String> removedGroupIdArray = new ArrayList<>();

    private static final int GROUP_PORTRAIT_COMPOSITE_MAX_NUMBER = 9;

    private static final int GROUP_PORTRAIT_SIZE = 75;

    /**
     * LruCache counts each entry as size 1 unless sizeOf is overridden, so at most 30 keys are
     * kept and the least recently used is evicted first.
     */
    private LruCache<String, Long> generateGroupPortraitCache = new LruCache<>(30);

    private LruCache<String, Uri> generateGroupPortraitUriCache = new LruCache<>(30);

    public static interface GroupActionObserver {

        void onDismissed(GroupNotifyMessage message);
    }

    private UserType curUserType;

    private long favGroupVersion;

    private List<GroupActionObserver> observerList;


    /**
     * The holder class is loaded only on the first getInstance() call, so the single instance is
     * created lazily, and the JVM's class initialization makes that creation thread-safe without
     * locking.
     */
    private static class SingleTonHolder {
        private static GroupTask sIns = new GroupTask();
    }

    /**
     * Private so that getInstance() stays the only way to obtain an instance.
     */
    private GroupTask() {

    }

    public static GroupTask getInstance() {
        return SingleTonHolder.sIns;
    }

}
