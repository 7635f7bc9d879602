/*
 * Wraps four ad mediation SDKs (Fyber FairBid, AppLovin MAX, ironSource LevelPlay and X3M
 * XMediator) behind one lazily created singleton. App.rewardedSystem picks which SDK initialiseAds
 * starts and which one the rewarded, test-suite and lifecycle calls use, while App.staticSystem
 * picks the one the interstitial ready and show calls use. initialiseAds must run first: it
 * registers the listeners, passes the backend user ID, starts the chosen SDK and moves the shared
 * adsInitialised flag from 0 to 1 to 2. The listeners turn SDK callbacks into local "ads-event"
 * broadcasts carrying eventtype, adtype and adrev extras. Impression callbacks also report revenue
 * through PlatformHelper.sendAdViewEventV2, gated on App.isMENAInterface everywhere except the
 * Fyber branch.
 */
package com.zalrilor.onehundredpicsquiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.etermax.xmediator.core.api.Banner;
import com.etermax.xmediator.core.api.entities.CustomProperties;
import com.etermax.xmediator.core.api.entities.InitSettings;
import com.etermax.xmediator.core.api.entities.LoadResult;
import com.etermax.xmediator.core.api.entities.ShowError;
import com.etermax.xmediator.core.api.entities.UserProperties;
import com.fyber.FairBid;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.Interstitial;
import com.fyber.fairbid.ads.Rewarded;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.fairbid.user.UserInfo;
import com.ironsource.adqualitysdk.sdk.ISAdQualityConfig;
import com.ironsource.adqualitysdk.sdk.ISAdQualityInitError;
import com.ironsource.adqualitysdk.sdk.ISAdQualityInitListener;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;
import com.x3mads.android.xmediator.core.api.BannerAds;
import com.x3mads.android.xmediator.core.api.InterstitialAds;
import com.x3mads.android.xmediator.core.api.RewardedAds;
import com.x3mads.android.xmediator.core.api.XMediatorAds;

import java.util.concurrent.TimeUnit;

import kotlin.Unit;

/**
 * Apart from the two MAX retry counters, all state sits in static fields, so every caller and
 * every anonymous listener reads and writes the same ad objects and flags.
 */
public class AdsHandler {

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a partly constructed object.
     */
    private static volatile AdsHandler sInstance;

    private static String TAG = "AdsHandler";
    /**
     * Guards initialiseAds against re-entry, because any value above 0 makes it return at once. It
     * is set to 1 before an SDK start and to 2 once the start is done. Nothing in this class sets
     * it back to 0, so after one start a later call with a different rewardedSystem does nothing.
     */
    private static int adsInitialised = 0; // 0 not started :: 1 initialising :: 2 initialised
    /**
     * Within this class, only the ironSource rewarded onAdAvailable callback writes this. With the
     * other SDKs it keeps its starting value of 0 unless outside code assigns it.
     */
    public static double rewardedAdRev = 0;

    /**
     * Static so that the MAX callbacks and the ready, show and play methods all reach the same
     * object. It is assigned only in the rewardedSystem 2 branch of initialiseAds and stays null
     * otherwise.
     */
    private static MaxInterstitialAd maxInterstitialAd;
    /**
     * Counts consecutive MAX interstitial load failures. It feeds the backoff delay in
     * onAdLoadFailed and is reset to 0 by onAdLoaded.
     */
    private int maxInterstitialAdRetryAttempt;
    private static MaxRewardedAd maxRewardedAd;
    /**
     * The rewarded counterpart of maxInterstitialAdRetryAttempt. It is kept separately, so a run
     * of rewarded failures does not lengthen the interstitial delay.
     */
    private int maxRewardedAdRetryAttempt;

    /**
     * Private, so instances come only from getInstance. The check throws if an instance already
     * exists, so at most one can ever be built through this constructor.
     */
    private AdsHandler() {
        if (sInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");

        }

        Log.d(TAG, "Initialise");
    }

    /**
     * Creates the instance lazily. The outer null check avoids taking the lock once the instance
     * exists. The inner check, under the class lock, stops two threads that both saw null from
     * each building an instance.
     */
    public static AdsHandler getInstance() {
        //Double check locking pattern
        if (sInstance == null) {
            synchronized (AdsHandler.class) {
                if (sInstance == null) {
                    sInstance = new AdsHandler();
                }
            }
        }
        return sInstance;
    }

    /**
     * Starts at most one SDK, selected by App.rewardedSystem (1 Fyber, 2 MAX, 3 ironSource, 4
     * X3M). Any other value leaves adsInitialised at 0, so a later call can still start one. The
     * Activity goes to the SDK constructors and start calls, while broadcasts use
     * App.getContext(). isTablet only chooses the X3M banner size.
     */
    public void initialiseAds(final Activity instance, boolean isTablet) {

        Log.d(TAG, "initialiseAds | System: "+App.rewardedSystem+" | Status: "+adsInitialised);
        // This also returns while a start is still in progress (value 1), not only after it has
        // finished. So a second call during an asynchronous start cannot register the listeners or
        // start the SDK twice.
        if (adsInitialised > 0) return;

        if (App.rewardedSystem == 1) {
            // Init Fyber
            // Listen to ad event
            Interstitial.setInterstitialListener(new InterstitialListener() {
                @Override
                public void onAvailable(@NonNull String s) {
                    Log.d(TAG, "DT | Interstitial | onAvailable");

                    // An availability event has no price attached here, so adrev is the literal 0.
                    // Receivers match on the action "ads-event" and branch on the eventtype and
                    // adtype extras.
                    Intent intent = new Intent("ads-event");
                    intent.putExtra("eventtype", "AdAvailable");
                    intent.putExtra("adtype", "interstitial");
                    intent.putExtra("adrev", 0);
                    // LocalBroadcastManager delivers only to receivers registered within this app
                    // process, not to other apps.
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
                }

                @Override
                public void onUnavailable(@NonNull String s) {
                    Log.d(TAG, "DT | Interstitial | onUnavailable");
                }

                @Override
                public void onShow(@NonNull String s, @NonNull ImpressionData impressionData) {
                    Log.d(TAG, "DT | Interstitial | onShow");

                    Intent intent = new Intent("ads-event");
                    intent.putExtra("eventtype", "AdShown");
                    intent.putExtra("adtype", "interstitial");
                    // The impression's net payout is the revenue value for both the broadcast and
                    // the report below.
                    intent.putExtra("adrev", impressionData.getNetPayout());
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);

                    String accuracy;
                    // Maps Fyber's price accuracy to the label passed to the report. PROGRAMMATIC
                    // becomes "BID", PREDICTED becomes "CPM", and any other value becomes
                    // "UNKNOWN".
                    if (impressionData.getPriceAccuracy() == ImpressionData.PriceAccuracy.PROGRAMMATIC) {
                        // The price is real
                        accuracy = "BID";
                    } else if (impressionData.getPriceAccuracy() == ImpressionData.PriceAccuracy.PREDICTED) {
                        // The price is predicted
                        accuracy = "CPM";
                    } else {
                        accuracy = "UNKNOWN";
                    }
                    // The arguments are the SDK label, the ad format, the network instance ID, the
                    // demand source, the net payout and the accuracy label. Unlike the MAX,
                    // ironSource and X3M branches, this call is made whatever App.isMENAInterface
                    // holds.
                    PlatformHelper.getInstance().sendAdViewEventV2("Fyber", "Interstitial", impressionData.getNetworkInstanceId(), impressionData.getDemandSource(), impressionData.getNetPayout(), accuracy);
                }

                @Override
                public void onShowFailure(@NonNull String s, @NonNull ImpressionData impressionData) {
                    Log.d(TAG, "DT | Interstitial | onShowFailure");

                }

                @Override
                public void onClick(@NonNull String s) {
                    Log.d(TAG, "DT | Interstitial | onClick");

                }

                @Override
                public void onHide(@NonNull String s) {
                    Log.d(TAG, "DT | Interstitial | onHide");

                    // This interstitial close event carries no adrev extra, while the Fyber
                    // rewarded close event below puts 0.
                    Intent intent = new Intent("ads-event");
                    intent.putExtra("eventtype", "AdClosed");
                    intent.putExtra("adtype", "interstitial");
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
                }

                @Override
                public void onRequestStart(@NonNull String s, @NonNull String s1) {
                    Log.d(TAG, "DT | Interstitial | onRequestStart");

                }
            });

            // Mirrors the interstitial listener with adtype "rewarded". Broadcasts go out on
            // availability, show and hide; the other callbacks only log.
            Rewarded.setRewardedListener(new RewardedListener() {
                @Override
                public void onAvailable(@NonNull String s) {
                    Log.d(TAG, "DT | Rewarded | onAvailable");

                    Intent intent = new Intent("ads-event");
                    intent.putExtra("eventtype", "AdAvailable");
                    intent.putExtra("adtype", "rewarded");
                    intent.putExtra("adrev", 0);
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
                }

                @Override
                public void onUnavailable(@NonNull String s) {
                    Log.d(TAG, "DT | Rewarded | onUnavailable");
                }

                @Override
                public void onShow(@NonNull String s, @NonNull ImpressionData impressionData) {
                    Log.d(TAG, "DT | Rewarded | onShow");

                    Intent intent = new Intent("ads-event");
                    intent.putExtra("eventtype", "AdShown");
                    intent.putExtra("adtype", "rewarded");
                    intent.putExtra("adrev", impressionData.getNetPayout());
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);

                    String accuracy;
                    if (impressionData.getPriceAccuracy() == ImpressionData.PriceAccuracy.PROGRAMMATIC) {
                        // The price is real
                        accuracy = "BID";
                    } else if (impressionData.getPriceAccuracy() == ImpressionData.PriceAccuracy.PREDICTED) {
                        // The price is predicted
                        accuracy = "CPM";
                    } else {
                        accuracy = "UNKNOWN";
                    }
                    // Same accuracy mapping and report as the interstitial onShow, with the format
                    // label "Rewarded".
                    PlatformHelper.getInstance().sendAdViewEventV2("Fyber", "Rewarded", impressionData.getNetworkInstanceId(), impressionData.getDemandSource(), impressionData.getNetPayout(), accuracy);
                }

                @Override
                public void onShowFailure(@NonNull String s, @NonNull ImpressionData impressionData) {
                    Log.d(TAG, "DT | Rewarded | onShowFailure");
                }

                @Override
                public void onClick(@NonNull String s) {
                    Log.d(TAG, "DT | Rewarded | onClick");
                }

                @Override
                public void onHide(@NonNull String s) {
                    Log.d(TAG, "DT | Rewarded | onHide");

                    Intent intent = new Intent("ads-event");
                    intent.putExtra("eventtype", "AdClosed");
                    intent.putExtra("adtype", "rewarded");
                    intent.putExtra("adrev", 0);
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
                }

                @Override
                public void onRequestStart(@NonNull String s, @NonNull String s1) {
                    Log.d(TAG, "DT | Rewarded | onRequestStart");
                }

                // The boolean completion argument is only received, not forwarded. So no broadcast
                // from this SDK separates a finished rewarded view from a hidden one.
                @Override
                public void onCompletion(@NonNull String s, boolean b) {
                    Log.d(TAG, "DT | Rewarded | onCompletion");
                }
            });



            // Marked as initialising before the user ID lookup and the SDK start, so a call
            // re-entering during these steps returns early.
            adsInitialised = 1;

            // Get User ID
            String userId = BackendHandler.getInstance().getUserID();

            // The backend user ID is handed to FairBid before start() runs, so the SDK already
            // holds it when startup begins.
            Log.d(TAG, "initialiseAds | DT | User ID: "+userId);
            // Set user ID
            UserInfo.setUserId(userId);

            // Configures FairBid with the app ID and starts it against the given Activity.
            FairBid.configureForAppId("YOUR_FAIRBID_APP_ID").start(instance);

            // Set straight after start() returns, without waiting for any SDK callback. The MAX,
            // ironSource and X3M branches instead set 2 in their completion callbacks.
            adsInitialised = 2;

        } else if (App.rewardedSystem == 2) {
            // From here until onSdkInitialized fires, the state stays at 1.
            adsInitialised = 1;

            // Init Max
            maxInterstitialAd = new MaxInterstitialAd("YOUR_MAX_INTERSTITIAL_AD_UNIT_ID", instance);
            // The ad object is created and its listener attached before the SDK is initialised,
            // but no load is requested until onSdkInitialized.
            maxInterstitialAd.setListener(new MaxAdListener() {
                @Override
                public void onAdLoaded(MaxAd ad) {
                    Log.d(TAG, "MAX | Interstitial | onAdLoaded | Ad Rev: "+ad.getRevenue());

                    Intent intent = new Intent("ads-event");
                    intent.putExtra("eventtype", "AdAvailable");
                    intent.putExtra("adtype", "interstitial");
                    // MAX reports the revenue of the loaded ad at load time, so AdAvailable
                    // carries a real value here, unlike the Fyber and X3M availability events.
                    intent.putExtra("adrev", ad.getRevenue());
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);

                    // Reset retry attempt
                    maxInterstitialAdRetryAttempt = 0;
                }

                @Override
                public void onAdDisplayed(MaxAd ad) {
                    Log.d(TAG, "MAX | Interstitial | onAdDisplayed");

                    Intent intent = new Intent("ads-event");
                    intent.putExtra("eventtype", "AdShown");
                    intent.putExtra("adtype", "interstitial");
                    intent.putExtra("adrev", ad.getRevenue());
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);

                    // MAX's placement and revenue-precision string are passed as-is, so no
                    // accuracy mapping is needed. The report is skipped when App.isMENAInterface
                    // is true.
                    if (!App.isMENAInterface) PlatformHelper.getInstance().sendAdViewEventV2("MAX", "Interstitial", ad.getPlacement(), ad.getNetworkName(), ad.getRevenue(), ad.getRevenuePrecision());
                }

                @Override
                public void onAdHidden(MaxAd ad) {
                    Log.d(TAG, "MAX | Interstitial | onAdHidden");

                    Intent intent = new Intent("ads-event");
                    intent.putExtra("eventtype", "AdClosed");
                    intent.putExtra("adtype", "interstitial");
                    intent.putExtra("adrev", ad.getRevenue());
                    // After the close is broadcast, a new load starts at once, so the next show
                    // normally has an ad ready.
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);


                    // Proactively load the next ad
                    maxInterstitialAd.loadAd();
                }

                @Override
                public void onAdClicked(MaxAd ad) {
                    Log.d(TAG, "MAX | Interstitial | onAdClicked");
                }

                @Override
                public void onAdLoadFailed(String adUnitId, MaxError error) {
                    Log.d(TAG, "MAX | Interstitial | onAdLoadFailed");

                    // ATTEMPT RETRY
                    maxInterstitialAdRetryAttempt++;
                    // Backoff: after n consecutive failures the delay is 2^min(6, n) seconds. So
                    // n=1 waits 2 s, n=3 waits 8 s, and from n=6 onward it stays at 64 s. Without
                    // the cap, the pow result would keep doubling.
                    long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min( 6, maxInterstitialAdRetryAttempt)));

                    // The no-argument Handler binds to the calling thread's Looper and throws if
                    // that thread has none. The delayed reload then runs on that same thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            maxInterstitialAd.loadAd();
                        }
                    }, delayMillis);
                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                    // A display failure triggers a new load so the ready check can turn true
                    // again. No ads-event is broadcast for the failure itself.
                    Log.d(TAG, "MAX | Interstitial | onAdDisplayFailed");

                    // RELOAD AD
                    maxInterstitialAd.loadAd();
                }

            });

            // Obtained through the SDK's getInstance factory for this ad unit rather than through
            // a constructor. Like the interstitial, it is not loaded until the SDK reports it is
            // initialised.
            maxRewardedAd = MaxRewardedAd.getInstance( "YOUR_MAX_REWARDED_AD_UNIT_ID", instance );
            maxRewardedAd.setListener(new MaxRewardedAdListener() {
                @Override
                public void onAdLoaded(MaxAd ad) {
                    Log.d(TAG, "MAX | Rewarded | onAdLoaded | Ad Rev: "+ad.getRevenue());

                    Intent intent = new Intent("ads-event");
                    intent.putExtra("eventtype", "AdAvailable");
                    intent.putExtra("adtype", "rewarded");
                    intent.putExtra("adrev", ad.getRevenue());
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);

                    // Reset retry attempt
                    maxRewardedAdRetryAttempt = 0;
                }

                @Override
                public void onAdDisplayed(MaxAd ad) {
                    Log.d(TAG, "MAX | Rewarded | onAdDisplayed");

                    Intent intent = new Intent("ads-event");
                    intent.putExtra("eventtype", "AdShown");
                    intent.putExtra("adtype", "rewarded");
                    intent.putExtra("adrev", ad.getRevenue());
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);

                    if (!App.isMENAInterface) PlatformHelper.getInstance().sendAdViewEventV2("MAX", "Rewarded", ad.getPlacement(), ad.getNetworkName(), ad.getRevenue(), ad.getRevenuePrecision());
                }

                @Override
                public void onAdHidden(MaxAd ad) {
                    Log.d(TAG, "MAX | Rewarded | onAdHidden");

                    Intent intent = new Intent("ads-event");
                    intent.putExtra("eventtype", "AdClosed");
                    intent.putExtra("adtype", "rewarded");
                    intent.putExtra("adrev", ad.getRevenue());
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);


                    // Proactively load the next ad
                    maxRewardedAd.loadAd();
                }

                @Override
                public void onAdClicked(MaxAd ad) {
                    Log.d(TAG, "MAX | Rewarded | onAdClicked");
                }

                @Override
                public void onAdLoadFailed(String adUnitId, MaxError error) {
                    Log.d(TAG, "MAX | Rewarded | onAdLoadFailed");

                    // ATTEMPT RETRY
                    maxRewardedAdRetryAttempt++;
                    // Same backoff rule as the interstitial (2, 4, 8, … up to 64 seconds), counted
                    // with the separate rewarded counter.
                    long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min( 6, maxRewardedAdRetryAttempt)));

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            maxRewardedAd.loadAd();
                        }
                    }, delayMillis);
                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                    Log.d(TAG, "MAX | Rewarded | onAdDisplayFailed");

                    // RELOAD AD
                    maxRewardedAd.loadAd();
                }

                // The reward callback only logs. Receivers of "ads-event" get AdShown and AdClosed
                // for rewarded ads, not a reward event.
                @Override
                public void onUserRewarded(MaxAd ad, MaxReward reward) {
                    Log.d(TAG, "MAX | Rewarded | onUserRewarded");
                }

                @Override
                public void onRewardedVideoStarted(MaxAd ad) {
                    Log.d(TAG, "MAX | Rewarded | onRewardedVideoStarted");
                }

                @Override
                public void onRewardedVideoCompleted(MaxAd ad) {
                    Log.d(TAG, "MAX | Rewarded | onRewardedVideoCompleted");
                }
            });

            // The mediation provider is set on the SDK instance before initializeSdk is called,
            // and both use the application context rather than the Activity.
            AppLovinSdk.getInstance(instance.getApplicationContext()).setMediationProvider( "max" );
            AppLovinSdk.initializeSdk(instance.getApplicationContext(), new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
                {
                    // Only here does the state reach 2. The first loads of both formats start
                    // here; later loads come from the hide, display-failure and retry paths.
                    adsInitialised = 2;

                    // AppLovin SDK is initialized, start loading ads
                    maxInterstitialAd.loadAd();
                    maxRewardedAd.loadAd();
                }
            });
        } else if (App.rewardedSystem == 3) {

            // For ironSource, the state stays at 1 until onInitializationComplete fires.
            adsInitialised = 1;

            // Init Ironsource
            // Listen to SDK logs
            IronSource.setLogListener(new LogListener() {
                @Override
                public void onLog(IronSourceLogger.IronSourceTag ironSourceTag, String message, int i) {
                    Log.d(TAG, "onLog | "+ironSourceTag+" | "+message);
                }
            });
            // Listen to ad event
            IronSource.setLevelPlayInterstitialListener(new LevelPlayInterstitialListener() {
                @Override
                public void onAdReady(AdInfo adInfo) {
                    // The ready event's revenue is logged and broadcast as adrev. No load retry
                    // happens in this branch when onAdLoadFailed fires.
                    Log.d(TAG, "onAdReady | Ad Rev: "+adInfo.getRevenue());

                    Intent intent = new Intent("ads-event");
                    intent.putExtra("eventtype", "AdAvailable");
                    intent.putExtra("adtype", "interstitial");
                    intent.putExtra("adrev", adInfo.getRevenue());
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
                }

                @Override
                public void onAdLoadFailed(IronSourceError ironSourceError) {
                    Log.d(TAG, "onAdLoadFailed");
                }

                @Override
                public void onAdOpened(AdInfo adInfo) {
                    Log.d(TAG, "onAdOpened");

                    Intent intent = new Intent("ads-event");
                    intent.putExtra("eventtype", "AdShown");
                    intent.putExtra("adtype", "interstitial");
                    intent.putExtra("adrev", adInfo.getRevenue());
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);

                    // ironSource supplies the ad unit for the placement slot and its own precision
                    // string for the accuracy label.
                    if (!App.isMENAInterface) PlatformHelper.getInstance().sendAdViewEventV2("Ironsource", "Interstitial", adInfo.getAdUnit(), adInfo.getAdNetwork(), adInfo.getRevenue(), adInfo.getPrecision());
                }

                @Override
                public void onAdShowSucceeded(AdInfo adInfo) {
                    Log.d(TAG, "onAdShowSucceeded");
                }

                @Override
                public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
                    Log.d(TAG, "onAdShowFailed");
                }

                @Override
                public void onAdClicked(AdInfo adInfo) {
                    Log.d(TAG, "onAdClicked");
                }

                @Override
                public void onAdClosed(AdInfo adInfo) {
                    Log.d(TAG, "onAdClosed");

                    Intent intent = new Intent("ads-event");
                    intent.putExtra("eventtype", "AdClosed");
                    intent.putExtra("adtype", "interstitial");
                    intent.putExtra("adrev", adInfo.getRevenue());
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
                }
            });
            // The rewarded listener also stores the latest available ad's revenue in
            // rewardedAdRev, which getRewardedAdRev returns.
            IronSource.setLevelPlayRewardedVideoListener(new LevelPlayRewardedVideoListener() {
                @Override
                public void onAdAvailable(AdInfo adInfo) {
                    Log.d(TAG, "onAdAvailable | Ad Rev: "+adInfo.getRevenue());
                    // Overwritten each time a new rewarded ad becomes available. It is not cleared
                    // when the ad is shown or closed.
                    rewardedAdRev = adInfo.getRevenue();

                    Intent intent = new Intent("ads-event");
                    intent.putExtra("eventtype", "AdAvailable");
                    intent.putExtra("adtype", "rewarded");
                    intent.putExtra("adrev", adInfo.getRevenue());
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
                }

                @Override
                public void onAdUnavailable() {
                    // Only logged. No broadcast follows, so receivers are not told that a
                    // previously available rewarded ad has gone.
                    Log.d(TAG, "onAdUnavailable");
                }

                @Override
                public void onAdOpened(AdInfo adInfo) {
                    Log.d(TAG, "onAdOpened");

                    Intent intent = new Intent("ads-event");
                    intent.putExtra("eventtype", "AdShown");
                    intent.putExtra("adtype", "rewarded");
                    intent.putExtra("adrev", adInfo.getRevenue());
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);

                    if (!App.isMENAInterface) PlatformHelper.getInstance().sendAdViewEventV2("Ironsource", "Rewarded", adInfo.getAdUnit(), adInfo.getAdNetwork(), adInfo.getRevenue(), adInfo.getPrecision());
                }

                @Override
                public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
                    Log.d(TAG, "onAdShowFailed");
                }

                @Override
                public void onAdClicked(Placement placement, AdInfo adInfo) {
                    Log.d(TAG, "onAdClicked");
                }

                @Override
                public void onAdRewarded(Placement placement, AdInfo adInfo) {
                    Log.d(TAG, "onAdRewarded");
                }

                @Override
                public void onAdClosed(AdInfo adInfo) {
                    Log.d(TAG, "onAdClosed");

                    Intent intent = new Intent("ads-event");
                    intent.putExtra("eventtype", "AdClosed");
                    intent.putExtra("adtype", "rewarded");
                    intent.putExtra("adrev", adInfo.getRevenue());
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
                }
            });

            // Get user id
            String userId = BackendHandler.getInstance().getUserID();
            // The user ID is passed to ironSource before IronSource.init, so initialisation
            // already has it.
            Log.d(TAG, "initialiseAds | Ironsource | User ID: "+userId);
            // Assign
            IronSource.setUserId(userId);


            // INITIALISE THE SDK
            IronSource.init(App.getContext(),"YOUR_IRONSOURCE_APP_KEY",new InitializationListener() {
                // Listen to the event notifying that IronSource init is finished
                @Override
                public void onInitializationComplete() {
                    Log.d(TAG, "initialiseAds | onInitializationComplete");

                    // Marks initialisation finished. Nothing in this branch requests loads.
                    adsInitialised = 2;

                }
            });

            // INITIALISE AD QUALITY
            ISAdQualityInitListener myAdQualityInitListener = new ISAdQualityInitListener() {
                @Override
                public void adQualitySdkInitSuccess() {
                    // The Ad Quality result is only logged. Neither success nor failure changes
                    // adsInitialised.
                    Log.d("AdQualityInitListener", "adQualitySdkInitSuccess");
                }

                @Override
                public void adQualitySdkInitFailed(ISAdQualityInitError isAdQualityInitError, String errorMessage) {
                    Log.d("AdQualityInitListener", "adQualitySdkInitFailed " + isAdQualityInitError + " message: " + errorMessage);
                }
            };

            ISAdQualityConfig.Builder configBuilder = new ISAdQualityConfig.Builder();
            configBuilder.setAdQualityInitListener(myAdQualityInitListener);
            ISAdQualityConfig config=configBuilder.build();
            // Ad Quality is started right after the IronSource.init call, without waiting for that
            // call's completion, using the same app key and the config that carries the listener
            // above.
            IronSourceAdQuality.getInstance().initialize(App.getContext(), "YOUR_IRONSOURCE_APP_KEY", config);

        } else if (App.rewardedSystem == 4) {

            // For X3M, the state stays at 1 until the startWith callback runs.
            adsInitialised = 1;

            // LISTEN TO AD EVENTS
            XMediatorAds.getInterstitial().addListener(new InterstitialAds.Listener() {
                // The X3M interstitial listener only logs and reports impressions. It sends no
                // ads-event broadcasts, so receivers get no availability, shown or closed events
                // for X3M interstitials.
                @Override
                public void onLoaded(@NonNull String placement, @NonNull LoadResult loadResult) {
                    Log.d(TAG, "X3M | Interstitial loaded. Placement"+placement+", result: "+loadResult);
                }

                @Override
                public void onShowed(@NonNull String placement) {
                    Log.d(TAG, "X3M | Interstitial shown. Placement " + placement);
                }

                @Override
                public void onFailedToShow(@NonNull String placement, @NonNull ShowError error) {
                    Log.d(TAG, "X3M | Interstitial shown. Placement " + placement + " error: " + error);
                }

                @Override
                public void onDismissed(@NonNull String placement) {
                    Log.d(TAG, "X3M | Interstitial onDismissed. Placement " + placement);
                }

                @Override
                public void onImpression(@NonNull String placement, @NonNull com.etermax.xmediator.core.api.entities.ImpressionData impressionData) {
                    Log.d(TAG, "X3M | Interstitial onImpression. Placement " + placement + " ecpm: " + impressionData.getEcpm());

                    // X3M gives no precision here, so the accuracy label is always "UNKNOWN". The
                    // placement ID and network name come from the impression data.
                    if (!App.isMENAInterface) PlatformHelper.getInstance().sendAdViewEventV2("X3M", "Interstitial", impressionData.getPlacementId(), impressionData.getNetworkName(), impressionData.getRevenue(), "UNKNOWN");
                }

                @Override
                public void onClicked(@NonNull String placement) {
                    Log.d(TAG, "X3M | Interstitial onClicked. Placement " + placement);
                }
            });

            XMediatorAds.getRewarded().addListener(new RewardedAds.Listener() {
                @Override
                public void onEarnedReward(@NonNull String placement) {
                    Log.d(TAG, "X3M | Rewarded earned. Placement " + placement);
                }

                @Override
                public void onLoaded(@NonNull String placement, @NonNull LoadResult loadResult) {
                    // The AdAvailable broadcast is sent on every onLoaded call without checking
                    // loadResult, unlike the banner listener, which checks isSuccessful.
                    Log.d(TAG, "X3M | Rewarded loaded. Placement"+placement+", result: "+loadResult);

                    Intent intent = new Intent("ads-event");
                    intent.putExtra("eventtype", "AdAvailable");
                    intent.putExtra("adtype", "rewarded");
                    intent.putExtra("adrev", 0);
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
                }

                @Override
                public void onShowed(@NonNull String placement) {
                    Log.d(TAG, "X3M | Rewarded shown. Placement " + placement);
                }

                @Override
                public void onFailedToShow(@NonNull String placement, @NonNull ShowError error) {
                    Log.d(TAG, "X3M | Rewarded shown. Placement " + placement + " error: " + error);
                }

                @Override
                public void onDismissed(@NonNull String placement) {
                    // The dismissal broadcast puts adrev 0, since this callback carries no
                    // revenue.
                    Log.d(TAG, "X3M | Rewarded onDismissed. Placement " + placement);

                    Intent intent = new Intent("ads-event");
                    intent.putExtra("eventtype", "AdClosed");
                    intent.putExtra("adtype", "rewarded");
                    intent.putExtra("adrev", 0);
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
                }

                @Override
                public void onImpression(@NonNull String placement, @NonNull com.etermax.xmediator.core.api.entities.ImpressionData impressionData) {
                    Log.d(TAG, "X3M | Rewarded onImpression. Placement "+placement+" ecpm: "+impressionData.getEcpm());

                    if (!App.isMENAInterface) PlatformHelper.getInstance().sendAdViewEventV2("X3M", "Rewarded", impressionData.getPlacementId(), impressionData.getNetworkName(), impressionData.getRevenue(), "UNKNOWN");
                }

                @Override
                public void onClicked(@NonNull String placement) {
                    Log.d(TAG, "X3M | Rewarded onClicked. Placement " + placement);
                }
            });

            // The banner announces availability only when the load result reports success.
            // Impressions are reported with the "Banner" format label.
            XMediatorAds.getBanner().addListener(new BannerAds.Listener() {
                @Override
                public void onLoaded(@NonNull String placementId, @NonNull LoadResult loadResult) {
                    Log.d(TAG,  "X3M | Banner loaded | Result success: "+loadResult.isSuccessful());

                    if (loadResult.isSuccessful()) {
                        Intent intent = new Intent("ads-event");
                        intent.putExtra("eventtype", "AdAvailable");
                        intent.putExtra("adtype", "banner");
                        intent.putExtra("adrev", 0);
                        LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
                    }
                }

                @Override
                public void onImpression(@NonNull String placementId, @NonNull com.etermax.xmediator.core.api.entities.ImpressionData impressionData) {
                    Log.d(TAG,  "X3M | Banner impression ecpm: "+impressionData.getEcpm());

                    if (!App.isMENAInterface) PlatformHelper.getInstance().sendAdViewEventV2("X3M", "Banner", impressionData.getPlacementId(), impressionData.getNetworkName(), impressionData.getRevenue(), "UNKNOWN");
                }

                @Override
                public void onClicked(@NonNull String placementId) {
                    Log.d(TAG,  "X3M | Banner clicked");
                }
            });

            // Get user id
            String userId = BackendHandler.getInstance().getUserID();
            Log.d(TAG, "initialiseAds | X3M | User ID: "+userId);

            // INITIALISE
            XMediatorAds.startWith(
                    instance,
                    "YOUR_X3M_APP_KEY",
                    new InitSettings.Builder()
                            .setUserProperties(new UserProperties(userId, new CustomProperties.Builder().build()))
                            .build(),
                    result -> {
                // Runs once X3M finishes starting. It sets the state to 2 and only then requests
                // the first interstitial and rewarded loads and creates the banner.
                Log.d(TAG, "X3M | Initialization complete!");
                adsInitialised = 2;

                // Prepare the interstitial
                XMediatorAds.getInterstitial().load("YOUR_X3M_INTERSTITIAL_PLACEMENT_ID");
                // Prepare the rewarded
                XMediatorAds.getRewarded().load("YOUR_X3M_REWARDED_PLACEMENT_ID");

                // isTablet from initialiseAds picks the Tablet banner size; otherwise the Phone
                // size is used.
                XMediatorAds.getBanner().create("YOUR_X3M_BANNER_PLACEMENT_ID", isTablet ? Banner.Size.Tablet.INSTANCE : Banner.Size.Phone.INSTANCE);

                // The completion callback is a Kotlin function type returning Unit, so the Java
                // lambda must return Unit.INSTANCE explicitly.
                return Unit.INSTANCE;
            });

        }
    }

    /**
     * Picks the SDK by App.staticSystem, not App.rewardedSystem. Value 2 expects maxInterstitialAd
     * to have been assigned, which only the rewardedSystem 2 branch of initialiseAds does. Any
     * value outside 1–4 reports not ready.
     */
    public boolean isInterstitalAdReady() {
        if (App.staticSystem == 1) {
            return Interstitial.isAvailable("YOUR_FYBER_INTERSTITIAL_PLACEMENT_ID");
        } else if (App.staticSystem == 2) {
            Log.d(TAG, "isInterstitalAdReady | MAX | Interstitial Ready: "+maxInterstitialAd.isReady());
            return maxInterstitialAd.isReady();
        } else if (App.staticSystem == 3) {
            return IronSource.isInterstitialReady();
        } else if (App.staticSystem == 4) {
            return XMediatorAds.getInterstitial().isReady();
        } else return false;
    }

    /**
     * Shows through the SDK selected by App.staticSystem. The result arrives only through the
     * listeners' broadcasts, so callers check isInterstitalAdReady first and wait for AdShown or
     * AdClosed. Values outside 1–4 do nothing.
     */
    public void playInterstitalAd(Activity instance) {
        if (App.staticSystem == 1) {
            Interstitial.show("YOUR_FYBER_INTERSTITIAL_PLACEMENT_ID", instance);
        } else if (App.staticSystem == 2) {
            maxInterstitialAd.showAd();
        } else if (App.staticSystem == 3) {
            IronSource.showInterstitial();
        } else if (App.staticSystem == 4) {
            XMediatorAds.getInterstitial().show(instance);
        }
    }

    /**
     * Returns an int rather than a boolean: 0 means not ready. MAX, ironSource and X3M return 1
     * when ready. The Fyber branch returns 2 when the rewarded placement is available and
     * otherwise 0. Any other system returns 0.
     */
    public int isRewardedAdReady() {
        if (App.rewardedSystem == 1) {
            return (Rewarded.isAvailable("YOUR_FYBER_REWARDED_PLACEMENT_ID")) ? 2 : (Rewarded.isAvailable("YOUR_FYBER_REWARDED_PLACEMENT_ID")) ? 1 : 0;
        } else if (App.rewardedSystem == 2) {
            // The null check lets this return 0, rather than dereference null, when the MAX branch
            // of initialiseAds has not run.
            int isReady = (maxRewardedAd != null && maxRewardedAd.isReady()) ? 1 : 0;

            Log.d(TAG, "isRewardedAdReady | MAX | Rewarded Ready: "+isReady);

            return isReady;
        } else if (App.rewardedSystem == 3) {
            return (IronSource.isRewardedVideoAvailable()) ? 1 : 0;
        } else if (App.rewardedSystem == 4) {
            return (XMediatorAds.getRewarded().isReady()) ? 1 : 0;
        } else return 0;



    }

    /**
     * Shows through the SDK selected by App.rewardedSystem. With value 2 it needs maxRewardedAd
     * assigned by initialiseAds. The outcome comes back only as listener broadcasts.
     */
    public void playRewardedAd(Activity instance) {
        if (App.rewardedSystem == 1) {
            Rewarded.show("YOUR_FYBER_REWARDED_PLACEMENT_ID", instance);
            } else if (App.rewardedSystem == 2) {
            // Show reward ad
            maxRewardedAd.showAd();
        } else if (App.rewardedSystem == 3) {
            // Show reward ad
            IronSource.showRewardedVideo();
        } else if (App.rewardedSystem == 4) {
            // Manually display the rewarded ad
            XMediatorAds.getRewarded().show(instance);
        }
    }

    /**
     * Opens the chosen SDK's own test or debugging screen. Values outside 1–4 only log.
     */
    public void showTest(Activity instance) {
        Log.d(TAG, "showTest");
        if (App.rewardedSystem == 1) {
            FairBid.showTestSuite(instance);
        } else if (App.rewardedSystem == 2) {
            AppLovinSdk.getInstance(instance.getApplicationContext()).showMediationDebugger();
        } else if (App.rewardedSystem == 3) {
            IronSource.launchTestSuite(instance);
        } else if (App.rewardedSystem == 4) {
            XMediatorAds.openDebuggingSuite(instance);
        }
    }

    /**
     * Only ironSource receives the Activity resume. The Fyber branch is empty, and MAX and X3M get
     * no call here.
     */
    public void onResume(Activity instance) {
        if (App.rewardedSystem == 1) {

        } else if (App.rewardedSystem == 3) {
            IronSource.onResume(instance);
        }
    }

    /**
     * Mirrors onResume: only ironSource is told about the pause.
     */
    public void onPause(Activity instance) {
        if (App.rewardedSystem == 1) {

        } else if (App.rewardedSystem == 3) {
            IronSource.onPause(instance);
        }
    }

    /**
     * Returns the shared static value. It is non-zero only after an ironSource rewarded ad has
     * become available or another class has assigned the field.
     */
    public double getRewardedAdRev() {
        return rewardedAdRev;
    }

}
