/*
 * Defines the closed set of user events the online meeting screen can emit, so a `when` over an
 * action can be checked for every case at compile time.
 */
package cn.rongcloud.rce.kit.ui.rtc.api

sealed interface OnlineMeetingAction {
    data object Back : OnlineMeetingAction
    data object Create : OnlineMeetingAction
    data object Order : OnlineMeetingAction
    data object Join : OnlineMeetingAction
    data object PullRefresh : OnlineMeetingAction
    data object LoadMoreHistory : OnlineMeetingAction
    data object EnterScreenRefresh : OnlineMeetingAction
    data class OpenDetail(val meetingId: Int) : OnlineMeetingAction
    /**
     * Here `joinPwd` defaults to null, so a join may omit the password.
     */
    data class JoinMeeting(val roomId: String, val joinPwd: String? = null) : OnlineMeetingAction
}
