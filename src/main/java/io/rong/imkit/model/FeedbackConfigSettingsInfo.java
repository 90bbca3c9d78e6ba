/*
 * Holds four numeric feedback settings as doubles with plain getters and setters, and can be
 * carried through Java serialization; toString prints all four for logging.
 */
package io.rong.imkit.model;

import java.io.Serializable;

public class FeedbackConfigSettingsInfo implements Serializable {

    private double durationMinutes;
    private double probability;
    private double samplingTime;
    private double callSamplingTime;

    public double getDurationMinutes() {
        return durationMinutes;
    }

    /**
     * Takes an int while the field and its getter are double, so a value set here is widened and
     * is always a whole number.
     */
    public void setDurationMinutes(int durationMinutes) {
        this.durationMinutes = durationMinutes;
    }

    public double getProbability() {
        return probability;
    }

    public void setProbability(double probability) {
        this.probability = probability;
    }

    public double getSamplingTime() {
        return samplingTime;
    }

    public void setSamplingTime(double samplingTime) {
        this.samplingTime = samplingTime;
    }

    public double getCallSamplingTime() {
        return callSamplingTime;
    }

    public void setCallSamplingTime(double callSamplingTime) {
        this.callSamplingTime = callSamplingTime;
    }

    @Override
    public String toString() {
        // Concatenates the raw double values, so a whole number prints with a trailing .0, e.g. 5
        // as 5.0.
        return "FeedbackConfigSettingsInfo{" +
                "durationMinutes=" + durationMinutes +
                ", probability=" + probability +
                ", samplingTime=" + samplingTime +
                ", callSamplingTime=" + callSamplingTime +
                '}';
    }
}
