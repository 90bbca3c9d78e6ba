/*
 * Keeps one shared instance that turns media statistics from a bound SELBEMEX into
 * MeetingMediaStats records for callers that poll it. A caller binds the SELBEMEX and its own
 * UUID, then calls getZJMediaStats, which reads the stats list and the participant map once per
 * call and hands each kept entry to mergeData to copy its counters and attach the matching
 * Participant. shutdown drops the SELBEMEX, so later polls return null until bindSELBEMEX is
 * called again. getWebRtcStats takes a separate path: it asks RTCManager for peer-connection stats
 * and only logs them as JSON.
 */
package io.rong.callkit.zj.statistics;

import android.text.TextUtils;
import android.util.LruCache;

import cn.rongcloud.common.util.log.SLog;

import com.google.gson.Gson;
import com.selbemex.SELBEMEX;
import com.selbemex.callbacks.VCCallback;
import com.selbemex.entities.MediaStats;
import com.selbemex.entities.Participant;
import com.selbemex.webrtc.RTCManager;

import io.rong.callkit.zj.statistics.model.MeetingMediaStats;
import io.rong.callkit.zj.statistics.model.MeetingParticipant;
import io.rong.callkit.zj.statistics.model.MeetingQuality;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * rtc 质量统计分析辅助类
 */
public class RtcStatistics {
    private static final String TAG = RtcStatistics.class.getSimpleName();

    private SELBEMEX selbemex;
    private String myUUID;
    /**
     * Stats entries whose UUID equals this constant or robotUUid2 are left out of the list that
     * getZJMediaStats builds.
     */
    public static final String robotUUid1 = "00000000-0000-0000-0000-000000000000";
    public static final String robotUUid2 = "00000000-0000-0000-0000-000000000001";

    private RtcStatistics() {
    }

    /**
     * The JVM initializes this holder class once, on the first getInstance call, so every caller
     * gets the same RtcStatistics.
     */
    static class INSTANCE {
        static RtcStatistics sIns = new RtcStatistics();
    }

    public static RtcStatistics getInstance() {
        return INSTANCE.sIns;
    }

    private List<MeetingQuality> MeetingQualityList = new ArrayList();

    /**
     * LruCache with the default sizeOf counts entries, so each cache holds at most 100 and drops
     * the least recently used one when a 101st is put.
     */
    private LruCache<String, MeetingParticipant> participantCache = new LruCache(100);
    private LruCache<Long, MeetingMediaStats> mediaStatsCache = new LruCache(100);

    public void bindSELBEMEX(SELBEMEX SELBEMEX) {
        selbemex = SELBEMEX;
    }

    public void bindMyUUID(String uuid) {
        myUUID = uuid;
    }

    public String getMyUUID() {
        return myUUID;
    }

    public void getWebRtcStats() {
        RTCManager.getInstance()
                .peerConnectionGetStats(
                        0,
                        new VCCallback() {
                            @Override
                            public void invoke(Object... objects) {
                                // The callback arguments come back untyped. If the first one is
                                // not a Map, the ClassCastException is caught and nothing is
                                // logged.
                                if (objects.length > 0) {
                                    try {
                                        Map map = (Map) objects[0];
                                        SLog.d(
                                                "Teams-VideoMeeting",
                                                TAG,
                                                "peerConnectionGetStats====" + new Gson().toJson(map));
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        });
    }

    /**
     * Returns null when no SELBEMEX is bound or there are no stats. Otherwise it returns a list,
     * which is empty when every entry is null, every entry has one of the two robot UUIDs, or the
     * participant map is null.
     */
    public List<MeetingMediaStats> getZJMediaStats() {
        if (selbemex == null){
            return null;
        }
        List<MediaStats> mediaStats = selbemex.getMediaStatistics();
        if (mediaStats != null && mediaStats.size() > 0) {
            // The participant map is fetched once and reused for every stats entry in this pass.
            // When it is null, the check below skips every entry.
            Map<String, Participant> maps = selbemex.getParticipants();
            List<MeetingMediaStats> list = new ArrayList<>();
            for (MediaStats sta : mediaStats) {
                if (sta !=null) {
                    SLog.d("Teams-Log", TAG,"获取通话质量数据："+sta.toString());
                    String uuid = sta.getUuid();
                    if (!robotUUid1.equals(uuid) && !robotUUid2.equals(uuid) && maps != null) {
                        Participant info = null;
                        // An entry with an empty UUID gets no Participant but is still merged, so
                        // its record has a null nickname and participant.
                        if (!TextUtils.isEmpty(uuid)) {
                            info = maps.get(uuid);
                        }
                        mergeData(sta, info, list);
                    }
                }
            }
            return list;
        }
        return null;
    }

    private void mergeData(MediaStats sta, Participant info, List<MeetingMediaStats> list) {
        if (list == null) {
            return;
        }
        MeetingMediaStats stats = new MeetingMediaStats();

        stats.setBandWidth(sta.getBitrate());
        stats.setUuid(sta.getUuid());
        stats.setMediaType(sta.getMediaType());
        stats.setDirection(sta.getDirection());
        stats.setFps(sta.getFrameRate());
        stats.setLostPercent(sta.getFractionLost());
        // The stored total counts lost packets as well. For example, 950 received and 50 lost
        // gives pkts = 1000 and lostPkts = 50.
        stats.setPkts(sta.getPackets() + sta.getPacketsLost());
        stats.setLostPkts(sta.getPacketsLost());
        stats.setBytesRecved(sta.getBytes());
        stats.setJitter(sta.getJitter());

        if (info != null) {
            stats.setNickname(info.getDisplay_name());
            // TextUtils.equals returns false for a null value, so speaking is true only when the
            // flag is exactly "YES".
            stats.setSpeaking(TextUtils.equals(info.getIs_speaking(), "YES"));
        }
        // This runs even when info is null, which leaves the nickname unset and the speaking flag
        // false.
        stats.setParticipant(info);

        list.add(stats);
    }


    /**
     * Clears only the SELBEMEX reference. getZJMediaStats returns null until bindSELBEMEX is called
     * again; myUUID and both caches are kept.
     */
    public void shutdown() {
        selbemex = null;
    }

    public void getPublicParams() {
        Map<String, String> params = new HashMap<>();
        params.put("uuid", "");
    }

    public void setParticipant(Participant participant) {
        if (participant == null) {
            return;
        }
        MeetingParticipant remote = new MeetingParticipant();
        participantCache.put(participant.getUuid(), remote);
    }

    public void report() {
    }


    private void appendParticipant(String code) {
        if (TextUtils.isEmpty(code)) {
            return;
        }
        MeetingParticipant participant = participantCache.get(code);
    }
}
