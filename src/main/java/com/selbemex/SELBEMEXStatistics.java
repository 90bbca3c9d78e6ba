/*
 * Collects WebRTC statistics from three peer connections and reduces them to one record per
 * stream, holding bitrate, packet loss, frame rate, jitter, resolution and codec. The records sit
 * in one shared map keyed by a direction prefix plus SSRC. updateStats drives a chained
 * asynchronous pass: the main connection is queried first, then the content-send connection, then
 * the content-receive connection, and each callback starts the next. The last step removes entries
 * whose keys were not seen during the pass. Each query turns the report timestamp into a
 * millisecond interval since that connection's previous report, and parseStats uses it to turn
 * cumulative counters into rates against the values stored on the previous pass.
 */
package com.selbemex;

import android.util.Log;

import com.selbemex.callbacks.VCCallback;
import com.selbemex.webrtc.RTCManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.RTCStats;

public class SELBEMEXStatistics {
    /**
     * When set, parseStats logs every member of every report before condensing them; being static,
     * it affects all instances at once.
     */
    public static boolean printAllStats;
    /**
     * Peer connection ids handed to RTCManager for the main audio/video connection, the
     * content-sending connection and the content-receiving connection, queried in that order by
     * the update chain.
     */
    private int pcID =0;
    private int pcSubID =1;
    private int pcSubID2 =2;
    /**
     * Timestamps are kept in microseconds as read from the reports, while the durations are in
     * milliseconds; each connection has its own trio, so intervals are never mixed between
     * connections.
     */
    private double lastTimestamp =0;      //上一次的时间戳
    private double currentTimestamp =0;   //当前时间戳
    private double duration =0;           //两个时间戳的时间差
    private double lastTimestampSub =0;          //上一次的时间戳
    private double currentTimestampSub =0;       //当前时间戳
    private double durationSub =0;               //两个时间戳的时间差
    private double lastTimestampSub2 =0;          //上一次的时间戳2
    private double currentTimestampSub2 =0;       //当前时间戳2
    private double durationSub2 =0;               //两个时间戳的时间差2
    /**
     * Set while an update chain is in flight so that another updateStats call is ignored instead
     * of starting an overlapping chain; it is cleared only by the final step of the chain.
     */
    private boolean mediaStatsUpdating =false;
    /**
     * Keyed like AudioIn12345 or VideoOut678; entries persist between passes because each pass
     * computes rates from the counters stored by the previous one.
     */
    private Map<String,VCStreamStats> streamStats = new ConcurrentHashMap<>();
    /**
     * SSRC keys produced during the current pass, used at its end to drop entries of streams that
     * are no longer reported.
     */
    private List<String> ssrcList = new ArrayList<>();
    /**
     * Formats the echo figures in the audio log line to at most three decimal places.
     */
    private DecimalFormat df   = new DecimalFormat("#.###");

    //获取统计信息
    public synchronized Map<String,VCStreamStats> getStats(){
        // Returns the same map that the update callbacks write into, so its contents can change
        // while a caller is iterating it.
        return streamStats;
    }

    public void clearStreamStats(){
        streamStats.clear();
    }

    public void getAudioStats(VCCallback callback)  {
        // Only the main connection is queried; the first sender track report whose kind is audio
        // is delivered, and the lambda returns at once so the callback runs a single time.
        RTCManager.getInstance().peerConnectionGetStats(pcID,(Object...obj) ->{
            Map<String, Object> audioStats = null;
            if (obj.length > 0) {
                Map<String, RTCStats> reports = (Map<String, RTCStats>) obj[0];
                if (reports != null && reports.size() > 0) {
                    for (String key : reports.keySet()) {
                        if (key.contains("RTCMediaStreamTrack_sender")) {
                            if (reports.get(key).getMembers().get("kind").equals("audio")) {
                                audioStats = reports.get(key).getMembers();
                                callback.invoke(audioStats);
                                return;
                            }
                        }
                    }
                }
            }
            // Reached when there is no result, the report map is empty or no audio sender track
            // exists, so the callback then receives null.
            callback.invoke(audioStats);
        });
    }


    //主动获取统计信息
    public void updateStats(){
        if (!this.mediaStatsUpdating) {
            this.mediaStatsUpdating = true;
            //清空上一次记录的ssrc
            this.ssrcList.clear();
            //开始收集统计信息，主流（音频视频统计）->辅流（content）发送端->辅流接收端
            updateMediaStats(()-> {
                updatePresentationSendStats(()->{
                    updatePresentationReceiveStats(()-> {
                        //剪切掉没有使用的ssrc统计结果对象
                        if (ssrcList.size() > 0) {
                            // Keys not produced in this pass belong to streams no connection
                            // reported; pruning is skipped when the list is empty, so a pass that
                            // yields no streams leaves the previous entries in place.
                            for (Iterator<String> it = streamStats.keySet().iterator(); it.hasNext(); ) {
                                String key = it.next();
                                if (!ssrcList.contains(key)) {
                                    it.remove();
                                }
                            }
                        }
                        this.mediaStatsUpdating = false;
                    });
                });
            });
        }
    }

    //主线音视频统计信息
    private void updateMediaStats(CompleteCallback complete){
        RTCManager.getInstance().peerConnectionGetStats(pcID,(Object...obj) ->{
            if (obj.length > 0) {
                Map<String, RTCStats> reports = (Map<String, RTCStats>) obj[0];
                if (reports != null && reports.size() > 0) {
                    //解析时间戳
                    for (String key : reports.keySet()) {
                        // All reports of one result are taken to share a timestamp, so only the
                        // first key's value is read; dividing microseconds by 1000 gives
                        // milliseconds, e.g. reports 2000000 microseconds apart give a duration of
                        // 2000.
                        currentTimestamp = reports.get(key).getTimestampUs();
                        duration = (currentTimestamp - lastTimestamp)/1000;
                        break;
                    }
                    // A parse failure is logged and swallowed so that the timestamp still advances
                    // and the chain still continues.
                    try {
                        parseStats(reports,duration,false,false);
                    } catch (Exception e) {
                        Log.e("SELBEMEXStatistics", "parseStats failed", e);
                    }
                    // Stored after parsing so the next pass measures its interval from this
                    // report.
                    lastTimestamp = currentTimestamp;
                }
            }
            // Called on every path, including an empty result, because the next stage of the chain
            // only starts from here.
            complete.onComplete();
        });
    }
    //辅流（content）发送端统计信息
    private void updatePresentationSendStats(CompleteCallback complete){
        RTCManager.getInstance().peerConnectionGetStats(pcSubID,(Object...obj) ->{
            if (obj.length > 0) {
                Map<String, RTCStats> reports = (Map<String, RTCStats>) obj[0];
                if (reports != null && reports.size() > 0) {
                    //解析时间戳
                    for (String key : reports.keySet()) {
                        currentTimestampSub = reports.get(key).getTimestampUs();
                        durationSub = (currentTimestampSub - lastTimestampSub)/1000;
                        break;
                    }
                    try {
                        // isSendContent true makes parseStats skip inbound video on this
                        // connection and label its outbound video as presentation.
                        parseStats(reports,durationSub,true,true);
                    } catch (Exception e) {
                        Log.e("SELBEMEXStatistics", "parseStats failed", e);
                    }
                    lastTimestampSub = currentTimestampSub;
                }
            } else {
                //没有统计信息说明已经结束content发送，需要将对应的信息清理掉
                durationSub = 0;
                currentTimestampSub = 0;
                lastTimestampSub = 0;
                streamStats.remove(Long.valueOf(10000));
            }
            complete.onComplete();
        });
    }
    //辅流（content）接收端统计信息
    private void updatePresentationReceiveStats(CompleteCallback complete){
        // When RTCManager.isIsShitongPlatform() returns true, no query is made and the chain goes
        // straight to its final step.
        if (!RTCManager.isIsShitongPlatform()) {
            RTCManager.getInstance().peerConnectionGetStats(pcSubID2, (Object... obj) -> {
                if (obj.length > 0) {
                    Map<String, RTCStats> reports = (Map<String, RTCStats>) obj[0];
                    if (reports != null && reports.size() > 0) {
                        //解析时间戳
                        for (String key : reports.keySet()) {
                            currentTimestampSub2 = reports.get(key).getTimestampUs();
                            durationSub2 = (currentTimestampSub2 - lastTimestampSub2) / 1000;
                            break;
                        }
                        try {
                            // isContent true with isSendContent false labels inbound video on this
                            // connection as presentation.
                            parseStats(reports, durationSub2, true, false);
                        } catch (Exception e) {
                            Log.e("SELBEMEXStatistics", "parseStats failed", e);
                        }
                        lastTimestampSub2 = currentTimestampSub2;
                    }
                } else {
                    //没有统计信息说明已经结束content接收，需要将对应的信息清理掉
                    durationSub2 = 0;
                    currentTimestampSub2 = 0;
                    lastTimestampSub2 = 0;
                    // Drops every received presentation entry once the receiving connection
                    // returns no result; the key-set iterator of a ConcurrentHashMap supports
                    // removal during iteration.
                    for (Iterator<String> it = streamStats.keySet().iterator(); it.hasNext(); ) {
                        String key = it.next();
                        if ("presentation".equals(streamStats.get(key).getMediaType()) && "in".equals(streamStats.get(key).getDirection())) {
                            it.remove();
                        }
                    }
                }
                complete.onComplete();
            });
        }else {
            complete.onComplete();
        }
    }

    /**
     * Signals that one stage of the update chain has finished so the next may run.
     */
    private interface  CompleteCallback {
        void onComplete();
    }

    //解析统计信息
    private void parseStats(Map<String, RTCStats> reports,double duration,boolean isContent,boolean isSendContent){
        //打印所有统计项结果
        if (printAllStats) {
            for (Map.Entry<String, RTCStats> itemStats : reports.entrySet()) {
                Map<String, Object> evmap = itemStats.getValue().getMembers();
                for (String k : evmap.keySet()) {
                    Log.d("AllStats", itemStats.getKey() + " members key:" + k + " value:" + evmap.get(k));
                }
            }
            Log.d("AllStats", "-------------------------------------------------------------------------");
        }
        //整理数据
        for(String key:reports.keySet()){
            // First of two passes over the reports: it creates or updates one entry per RTP stream
            // report and records that stream's track and codec report ids, which the second pass
            // looks up.
            try {
                //音频发送电平及回声信息日志
                if(key.contains("RTCMediaStreamTrack_sender")) {
                    if (reports.get(key).getMembers().get("kind").equals("audio")) {
                        Map<String, Object> kv = reports.get(key).getMembers();
                        String audioLevel = "-" + kv.get("RTPAudioLevel");
                        Log.d("RTCMediaStreamTrack", "AudioTxLevel:" + audioLevel + " VAD:" + kv.get("VoiceDetected").toString() + "   ERL:" + df.format(Double.parseDouble(String.valueOf(kv.get("echoReturnLoss")))) + " ERLE:" + df.format(Double.parseDouble(String.valueOf(kv.get("echoReturnLossEnhancement")))) + " EchoDelayMs:" + kv.get("EchoDelayMs").toString());
                    }
                }
            }catch (Exception e){}
            // 接收音频统计信息
            if(key.contains("RTCInboundRTPAudioStream")){
                //获取统计项的名称-值，再根据相应业务字段进行赋值
                Map<String, Object> kv = reports.get(key).getMembers();
                // The prefix keeps an inbound and an outbound stream with the same SSRC in
                // separate entries.
                String ssrc = "AudioIn"+kv.get("ssrc");
                ssrcList.add(ssrc);
                //计算吞吐量和丢包率
                if(streamStats.containsKey(ssrc)){
                    streamStats.get(ssrc).setBitrate(duration,Long.parseLong(String.valueOf(kv.get("bytesReceived"))));
                    streamStats.get(ssrc).setFractionLost(Long.parseLong(String.valueOf(kv.get("packetsReceived"))),Long.parseLong(String.valueOf(kv.get("packetsLost"))));
                }else {
                    streamStats.put(ssrc, new VCStreamStats());
                }
                // These setters must run after setBitrate and setFractionLost, which read the
                // stored previous byte and packet counts before they are overwritten here.
                streamStats.get(ssrc).setBytes(Long.parseLong(String.valueOf(kv.get("bytesReceived"))));
                streamStats.get(ssrc).setMediaType("audio");
                streamStats.get(ssrc).setDirection("in");
                streamStats.get(ssrc).setPackets(Long.parseLong(String.valueOf(kv.get("packetsReceived"))));
                streamStats.get(ssrc).setPacketsLost(Long.parseLong(String.valueOf(kv.get("packetsLost"))));
                streamStats.get(ssrc).setTrackId(String.valueOf(kv.get("trackId")));
                streamStats.get(ssrc).setCodecId(String.valueOf(kv.get("codecId")));
                // Jitter arrives in seconds and is stored as whole milliseconds, truncated, so
                // 0.0125 becomes 12; a missing value becomes 0.
                Double jitter = (Double) kv.get("jitter");
                int iValue = jitter != null ? (int)(jitter * 1000) : 0;
                streamStats.get(ssrc).setJitter(iValue);
            }
            // 发送音频统计信息
            else if(key.contains("RTCOutboundRTPAudioStream")){
                //获取统计项的名称-值，再根据相应业务字段进行赋值
                Map<String, Object> kv = reports.get(key).getMembers();
                String ssrc = "AudioOut"+kv.get("ssrc");
                ssrcList.add(ssrc);
                //计算吞吐量和丢包率
                if(streamStats.containsKey(ssrc)){
                    streamStats.get(ssrc).setBitrate(duration,Long.parseLong(String.valueOf(kv.get("bytesSent"))));
                    streamStats.get(ssrc).setFractionLost(Long.parseLong(String.valueOf(kv.get("packetsSent"))),Long.parseLong(String.valueOf(kv.get("packetsLost"))));
                }else {
                    streamStats.put(ssrc, new VCStreamStats());
                }
                streamStats.get(ssrc).setBytes(Long.parseLong(String.valueOf(kv.get("bytesSent"))));
                streamStats.get(ssrc).setMediaType("audio");
                streamStats.get(ssrc).setDirection("out");
                streamStats.get(ssrc).setPackets(Long.parseLong(String.valueOf(kv.get("packetsSent"))));
                streamStats.get(ssrc).setPacketsLost(Long.parseLong(String.valueOf(kv.get("packetsLost"))));
                streamStats.get(ssrc).setTrackId(String.valueOf(kv.get("trackId")));
                streamStats.get(ssrc).setCodecId(String.valueOf(kv.get("codecId")));
                streamStats.get(ssrc).setJitter(0);
            }
            // 视频会议-普通视频/辅流 接收统计信息
            else if(key.contains("RTCInboundRTPVideoStream")){
                //辅流发送不关心 RTCInboundRTPVideoStream 信息
                if (!isSendContent) {
                    // On the content-send connection inbound video is skipped entirely, so no
                    // entry is created or refreshed for it there.
                    Map<String, Object> kv = reports.get(key).getMembers();
                    String ssrc = "VideoIn"+kv.get("ssrc");
                    ssrcList.add(ssrc);
                    //计算吞吐量和丢包率
                    if(streamStats.containsKey(ssrc)){
                        streamStats.get(ssrc).setBitrate(duration,Long.parseLong(String.valueOf(kv.get("bytesReceived"))));
                        streamStats.get(ssrc).setFractionLost(Long.parseLong(String.valueOf(kv.get("packetsReceived"))),Long.parseLong(String.valueOf(kv.get("packetsLost"))));
                    }else {
                        streamStats.put(ssrc, new VCStreamStats());
                    }
                    streamStats.get(ssrc).setBytes(Long.parseLong(String.valueOf(kv.get("bytesReceived"))));
                    // The same report type is labelled presentation on either content connection
                    // and video on the main one.
                    streamStats.get(ssrc).setMediaType(isContent ? "presentation" : "video");
                    streamStats.get(ssrc).setDirection("in");
                    streamStats.get(ssrc).setPackets(Long.parseLong(String.valueOf(kv.get("packetsReceived"))));
                    streamStats.get(ssrc).setPacketsLost(Long.parseLong(String.valueOf(kv.get("packetsLost"))));
                    streamStats.get(ssrc).setTrackId(String.valueOf(kv.get("trackId")));
                    streamStats.get(ssrc).setCodecId(String.valueOf(kv.get("codecId")));
                    streamStats.get(ssrc).setJitter(0);
                }
            }
            // 视频会议-普通视频/辅流 发送统计信息
            else if(key.contains("RTCOutboundRTPVideoStream")){
                Map<String, Object> kv = reports.get(key).getMembers();
                String ssrc = "VideoOut"+kv.get("ssrc");
                ssrcList.add(ssrc);
                //计算吞吐量和丢包率
                if(streamStats.containsKey(ssrc)){
                    streamStats.get(ssrc).setBitrate(duration,Long.parseLong(String.valueOf(kv.get("bytesSent"))));
                    streamStats.get(ssrc).setFractionLost(Long.parseLong(String.valueOf(kv.get("packetsSent"))),Long.parseLong(String.valueOf(kv.get("packetsLost"))));
                }else{
                    streamStats.put(ssrc,new VCStreamStats());
                }
                streamStats.get(ssrc).setBytes(Long.parseLong(String.valueOf(kv.get("bytesSent"))));
                streamStats.get(ssrc).setMediaType(isContent ? "presentation" : "video");
                streamStats.get(ssrc).setDirection("out");
                streamStats.get(ssrc).setPackets(Long.parseLong(String.valueOf(kv.get("packetsSent"))));
                streamStats.get(ssrc).setPacketsLost(Long.parseLong(String.valueOf(kv.get("packetsLost"))));
                streamStats.get(ssrc).setTrackId(String.valueOf(kv.get("trackId")));
                streamStats.get(ssrc).setCodecId(String.valueOf(kv.get("codecId")));
                streamStats.get(ssrc).setJitter(0);
            }
        }
        // 填补音视频数据，需要根据key进行补充
        for(String key:reports.keySet()){
            // Second pass: an entry is refreshed whenever a report with its stored track or codec
            // id appears, so every report is compared with every stored entry, including entries
            // created from other connections.
            for(String ssrc : streamStats.keySet()){
                if(streamStats.get(ssrc) != null) {
                    if (key.equals(streamStats.get(ssrc).getTrackId())) {
                        Map<String, Object> kv = reports.get(key).getMembers();
                        // 计算视频帧率
                        if (kv.get("kind").equals("video")) {
                            // remoteSource true marks a received track, counted by framesReceived,
                            // otherwise framesSent is used; setFrameRate runs before setFrames
                            // because it reads the previous count.
                            if (Boolean.parseBoolean(String.valueOf(kv.get("remoteSource")))) {//接收
                                streamStats.get(ssrc).setFrameRate(duration, Integer.parseInt(String.valueOf(kv.get("framesReceived"))));
                                streamStats.get(ssrc).setFrames(Integer.parseInt(String.valueOf(kv.get("framesReceived"))));
                            } else {//发送
                                streamStats.get(ssrc).setFrameRate(duration, Integer.parseInt(String.valueOf(kv.get("framesSent"))));
                                streamStats.get(ssrc).setFrames(Integer.parseInt(String.valueOf(kv.get("framesSent"))));
                            }
                            // Missing width and height concatenate to nullxnull, which
                            // setResolution shows as --.
                            streamStats.get(ssrc).setResolution(kv.get("frameWidth") + "x" + kv.get("frameHeight"));
                        }
                    }
                    if (key.equals(streamStats.get(ssrc).getCodecId())) {
                        //提取编码器
                        Map<String, Object> kv = reports.get(key).getMembers();
                        String mimeType = String.valueOf(kv.get("mimeType"));
                        // A G7221 codec at clock rate 32000 gets a trailing c, so audio/G7221
                        // becomes audio/G7221c, and every b is stripped from a G7221b name, so
                        // audio/G7221b becomes audio/G7221.
                        if (mimeType.contains("G7221") && !mimeType.endsWith("c") && "32000".equals(String.valueOf(kv.get("clockRate")))) {
                            mimeType += "c";
                        }
                        if (mimeType.contains("G7221b")) {
                            mimeType = mimeType.replace("b", "");
                        }
                        //拼接比特率
                        if (mimeType.contains("audio") && !mimeType.contains("opus") && kv.containsKey("sdpFmtpLine")){
                            String sdpFmtpLine = String.valueOf(kv.get("sdpFmtpLine"));
                            try {
                                if (sdpFmtpLine.contains("bitrate")) {
                                    int index = sdpFmtpLine.indexOf("bitrate=");
                                    mimeType += "(" + sdpFmtpLine.substring(index + 8, index + 10) + "K)";
                                } else if (sdpFmtpLine.contains("CBR")) {
                                    int index = sdpFmtpLine.indexOf("CBR=");
                                    mimeType += "(" + sdpFmtpLine.substring(index + 4, index + 6) + "K)";
                                }
                            }catch (Exception e){}
                        }
                        // Keeps the second slash-separated part, so audio/G7221c(24K) is stored as
                        // G7221c(24K); a name without a slash is stored whole.
                        if(mimeType.contains("/")){
                            String [] mts = mimeType.split("/");
                            mimeType = mts[1];
                        }
                        streamStats.get(ssrc).setCodec(mimeType);
                    }
                }
            }
        }
    }


    //VC流统计实体对象 音频/视频/屏幕共享（辅流）
    public static class VCStreamStats{
        /**
         * mediaType is audio, video or presentation and direction is in or out, as parseStats sets
         * them.
         */
        private String mediaType; //音频/视频/屏幕共享（辅流）
        private String direction;
        private String codec;//编码器
        /**
         * bytes, packets, packetsLost and frames hold the cumulative counters from the last pass
         * and are the baseline for the rate setters.
         */
        private long bytes;//字节，用于计算吞吐量
        private int bitrate;//吞吐量 kb/s
        private long packets;//包
        private long packetsLost;
        private double fractionLost;
        private int frames;//帧数
        private int frameRate;//帧率
        private int jitter;//抖动
        private String resolution;//分辨率
        private String trackId;
        private String codecId;

        /**
         * Bits per millisecond equal kilobits per second: 10000 new bytes over 1000 ms give
         * (10000+500)*8/1000 = 84. A zero duration, or a negative result when the counter drops,
         * yields 0.
         */
        public void setBitrate(double duration,long currentBytes){
            int bitrate = duration!=0?(int)((currentBytes-this.bytes+500)*8/duration):0;
            this.bitrate = bitrate>0?bitrate:0;
        }

        public int getFrameRate() {
            return frameRate;
        }

        public void setFrameRate(double duration, int currentFramesSent) {
            // duration is converted to seconds, so 30 more frames over 1000 ms give 30 frames per
            // second; a zero duration or a falling count gives 0.
            int frameRate = duration!=0?(int)((currentFramesSent-this.frames)/(duration/1000)):0;
            this.frameRate = frameRate>0?frameRate:0;
        }

        public String getMediaType() {
            return mediaType;
        }

        public void setMediaType(String mediaType) {
            this.mediaType = mediaType;
        }

        public String getDirection() {
            return direction;
        }

        public void setDirection(String direction) {
            this.direction = direction;
        }

        public String getCodec() {
            return codec;
        }

        public void setCodec(String codec) {
            this.codec = codec;
        }

        public long getBytes() {
            return bytes;
        }

        public void setBytes(long bytes) {
            this.bytes = bytes;
        }

        public int getBitrate() {
            return bitrate;
        }

        public int getFrames() {
            return frames;
        }

        public void setFrames(int frames) {
            this.frames = frames;
        }

        public void setPackets(long packets) {
            this.packets = packets;
        }

        public long getPackets() {
            return packets;
        }

        public long getPacketsLost() {
            return packetsLost;
        }

        public void setPacketsLost(long packetsLost) {
            this.packetsLost = packetsLost;
        }

        public double getFractionLost() {
            return fractionLost;
        }
        /**
         * 本次丢包数量 / 本次收包数量+本次丢包数量(本次应该收到的包) = fractionLost
         */
        public void setFractionLost(long packets,long packetsLost) {
            // Only the change since the stored counts is used: 2 more lost and 98 more received
            // packets give 2/100 = 0.02, and when no new packets were lost the value is 0.
            long currentLost = packetsLost - this.packetsLost;
            long currentPackets = packets - this.packets;
            this.fractionLost = currentLost>0?currentLost/(double)(currentPackets+currentLost):0;
        }

        public String getResolution() {
            return resolution;
        }

        public void setResolution(String resolution) {
            this.resolution = resolution.equals("nullxnull")?"--":resolution;
        }

        public String getTrackId() {
            return trackId;
        }

        public void setTrackId(String trackId) {
            this.trackId = trackId;
        }

        public String getCodecId() {
            return codecId;
        }

        public void setCodecId(String codecId) {
            this.codecId = codecId;
        }

        public int getJitter() {return jitter;}

        public void setJitter(int jitter) {this.jitter=jitter;}

        @Override
        public String toString() {
            return "VCStreamStats{" +
                    "mediaType='" + mediaType + '\'' +
                    ", direction='" + direction + '\'' +
                    ", codec='" + codec + '\'' +
                    ", bytes=" + bytes +
                    ", bitrate=" + bitrate +
                    ", packets=" + packets +
                    ", packetsLost=" + packetsLost+
                    ", fractionLost=" + fractionLost +
                    ", frames=" + frames +
                    ", frameRate=" + frameRate +
                    ", jitter=" + jitter +
                    ", resolution='" + resolution + '\'' +
                    ", trackId='" + trackId + '\'' +
                    ", codecId='" + codecId + '\'' +
                    '}';
        }
    }

}
