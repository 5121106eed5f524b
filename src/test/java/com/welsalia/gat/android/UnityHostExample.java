package com.welsalia.gat.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs GATMainActivity the way the Unity game does, with Robolectric as the Android device, and prints every
 * message that reaches the game. Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * productID is the key the request is saved under; the 4.99 amount shows up in the purchase
     * event.
     */
    static final String PAY = "{\"currencyAmount\":\"4.99\",\"extraInfo\":\"order-1\",\"serverURL\":\"http://localhost:8080/pay\","
            + "\"productID\":\"gem_100\",\"consumableID\":\"gems\",\"serverID\":\"2\"}";

    @Test
    public void run() {
        device(true);
        GATMainActivity activity = start().get();
        activity.InitSDK("");
        activity.CustomLogin("{\"loginFlag\":2}");
        System.out.println("GetBatteryLevel() = " + activity.GetBatteryLevel());
        activity.Pay(PAY);
        answerPurchaseScreen(activity);
        // Messages to the game are read back from the log under the Unity tag, as sent() does.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("UnitySendMessage " + item.msg);
        }
    }

    /** The device's part: Google Play services installed (or not) and the Play Store's billing service bound. */
    static void device(boolean playServices) {
        Application application = RuntimeEnvironment.getApplication();
        // Play services count as installed when a package of this name exists.
        if (playServices) {
            PackageInfo playServicesPackage = new PackageInfo();
            playServicesPackage.packageName = "com.google.android.gms";
            shadowOf(application.getPackageManager()).installPackage(playServicesPackage);
        }
        // Binding to the Play Store's billing component returns the test billing service's binder.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", PlayStoreBillingService.class.getName()),
                Robolectric.setupService(PlayStoreBillingService.class).onBind(null));
    }

    static ActivityController<GATMainActivity> start() {
        // setup() takes the activity through onCreate to resumed and visible.
        return Robolectric.buildActivity(GATMainActivity.class).setup();
    }

    /** The player answers the purchase screen that the store started. */
    static Intent answerPurchaseScreen(Activity activity) {
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Always RESULT_OK; whether the purchase succeeds depends on
        // PlayStoreBillingService.setPaid.
        shadowOf(activity).callOnActivityResult(2000, Activity.RESULT_OK, screen);
        // Results are posted to the main looper, so they reach the game only after idle().
        idle();
        return screen;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages sent to the game through one method, in order. */
    static List<String> sent(String method) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // For "Obj.OnPayResult(x)" the call is the text after the first dot, and x is
            // returned.
            String call = item.msg.substring(item.msg.indexOf('.') + 1);
            if (call.startsWith(method + "(")) {
                messages.add(call.substring(method.length() + 1, call.length() - 1));
            }
        }
        return messages;
    }
}
