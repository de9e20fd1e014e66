/*
 * A mutable holder of the stream settings, with defaults usable before any setter is called;
 * setters store values as given, with no checks.
 */
package com.solvevia.mysohalivestreamsdk.livestreamCamera;

import com.solvevia.mysohalivestreamsdk.utils.Resolution;

/**
 * The stream's settings: url, size, bitrate in bps, frame rate and the reconnect limits.
 */
public class StreamConfig {
  /**
   * Null until setUrl is called.
   */
  private String url;
  /**
   * Defaults are 854 x 480, 1250000 bps, 30 fps, a reconnect timeout of 10 and at most 3
   * reconnects.
   */
  private Resolution resolution = new Resolution(854, 480);
  private int bitrate = 1250000;
  private int frameRate = 30;
  private int timeoutReconnect = 10;
  private int maximumReconnect = 3;

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public Resolution getResolution() {
    return resolution;
  }

  public void setResolution(Resolution resolution) {
    this.resolution = resolution;
  }

  public int getBitrate() {
    return bitrate;
  }

  public void setBitrate(int bitrate) {
    // Also rewritten by AdaptiveBitrateTask while live, so readers may see a value other than the
    // one set here.
    this.bitrate = bitrate;
  }

  public int getFrameRate() {
    return frameRate;
  }

  public void setFrameRate(int frameRate) {
    this.frameRate = frameRate;
  }

  public int getTimeoutReconnect() {
    return timeoutReconnect;
  }

  public void setTimeoutReconnect(int timeoutReconnect) {
    this.timeoutReconnect = timeoutReconnect;
  }

  public int getMaximumReconnect() {
    return maximumReconnect;
  }

  public void setMaximumReconnect(int maximumReconnect) {
    this.maximumReconnect = maximumReconnect;
  }
}
