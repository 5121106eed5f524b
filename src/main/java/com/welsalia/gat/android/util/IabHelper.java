/*
 * Talks to the Play Store billing service once startSetup has bound it; every other call reaches
 * the service through service(), which throws a RemoteException while the service is not bound,
 * and that exception becomes an IABHELPER_ERROR result. The query and consume calls run
 * synchronously on the caller's thread, and each listener is posted to the main thread through
 * deliver. A purchase takes two steps: launchPurchaseFlow stores a request code and a listener,
 * and handleActivityResult matches the screen's answer against them and clears them.
 * mAsyncInProgress is set when an operation starts and cleared just before its listener runs.
 */
package com.welsalia.gat.android.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/** Client of the Play Store in-app billing service (API version 3); results reach the listeners on the main thread. */
public class IabHelper
{
    /**
     * The store's success code; every other value, IABHELPER_ERROR included, counts as a failure
     * in IabResult.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Code for failures raised here rather than by the store: exceptions, a service that cannot be
     * bound, a missing answer.
     */
    public static final int IABHELPER_ERROR = -1000;
    public static final String ITEM_TYPE_INAPP = "inapp";
    private static final int API_VERSION = 3;
    /**
     * Key of the store's response code, both in returned Bundles and in the purchase screen's
     * result Intent.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener
    {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    private final Context mContext;
    /**
     * Bound to the main looper, so listeners run on the main thread whichever thread started the
     * operation.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ServiceConnection mServiceConn;
    /**
     * Null until setup succeeds, and set back to null when setup fails, the service disconnects or
     * dispose runs; service() checks it.
     */
    private IInAppBillingService mService;
    private boolean mDebugLog;
    private boolean mAsyncInProgress;
    /**
     * mRequestCode and mPurchaseListener describe the one pending purchase screen; the listener is
     * non-null only while an answer is awaited.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey)
    {
        // Binding and unbinding both use the application context, so the helper does not hold on
        // to the calling activity.
        mContext = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable)
    {
        mDebugLog = enable;
    }

    public boolean isAsyncInProgress()
    {
        return mAsyncInProgress;
    }

    /** Binds the Play Store billing service; the listener learns whether it supports in-app items. */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        mServiceConn = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                mService = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try
                {
                    // The support check is made for in-app items only; its response code becomes
                    // the setup result.
                    result = result(service().isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP), "Billing setup");
                }
                catch (RemoteException e)
                {
                    result = failure(e);
                }

                if (result.isFailure())
                {
                    // After a failed check the binding stays in place, but service() now refuses
                    // calls, so later operations fail.
                    mService = null;
                }
                final IabResult setupResult = result;
                deliver(() -> listener.onIabSetupFinished(setupResult));
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Calls made from here on fail through service() until setup is run again.
                mService = null;
            }
        };

        // The package is set explicitly so the bind can only reach the Play Store's service.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // When the bind fails no connection callback will come, so the listener is told here;
        // clearing mServiceConn keeps dispose from unbinding a connection that was never made.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE))
        {
            mServiceConn = null;
            deliver(() -> listener.onIabSetupFinished(result(IABHELPER_ERROR, "Billing service not bound")));
        }
    }

    /** Reads every purchase that the store holds, page by page. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
    {
        mAsyncInProgress = true;
        final Inventory inventory = new Inventory();
        IabResult result = result(BILLING_RESPONSE_RESULT_OK, "Inventory refresh");
        try
        {
            // A null token asks for the first page; each later request passes the token the
            // previous page returned.
            String continuationToken = null;
            do
            {
                Bundle owned = service().getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
                int response = owned.getInt(RESPONSE_CODE);
                // A non-OK page ends the loop; purchases from earlier pages stay in the inventory
                // the listener receives.
                if (response != BILLING_RESPONSE_RESULT_OK)
                {
                    result = result(response, "Inventory refresh");
                    break;
                }

                List<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                for (int i = 0; i < purchases.size(); i++)
                {
                    // Purchase data and signatures are paired by index within each page.
                    inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchases.get(i), signatures.get(i)));
                }
                continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            }
            while (continuationToken != null);
        }
        catch (RemoteException | JSONException e)
        {
            // A JSONException comes from Purchase when the purchase data is not valid JSON.
            result = failure(e);
        }

        final IabResult inventoryResult = result;
        deliver(() -> listener.onQueryInventoryFinished(inventoryResult, inventory));
    }

    /** Starts the store's purchase screen; its answer comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String developerPayload)
    {
        mAsyncInProgress = true;
        try
        {
            // The developer payload goes to the store and comes back inside the purchase JSON once
            // the purchase is made.
            Bundle buyIntentBundle = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                // On a refused buy intent no listener is stored, so a later activity result for
                // this code is not treated as a purchase.
                deliver(() -> listener.onIabPurchaseFinished(result(response, "Unable to buy " + sku), null));
                return;
            }

            PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The request code and listener are stored only once a buy intent exists; the
            // activity's onActivityResult has to pass its result to handleActivityResult to finish
            // the flow.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        }
        catch (RemoteException | IntentSender.SendIntentException e)
        {
            mPurchaseListener = null;
            deliver(() -> listener.onIabPurchaseFinished(failure(e), null));
        }
    }

    /** Turns the purchase screen's answer into a purchase; false when the result is not for the purchase flow. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results with another request code, or with no purchase pending, return false so the
        // caller handles them itself.
        if (requestCode != mRequestCode || mPurchaseListener == null)
        {
            return false;
        }

        final OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before delivering, so a second result with the same code returns false instead
        // of answering the listener twice.
        mPurchaseListener = null;
        // Without data the result is an error; with data but no RESPONSE_CODE extra, the response
        // is taken as OK.
        int response = data == null ? IABHELPER_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK || purchaseData == null)
        {
            // A cancelled screen whose response is still OK is reported as IABHELPER_ERROR,
            // because success must not reach the listener; a non-zero store code is passed on
            // unchanged.
            int failure = response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_ERROR : response;
            deliver(() -> listener.onIabPurchaseFinished(result(failure, "Purchase not made, result code " + resultCode), null));
            return true;
        }

        try
        {
            // The signature extra can be absent, in which case the Purchase holds a null
            // signature.
            final Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
            deliver(() -> listener.onIabPurchaseFinished(result(BILLING_RESPONSE_RESULT_OK, "Purchase of " + purchase.getSku()), purchase));
        }
        catch (JSONException e)
        {
            deliver(() -> listener.onIabPurchaseFinished(failure(e), null));
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
    {
        mAsyncInProgress = true;
        // The consume call runs synchronously here; only the listener waits for the main thread.
        final IabResult result = consume(purchase);
        deliver(() -> listener.onConsumeFinished(purchase, result));
    }

    public void consumeAsync(List<Purchase> purchases, final OnConsumeMultiFinishedListener listener)
    {
        mAsyncInProgress = true;
        // The listener receives a copy, so later changes to the caller's list do not change what
        // it sees; results come in the same order as the purchases.
        final List<Purchase> consumed = new ArrayList<Purchase>(purchases);
        final List<IabResult> results = new ArrayList<IabResult>();
        for (Purchase purchase : consumed)
        {
            results.add(consume(purchase));
        }
        deliver(() -> listener.onConsumeMultiFinished(consumed, results));
    }

    /** Unbinds the billing service. */
    public void dispose()
    {
        // Only a bind that succeeded is unbound; fields are cleared afterwards so any later
        // operation fails through service().
        if (mServiceConn != null)
        {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    private IabResult consume(Purchase purchase)
    {
        try
        {
            // The store consumes the purchase by its token; its response code becomes the result.
            return result(service().consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken()), "Consume " + purchase.getSku());
        }
        catch (RemoteException e)
        {
            return failure(e);
        }
    }

    private IInAppBillingService service() throws RemoteException
    {
        if (mService == null)
        {
            // Thrown here so that callers' existing RemoteException handlers turn a missing
            // service into an IABHELPER_ERROR result.
            throw new RemoteException("Billing service is not set up");
        }
        return mService;
    }

    private IabResult result(int response, String message)
    {
        IabResult result = new IabResult(response, message);
        if (mDebugLog)
        {
            Log.d(TAG, result.toString());
        }
        return result;
    }

    private IabResult failure(Exception e)
    {
        // The exception's text becomes the result message.
        return result(IABHELPER_ERROR, e.toString());
    }

    /** Runs a listener on the main thread; the operation has ended by then. */
    private void deliver(final Runnable listenerCall)
    {
        mHandler.post(() -> {
            // Cleared before the listener runs, so a listener can start the next operation and
            // isAsyncInProgress already reads false inside it.
            mAsyncInProgress = false;
            listenerCall.run();
        });
    }
}
