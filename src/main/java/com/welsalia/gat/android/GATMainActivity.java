/*
 * Connects a Unity game, reached through unityBroadcaster, with Google sign-in, Facebook login,
 * Google Play in-app billing, Firebase messaging, local notifications and the battery level.
 * onCreate calls InitSDK, which sets up the Google client, Facebook callbacks and the billing
 * helper, then starts an inventory query. CustomLogin picks a login path from iLoginFlag, and each
 * path ends in OnLogin. Pay caches the order JSON by SKU and starts a purchase; the purchase is
 * then verified, consumed and reported through OnPay. iLoginFlag also routes onActivityResult and
 * logout, and the billing listeners share payParams, ownedPurchaseList and bInventoryCanConsumed.
 */
package com.welsalia.gat.android;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.welsalia.gat.android.util.Base64;
import com.welsalia.gat.android.util.IabHelper;
import com.welsalia.gat.android.util.IabResult;
import com.welsalia.gat.android.util.Inventory;
import com.welsalia.gat.android.util.Purchase;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.regex.Pattern;

import net.agasper.unitynotification.UnityNotificationManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GATMainActivity extends SDKBaseActivity
{
    /**
     * Sent as the developer payload of every purchase this activity starts, and compared in
     * verifyDeveloperPayload before a purchase is consumed.
     */
    private final String verifyPayload = "efd509ac-5ae3-4eb1-9d7c-3bbd3a36bee8";
    /**
     * Indexed by iLoginFlag to name the login method in the registration event, so the order must
     * match the flag values 0, 1 and 2.
     */
    private final List<String> loginMethods = Arrays.asList("google", "facebook", "visitor");

    /**
     * Holds the fields of one Pay request JSON. It is also rebuilt from the SharedPreferences
     * cache when an older purchase has to be reported.
     */
    private class PayParams
    {
        public String currencyAmount;
        public String extraInfo;
        public String serverURL;
        public String productID;
        public String consumableID;
        public String serverID;
    };

    /**
     * Receives battery-changed broadcasts and writes the percentage into the static batteryLevel
     * read by GetBatteryLevel.
     */
    public class BatteryLevelReceiver extends BroadcastReceiver
    {
        int level = 0;
        int scale = 0;
        @Override
        public void onReceive(Context context, Intent intent)
        {
            level = intent.getIntExtra("level", 0);
            scale = intent.getIntExtra("scale", 100);
            // Integer percentage, truncated. For example, level 45 with scale 50 gives 4500 / 50 =
            // 90, and level 333 with scale 1000 gives 33300 / 1000 = 33.
            batteryLevel = (level * 100 / scale);
        }
    };

    /**
     * -1 means no broadcast has arrived yet; GetBatteryLevel reports 100 in that case.
     */
    private static int batteryLevel = -1;
    private BatteryLevelReceiver batReceiver;
    private static final String TAG = "ahzy";
    private IabHelper mHelper;
    private PayParams payParams;

    // Owned purchases are only consumed once the player has entered the main town
    private boolean bInventoryCanConsumed;

    /**
     * Purchases the store reports as owned but not yet consumed. It is filled by the inventory
     * query, grows with each verified new purchase, and shrinks as consumption succeeds.
     */
    private List<Purchase> ownedPurchaseList;

    /**
     * Has no body here, so the event info passed by the game is ignored; the same holds for
     * PlayerInforUpload, Share and ShowAccountCenter below.
     */
    @Override
    public void CustomEventFlow(String eventInfo) {

    }

    public void PlayerInforUpload(String info) {

    }

    @Override
    @SuppressLint("NewApi")
    public void Share(String shareInfo) {

    }

    @Override
    public void ShowAccountCenter() {

    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener;

    // Callback for when a purchase is finished
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;

    // Called when consumption is complete
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener;

    private IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener;


    private boolean isHasExitBox;


    //Google And Facebook
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request codes passed to startActivityForResult and launchPurchaseFlow, so onActivityResult
     * can tell the Google sign-in result from billing results.
     */
    private static final int RC_GET_TOKEN = 9002;
    private static final int RC_REQUEST = 2000;
    private CallbackManager callbackManager;
    private AccessTokenTracker accessTokenTracker;
    /**
     * Selects the login provider (0 Google, 1 Facebook, 2 visitor). It is kept after login because
     * onActivityResult and LogoutProcess branch on it too.
     */
    private int iLoginFlag = 0;

    /**
     * Makes the FCM token send and the topic subscription run only once per activity instance, on
     * the first login that gets past the initialization check.
     */
    private boolean bFirebaseInited = false;
    /**
     * Cleared by InitGoogle when Play services cannot be used. Billing setup, Pay and Google
     * sign-in all check it first.
     */
    private boolean googleServiceAvailable = true;
    /**
     * Set to true only at the end of onCreate. Until then, CustomLogin does nothing and
     * SupportSwitchLogin returns false.
     */
    private boolean bPlatformInitialized = false;
    private LeDouUnityBroadcaster unityBroadcaster;

    /**
     * TryFix is called again on each CustomLogin until it returns true.
     */
    private boolean bUnityAndroidCrashFixed = false;

    /**
     * When called from onCreate on the UI thread, runOnUiThread runs the block at once, while
     * bPlatformInitialized is still false, so full setup happens. Later calls from the game only
     * reset the pay state and report the init status.
     */
    @Override
    public void InitSDK(final String initData)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Clears any pending order and holds back consumption of old purchases until
                // OnMainTawnEnter is called again.
                payParams = null;
                bInventoryCanConsumed = false;
                if(bPlatformInitialized)
                {
                    //已经初始化
                    ReplyInitStatus();
                    return;
                }
                System.out.println("开始初始化SDK");
                System.out.println(initData);
                // Order matters: InitGoogle may clear googleServiceAvailable, which makes
                // InitGooglePay and StartGooglePayService skip billing, and StartGooglePayService
                // needs the helper that InitGooglePay creates.
                InitGoogle();
                InitFacebook();
                InitGooglePay();
                StartGooglePayService();
            }
        });
    }

    /**
     * Only logs; real logins go through CustomLogin.
     */
    @Override
    public void Login()
    {
        Log.e(TAG, "Empty Login");
    }

    //0 Google, 1 Facebook, 2 Visitor
    @Override
    public void CustomLogin(String paramters)
    {
        if(bUnityAndroidCrashFixed == false) {
            bUnityAndroidCrashFixed = FixAndroidOCrash.TryFix(true);
        }

        // If the JSON cannot be parsed or has no loginFlag, iLoginFlag keeps its previous value (0
        // at first, which means Google).
        if(paramters != null){
            try {
                JSONObject jsonObject = new JSONObject(paramters);
                iLoginFlag = jsonObject.getInt("loginFlag");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Before onCreate has finished, the login request is dropped and the game gets no
                // login result.
                if(bPlatformInitialized == false)
                {
                    return;
                }

                System.out.println("登录。。。。。"+iLoginFlag);
                // Any flag other than 0, 1 or 2 starts no login and sends no result, although the
                // Firebase step below still runs.
                switch (iLoginFlag)
                {
                    case 0:
                    {
                        SignInWithGoogle();
                        break;
                    }

                    case 1:
                    {
                        SignInWithFacebook();
                        break;
                    }

                    //Visitor
                    case 2:
                    {
                        // Visitor login needs no provider, so it reports success straight away
                        // with an empty uid and session.
                        OnLogin(true, "", "", null);
                        break;
                    }
                };

                if(!bFirebaseInited)
                {
                    bFirebaseInited = true;
                    SendFCMToken();
                    SubscribeNotification();
                }
            }
        });
    }

    /**
     * Reports whether onCreate has completed initialization.
     */
    @Override
    public boolean SupportSwitchLogin()
    {
        if(bPlatformInitialized == false)
        {
            return false;
        }

        return true;
    }

    @Override
    public void SwitchLogin()
    {
        // Signs out of the current provider without revoking Google access, so a different account
        // can be chosen next time.
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
               LogoutProcess(false);
            }
        });
    }

    @Override
    public void Pay(String jsonString)
    {
        // Checked on the calling thread before anything is posted. Without Play services, only a
        // toast is shown and the game receives no pay result.
        if(googleServiceAvailable == false)
        {
            Toast.makeText(getApplicationContext(), R.string.googleServiceRequired, Toast.LENGTH_LONG).show();
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                payParams = ParsePayParams(jsonString);

                String currencyAmount = payParams.currencyAmount;
                // The amount must be all digits with at most one dot. For example, "4.99" and "10"
                // pass, while "" and "4,99" fail and the game gets retCode false.
                boolean bValidPrice = isDecimal(currencyAmount) || isInteger(currencyAmount);
                if(bValidPrice == false)
                {
                    try
                    {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("retCode", false);
                        unityBroadcaster.OnPayResult(jsonObject.toString());
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    System.out.println("充值金额不对");
                    return;
                }

                //本地缓存充值金额
                SaveProductInfo(payParams.productID, jsonString);

                // The helper runs one async operation at a time. If one is running, the player
                // only sees a toast and no pay result is sent.
                if (!mHelper.isAsyncInProgress())
                {
                    // The result comes back through onActivityResult, then handleActivityResult,
                    // then mPurchaseFinishedListener.
                    mHelper.launchPurchaseFlow(GATMainActivity.this, payParams.productID, RC_REQUEST,
                            mPurchaseFinishedListener, verifyPayload);
                }
                else
                {
                    Toast.makeText(getApplicationContext(), R.string.purcharsingTips, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void Logout()
    {
        // Unlike SwitchLogin, this runs on the calling thread, and for Google it also revokes
        // access after sign-out.
        LogoutProcess(true);
    }

    public void ExitGame(final String text)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // If the JSON cannot be parsed or has no ExitType, the value stays false and the
                // process is exited.
                boolean ExitType = false;
                try {
                    JSONObject jsonObject = new JSONObject(text);
                    ExitType = jsonObject.optBoolean("ExitType");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if(ExitType)
                {
                    System.out.println("游戏退出了");
                    JSONObject jsonObject = new JSONObject();
                    try
                    {
                        // showUI is the inverse of isHasExitBox, so the game shows its own exit UI
                        // only when no exit box is flagged.
                        jsonObject.put("showUI", !isHasExitBox);
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    unityBroadcaster.OnExitGameByGameUI(jsonObject.toString());
                }
                else
                {
                    // Ends the process at once without further lifecycle callbacks.
                    System.exit(0);
                }
            }
        });

    }

    /**
     * Runs once per InitSDK cycle: the first call sets the flag and consumes what the inventory
     * query already found. If the query has not finished yet, its listener consumes the purchases
     * when it sees the flag.
     */
    public void OnMainTawnEnter()
    {
        if(bInventoryCanConsumed)
        {
            return;
        }

        bInventoryCanConsumed = true;

        if ((ownedPurchaseList == null) || ownedPurchaseList.size() == 0)
        {
            return;
        }

        Log.d(TAG, "Consume Async");
        //Consume all purchases that were success
        mHelper.consumeAsync(ownedPurchaseList, mConsumeMultiFinishedListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        bPlatformInitialized = false;
        System.out.println("GATMainActivity.OnCreate .....");
        // When memory is too low, onCreate stops here, so the broadcaster, battery listener and
        // SDKs are not set up and bPlatformInitialized stays false.
        if (!MemoryTools.getInstance().isMemoryEnough(this)) {
            return;
        }

        unityBroadcaster = new LeDouUnityBroadcaster();
        RegisterBatteryListen();
        InitSDK("");

        System.out.println("GATMainActivity.OnCreate .....end");
        bPlatformInitialized = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        // A Google result is handled only when Google was the chosen login and the request code
        // matches.
        if (iLoginFlag == 0 && requestCode == RC_GET_TOKEN) {
            try
            {
                // The Task returned from this call is always completed, no need to attach
                // a listener.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleGoogleSignInResult(task);
            }
            catch (Exception e)
            {
                Log.e(TAG, e.getMessage());
            }

            return;
        }

        // For Facebook, every remaining result is passed to callbackManager whatever its request
        // code, and the FacebookCallback in InitFacebook reports the outcome.
        if(iLoginFlag == 1)
        {
            callbackManager.onActivityResult(requestCode, resultCode, data);
            return;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (accessTokenTracker != null)
        {
            accessTokenTracker.stopTracking();
        }

        if (batReceiver != null)
        {
            unregisterReceiver(batReceiver);
        }

        if (mHelper != null)
        {
            try
            {
                mHelper.dispose();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Setting mHelper to null makes any billing listener that still fires return early, since
        // each one checks mHelper first.
        mHelper = null;
    }

    private void InitGoogle()
    {
        if(googleServiceAvailable)
        {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(this);
            if(result != ConnectionResult.SUCCESS) {

                // Missing, invalid or disabled services show the system error dialog when the user
                // can fix them, and Google features are turned off.
                if(result == ConnectionResult.SERVICE_MISSING ||
                        result == ConnectionResult.SERVICE_INVALID ||
                        result == ConnectionResult.SERVICE_DISABLED) {

                    if (googleAPI.isUserResolvableError(result)) {
                        googleAPI.getErrorDialog(this, result, 2404).show();
                    }

                    googleServiceAvailable = false;
                } else {
                    // An outdated Play services version only shows an update toast and leaves
                    // Google features on. Any other failure code turns them off.
                    if (result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                        Toast.makeText(getApplicationContext(), R.string.googleServiceUpdate, Toast.LENGTH_LONG).show();
                    }
                    else if(result != ConnectionResult.SUCCESS) {
                        googleServiceAvailable = false;
                    }
                }
            }

            if(!googleServiceAvailable) {
                Toast.makeText(getApplicationContext(), R.string.googleServiceRequired, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(getApplicationContext(), gso);
    }

    /**
     * Creates the billing helper and four listeners. Inventory query, purchase, single consume and
     * batch consume form one flow that ends in OnPay.
     */
    private void InitGooglePay()
    {
        if(googleServiceAvailable == false)
        {
            return;
        }

        Log.d(TAG, "InitGooglePay");

        mHelper = new IabHelper(getApplicationContext(), "");
        mHelper.enableDebugLogging(true);

        // Listener that's called when we finish querying the items and subscriptions we own
        mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
        {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory)
            {
                Log.d(TAG, "Query inventory finished.");

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // Is it a failure?
                if (result.isFailure())
                {
                    Log.e(TAG, "Failed to query inventory: " + result);
                    return;
                }

                Log.d(TAG, "Query inventory was successful.");
                // The owned list is replaced with the store's view each time the query finishes.
                ownedPurchaseList = inventory.getAllOwnedPurchases();
                // Leftover purchases are consumed only after OnMainTawnEnter has set the flag and
                // no other helper operation is running.
                if (!mHelper.isAsyncInProgress() && bInventoryCanConsumed && ownedPurchaseList != null && ownedPurchaseList.size() != 0)
                {
                    //Consume all purchases that were success
                    mHelper.consumeAsync(ownedPurchaseList, mConsumeMultiFinishedListener);
                }

                Log.d(TAG, "Initial inventory query finished; enabling main UI.");
            }
        };

        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
        {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

                // if we were disposed of in the meantime, quit.
                if (mHelper == null) return;

                // After a failure the game gets retCode false, and the inventory is queried again
                // so ownedPurchaseList matches what the store reports.
                if (result.isFailure())
                {
                    Log.e(TAG, "Error purchasing: " + result);
                    OnPay(false, null);

                    if (!mHelper.isAsyncInProgress()) {
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    }

                    return;
                }

                // A purchase whose payload differs from verifyPayload is reported as failed and is
                // neither added to the owned list nor consumed.
                if (!verifyDeveloperPayload(purchase))
                {
                    Log.e(TAG, "Error purchasing. Authenticity verification failed.");
                    OnPay(false, null);
                    return;
                }

                // It is tracked before consumption so that the consume listeners, which ignore
                // purchases missing from the list, will handle it.
                ownedPurchaseList.add(purchase);

                Log.d(TAG, "Purchase successful!Start consume");

                //Consume this purchases
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        };

        mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
        {
            public void onConsumeFinished(Purchase purchase, IabResult result)
            {
                Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

                // if we were disposed of in the meantime, quit.
                if (mHelper == null) return;

                // A purchase the list no longer holds was already handled elsewhere, so it is
                // ignored. A null list does not stop processing.
                if((ownedPurchaseList != null) && !ownedPurchaseList.contains(purchase))
                {
                    return;
                }

                if (result.isSuccess())
                {
                    // successfully consumed
                    Log.d(TAG, "Consumption successful. Provisioning.");

                    // The amount always comes from the in-memory payParams of the current order
                    // and is logged as USD.
                    LogPurchasedEvent(1, purchase.getItemType(), purchase.getSku(), "USD", Double.valueOf(payParams.currencyAmount));

                    // Removed only on success. A failed consume keeps the purchase listed, so the
                    // next batch consume can retry it.
                    ownedPurchaseList.remove(purchase);

                    OnPay(true, purchase);
                }
                else
                {
                    Log.e(TAG, "Error while consuming: " + result);
                    OnPay(false, null);
                }

                Log.d(TAG, "End consumption flow.");
            }
        };

        mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener()
        {
            // results and purchases are paired by index. Each tracked purchase that consumed
            // successfully is logged and reported on its own, and removals wait until the loop has
            // ended.
            public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results)
            {
                Log.d(TAG, "Consumption Multi finished. Purchase: " + purchases.toString() + ", result: " + results.size());

                // if we were disposed of in the meantime, quit.
                if (mHelper == null) return;

                List<Purchase> billedPurchaseList = new ArrayList<Purchase>();
                for(int i = 0; i < results.size(); i++)
                {
                    IabResult result = results.get(i);
                    Purchase purchase = purchases.get(i);

                    if((ownedPurchaseList == null) || !ownedPurchaseList.contains(purchase))
                    {
                        Log.d(TAG, "Not Multi.");
                        continue;
                    }

                    if (result.isSuccess())
                    {
                        billedPurchaseList.add(purchase);

                        // successfully consumed
                        Log.d(TAG, "Consumption successful. Provisioning.");

                        double paymentMoney;
                        //刚买不可消耗
                        if(payParams != null && payParams.productID.equals(purchase.getSku()))
                        {
                            paymentMoney = Double.valueOf(payParams.currencyAmount);
                        }
                        else
                        {
                            String productInfo = GetProductInfo(purchase.getSku());
                            if (productInfo == null || productInfo.isEmpty())
                            {
                                Log.e(TAG, "Error while consuming: " + "emptyProduct");
                                OnPay(false, null);
                                // With no cached entry, this returns from the whole callback:
                                // later purchases in the batch are not reported, and purchases
                                // already billed in this batch stay in ownedPurchaseList.
                                return;
                            }

                            PayParams oldPayParams = ParsePayParams(productInfo);
                            paymentMoney = Double.valueOf(oldPayParams.currencyAmount);
                        }

                        LogPurchasedEvent(1, purchase.getItemType(), purchase.getSku(), "USD", paymentMoney);

                        OnPay(true, purchase);

                    }
                    else
                    {
                        Log.e(TAG, "Error while consuming: " + result);
                        OnPay(false, null);
                    }

                    Log.d(TAG, "End consumption flow.");
                }

                for(Purchase purchase : billedPurchaseList)
                {
                    ownedPurchaseList.remove(purchase);
                }
            }
        };
    }


    /**
     * Creates the event logger used by the Log*Event methods and routes the Facebook login outcome
     * to OnLogin through callbackManager.
     */
    private void InitFacebook()
    {
        logger = AppEventsLogger.newLogger(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                AccessToken accessToken = loginResult.getAccessToken();
                Log.d(TAG, accessToken.getApplicationId());
                // The Facebook application id is sent as gameID. Google and visitor logins send
                // null or no value instead.
                OnLogin(true, accessToken.getUserId(), accessToken.getToken(), accessToken.getApplicationId());
            }

            @Override
            public void onCancel()
            {
                OnLogin(false, null, null, null);
            }

            @Override
            public void onError(FacebookException error)
            {
                OnLogin(false, null, null, null);
            }
        });

        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken)
            {
                // A null token means the Facebook session ended, and the game is told it was
                // logged out.
                if(currentAccessToken == null)
                {
                    unityBroadcaster.OnLogoutResult();
                }
            }
        };
    }

    /**
     * Setup runs asynchronously. On success it starts the first inventory query; on failure it
     * only logs, so ownedPurchaseList stays null.
     */
    private void StartGooglePayService()
    {
        if(googleServiceAvailable == false)
        {
            return;
        }

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
                public void onIabSetupFinished(IabResult result) {
                    Log.d(TAG, "Setup finished.");

                    if (!result.isSuccess())
                    {
                        // Oh noes, there was a problem.
                        Log.d(TAG, "Problem setting up In-app Billing: " + result);
                        return;
                    }

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            });
    }

    /** Signs in silently if an account is already signed in, otherwise starts a sign in activity
     *  whose result is handled in onActivityResult.  */
    private void SignInWithGoogle()
    {
        if(googleServiceAvailable == false)
        {
            Toast.makeText(getApplicationContext(), R.string.googleServiceRequired, Toast.LENGTH_LONG).show();
            return;
        }

        // When an account is already signed in, a silent sign-in refreshes its token without UI.
        // Otherwise the sign-in activity is started, and its result is handled in onActivityResult
        // under RC_GET_TOKEN.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mContext);
        if(account != null)
        {
            Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();

            task.addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                    handleGoogleSignInResult(task);
                }
            });

        }
        else
        {
            startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_GET_TOKEN);
        }
    }

    private void SignInWithFacebook()
    {
        // A present, unexpired token is reused without UI. Otherwise the login dialog opens, and
        // its outcome arrives through the callback registered in InitFacebook.
        AccessToken facebookAccessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = facebookAccessToken != null && !facebookAccessToken.isExpired();
        if (!isLoggedIn)
        {
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
        }
        else
        {
            Log.d(TAG, facebookAccessToken.getApplicationId());
            OnLogin(true, facebookAccessToken.getUserId(), facebookAccessToken.getToken(), facebookAccessToken.getApplicationId());
        }
    }

    private void handleGoogleSignInResult(@NonNull Task<GoogleSignInAccount> task)
    {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, and that leads
            // to a failed login result.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            String userId = account.getId();
            String idToken = account.getIdToken();
            OnLogin(true, userId, idToken, null);
        } catch (ApiException e)
        {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w(TAG, "handleGoogleSignInResult:error", e);
            OnLogin(false, null, null, null);
        }
    }

    /**
     * Fetches the Firebase instance ID asynchronously and sends its token to the game as the extra
     * event OnFcmTokenGot. A failure is only logged.
     */
    private void SendFCMToken()
    {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
                {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task)
                    {
                        if (!task.isSuccessful())
                        {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();
                        System.out.println("FCMToken....." + token);
                        //当获得token时，发送UnityBroadcast
                        unityBroadcaster.BroadcastExtraEvent("OnFcmTokenGot", token);
                    }
                });

    }

    /**
     * When the topic subscription succeeds, the game receives OnAIHelperMsgGot with an empty
     * payload. A failure sends nothing.
     */
    private void SubscribeNotification()
    {
        FirebaseMessaging.getInstance().subscribeToTopic("elva").addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful())
                {
                    Log.d(TAG, "OnAIHelperMsgGot");
                    unityBroadcaster.BroadcastExtraEvent("OnAIHelperMsgGot", "");
                }
            }
        });
    }

    /** Verifies the developer payload of a purchase. */
    private boolean verifyDeveloperPayload(Purchase purchase)
    {
        String payload = purchase.getDeveloperPayload();
        return payload.equals(verifyPayload);
    }

    /**
     * Builds the login JSON for the game. A failure carries only retCode false. A success also
     * logs a registration event named by loginMethods and carries sessionID, uid, loginFlag and
     * gameID.
     */
    private void OnLogin(boolean retCode, String userID, String sessionID, String GameID)
    {

        JSONObject jsonObject = new JSONObject();
        if(!retCode)
        {
            try
            {
                jsonObject.put("retCode", false);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            LogCompletedRegistrationEvent(loginMethods.get(iLoginFlag));

            try
            {
                jsonObject.put("retCode", true);
                jsonObject.put("sessionID", sessionID);
                jsonObject.put("uid", userID);
                jsonObject.put("loginFlag", iLoginFlag);
                jsonObject.put("gameID", GameID);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        unityBroadcaster.OnLoginResult(jsonObject.toString());
    }

    /**
     * Signs out of whichever provider iLoginFlag selects; visitor login has nothing to undo. With
     * bDestroy set, Google access is revoked once sign-out completes.
     */
    private void LogoutProcess(boolean bDestroy)
    {
        switch (iLoginFlag)
        {
            case 0:
            {
                if (mGoogleSignInClient != null) {
                    Task<Void> task =  mGoogleSignInClient.signOut();
                    if(bDestroy) {
                        task.addOnCompleteListener(GATMainActivity.this, new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                mGoogleSignInClient.revokeAccess();
                            }
                        });
                    }
                }

                break;
            }

            case 1:
                LoginManager.getInstance().logOut();
                break;
        };
    }

    /**
     * Builds the pay result for the game. For a purchase, it adds the Base64 of the original
     * receipt JSON, the signature and the SKU, plus the order fields from memory or from the SKU
     * cache.
     */
    private void OnPay(boolean retCode, Purchase purchase)
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("retCode", retCode);
            if(purchase != null)
            {
                jsonObject.put("transaction", Base64.encode(purchase.getOriginalJson().getBytes()));
                jsonObject.put("signature", purchase.getSignature());
                jsonObject.put("productID", purchase.getSku());

                //Fill parameters
                PayParams curPayParams = payParams;
                // The in-memory order is used only if its SKU matches. Otherwise the cached
                // request JSON for that SKU is parsed.
                if(curPayParams == null || !curPayParams.productID.equals(purchase.getSku()))
                {
                    String productInfo = GetProductInfo(purchase.getSku());
                    if (productInfo == null || productInfo.isEmpty())
                    {
                        Log.e(TAG, "Error while consuming: " + "emptyProduct");
                        // With no cached entry, retCode is forced to false and the order fields
                        // are blanked. The block below fills them again only when curPayParams is
                        // still non-null.
                        jsonObject.put("retCode", false);
                        jsonObject.put("currencyAmount", "");
                        jsonObject.put("serverURL", "");
                        jsonObject.put("extraInfo", "");
                        jsonObject.put("consumableID", "");
                        jsonObject.put("serverID", "");
                    }
                    else
                    {
                        curPayParams = ParsePayParams(productInfo);
                    }
                }

                if(curPayParams != null)
                {
                    jsonObject.put("currencyAmount", curPayParams.currencyAmount);
                    jsonObject.put("serverURL", curPayParams.serverURL);
                    jsonObject.put("extraInfo", curPayParams.extraInfo);
                    jsonObject.put("consumableID", curPayParams.consumableID);
                    jsonObject.put("serverID", curPayParams.serverID);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        Log.d(TAG, "OnPayResult:" + jsonObject.toString());
        unityBroadcaster.OnPayResult(jsonObject.toString());
    }

    /**
     * Reports the current value of bPlatformInitialized, which is true for every InitSDK call made
     * after onCreate.
     */
    private void ReplyInitStatus(){
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("retCode", bPlatformInitialized);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        unityBroadcaster.OnInitResult(jsonObject.toString());
    }

    private void RegisterBatteryListen()
    {
        batReceiver = new BatteryLevelReceiver();
        // Called once from onCreate, and the receiver is unregistered in onDestroy.
        registerReceiver(batReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private AppEventsLogger logger;

    private void LogCompletedRegistrationEvent(String registrationMethod) {
        Bundle bundle = new Bundle();
        bundle.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, registrationMethod);
        logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION,bundle);
    }

    private void LogPurchasedEvent(int numItems, String contentType, String productID, String currency, double purchaseAmount )
    {
        Bundle bundle = new Bundle();
        bundle.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, numItems );
        bundle.putString( AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType );
        bundle.putString( AppEventsConstants.EVENT_PARAM_CONTENT_ID,  productID);
        bundle.putString( AppEventsConstants.EVENT_PARAM_CURRENCY, currency );
        // Currency.getInstance requires a valid ISO 4217 code; every caller passes "USD".
        // BigDecimal.valueOf uses the double's string form, so 4.99 is logged as 4.99.
        logger.logPurchase(BigDecimal.valueOf(purchaseAmount), Currency.getInstance(currency), bundle);
    }

    public int GetBatteryLevel()
    {
        if(batteryLevel == -1)
        {
            return 100;
        }

        return batteryLevel;
    }


    /**
     * Never returns null. getString throws at the first missing key, so that field and all fields
     * read after it stay null. For example, JSON without serverURL keeps currencyAmount and
     * extraInfo but leaves serverURL, productID, consumableID and serverID null.
     */
    private PayParams ParsePayParams(String text)
    {
        PayParams payParams = new PayParams();
        try
        {
            JSONObject jsonObject = new JSONObject(text);
            payParams.currencyAmount = jsonObject.getString("currencyAmount");
            payParams.extraInfo = jsonObject.getString("extraInfo");
            payParams.serverURL = jsonObject.getString("serverURL");
            payParams.productID = jsonObject.getString("productID");
            payParams.consumableID = jsonObject.getString("consumableID");
            payParams.serverID = jsonObject.getString("serverID");
        }catch (JSONException e)
        {
            e.printStackTrace();
        }

        return payParams;
    }


    /**
     * All nine keys are required. If any is missing or has the wrong type, the exception is
     * printed and no notification is scheduled.
     */
    public void SetNotification(String text)
    {
        System.out.println("[推送打印]---" + text);
        System.out.println("[推送打印]---" + getPackageName());
        try {
            JSONObject jsonObject = new JSONObject(text);
            int inNotificationId = jsonObject.getInt("id");
            long lnDelay = jsonObject.getLong("delay");
            String strNotificationTitle = jsonObject.getString("title");
            String strNotificationBody = jsonObject.getString("message");
            String strNotificationTicker = jsonObject.getString("ticker");
            int inHasSound = jsonObject.getInt("sound");
            int inHasVibrate = jsonObject.getInt("vibrate");
            int inHasLights = jsonObject.getInt("lights");
            int inColor = jsonObject.getInt("bgColor");
            UnityNotificationManager.SetNotification(inNotificationId,
                    lnDelay,
                    strNotificationTitle,
                    strNotificationBody,
                    strNotificationTicker,
                    inHasSound, null, inHasVibrate, inHasLights, "app_icon", "app_icon", inColor,
                    getPackageName(),
                    "default", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the pending notification whose id matches the id given to SetNotification. Bad JSON
     * is only printed.
     */
    public void CancelNotification(String text) {
        try {
            JSONObject jsonObject = new JSONObject(text);
            int id = jsonObject.getInt("id");
            UnityNotificationManager.CancelPendingNotification(id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts digits with at most one dot. For example, "12.50" and "12" match, while "1.2.3" does
     * not.
     */
    private static boolean isDecimal(String decimal) {

        // The empty string is rejected here because the pattern, in which every part is optional,
        // would match it.
        if (decimal == null || "".equals(decimal)) {
            return false;
        }

        return Pattern.compile("[0-9]*(\\.?)[0-9]*").matcher(decimal)
                .matches();

    }

    /**
     * Needs at least one digit and nothing else, so "007" passes and "" and "-5" fail.
     */
    private static boolean isInteger(String integer){
        if (integer == null) {
            return false;
        }

        return Pattern.compile("[0-9]+").matcher(integer)
                .matches();
    }


    /**
     * Stores the request JSON in the private "products" preferences file, keyed by SKU, so a later
     * Pay for the same SKU overwrites it. commit writes synchronously, so the entry exists before
     * the purchase flow begins.
     */
    private void SaveProductInfo(String productID, String productInfo)
    {
        SharedPreferences preferences = getSharedPreferences("products", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(productID, productInfo);
        editor.commit();
    }

    /**
     * Returns null when no order was ever cached for this SKU, and callers treat that as a failed
     * payment.
     */
    private String GetProductInfo(String productID)
    {
        SharedPreferences preferences = getSharedPreferences("products", Context.MODE_PRIVATE);
        return preferences.getString(productID, null);
    }
}
