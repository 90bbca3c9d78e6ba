/*
 * Holds the data for the current call in one process-wide instance: the start info, the local
 * user, the remote party and whoever fills the large view. Each getter creates an empty object
 * when its field is null, so the getters never return null. release drops all four references, so
 * the next getter call starts from a fresh empty object instead of the previous call's data.
 */
package io.rong.callkit.zj.call;

import cn.rongcloud.common.util.log.SLog;

import com.selbemex.entities.Participant;

/**
 * 通话中使用相关通话数据管理类
 */
public class CallDataManager {
    /**
     * 保存通话相关好友以及入会信息
     */
    private CallStartInfo callStartInfo;
    /**
     * 在界面中间的人，默认自己在右下角(点哪个人，小屏切换为哪个)
     */
    private Participant bigViewCallPeople;
    /**
     * 自己
     */
    private Participant callPeopleMe;
    /**
     * 对方
     */
    private Participant callPeopleRemote;


    private CallDataManager() {
    }

    /**
     * The instance lives in the nested holder class, which the JVM loads and initialises once, on
     * first access.
     */
    public static synchronized CallDataManager getInstance() {
        return INSTANCE.sIns;
    }

    private static class INSTANCE {
        static CallDataManager sIns = new CallDataManager();
    }

    public CallStartInfo getCallStartInfo() {
        if (callStartInfo == null) {
            callStartInfo = new CallStartInfo();
        }
        return callStartInfo;
    }

    public void setCallStartInfo(CallStartInfo callStartInfo) {
        this.callStartInfo = callStartInfo;
    }

    /**
     * Until something is set, callers get an empty Participant rather than null, so a caller can't
     * tell "not chosen yet" from a real participant by a null check.
     */
    public Participant getBigViewCallPeople() {
        if (bigViewCallPeople == null) {
            bigViewCallPeople = new Participant();
        }
        return bigViewCallPeople;
    }

    public void setBigViewCallPeople(Participant bigViewCallPeople) {
        this.bigViewCallPeople = bigViewCallPeople;
    }

    public Participant getCallPeopleMe() {
        if (callPeopleMe == null) {
            callPeopleMe = new Participant();
        }
        return callPeopleMe;
    }

    public void setCallPeopleMe(Participant callPeopleMe) {
        this.callPeopleMe = callPeopleMe;
    }

    public Participant getCallPeopleRemote() {
        if (callPeopleRemote == null) {
            callPeopleRemote = new Participant();
        }
        return callPeopleRemote;
    }

    public void setCallPeopleRemote(Participant callPeopleRemote) {
        this.callPeopleRemote = callPeopleRemote;
    }

    /**
     * 清空数据
     */
    public void release(){
        SLog.d("Teams-VideoMeeting", "SingleCallActivity", "CallDataManager is release");
        // Nulling rather than resetting the objects means holders of the old references keep the
        // old data, while later getter calls see new empty objects.
        this.callStartInfo = null;
        this.bigViewCallPeople = null;
        this.callPeopleMe = null;
        this.callPeopleRemote = null;
    }

}
