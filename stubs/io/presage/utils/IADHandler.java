package io.presage.utils;

/**
 * Stand-in for the Presage (Ogury) ad callback.
 */
public interface IADHandler {
    void onAdFound();

    void onAdNotFound();

    void onAdError(int code);

    void onAdDisplayed();

    void onAdClosed();
}
