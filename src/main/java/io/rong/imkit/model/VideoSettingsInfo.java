/*
 * Adds three fps doubles (upper, lower and weight) to the fields inherited from CommonFeedBackInfo
 * and is Serializable; each double stays 0.0 until set.
 */
package io.rong.imkit.model;

import java.io.Serializable;

public class VideoSettingsInfo extends CommonFeedBackInfo implements Serializable {
  private double fpsUpper;

  private double fpsLower;

  private double fpsWeight;

  public double getFpsUpper() {
    return fpsUpper;
  }

  public void setFpsUpper(double fpsUpper) {
    this.fpsUpper = fpsUpper;
  }

  public double getFpsLower() {
    return fpsLower;
  }

  public void setFpsLower(double fpsLower) {
    this.fpsLower = fpsLower;
  }

  public double getFpsWeight() {
    return fpsWeight;
  }

  public void setFpsWeight(double fpsWeight) {
    this.fpsWeight = fpsWeight;
  }

  /**
   * Nests super.toString() under a CommonFeedBackInfo label so the parent's fields print before
   * the fps values.
   */
  @Override
  public String toString() {
    return "VideoSettingsInfo{"
        + "CommonFeedBackInfo="
        + super.toString()
        + "fpsUpper="
        + fpsUpper
        + ", fpsLower="
        + fpsLower
        + ", fpsWeight="
        + fpsWeight
        + '}';
  }
}
