/*
 * Holds string constants for favorites: extra keys for conversation type, target id and
 * single-forward support, plus a broadcast action and a message key for moments.
 */
package com.brivario.teams.favorites;

public class FavoritesConst {

    /**
     * 广播接受者需要的消息
     */
    public static final String MOMENT_MESSAGE = "moment_message";

    /**
     * 广播接受者需要的动作
     */
    public static final String MOMENT_FAVORITE_ACTION = "cn.rongcloud.rce.favorites.MomentBroadcastReceiver";
    public static final String CONVERSATION_TYPE = "conversation_type";
    public static final String CONVERSATION_TARGET_ID = "conversation_target_id";
    public static final String SUPPORT_SINGLE_FORWARD = "support_single_forward";
}
