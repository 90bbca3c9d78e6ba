/*
 * Scores call media quality and reads feedback and alert settings, with fixed defaults when the
 * settings are missing. Each video or audio metric (frame rate, packet loss, jitter) is scored
 * from 0 to 5 by placing the measured value from MeetingMediaStats between a configured lower and
 * upper bound. The caller scores each metric first, then passes those scores to getVideoTotalScore
 * or getAudioTotalScore for a weighted sum. All methods are static and share no mutable state. The
 * rest turn sampling minutes or seconds into 5-second sample counts and countdown seconds, check
 * media status, and align a timestamp to the next 30-second boundary.
 */
package io.rong.callkit.util;

import cn.rongcloud.common.util.log.SLog;

import io.rong.callkit.zj.statistics.model.MeetingMediaStats;
import io.rong.imkit.model.CommonFeedBackInfo;
import io.rong.imkit.model.MeetingFeedbackRulesInfo;
import io.rong.imkit.model.VideoSettingsInfo;

public class VideoAndAudioFeedbackDealUtils {
    /**
     * Log tag used only by extendToNextMultipleOf30Seconds; the other methods pass the class name
     * as a literal instead.
     */
    private static final String TAG = "VideoAndAudioFeedbackDealUtils";
    //混合一次采集默认数量

    private static final int DEFAULT_COLLECT_NUM = 12*3;


    /**
     * 获取异常分 异常分不存在默认2.5
     *
     * @param info
     * @return
     */
    public static double getAbnormalScore(CommonFeedBackInfo info) {
        // A null info falls back to the 2.5 default instead of throwing.
        if (info != null) {
            return info.getAbnormalScore();
        }
        return 2.5;
    }

    /**
     * 帧率评分 [满分5，下限以下0分、上限以上5分，下限与上限之间按比例给分]
     * 1、检测到 fps < 下限值，该项分数为 0。
     * 2、检测到 下限值 < fps < 上限值，fps 越接近上限值，得分越高。
     * 3、检测到 fps > 上限值，该项分数为5
     *
     * @param videoSettingsInfo
     * @return
     */
    public static double getVideoFpsScore(VideoSettingsInfo videoSettingsInfo, MeetingMediaStats meetingMediaStats) {
        // Higher fps is better: at or above the upper bound scores 5, at or below the lower bound
        // scores 0, and values in between are interpolated linearly.
        double fpsLower = videoSettingsInfo.getFpsLower();
        double fpsUpper = videoSettingsInfo.getFpsUpper();
        int fps = meetingMediaStats.getFps();
        double score = 0;
        SLog.d("Teams-Log", "VideoAndAudioFeedbackDealUtils", "获取 fps丢帧率：fpsLower：" +fpsLower +
                " fpsUpper " +fpsUpper +"  当前丢帧率：" +fps+"  score:" +score);
        // The upper-bound check runs first, so fps equal to the upper bound scores 5. When lower
        // equals upper, every fps matches one of the first two branches, so the division below
        // never divides by zero.
        if (fps >= fpsUpper) {
            score = 5;
        } else if (fps <= fpsLower) {
            score = 0;
        } else {
            //画面帧率越小越差 越大越好
            score = (fps - fpsLower) * 5 / (fpsUpper - fpsLower);
            score = Math.min(5, Math.max(0, score));
        }
        return score;
    }

    /**
     * 获取视频丢包率评分
     *
     * @param videoSettingsInfo
     * @return
     */
    public static double getVideoLostScore(VideoSettingsInfo videoSettingsInfo, MeetingMediaStats meetingMediaStats) {
        double lostLower = videoSettingsInfo.getLostPercentLower();
        double lostUpper = videoSettingsInfo.getLostPercentUpper();
        double lostPercent = meetingMediaStats.getLostPercent();
        double score = 0;
        SLog.d("Teams-Log", "VideoAndAudioFeedbackDealUtils", "获取 video丢包率：lostLower：" +lostLower +
                " lostUpper " +lostUpper+"  当前丢包率：" +lostPercent+"  score:" +score);
        // Lower loss is better, so the bounds are reversed compared with fps: at or below the
        // lower bound scores 5, at or above the upper bound scores 0.
        if (lostPercent <= lostLower) {
            score = 5;
        } else if (lostPercent >= lostUpper) {
            score = 0;
        } else {
            //丢包率越接近下限得分越高，越接近上限得分越低
            score = 5 * (lostPercent - lostUpper) / (lostLower - lostUpper);
            score = Math.max(0, Math.min(5, score));
        }
        return score;
    }
    //jitter抖动 ：满分5 下限值和上限值都为0时 表示不监控该项

    /**
     * 获取视频抖动评分
     *
     * @param videoSettingsInfo
     * @return
     */
    public static double getVideoJitterLostScore(VideoSettingsInfo videoSettingsInfo, MeetingMediaStats meetingMediaStats) {
        double jitterLower = videoSettingsInfo.getJitterLower();
        double jitterUpper = videoSettingsInfo.getJitterUpper();
        double jitter = meetingMediaStats.getJitter();
        SLog.d("Teams-Log", "VideoAndAudioFeedbackDealUtils", "获取 video抖动值：jitterLower：" +jitterLower +
                " jitterUpper " +jitterUpper+"  当前抖动值：" +jitter+"  score:" +0.0);
        double score = 0;
        // Both bounds zero returns 0 rather than 5, so that metric adds nothing to the weighted
        // total.
        if (jitterLower == 0 && jitterUpper == 0) {
            return score;
        }
        if (jitter <= jitterLower) {
            score = 5;
        } else if (jitter >= jitterUpper) {
            score = 0;
        } else {
            //抖动值越接近下限得分越高，越接近上限得分越低
            score = 5 * (jitter - jitterUpper) / (jitterLower - jitterUpper);
            score = Math.max(0, Math.min(5, score));
        }
        return score;
    }

    public static double getVideoTotalScore(VideoSettingsInfo videoSettingsInfo, double fpsScore, double lostScore, double jitterScore) {


        double lost = videoSettingsInfo.getLostPercentWeight();
        double fpsWeight = videoSettingsInfo.getFpsWeight();
        double jitterWeight = videoSettingsInfo.getJitterWeight();
        SLog.d("Teams-Log", "VideoAndAudioFeedbackDealUtils", "获取 fps丢帧率：权重："+fpsWeight +" 丢帧率得分："+fpsScore
                +"   视频丢包率："+lost+" 丢包分："+lostScore+" 抖动权重："+jitterWeight+" 抖动得分："+jitterScore);

        // Example: fps weight 0.4, loss weight 0.4, jitter weight 0.2 with scores 5, 3.75, 0 gives
        // 2 + 1.5 + 0 = 3.5. The result stays within 0 to 5 only if the weights add up to 1.
        return fpsScore * fpsWeight + lostScore * lost + jitterScore*jitterWeight;

    }


    /**
     * 音频的状况 服务 丢包率 跟视频不同
     *
     * @param commonFeedBackInfo
     * @param mediaStats
     * @return
     */

    public static double getAudioLostScore(CommonFeedBackInfo commonFeedBackInfo, MeetingMediaStats mediaStats) {
        // Uses the same mapping as getVideoLostScore, but takes its bounds from CommonFeedBackInfo
        // instead of the video settings.
        double lostLower = commonFeedBackInfo.getLostPercentLower();
        double lostUpper = commonFeedBackInfo.getLostPercentUpper();
        double lostPercent = mediaStats.getLostPercent();
        double score = 0;
        SLog.d("Teams-Log", "VideoAndAudioFeedbackDealUtils", "获取 丢包率：lostLower：" +lostLower +
                " lostUpper " +lostUpper+"  当前丢包率：" +lostPercent);
        if (lostPercent <= lostLower) {
            score = 5;
        } else if (lostPercent >= lostUpper) {
            score = 0;
        } else {
            //丢包率越接近下限得分越高，越接近上限得分越低
            score = 5 * (lostPercent - lostUpper) / (lostLower - lostUpper);
            score = Math.max(0, Math.min(5, score));
        }
        return score;
    }
    //jitter抖动

    /**
     * 获取音频抖动评分
     *
     * @param commonFeedBackInfo
     * @return
     */
    public static double getAudioJitterLostScore(CommonFeedBackInfo commonFeedBackInfo, MeetingMediaStats mediaStats) {
        double jitterLower = commonFeedBackInfo.getJitterLower();
        double jitterUpper = commonFeedBackInfo.getJitterUpper();
        double jitter = mediaStats.getJitter();
        SLog.d("Teams-Log", "VideoAndAudioFeedbackDealUtils", "获取 audioJitter抖动：jitterLower：" +jitterLower +
                " jitterUpper " +jitterUpper+"  当前抖动值：" +jitter);
        double score = 0;
        // As with video jitter, both bounds zero means jitter is not scored and 0 is returned.
        if (jitterLower == 0 && jitterUpper == 0) {
            return score;
        }
        if (jitter <= jitterLower) {
            score = 5;
        } else if (jitter >= jitterUpper) {
            score = 0;
        } else {
            //抖动值越接近下限得分越高，越接近上限得分越低
            score = 5 * (jitter - jitterUpper) / (jitterLower - jitterUpper);
            score = Math.max(0, Math.min(5, score));
        }
        return score;
    }

    public static double getAudioTotalScore(CommonFeedBackInfo commonFeedBackInfo, double lostScore, double jitterScore) {


        double lost = commonFeedBackInfo.getLostPercentWeight();
        double jitterWeight = commonFeedBackInfo.getJitterWeight();
        SLog.d("Teams-Log", "VideoAndAudioFeedbackDealUtils", "获取 丢包率：权重："+lost +" 丢包得分："+lostScore
                +" 抖动权重："+jitterWeight+" 抖动得分："+jitterScore);
        // Audio has no fps term, so only the loss and jitter weights are applied.
        return lostScore * lost + jitterScore*jitterWeight;
    }

    /**
     * 获取采集次数 用于轮询采集数据
     * @return
     */
    public static int getSamplingInterval(MeetingFeedbackRulesInfo rulesInfo) {

        if (rulesInfo != null && rulesInfo.getFeedbackConfigSettings() != null) {
            //采集时间以分钟为单位，转成秒后按5s一次计算采集次数
            return (int) Math.ceil(rulesInfo.getFeedbackConfigSettings().getSamplingTime() * 60.0 / 5.0);

        }
        return 6;
    }

    /**
     * 获取采集时间 用于倒计时
     * @param rulesInfo
     * @return
     */
    public static double getVideoSamplingTime(MeetingFeedbackRulesInfo rulesInfo) {

        if (rulesInfo != null && rulesInfo.getFeedbackConfigSettings() != null) {
            //采集次数再乘5s 转成倒计时的秒数
            return Math.ceil(rulesInfo.getFeedbackConfigSettings().getSamplingTime() * 60.0 / 5.0) * 5;

        }
        // Matches the default of 6 samples from getSamplingInterval times 5 seconds.
        return 30;
    }

    /**
     * 获取通话采样次数
     * @param rulesInfo
     * @return
     */
    public static int getCallSamplingInterval(MeetingFeedbackRulesInfo rulesInfo) {

        if (rulesInfo != null && rulesInfo.getFeedbackConfigSettings() != null) {
            // Unlike getSamplingInterval, this value is not multiplied by 60, so it is read as
            // seconds: 12 gives ceil(2.4) = 3 samples.
            return (int) Math.ceil(rulesInfo.getFeedbackConfigSettings().getCallSamplingTime() / 5.0);
        }
        return 2;
    }

    /**
     * 获取采样时间（秒）
     * @param rulesInfo
     * @return
     */
    public static double getCallSamplingTime(MeetingFeedbackRulesInfo rulesInfo) {

        if (rulesInfo != null && rulesInfo.getFeedbackConfigSettings() != null) {
            // Rounds up to whole 5-second samples: 12 seconds gives 3 * 5 = 15, and the default of
            // 10 matches 2 samples.
            return Math.ceil(rulesInfo.getFeedbackConfigSettings().getCallSamplingTime() / 5.0) * 5;
        }
        return 10;
    }


    public static double getMinDurationMinutes(MeetingFeedbackRulesInfo rulesInfo) {
        if (rulesInfo != null && rulesInfo.getFeedbackConfigSettings() != null) {
            //服务端返回的以分钟为单位需要*60 转成秒
            return rulesInfo.getFeedbackConfigSettings().getDurationMinutes() * 60.0;
        }
        return 300;
    }

    public static double getCollectProbability(MeetingFeedbackRulesInfo rulesInfo) {
        if (rulesInfo != null && rulesInfo.getFeedbackConfigSettings() != null) {
            return rulesInfo.getFeedbackConfigSettings().getProbability();
        }
        return 0.8;
    }

    /**
     * 获取异常次数，不存在时返回-1
     *
     * @param commonFeedBackInfo
     * @return
     */
    public static int getErrorCount(CommonFeedBackInfo commonFeedBackInfo) {
        if (commonFeedBackInfo != null) {
            return commonFeedBackInfo.getErrorCount();
        }
        // -1 marks that no info is present, which is different from a real count of zero.
        return -1;
    }

    /***
     * 采集多少次 最低
     *
     * @param commonFeedBackInfo
     * @return
     */
    public static int getCollectCheckNumber(CommonFeedBackInfo commonFeedBackInfo) {
        if (commonFeedBackInfo != null) {
            //需要乘60 服务端返回上报时间以分钟为单位 5s 采集一次 例如1分钟 采集12次
            return (commonFeedBackInfo.getMonitorMinutes() * 60 )/5;
        }
        return DEFAULT_COLLECT_NUM;
    }

    public static double getToastIntervalLimit(MeetingFeedbackRulesInfo rulesInfo) {
        if (rulesInfo != null && rulesInfo.getCheckAlertQuotaSettings() != null) {
            return rulesInfo.getCheckAlertQuotaSettings().getToastIntervalLimit();

        }
        return 10;
    }

    /**
     * 校验视频信息有效性
     * @return
     */
    public static boolean isValidVideoConfig(String mediaStatus,int userCount) {

        // The constant strings come first, so a null mediaStatus returns false instead of
        // throwing.
        if (("presentation".equals(mediaStatus) || "video".equals(mediaStatus)) && userCount > 0) {
            return true;
        }
        return false;

    }

    /**
     * 判断是否为音频状态
     * @param mediaStatus
     * @param selfUserId
     * @param refreshPacketUserId
     * @param userCount
     * @return
     */
    public static boolean isValidAudioConfig(String mediaStatus,String selfUserId,String refreshPacketUserId,int userCount) {
        // refreshPacketUserId must not be null, because equals is called on it; a null mediaStatus
        // or selfUserId only returns false.
        if ("audio".equals(mediaStatus) && refreshPacketUserId.equals(selfUserId) && userCount > 0) {
            return true;
        }
        return false;

    }


    /**
     * Works in whole seconds and keeps the millisecond remainder. Example: 65400 ms is 65 s, 65 %
     * 30 = 5, so 25 s are added, giving 90400. A time already on a boundary moves a full 30 s:
     * 60000 becomes 90000.
     */
    public static long extendToNextMultipleOf30Seconds(long timestampMillis) {
        // 当前秒数
        long currentSeconds = timestampMillis / 1000;

        // 计算距离下一个30秒倍数的秒数
        long remainingSeconds = 30 - (currentSeconds % 30);

        SLog.d("Teams-VideoMeeting",TAG,"获取加入的时间距离下一个30秒的差值：" + remainingSeconds);

        // 返回延长后的时间
        return timestampMillis + remainingSeconds * 1000;
    }

    public static double getDialogShowInterval(MeetingFeedbackRulesInfo rulesInfo) {
        if (rulesInfo != null && rulesInfo.getCheckAlertQuotaSettings() != null) {
            return rulesInfo.getCheckAlertQuotaSettings().getAlertIntervalLimit();

        }
        return 5;
    }

    public static double getDialogShowNum(MeetingFeedbackRulesInfo rulesInfo) {
        if (rulesInfo != null && rulesInfo.getCheckAlertQuotaSettings() != null) {
            return rulesInfo.getCheckAlertQuotaSettings().getAlertCountLimit();

        }
        return 2;
    }
}
