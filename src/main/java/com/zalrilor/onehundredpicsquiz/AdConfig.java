package com.zalrilor.onehundredpicsquiz;

/**
 * Ad settings: whether a pack's popup offers a video, and the least time between two ads.
 */
public class AdConfig {
    int paidPackVideo = 0;
    int freePackVideo = 0;
    long minAdIntervalSeconds = 90;

    public int getPaidPackVideo() {
        return paidPackVideo;
    }

    public int getFreePackVideo() {
        return freePackVideo;
    }

    public long getMinAdIntervalSeconds() {
        return minAdIntervalSeconds;
    }
}
