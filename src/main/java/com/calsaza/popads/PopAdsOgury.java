/*
 * Wraps the Ogury ad SDK for the PopAds layer. It keeps ordered lists of rewarded and interstitial
 * placement IDs, parsed from comma-separated configs, and loads one placement of each type at a
 * time. It reports load, show, failure and close events to a PopAds listener. initialise parses
 * the configs and either starts the SDK at once or leaves that to updateConsent, depending on the
 * consent mode. Once the SDK starts, setupPlacements builds the listeners that request attaches to
 * each new ad object. A load error moves to the next placement and retries, a close goes back to
 * the first placement and reloads, and banners run separately through showBanner and removeBanner.
 */
package com.calsaza.popads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.RelativeLayout;

import com.ogury.cm.OguryChoiceManagerExternal;
import com.ogury.core.OguryError;
import com.ogury.ed.OguryBannerAdSize;
import com.ogury.ed.OguryBannerAdView;
import com.ogury.ed.OguryBannerCallback;
import com.ogury.ed.OguryInterstitialAd;
import com.ogury.ed.OguryInterstitialAdListener;
import com.ogury.ed.OguryOptinVideoAd;
import com.ogury.ed.OguryOptinVideoAdListener;
import com.ogury.ed.OguryReward;
import com.ogury.sdk.Ogury;
import com.ogury.sdk.OguryConfiguration;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PopAdsOgury {
    private static String TAG = "PopAdsOgury";
    private PopAds.PopAdsListener listener;
    private PopAds.PopAdsBannerListener bannerListener;
    private Activity mActivity;
    private Context mContext;
    /**
     * Gates request, which loads nothing while this is false. It becomes true once Ogury.start and
     * setupPlacements have run, either in initialise or in the first updateConsent call.
     */
    private boolean sdkReady = false;
    private PopAds.AdRequestState requestState = PopAds.AdRequestState.IDLE;
    private PopAds.AdRequestState iRequestState = PopAds.AdRequestState.IDLE;
    private String mAppId;
    private String[] placementIDs = {};
    private String[] iPlacementIDs = {};
    /**
     * Load state for each rewarded ID. Holding a key here is also how isReady, show and
     * getRequestState decide that an ID is rewarded rather than interstitial; iPlacementStatus
     * plays the same role for interstitials.
     */
    private HashMap<String, PopAds.AdRequestState> placementStatus = new HashMap<String, PopAds.AdRequestState>();
    private HashMap<String, PopAds.AdRequestState> iPlacementStatus = new HashMap<String, PopAds.AdRequestState>();
    /**
     * Index in placementIDs of the placement being loaded or shown. The rewarded callbacks read it
     * to find which placement an event belongs to, so it only moves in the error and close
     * callbacks.
     */
    private int currentPlacementIndex = 0;
    private int currentIPlacementIndex = 0;
    /**
     * show clears this and onAdRewarded sets it. onAdClosed passes it to the listener, so an ad
     * closed before the reward reports false.
     */
    private boolean rewarded;

    /**
     * request replaces this with a new object each time, so isReady and show only see the latest
     * rewarded ad.
     */
    private OguryOptinVideoAd rewardedAd;
    private OguryOptinVideoAdListener presageOptinVideoCallback;

    private OguryInterstitialAd interstitial;
    private OguryInterstitialAdListener presageInterstitialCallback;

    private OguryBannerAdView banner;

    public PopAdsOgury() {

    }

    public void setBannerDelegate(PopAds.PopAdsBannerListener listener) {
        bannerListener = listener;
    }

    public void setDelegate(PopAds.PopAdsListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the context, activity and app ID that request and updateConsent use. An empty config
     * leaves that type's ID array empty, which makes request skip that type. Example: zoneConfig
     * "a,b" gives placementIDs [a, b], both IDLE. A repeated ID such as "a,a" keeps two array
     * slots but only one map entry.
     */
    public void initialise(Context context, Activity activity, String appId, String zoneConfig, String iZoneConfig) {
        Log.d(TAG, "initialise | Ogury | AppID: " + appId + " | Config: " + zoneConfig + " | IConfig: " + iZoneConfig + " | SDK Version: " + Ogury.getSdkVersion());
        // store activity, context and app id
        mActivity = activity;
        mContext = context;
        mAppId = appId;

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

        // the SDK is only started here when using the Post Consent model
        if (PopAds.getInstance().getFullConsentMode() == 1) {
            // On this path the SDK starts once updateConsent has set the consent; until then
            // sdkReady stays false, so request() loads nothing.
            Log.d(TAG, "Start Ogury - Full Consent Model");
        } else {
            Log.d(TAG, "Start Ogury - Post Consent Model");

            // The SDK starts before setupPlacements builds the listeners. sdkReady is set last, so
            // request cannot create ads until both steps are done.
            Ogury.start(new OguryConfiguration.Builder(mContext, mAppId).build());
            setupPlacements();
            sdkReady = true;
        }
    }

    /**
     * Builds a listener only for a type that has placements. request checks the same length before
     * attaching it, so an ad never gets a null listener. Ads created before a later call keep the
     * listener they were given.
     */
    private void setupPlacements() {

        if (placementIDs.length > 0) {
            presageOptinVideoCallback = new OguryOptinVideoAdListener() {
                @Override
                public void onAdClicked() {
                    Log.d(TAG, "Rewarded | onAdClicked");
                }

                @Override
                public void onAdDisplayed() {
                    Log.d(TAG, "Rewarded | onAdDisplayed");
                    if(listener != null)
                        listener.onAdShown(null, "r");
                }

                /**
                 * Marks the current placement as failed and moves on to the next one.
                 */
                @Override
                public void onAdError(OguryError oguryError) {
                    // Placement failover: the current placement is marked IDLEFAILED, the index
                    // moves on, and the next placement is requested straight away; the listener
                    // hears of the failure after that retry has started.
                    Log.d(TAG, "Rewarded | onAdError | Code: " + oguryError.getErrorCode() + " [" +oguryError.getLocalizedMessage() + "]");
                    String placement = placementIDs[currentPlacementIndex];
                    placementStatus.put(placement, PopAds.AdRequestState.IDLEFAILED);
                    currentPlacementIndex++;
                    // Example with [a, b]: an error on a (index 0) moves to index 1 and loads b. A
                    // later error on b wraps the index to 0 without a new request, so loading
                    // stops until something calls request again.
                    if (currentPlacementIndex >= placementIDs.length) {
                        currentPlacementIndex = 0;
                    } else {
                        request("r");
                    }
                    if (listener != null) {
                        listener.onAdFailed();
                    }
                }

                @Override
                public void onAdLoaded() {
                    Log.d(TAG, "Rewarded | onAdLoaded");
                    // Relies on the index still pointing at the placement that request loaded,
                    // which holds because only the error and close callbacks move it.
                    String placement = placementIDs[currentPlacementIndex];
                    placementStatus.put(placement, PopAds.AdRequestState.LOADED);
                    if (listener != null) {
                        listener.onAdLoaded(placement, "r");
                    }
                }

                /**
                 * Called after the user has earned the reward.
                 */
                @Override
                public void onAdRewarded(OguryReward oguryReward) {
                    Log.d(TAG, "Rewarded | onAdRewarded");
                    rewarded = true;
                }

                @Override
                public void onAdClosed() {
                    Log.d(TAG, "Rewarded | onAdClosed");
                    String placement = placementIDs[currentPlacementIndex];
                    // Setting IDLE lets this placement be loaded again, since request only loads
                    // from IDLE or IDLEFAILED.
                    placementStatus.put(placement, PopAds.AdRequestState.IDLE);

                    JSONObject info = new JSONObject();
                    try {
                        info.put("adnet", "ogury");
                        info.put("adnetplacement", placement);
                        info.put("adtype", "Rewarded Video");
                    } catch (JSONException ignored) {
                    }

                    // Restarts from the first configured placement and reloads before telling the
                    // listener about the close, so the next ad is already loading when the
                    // listener reacts.
                    currentPlacementIndex = 0;
                    request("r");
                    if (listener != null) {
                        listener.onAdClosed(rewarded, null, "r", info);
                    }
                }
            };
        }

        if (iPlacementIDs.length > 0) {
            presageInterstitialCallback = new OguryInterstitialAdListener() {
                @Override
                public void onAdClicked() {
                    Log.d(TAG, "Interstitial | onAdClicked");
                }

                @Override
                public void onAdClosed() {
                    Log.d(TAG, "Interstitial | onAdClosed");
                    // Interstitial callbacks follow the same rules as the rewarded ones, using
                    // iPlacementIDs and currentIPlacementIndex.
                    String placement = iPlacementIDs[currentIPlacementIndex];
                    iPlacementStatus.put(placement, PopAds.AdRequestState.IDLE);

                    JSONObject info = new JSONObject();
                    try {
                        info.put("adnet", "ogury");
                        info.put("adnetplacement", placement);
                        info.put("adtype", "Interstitial");
                    } catch (JSONException ignored) {
                    }

                    currentIPlacementIndex = 0;
                    request("i");
                    if (listener != null) {
                        // Interstitials have no reward callback, so the close always reports true
                        // in the reward argument.
                        listener.onAdClosed(true, null, "i", info);
                    }
                }

                @Override
                public void onAdError(OguryError oguryError) {
                    Log.d(TAG, "Interstitial | onAdError | Code: " + oguryError.getErrorCode());
                    String placement = iPlacementIDs[currentIPlacementIndex];
                    iPlacementStatus.put(placement, PopAds.AdRequestState.IDLEFAILED);
                    // Same wrap rule as rewarded: after the last interstitial fails, the index
                    // returns to 0 and no retry is made.
                    currentIPlacementIndex++;
                    if (currentIPlacementIndex >= iPlacementIDs.length) {
                        currentIPlacementIndex = 0;
                    } else {
                        request("i");
                    }
                    if (listener != null) {
                        listener.onAdFailed();
                    }
                }

                @Override
                public void onAdLoaded() {
                    Log.d(TAG, "Interstitial | onAdLoaded");
                    String placement = iPlacementIDs[currentIPlacementIndex];
                    iPlacementStatus.put(placement, PopAds.AdRequestState.LOADED);
                    if (listener != null) {
                        listener.onAdLoaded(placement, "i");
                    }
                }

                @Override
                public void onAdDisplayed() {
                    Log.d(TAG, "Interstitial | onAdDisplayed");
                    if (listener != null)
                        listener.onAdShown(null, "i");
                }


            };
        }
    }
    /**
     * Interstitial first, then rewarded. A type is skipped with no callback if the SDK is not
     * ready or that type has no placements.
     */
    public void request() {
        request("i");
        request("r");
    }
    /**
     * Only the placement at the current index is tried, and only while it is IDLE or IDLEFAILED. A
     * placement that is INPROGRESS or LOADED is left alone, so repeated calls don't start
     * duplicate loads. Any type other than "r" or "i" does nothing.
     */
    public void request(String type) {
        if (sdkReady && placementIDs.length > 0 && type.equals("r")) {
            String placement = placementIDs[currentPlacementIndex];
            Log.d(TAG, "request | Placement [R]: " + placement);
            PopAds.AdRequestState reqMode = placementStatus.get(placement);
            if (reqMode == PopAds.AdRequestState.IDLE || reqMode == PopAds.AdRequestState.IDLEFAILED) {
                placementStatus.put(placement, PopAds.AdRequestState.INPROGRESS);

                // A fresh ad object on each load replaces the previous one, along with anything it
                // had loaded.
                rewardedAd = new OguryOptinVideoAd(mActivity, placement);
                rewardedAd.setListener(presageOptinVideoCallback);
                rewardedAd.load();
            }
        }
        if (sdkReady && iPlacementIDs.length > 0 && type.equals("i")) {
            String placement = iPlacementIDs[currentIPlacementIndex];
            Log.d(TAG, "request | Placement [I]: " + placement);
            PopAds.AdRequestState reqMode = iPlacementStatus.get(placement);
            if (reqMode == PopAds.AdRequestState.IDLE || reqMode == PopAds.AdRequestState.IDLEFAILED) {
                iPlacementStatus.put(placement, PopAds.AdRequestState.INPROGRESS);

                interstitial = new OguryInterstitialAd(mActivity, placement);
                interstitial.setListener(presageInterstitialCallback);
                interstitial.load();

            }
        }
    }
    /**
     * Picks the type from whichever status map holds the ID, then asks the latest SDK ad object
     * rather than the map. The answer for any rewarded ID is therefore that of the current
     * rewarded ad. IDs in neither map give false.
     */
    public boolean isReady(String placement) {
        Log.d(TAG, "isReady | Config: " + placement);
        boolean ready = false;
        if (placementStatus.containsKey(placement)) {
            if (rewardedAd != null) {
                ready = rewardedAd.isLoaded();
            }
        } else if (iPlacementStatus.containsKey(placement)) {
            if (interstitial != null) {
                ready = interstitial.isLoaded();
            }
        }
        return ready;
    }
    public void show(String placement) {
        // Cleared before showing, so onAdClosed reports a reward only if onAdRewarded fires during
        // this show.
        rewarded = false;
        Log.d(TAG, "show | Config: " + placement);
        // If the ad is not loaded or the ID is in neither map, nothing is shown and no callback
        // fires.
        if (placementStatus.containsKey(placement)) {
            if (rewardedAd != null && rewardedAd.isLoaded()) {
                rewardedAd.show();
            }
        } else if (iPlacementStatus.containsKey(placement)) {
            if (interstitial != null && interstitial.isLoaded()) {
                interstitial.show();
            }
        }
    }
    /**
     * The given ID only selects the type. The state returned is that of the placement at the
     * current index, which can be a different ID of the same type. IDs in neither map give IDLE.
     */
    public PopAds.AdRequestState getRequestState(String placement) {
        PopAds.AdRequestState status = PopAds.AdRequestState.IDLE;
        if (placementStatus.containsKey(placement)) {
            String placementId = placementIDs[currentPlacementIndex];
            status = placementStatus.get(placementId);
        } else if (iPlacementStatus.containsKey(placement)) {
            String placementId = iPlacementIDs[currentIPlacementIndex];
            status = iPlacementStatus.get(placementId);
        }
        return status;
    }
    public boolean getConsentStatus() {
        return false;
    }
    public void showConsentPopup() {
    }
    /**
     * Passes the asset key stored by initialise, so this must run after initialise. In the Full
     * Consent model the SDK starts here, with the consent set.
     */
    public void updateConsent(String tcString, Integer[] purposeConsents) {
        // Consent is passed on every call. The start block below runs at most once, because it
        // sets sdkReady.
        OguryChoiceManagerExternal.TcfV2.setConsent(mContext, mAppId, tcString, purposeConsents);
        if (!sdkReady) {
            Ogury.start(new OguryConfiguration.Builder(mContext, mAppId).build());
            setupPlacements();
            sdkReady = true;
        }
    }
    // BANNER
    public void showBanner(final String placement, RelativeLayout bannerLayout) {
        Log.d(TAG, "showBanner | PlacementID: " + placement);

        try {
            banner = new OguryBannerAdView(mContext);
            banner.setCallback(new OguryBannerCallback() {
                @Override
                public void onAdClicked() {
                    Log.d(TAG, "onAdClicked [Banner]");
                    if (bannerListener != null) {
                        bannerListener.onAdClick();
                    }
                }

                @Override
                public void onAdError(int i) {
                    // onAdError, onAdNotAvailable and onAdNotLoaded all map to onAdLoadFail, so
                    // the banner listener cannot tell them apart.
                    Log.d(TAG, "onAdError [Banner]: " + i);
                    if (bannerListener != null) {
                        bannerListener.onAdLoadFail();
                    }
                }

                @Override
                public void onAdLoaded() {
                    Log.d(TAG, "onAdLoaded [Banner]");
                    if (bannerListener != null) {
                        bannerListener.onAdLoaded();
                    }
                }

                @Override
                public void onAdDisplayed() {
                    Log.d(TAG, "onAdDisplayed [Banner]");
                    // Built fresh on each display. If a put throws, the partly filled object is
                    // still sent to the listener.
                    JSONObject info = new JSONObject();
                    try {
                        info.put("adnet", "ogury");
                        info.put("adnetplacement", placement);
                        info.put("adtype", "Banner");
                    } catch (JSONException ignored) {}
                    if (bannerListener != null) {
                        bannerListener.onAdShow(info);
                    }
                }

                @Override
                public void onAdClosed() {
                    Log.d(TAG, "onAdClosed [Banner]");
                }

                @Override
                public void onAdNotAvailable() {
                    Log.d(TAG, "onAdNotAvailable [Banner]");
                    if (bannerListener != null) {
                        bannerListener.onAdLoadFail();
                    }
                }

                @Override
                public void onAdAvailable() {
                    Log.d(TAG, "onAdAvailable [Banner]");
                }

                @Override
                public void onAdNotLoaded() {
                    Log.d(TAG, "onAdNotLoaded [Banner]");
                    if (bannerListener != null) {
                        bannerListener.onAdLoadFail();
                    }
                }
            });

            bannerLayout.addView(banner);
            banner.setAdUnit(placement);
            banner.setAdSize(OguryBannerAdSize.SMALL_BANNER_320x50);
            banner.loadAd();
        } catch (Exception ex) {
            Log.d(TAG, "showBanner | Exception: " + ex);
        }
    }
    /**
     * Destroys the current view but leaves it attached to its layout and leaves the field set.
     */
    public void removeBanner() {
        if (banner != null) {
            banner.destroy();
        }
    }
}
