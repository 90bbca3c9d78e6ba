/*
 * Carries a call quality feedback result: minutes monitored, error count, a confidence score out
 * of 100, text evaluations, and the lower bound, upper bound and weight used for packet loss and
 * for jitter. The class is a pure holder: nothing here computes the score from the bounds and
 * weights, or checks that a lower bound is below its upper bound. Because it is Serializable, the
 * list held in evaluation must itself be serializable for Java serialization of the whole object
 * to succeed.
 */
package io.rong.imkit.model;

import java.io.Serializable;
import java.util.List;

/**
 * 反馈评分
 */
public class CommonFeedBackInfo implements Serializable {
    /**
     * 监测期间，监测分钟数
     */
    private int monitorMinutes;
    /**
     * 监测期间，异常次数
     */
    private int errorCount;
    /**
     * 通话质量置信分，100分为满分
     */
    private double abnormalScore;
    /**
     * 评价，主要包括：抖动、丢包率
     */
    private List<String> evaluation;
    /**
     * 丢包率权重
     */
    private double lostPercentWeight;
    /**
     * 丢包率上限
     */
    private double lostPercentUpper;
    /**
     * 丢包率下限
     */
    private double lostPercentLower;
    /**
     * 抖动下限
     */
    private double jitterLower;
    /**
     * 抖动上限
     */
    private double jitterUpper;
    /**
     * 抖动权重
     */
    private double jitterWeight;

    public int getMonitorMinutes() {
        return monitorMinutes;
    }

    public void setMonitorMinutes(int monitorMinutes) {
        this.monitorMinutes = monitorMinutes;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    /**
     * Held as a double, so a fractional score such as 87.5 survives.
     */
    public double getAbnormalScore() {
        return abnormalScore;
    }

    public void setAbnormalScore(double abnormalScore) {
        this.abnormalScore = abnormalScore;
    }

    /**
     * Returns the stored list itself, not a copy; it is null until set.
     */
    public List<String> getEvaluation() {
        return evaluation;
    }

    public void setEvaluation(List<String> evaluation) {
        this.evaluation = evaluation;
    }

    /**
     * Defaults to 0.0 when the source has no value, as do the other bounds and weights.
     */
    public double getLostPercentWeight() {
        return lostPercentWeight;
    }

    public void setLostPercentWeight(double lostPercentWeight) {
        this.lostPercentWeight = lostPercentWeight;
    }

    public double getLostPercentUpper() {
        return lostPercentUpper;
    }

    public void setLostPercentUpper(double lostPercentUpper) {
        this.lostPercentUpper = lostPercentUpper;
    }

    public double getLostPercentLower() {
        return lostPercentLower;
    }

    public void setLostPercentLower(double lostPercentLower) {
        this.lostPercentLower = lostPercentLower;
    }

    /**
     * Lower and upper jitter bounds are separate fields, and nothing here keeps lower at or below
     * upper.
     */
    public double getJitterLower() {
        return jitterLower;
    }

    public void setJitterLower(double jitterLower) {
        this.jitterLower = jitterLower;
    }

    public double getJitterUpper() {
        return jitterUpper;
    }

    public void setJitterUpper(double jitterUpper) {
        this.jitterUpper = jitterUpper;
    }

    public double getJitterWeight() {
        return jitterWeight;
    }

    public void setJitterWeight(double jitterWeight) {
        this.jitterWeight = jitterWeight;
    }

    /**
     * Includes the evaluation list through its own toString, so a null list prints as "null".
     */
    @Override
    public String toString() {
        return "CommonFeedBackInfo{" +
                "monitorMinutes=" + monitorMinutes +
                ", errorCount=" + errorCount +
                ", abnormalScore=" + abnormalScore +
                ", evaluation=" + evaluation +
                ", lostPercentWeight=" + lostPercentWeight +
                ", lostPercentUpper=" + lostPercentUpper +
                ", lostPercentLower=" + lostPercentLower +
                ", jitterLower=" + jitterLower +
                ", jitterUpper=" + jitterUpper +
                ", jitterWeight=" + jitterWeight +
                '}';
    }
}
