package io.presage;

import io.presage.utils.IADHandler;

/**
 * Stand-in for the Presage (Ogury) ad service. No network here, so no ad is found unless a
 * test's own call sets adAvailable.
 */
public class Presage {
    private static final Presage instance = new Presage();

    public boolean adAvailable = false;

    public static Presage getInstance() {
        return instance;
    }

    public void adToServe(String type, IADHandler handler) {
        if (adAvailable) {
            handler.onAdFound();
            handler.onAdDisplayed();
        } else {
            handler.onAdNotFound();
        }
    }
}
