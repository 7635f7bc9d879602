/*
 * Wraps Snap's ad kit for the PopAds layer and loads and shows only interstitials; rewarded IDs
 * are parsed but serve only to exclude IDs from show and isReady. initialise sets up the kit,
 * registers the app ID, parses comma-separated configs into ID arrays and status maps, and
 * installs one event listener. That listener ties each kit event to the interstitial placement at
 * the current index. request points the kit at that placement and loads; a failure moves through
 * the list and wraps to the first ID, and a dismiss resets to the first ID and reloads. In test
 * mode, fixed test IDs replace the configs and the IDs passed to show, isReady and
 * getRequestState.
 */
package com.calsaza.popads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.snap.adkit.SnapAdKit;
import com.snap.adkit.dagger.AdKitApplication;
import com.snap.adkit.external.AdsExternalEventListener;
import com.snap.adkit.external.SnapAdClicked;
import com.snap.adkit.external.SnapAdDismissed;
import com.snap.adkit.external.SnapAdImpressionHappened;
import com.snap.adkit.external.SnapAdKitEvent;
import com.snap.adkit.external.SnapAdLoadFailed;
import com.snap.adkit.external.SnapAdLoadSucceeded;
import com.snap.adkit.external.SnapAdVisible;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PopAdsSnap {
    private static String TAG = "PopAdsSnap";

    private PopAds.PopAdsListener listener;
    private Activity mActivity;

    /**
     * Set during initialise and never cleared; request loads nothing while it is false.
     */
    private boolean sdkInitialised;

    private String[] placementIDs = {};
    private String[] iPlacementIDs = {};
    private HashMap<String, PopAds.AdRequestState> placementStatus = new HashMap<String, PopAds.AdRequestState>();
    private HashMap<String, PopAds.AdRequestState> iPlacementStatus = new HashMap<String, PopAds.AdRequestState>();
    /**
     * Never moved by request; only the load-failure and dismiss events change the interstitial
     * index.
     */
    private int currentPlacementIndex = 0;
    private int currentIPlacementIndex = 0;


    /**
     * These replace the configured IDs whenever PopAds reports test ad mode.
     */
    private String rewardedTestId = "01aaaaaa-aaaa-aaaa-aaaa-aaaaaaaaaaaa";
    private String interstitialTestId = "05aaaaaa-aaaa-aaaa-aaaa-aaaaaaaaaaaa";

    private SnapAdKit snapAdKit;

    public PopAdsSnap() {

    }

    public void setDelegate(PopAds.PopAdsListener listener) {
        this.listener = listener;
    }

    /**
     * The Activity parameter is the one stored and handed to the kit.
     */
    public void initialise(Context activity, Activity context, String appId, String zoneConfig, String iZoneConfig) {
        String PopAdsSnapSDKVersion = "1.1.0";
        Log.d(TAG, "initialise | Snap | AppID: " + appId + " | Placements[R]: " + zoneConfig + " | Placements[I]: " + iZoneConfig + " | SDK Version: " + PopAdsSnapSDKVersion);
        // store activity
        mActivity = context;
        // In test mode the maps end up holding only the test IDs, so request loads the test
        // interstitial.
        if (PopAds.getInstance().getTestAdMode() == true) {
            zoneConfig  = rewardedTestId;
            iZoneConfig = interstitialTestId;
        }
        AdKitApplication.init(mActivity);
        snapAdKit = AdKitApplication.getSnapAdKit();
        snapAdKit.init();
        snapAdKit.register(appId);

        sdkInitialised = true;
        // sdkInitialised has just been set, so the parsing and listener setup below always run.
        if (sdkInitialised) {

            Log.d(TAG, "initialise | Snap SDK Initialised");
            // parse placement configs
            if (zoneConfig.length() > 0) {
                placementIDs = zoneConfig.split(",");
                for (int i = 0; i < placementIDs.length; i++) {
                    placementStatus.put(placementIDs[i], PopAds.AdRequestState.IDLE);
                }
            }
            if (iZoneConfig.length() > 0) {
                iPlacementIDs = iZoneConfig.split(",");
                for (int i = 0; i < iPlacementIDs.length; i++) {
                    iPlacementStatus.put(iPlacementIDs[i], PopAds.AdRequestState.IDLE);
                }
            }
            // One listener handles every kit event. It takes the placement from
            // currentIPlacementIndex, not from the event.
            snapAdKit.setUpListener(new AdsExternalEventListener() {
                @Override
                public void onEvent(SnapAdKitEvent snapAdKitEvent) {
                    if (snapAdKitEvent instanceof SnapAdLoadSucceeded) {
                        Log.d(TAG,"SnapAdLoadSucceeded");
                        String placement = iPlacementIDs[currentIPlacementIndex];
                        iPlacementStatus.put(placement, PopAds.AdRequestState.LOADED);
                        Log.d(TAG,"SnapAdLoadSucceeded: " + placement);

                        if (listener != null) {
                            listener.onAdLoaded(placement, "i");
                        }
                    } else if (snapAdKitEvent instanceof SnapAdLoadFailed) {
                        String placement = iPlacementIDs[currentIPlacementIndex];
                        iPlacementStatus.put(placement, PopAds.AdRequestState.IDLEFAILED);
                        Log.d(TAG,"SnapAdLoadFailed: " + placement);

                        // Example with [x, y]: a failure on x marks it IDLEFAILED and loads y. A
                        // failure on y then wraps to index 0 without reloading, so loading pauses
                        // until request is called again.
                        currentIPlacementIndex++;
                        if (currentIPlacementIndex >= iPlacementIDs.length) {
                            currentIPlacementIndex = 0;
                        } else {
                            request("i");
                        }
                        if (listener != null) {
                            listener.onAdFailed();
                        }
                    } else if (snapAdKitEvent instanceof SnapAdVisible) {
                        // Called when the screen is covered by the Ad
                        Log.d(TAG,"SnapAdVisible");
                    } else if (snapAdKitEvent instanceof SnapAdClicked) {
                        // Called when Ad is clicked
                        Log.d(TAG,"SnapAdClicked");
                    } else if (snapAdKitEvent instanceof SnapAdImpressionHappened) {
                        // When the user sees the Ad.
                        Log.d(TAG,"SnapAdImpressionHappened");
                        if (listener != null)
                            listener.onAdShown(null, "i");
                    }  else if (snapAdKitEvent instanceof SnapAdDismissed) {
                        Log.d(TAG,"SnapAdDismissed");
                        String placement = iPlacementIDs[currentIPlacementIndex];
                        iPlacementStatus.put(placement, PopAds.AdRequestState.IDLE);

                        JSONObject info = new JSONObject();
                        try {
                            info.put("adnet", "snap");
                            info.put("adnetplacement", placement);
                            info.put("adtype", "Interstitial");
                        } catch (JSONException ignored) {
                        }

                        // Goes back to the first ID and reloads before the listener hears of the
                        // close. The reward flag is always true for these interstitials.
                        currentIPlacementIndex = 0;
                        request("i");
                        if (listener != null) {
                            listener.onAdClosed(true, null, "i", info);
                        }
                    }
                    }
                });
        }
    }
    public void request() {
        request("i");
    }
    /**
     * Points the kit at the current placement with updateTweak, then loads. Nothing happens unless
     * that placement is IDLE or IDLEFAILED, so a second call does not reload while one is
     * INPROGRESS or already LOADED.
     */
    public void request(String type) {
        if (sdkInitialised && iPlacementIDs.length > 0 && type.equals("i")) {
            String placement = iPlacementIDs[currentIPlacementIndex];
            Log.d(TAG, "request | Placement [I]: " + placement);
            PopAds.AdRequestState reqMode = iPlacementStatus.get(placement);
            Log.d(TAG, "request | Interstitial | Status: " + reqMode);
            if (reqMode == PopAds.AdRequestState.IDLE || reqMode == PopAds.AdRequestState.IDLEFAILED) {
                iPlacementStatus.put(placement, PopAds.AdRequestState.INPROGRESS);
                snapAdKit.updateTweak(placement);
                snapAdKit.loadAds();
            }
        }
    }
    public void show(String placement) {
        if (PopAds.getInstance().getTestAdMode() == true) {
            placement = interstitialTestId;
        }
        Log.d(TAG, "show | Config: " + placement);
        // only interstitial placements are shown
        if (!placementStatus.containsKey(placement) && iPlacementStatus.containsKey(placement)) {
            Log.d(TAG, "show | Start Interstital");
            snapAdKit.playAds();
        }
    }
    public boolean isReady(String placement) {

        if (PopAds.getInstance().getTestAdMode() == true) {
            placement = interstitialTestId;
        }
        Log.d(TAG, "isReady | Placement: " + placement);
        boolean ready = false;

        // Ready only when this ID's own map entry is LOADED.
        if (!placementStatus.containsKey(placement) && iPlacementStatus.containsKey(placement)) {
            PopAds.AdRequestState reqMode = getRequestState(placement);
            ready = reqMode == PopAds.AdRequestState.LOADED;
        }
        Log.d(TAG, "isReady | Placement: " + placement + " | Status: " + ready);
        return ready;
    }

    /**
     * Returns the state of the given ID itself, not of the current-index placement. IDs in neither
     * map give IDLE.
     */
    public PopAds.AdRequestState getRequestState(String placement) {

        if (PopAds.getInstance().getTestAdMode() == true) {
            placement = interstitialTestId;
        }
        PopAds.AdRequestState status = PopAds.AdRequestState.IDLE;
        if (placementStatus.containsKey(placement)) {
            status = placementStatus.get(placement);
        } else if (iPlacementStatus.containsKey(placement)) {
            status = iPlacementStatus.get(placement);
        }

        return status;
    }

    public void updateConsent(boolean val) {
    }
}
