package com.calsaza.popxpromosdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * XPromo Core Class - Use to call the Web Service and
 * show or collect user rewards.
 *
 */
public class XPromo extends Activity{

    private static String TAG = "XPromo";

    public static final int GET_APP_REQUEST = 1000;
    /**
     * handleOnActivityResult reacts only to this code.
     */
    public static final int COLLECT_APP_REQUEST = 2000;

    private static Context context;
    private static Activity actContext;
    public static Typeface boldTF;
    private static boolean xPromoAvailable = false;
    /**
     * xpromoObject is the promo offered; xpromoCollectObject is the one whose reward the collect
     * screen pays out.
     */
    public static XPromoObject xpromoObject, xpromoCollectObject;
    public static ArrayList<XPromoObject> xPromoAppList;
    private static XPromoListener mXPromoListener;
    private static XPromo sInstance;
    public static SharedPreferences appPreferences;
    public static String thisAppID;
    public static String storeId;
    public static final String BASEURL = "https://xpromo.studio.example";
    public static final String CONFIGURL = BASEURL + "/xpromo.json";

    /**
     * Set up the class for the Observable interface
     *
     * @param listener - The interface from xPromoInterface
     */
    public static void setXPromoListener(XPromoListener listener) {
        mXPromoListener = listener;
    }

    /**
     * Get the single instance of the class, creating it on first use
     *
     * @return sInstance - The instance
     */
    public static XPromo instance() {
        if (sInstance == null)
            sInstance = new XPromo();
        return sInstance;
    }

     /**
     * Detect the return value of the Collect Activity (clicked on OK) and
     * then use the observable to report back the incent values to the parent
     * Activity.
     *
     * @param requestCode - Return code when calling the activity
     * @param resultCode - What the activity returned
     * @param data - The returned intent
     */
    public static void handleOnActivityResult(int requestCode, int resultCode, Intent data) {

        // Only an OK result counts. On any other result xpromo_install is left alone, so the app
        // stays clicked-but-not-installed and the collect screen can be offered again.
        if (requestCode == COLLECT_APP_REQUEST && resultCode == RESULT_OK) {

            Log.d(TAG, "handleOnActivityResult | User Collected Reward");

            // Without a listener the reward is neither reported nor marked as collected.
            if (mXPromoListener != null) {

                // Inform the main program that we have collected the resources
                mXPromoListener.onCollect(xpromoCollectObject.getRewardName(), xpromoCollectObject.getRewardValue());

                // Update the installed flag so we don't survey again.

                Set<String> installSet = new HashSet<>(appPreferences.getStringSet("xpromo_install", new HashSet<String>()));
                // The copy made above is the one changed; the set returned by getStringSet must
                // not be modified in place.
                installSet.add(xpromoCollectObject.getDestinationAppID());
                SharedPreferences.Editor editor = appPreferences.edit();
                editor.putStringSet("xpromo_install", installSet);
                // commit writes synchronously, so the next popup or fetch sees this app as
                // collected.
                editor.commit();

            }

        }

    }

    /**
     * Initialise the class and set up the app ID and store ID
     *
     * @param defaultContext - The current context of the parent activity
     * @param defaultStoreId - Is this running the GP or Amazon Store version
     *                       parameters are gp / amz
     */
    public static void initialise(Context defaultContext, String defaultStoreId) {

        // Set up utility context information

        context = defaultContext;
        // The cast makes it a precondition that initialise receives an Activity; any other Context
        // throws ClassCastException here. This Activity later receives collect-screen results, and
        // getXPromoApps never replaces it.
        actContext = ((Activity) context);
        thisAppID = context.getPackageName();
        appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        storeId = defaultStoreId;

    }

    /**
     * Get data from XPromo
     *
     * @param activityContext - The current context of the parent activity
     */
    public static void getXPromoApps(Context activityContext) {

        // Replaces the Context from initialise for install checks and popup intents; actContext
        // keeps the one from initialise.
        context = activityContext;
        boldTF = Typeface.DEFAULT_BOLD;

        // A fetch happens only while no promo is available. After one is found, further calls do
        // nothing until showXPromoPopup clears the flag.
        if (! isxPromoAvailable()) {
            Log.d(TAG, "getXPromoApps | Request data from web service...");
            CallParseXPromo callWebService = new CallParseXPromo();
            // Parameters are read by position in doInBackground: base URL, config URL, this app's
            // package; the store ID is read from the static field instead.
            callWebService.execute(BASEURL, CONFIGURL, thisAppID,storeId);

        } else {
            Log.d(TAG, "getXPromoApps | XPromo App Already Cached");
        }

    }

    /**
     * Determine if the app is installed
     *
     * @param context - The current context of the app
     * @param targetPackage - The package of the target app
     */
    public static boolean isAppInstalled(Context context, String targetPackage) {
        PackageManager pm = context.getPackageManager();
        try {
            // The flag 0 asks for no extra data. NameNotFoundException is the only outcome treated
            // as not installed.
            pm.getApplicationInfo(targetPackage, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * See if a web service response is available
     *
     * @return Boolean - TRUE web service has found a suitable collect or popup
     */
    public static boolean isxPromoAvailable() {
        return xPromoAvailable;
    }

    /**
     * Set is a web service response is available
     *
     * @param available - Set the availability status
     */
    public static void setIsxPromoAvailable(Boolean available) {
        // A null argument throws NullPointerException when unboxed.
        xPromoAvailable = available;
    }

    /**
     * Show the promotion popup and collect rewards - Assume new session
     *
     * @param context - The context of the activity
     */
    public static void showXPromoPopup(Context context) {
        // Treating the call as a new session still leaves the backoff and ShowPopup checks in
        // force.
        showXPromoPopup(context, true);
    }

    /**
     * Show the promotion popup and collect rewards
     *
     * @param context - The context of the activity
     * @param newSession - Set if a new session or not.
     */
    public static void showXPromoPopup(Context context, Boolean newSession) {

        // Needs a promo from a completed fetch; xpromoObject is read here without a null check.
        Log.d(TAG, "showXPromoPopup | New Session: " + newSession);

        // Has the user already installed the app
        if (isAppInstalled(XPromo.context, xpromoObject.getDestinationAppID())) {

            Log.d(TAG, "showXPromoPopup | App Installed [" + xpromoObject.getDestinationAppID() + "]");

            Set<String> clickedSet = new HashSet<>(appPreferences.getStringSet("xpromo_clicked", new HashSet<String>()));
            Set<String> installSet = new HashSet<>(appPreferences.getStringSet("xpromo_install", new HashSet<String>()));

            // The two preference sets give three states for an installed promo. Clicked but not
            // yet in xpromo_install means it was installed after a click and the reward is still
            // owed. In both sets means the reward was already collected. Not clicked means it was
            // installed some other way and earns nothing.
            if (clickedSet.contains(xpromoObject.getDestinationAppID()) && !installSet.contains(xpromoObject.getDestinationAppID())) {

                Log.d(TAG, "App Installed! [" + xpromoObject.getDestinationAppID() + "] - After incent!");

                sendTrackingPing(thisAppID, xpromoObject.getDestinationAppID(), "Install");

                // Get details so collect screen can show relevant reward

                xpromoCollectObject = xpromoObject;

                // Mark as previously installed so we don't promote it when backoff happens

                for(int i = 0;i < xPromoAppList.size(); i++) {
                    // Every list entry with this destination ID is flagged, duplicates included,
                    // so a saved list shows it as installed.
                    XPromoObject tmpObj = xPromoAppList.get(i);
                    if (tmpObj.getDestinationAppID().equals(xpromoObject.getDestinationAppID())) {
                        tmpObj.setInstalled(true);
                    }
                }

                Log.d(TAG, xpromoCollectObject.getValues());
                try {
                    Intent promoIntent = new Intent (XPromo.context, XPromoCollectActivity.class);
                    // The result goes to the Activity given to initialise, which has to pass it on
                    // to handleOnActivityResult for the reward to be granted.
                    actContext.startActivityForResult(promoIntent, COLLECT_APP_REQUEST);
                } catch (Exception ignored) {}

            } else if (clickedSet.contains(xpromoObject.getDestinationAppID()) && installSet.contains(xpromoObject.getDestinationAppID())) {

                Log.d(TAG, "App Installed! [" + xpromoObject.getDestinationAppID() + "] - Incent collected");

                // Clearing availability lets the next getXPromoApps call fetch again and pick a
                // different app.
                setIsxPromoAvailable(false);

            } else if (! clickedSet.contains(xpromoObject.getDestinationAppID())) {

                Log.d(TAG, "App Installed! [" + xpromoObject.getDestinationAppID() + "] - Without incent!");

                // Update the list of apps that are installed
                Set<String> newInstallSet = new HashSet<>(appPreferences.getStringSet("xpromo_install", new HashSet<String>()));
                newInstallSet.add(xpromoObject.getDestinationAppID());
                SharedPreferences.Editor editor = appPreferences.edit();
                editor.putStringSet("xpromo_install", newInstallSet);
                editor.commit();

                // Recording the install as well makes the next fetch skip this app.
                setIsxPromoAvailable(false);

            }

        } else {

            // Only show the popup when the backoff has expired, this is a new session and the
            // popup is enabled
            long getBackoffSeconds = appPreferences.getLong("xpromo_nextpopupts",0);
            long localBackoffSeconds = System.currentTimeMillis() / 1000;

            // Both values are whole seconds since the epoch. A stored 0 (never written) lets the
            // popup show at once. If the stored value is 3600 past the current second, the popup
            // stays off for an hour; the strict > also blocks the exact second it expires.
            if ((localBackoffSeconds > getBackoffSeconds) && newSession && xpromoObject.getShowPopup()) {

                sendTrackingPing(thisAppID, xpromoObject.getDestinationAppID(), "Impression");

                try {
                    Intent promoIntent = new Intent (context, XPromoActivity.class);
                    // The `context` here is the method parameter, not XPromo.context, which the
                    // install check above reads.
                    context.startActivity(promoIntent);
                } catch (Exception ignored) {
                }

            } else {
                Log.d(TAG, "showXPromoPopup | No Get Popup - Backoff still active or popup disabled [" + xpromoObject.getShowPopup() + "]");
            }
        }
    }

    /**
     * Send a tracking ping
     *
     * @param sourceAppID - Source App ID which is this app
     * @param destinationAppID - Destination App ID
     * @param eventName - Impression, Click or Install
     */
    public static void sendTrackingPing(String sourceAppID, String destinationAppID, String eventName) {

        Log.d(TAG, "sendTrackingPing | Send data web service...");

    }


    private static class CallParseXPromo extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            // Cleared at the start of every fetch, so a null response or no qualifying entry
            // leaves no promo available. xpromoObject still holds whatever an earlier fetch put
            // there.
            xPromoAvailable = false;

            String baseURL = params[0];
            String configURL = params[1];
            String sourceAppID = params[2];

            // Only the config file is fetched; baseURL is used just to build asset URLs.
            RestClient client = new RestClient(configURL);

            try {
                // A failed request is only logged. Parsing is skipped only if getResponse then
                // returns null.
                client.Execute(RestClient.RequestMethod.GET);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            String response = client.getResponse();

            if (response != null) {

                Log.d(TAG, response);

                // Add the clicked applications to a list so we are not pushed the same promo again.  If the application
                // was clicked on and installed, the first call will record the user with the destination app.
                // When we call again the incent will be collected.

                Set<String> clickedSet = new HashSet<>(appPreferences.getStringSet("xpromo_clicked", new HashSet<String>()));
                Set<String> installSet = new HashSet<>(appPreferences.getStringSet("xpromo_install", new HashSet<String>()));

                Log.d(TAG, "Clicked List: " + clickedSet);
                Log.d(TAG, "Installed List: " + installSet);

                // The list is replaced before parsing. A JSONException part-way through keeps only
                // the entries read before it, and a null response leaves the previous list
                // untouched.
                xPromoAppList = new ArrayList<>();

                try {

                    JSONObject jsonResponse = new JSONObject(response);
                    // A response without "results" throws here, leaving an empty list.
                    JSONArray jsonArray = jsonResponse.getJSONArray("results");

                    if (jsonArray.length() > 0) {

                        Boolean foundOne = false;

                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String promoSource = jsonObject.getString("SourceAppID");

                            // Entries for other source apps are skipped entirely and never reach
                            // the list.
                            if (promoSource.equals(sourceAppID)) {

                                String destinationAppID = jsonObject.getString("DestinationAppID");
                                String DestinationAppName = jsonObject.getString("DestinationAppName");
                                // The _GP URL is read first even for the "amz" store, so it must
                                // be present. A missing key throws, and every later entry in the
                                // response is skipped. Any storeId other than "amz" gets the
                                // Google Play values.
                                String appURL = jsonObject.getString("DestinationAppURL_GP");

                                // storeId is only set by initialise, so that must run before a
                                // fetch completes.
                                if (storeId.equals("amz")) {
                                    appURL = jsonObject.getString("DestinationAppURL_Amz");
                                }

                                String destinationAppIconURL = (baseURL + "/assets/") + jsonObject.getString("DestinationAppIcon");

                                String rewardName = jsonObject.getString("RewardName");
                                int rewardValue = jsonObject.getInt("RewardValue");
                                String rewardText = jsonObject.getString("RewardText");

                                int GetBackoffSeconds = jsonObject.getInt("GetBackoffSeconds");
                                int LaterBackoffSeconds = jsonObject.getInt("LaterBackoffSeconds");

                                String rewardIconURL = baseURL + "/assets/" + jsonObject.getString("RewardIcon");

                                // Whether the popup is shown for this store

                                Boolean showPopup = jsonObject.getBoolean("ShowPopup_GP");

                                if (storeId.equals("amz")) {
                                    showPopup = jsonObject.getBoolean("ShowPopup_Amz");
                                }

                                Log.d(TAG, destinationAppID + " | " + DestinationAppName + " | " + appURL + " | " + destinationAppIconURL + " | " + rewardName + " | " + rewardValue + " | " + rewardText + " | " + rewardIconURL + " | " + showPopup);

                                XPromoObject xpromoDisplayObject = new XPromoObject();

                                xpromoDisplayObject.setDestinationAppID(destinationAppID);
                                xpromoDisplayObject.setDestinationAppName(DestinationAppName);
                                xpromoDisplayObject.setDestinationAppURL(appURL);
                                xpromoDisplayObject.setDestinationAppIconURL(destinationAppIconURL);

                                xpromoDisplayObject.setRewardName(rewardName);
                                xpromoDisplayObject.setRewardValue(rewardValue);
                                xpromoDisplayObject.setRewardText(rewardText);
                                xpromoDisplayObject.setRewardIconURL(rewardIconURL);

                                xpromoDisplayObject.setGetBackoffSeconds(GetBackoffSeconds);
                                xpromoDisplayObject.setLaterBackoffSeconds(LaterBackoffSeconds);

                                xpromoDisplayObject.setShowPopup(showPopup);

                                // Only an app that is neither installed nor recorded as installed can be promoted

                                if (!isAppInstalled(XPromo.context, destinationAppID) && !installSet.contains(destinationAppID)) {

                                    Log.d(TAG, "App Not Installed! [" + destinationAppID + "]");

                                    xpromoDisplayObject.setInstalled(false);

                                    // Only the first qualifying entry, in response order, becomes
                                    // the promo to show; later ones only go into the list.
                                    if (!foundOne) {

                                        // This is a separate object from xpromoDisplayObject, so
                                        // setInstalled calls on list entries later don't reach it.
                                        xpromoObject = new XPromoObject();

                                        xpromoObject.setDestinationAppID(destinationAppID);
                                        xpromoObject.setDestinationAppName(DestinationAppName);
                                        xpromoObject.setDestinationAppURL(appURL);
                                        xpromoObject.setDestinationAppIconURL(destinationAppIconURL);

                                        xpromoObject.setRewardName(rewardName);
                                        xpromoObject.setRewardValue(rewardValue);
                                        xpromoObject.setRewardText(rewardText);
                                        xpromoObject.setRewardIconURL(rewardIconURL);

                                        xpromoObject.setGetBackoffSeconds(GetBackoffSeconds);
                                        xpromoObject.setLaterBackoffSeconds(LaterBackoffSeconds);

                                        xpromoObject.setShowPopup(showPopup);

                                        Log.d(TAG, xpromoObject.getValues());

                                        xPromoAvailable = true;
                                        foundOne = true; // Only pick the first one.

                                    }

                                } else {

                                    Log.d(TAG, "App Installed! [" + destinationAppID + "] or has previous been installed.");

                                    xpromoDisplayObject.setInstalled(true);

                                    // This branch covers both an app present on the device and one
                                    // already in xpromo_install, so the cases below tell them
                                    // apart.
                                    if (clickedSet.contains(destinationAppID) && !installSet.contains(destinationAppID)) {

                                        Log.d(TAG, "App Installed! [" + destinationAppID + "] - After incent!");

                                        xpromoCollectObject = new XPromoObject();

                                        xpromoCollectObject.setDestinationAppID(destinationAppID);
                                        xpromoCollectObject.setDestinationAppName(DestinationAppName);
                                        xpromoCollectObject.setDestinationAppURL(appURL);
                                        xpromoCollectObject.setDestinationAppIconURL(destinationAppIconURL);

                                        xpromoCollectObject.setRewardName(rewardName);
                                        xpromoCollectObject.setRewardValue(rewardValue);
                                        xpromoCollectObject.setRewardText(rewardText);
                                        xpromoCollectObject.setRewardIconURL(rewardIconURL);

                                        xpromoCollectObject.setGetBackoffSeconds(GetBackoffSeconds);
                                        xpromoCollectObject.setLaterBackoffSeconds(LaterBackoffSeconds);

                                        xpromoCollectObject.setShowPopup(showPopup);

                                        Log.d(TAG, xpromoCollectObject.getValues());

                                        Intent promoIntent = new Intent (context, XPromoCollectActivity.class);
                                        // The result comes back through handleOnActivityResult
                                        // with COLLECT_APP_REQUEST.
                                        actContext.startActivityForResult(promoIntent, COLLECT_APP_REQUEST);

                                    } else if (clickedSet.contains(destinationAppID) && installSet.contains(destinationAppID)) {

                                        Log.d(TAG, "App Installed! [" + destinationAppID + "] - Incent collected previously.");

                                    } else if (!clickedSet.contains(destinationAppID) && installSet.contains(destinationAppID)) {

                                        Log.d(TAG, "App Installed! [" + destinationAppID + "] - Previously installed without incent.");

                                    }  else {

                                        Log.d(TAG, "App Installed! [" + destinationAppID + "] - Without incent!");

                                        // Update the list of apps that are installed

                                        Set<String> newInstallSet = new HashSet<>(appPreferences.getStringSet("xpromo_install", new HashSet<String>()));
                                        // Recording it means later fetches take the "previously
                                        // installed without incent" branch instead of writing
                                        // again.
                                        newInstallSet.add(destinationAppID);
                                        SharedPreferences.Editor editor = appPreferences.edit();
                                        editor.putStringSet("xpromo_install", newInstallSet);
                                        editor.commit();

                                    }

                                }

                                // Put all relevant elements into the list of objects

                                Log.d(TAG, "Add: " + xpromoDisplayObject.getValues());
                                // Every entry for this source app is listed, installed or not,
                                // with the installed flag telling them apart.
                                xPromoAppList.add(xpromoDisplayObject);

                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }


    /**
     * Parameters by position: URL to post to, source app, destination app, platform. Body sent:
     * {"dimensions":{"sourceApp":..,"destinationApp":..,"platform":..}}.
     */
    private static class TrackParseXPromo extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            String baseURL = params[0];

            JSONObject dimensions = new JSONObject();

            try {
                dimensions.put("sourceApp", params[1]);
                dimensions.put("destinationApp", params[2]);
                dimensions.put("platform", params[3]);
            } catch (JSONException e) {

                e.printStackTrace();
            }

            JSONObject requestParameters = new JSONObject();
            try {
                requestParameters.put("dimensions", dimensions);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Use the POST for this method

            Log.d(TAG, requestParameters.toString());

            RestClient client = new RestClient(baseURL);
            client.AddEntity(requestParameters.toString());

            try {
                client.Execute(RestClient.RequestMethod.POST);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String response = client.getResponse();

            if (response != null) {

                Log.d(TAG, response);

            }
            return response;

        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Return the XPromoObject so we can update the main programs window with relevant information
     */
    public static String getXPromoObjectJSON() {

        // Returns null if building the JSON fails. ShowPopup is not included.
        String promoJSON = null;
        JSONObject jsonPromo = new JSONObject();

        try {
            jsonPromo.put("DestinationAppID", xpromoObject.getDestinationAppID());
            jsonPromo.put("DestinationAppName", xpromoObject.getDestinationAppName());
            jsonPromo.put("DestinationAppURL", xpromoObject.getDestinationAppURL());
            jsonPromo.put("DestinationAppIconURL", xpromoObject.getDestinationAppIconURL());
            jsonPromo.put("RewardName", xpromoObject.getRewardName());
            jsonPromo.put("RewardValue", xpromoObject.getRewardValue());
            jsonPromo.put("RewardText", xpromoObject.getRewardText());
            jsonPromo.put("RewardIconURL", xpromoObject.getRewardIconURL());
            jsonPromo.put("GetBackoffSeconds", xpromoObject.getGetBackoffSeconds());
            jsonPromo.put("LaterBackoffSeconds", xpromoObject.getLaterBackoffSeconds());

            promoJSON = jsonPromo.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return promoJSON;
    }

    /**
     * Return the XPromoObject list so we can update the main programs window with relevant information
     * Store information into the preferences so it can be retrieved when app restarts
     */
    public static String getXPromoAppsJSON() {

        // Falls back to the list saved by an earlier call, or "" if none was ever saved. With no
        // fetch in this process, the saved string is returned unchanged.
        String promoJSONArray = appPreferences.getString("xpromo_applist", "");

        if (xPromoAppList != null) {
            try {

                // Create an array so we can process items
                JSONArray jsonPromoArray = new JSONArray();

                for (int i = 0; i < xPromoAppList.size(); i++) {

                    JSONObject jsonPromo = new JSONObject();

                    XPromoObject xpromoElement = xPromoAppList.get(i);

                    jsonPromo.put("DestinationAppID", xpromoElement.getDestinationAppID());
                    jsonPromo.put("DestinationAppName", xpromoElement.getDestinationAppName());
                    jsonPromo.put("DestinationAppURL", xpromoElement.getDestinationAppURL());
                    jsonPromo.put("DestinationAppIconURL", xpromoElement.getDestinationAppIconURL());
                    jsonPromo.put("RewardName", xpromoElement.getRewardName());
                    jsonPromo.put("RewardValue", xpromoElement.getRewardValue());
                    jsonPromo.put("RewardText", xpromoElement.getRewardText());
                    jsonPromo.put("RewardIconURL", xpromoElement.getRewardIconURL());
                    jsonPromo.put("GetBackoffSeconds", xpromoElement.getGetBackoffSeconds());
                    jsonPromo.put("LaterBackoffSeconds", xpromoElement.getLaterBackoffSeconds());
                    jsonPromo.put("Installed", xpromoElement.isInstalled());

                    jsonPromoArray.put(jsonPromo);

                }

                promoJSONArray = jsonPromoArray.toString();

                // Update preferences
                SharedPreferences.Editor editor = appPreferences.edit();
                editor.putString("xpromo_applist", promoJSONArray);
                // Each call overwrites the saved list with the current one.
                editor.commit();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return promoJSONArray;

    }

    /**
     * XPromo clicked so update the list of applications that the user has clicked on.
     *
     * @param destinationAppID - Application Destination ID
     */
    public static void recordXPromoClick(String destinationAppID) {

        // Add the clicked applications to a list so we are not pushed the same promo again.  If the application
        // was clicked on and installed, the first call will record the user with the destination app.
        // When we call again the incent will be collected.

        Set<String> clickedSet = new HashSet<>(appPreferences.getStringSet("xpromo_clicked", new HashSet<String>()));

        // Repeat clicks on the same app change nothing.
        if (!clickedSet.contains(destinationAppID)) {

            Log.d(TAG, "recordXPromoClick | Add " + destinationAppID + " to list of clicked apps");
            clickedSet.add(destinationAppID);

            // Update preferences
            SharedPreferences.Editor editor = appPreferences.edit();
            // showXPromoPopup and the fetch read this set to decide whether an install earns a
            // reward.
            editor.putStringSet("xpromo_clicked", clickedSet);
            editor.commit();

        }
    }

}
