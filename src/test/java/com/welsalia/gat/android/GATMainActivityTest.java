/*
 * Drives GATMainActivity under Robolectric through the calls the Unity game makes, and checks what
 * reaches the game by reading the messages the UnityHostExample helpers collect from the "Unity"
 * log tag. Each test prepares the device (Play services, billing service, memory), starts the
 * activity, calls it, then idles the main looper where results are posted before asserting. Paid
 * purchases depend on the fake store's static paid switch, which close resets after every test.
 */
package com.welsalia.gat.android;

import static com.welsalia.gat.android.UnityHostExample.PAY;
import static com.welsalia.gat.android.UnityHostExample.answerPurchaseScreen;
import static com.welsalia.gat.android.UnityHostExample.device;
import static com.welsalia.gat.android.UnityHostExample.idle;
import static com.welsalia.gat.android.UnityHostExample.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.PlayStoreBillingService;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/** The activity's methods, called the way the Unity game calls them. */
@RunWith(RobolectricTestRunner.class)
public class GATMainActivityTest {
    /**
     * The failure answer the activity sends for logins and payments.
     */
    private static final String FAILED = "{\"retCode\":false}";
    /**
     * A complete notification request with id 7 and a delay of 60000 ms; tests derive an id 8
     * request by replacing ":7".
     */
    private static final String NOTIFICATION = "{\"id\":7,\"delay\":60000,\"title\":\"Energy full\",\"message\":\"Come back\","
            + "\"ticker\":\"Energy\",\"sound\":1,\"vibrate\":1,\"lights\":0,\"bgColor\":-16776961}";
    private ActivityController<GATMainActivity> controller;
    private GATMainActivity activity;

    private void start() {
        controller = UnityHostExample.start();
        activity = controller.get();
    }

    @After
    public void close() {
        // The paid switch is static on the fake store, so it is reset here to keep one test's
        // setting out of the next.
        PlayStoreBillingService.setPaid(false);
        activity.Logout();
        // Some tests destroy the activity themselves; destroying it a second time is avoided.
        if (!activity.isDestroyed()) {
            controller.destroy();
        }
    }

    private static String last(String method) {
        List<String> messages = sent(method);
        // Null when nothing was sent through that method, which lets tests assert that no answer
        // arrived.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    private static boolean logged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppEvents")) {
            // Matched by prefix, so a test only needs the event name and the start of its
            // parameters.
            if (item.msg.startsWith(event)) {
                return true;
            }
        }
        return false;
    }

    // Start, low memory, destroy

    @Test
    public void startAnswersInitSDK() {
        device(true);
        start();
        activity.InitSDK("{\"channel\":\"google\"}");
        assertEquals(Arrays.asList("{\"retCode\":true}"), sent("OnInitResult"));
        // With Play services present, switch login is reported as supported, and start binds
        // exactly one service.
        assertTrue(activity.SupportSwitchLogin());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void lowMemoryStartSetsNothingUp() {
        ActivityManager.MemoryInfo lowMemory = new ActivityManager.MemoryInfo();
        lowMemory.lowMemory = true;
        // Memory is reported low before the activity is built; the test expects start then to bind
        // nothing and switch login to be unsupported.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setMemoryInfo(lowMemory);
        device(true);
        start();
        assertFalse(activity.SupportSwitchLogin());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void destroyStopsTokenTrackerAndUnbindsBilling() {
        device(true);
        start();
        controller.destroy();
        // Setting and clearing a Facebook token after destroy must send no OnLogoutResult, which
        // shows the token change is no longer watched.
        AccessToken.setCurrentAccessToken(new AccessToken("token", "app", "user", new Date(Long.MAX_VALUE)));
        AccessToken.setCurrentAccessToken(null);
        assertNull(last("OnLogoutResult"));
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    // Notifications, battery, exit

    @Test
    public void notificationsAreScheduledShownAndCancelled() {
        start();
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // A request with only an id and a delay schedules no alarm.
        activity.SetNotification("{\"id\":9,\"delay\":60000}");
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        activity.SetNotification(NOTIFICATION);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The trigger time may be up to 5000 ms away from now plus the 60000 ms delay, to allow
        // for time spent in the test.
        assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 60000) < 5000);
        alarms.fireAlarm(alarm);
        idle();
        Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals("Energy full", shadowOf(shown).getContentTitle());
        assertEquals("Come back", shadowOf(shown).getContentText());
        // The notification uses the app icon as its small icon.
        assertEquals(R.mipmap.app_icon, shown.getSmallIcon().getResId());

        activity.SetNotification(NOTIFICATION);
        activity.SetNotification(NOTIFICATION.replace(":7", ":8"));
        activity.CancelNotification("{\"id\":7}");
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Cancelling id 7 leaves only the alarm whose saved intent carries id 8.
        assertEquals(8, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("id", 0));
    }

    @Test
    public void batteryLevelFollowsBroadcasts() {
        start();
        // Before any battery broadcast the level reads 100.
        assertEquals(100, activity.GetBatteryLevel());
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42).putExtra("scale", 100));
        idle();
        assertEquals(42, activity.GetBatteryLevel());
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 1).putExtra("scale", 4));
        idle();
        // The level is given as a percentage of the scale: 1 of 4 gives 1 * 100 / 4 = 25.
        assertEquals(25, activity.GetBatteryLevel());
    }

    @Test
    public void exitByGameUIAsksTheGameToShowItsBox() {
        start();
        activity.ExitGame("{\"ExitType\":true}");
        // With ExitType true the activity asks the game to show its own exit box instead of
        // closing.
        assertEquals("{\"showUI\":true}", last("OnExitGameByGameUI"));
    }

    // Logins

    /** Logs in and answers the login screen, if one was started, with the given result. */
    private String login(int loginFlag, int resultCode, Intent result) {
        activity.CustomLogin("{\"loginFlag\":" + loginFlag + "}");
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // A login that starts no screen, such as the visitor login, is answered without a result
        // being fed back.
        if (screen != null) {
            shadowOf(activity).receiveResult(screen.intent, resultCode, result);
        }
        return last("OnLoginResult");
    }

    @Test
    public void visitorLoginSendsPushTokenOnlyOnce() {
        device(true);
        start();
        String visitor = "{\"retCode\":true,\"sessionID\":\"\",\"uid\":\"\",\"loginFlag\":2}";
        assertEquals(visitor, login(2, 0, null));
        assertEquals(visitor, login(2, 0, null));
        // Two visitor logins produce the same answer, but the push token and the helper message
        // are sent once each.
        assertEquals(1, sent("OnFcmTokenGot").size());
        assertFalse(last("OnFcmTokenGot").isEmpty());
        assertEquals(1, sent("OnAIHelperMsgGot").size());
        assertTrue(logged("fb_mobile_complete_registration Bundle[{fb_registration_method=visitor}]"));
    }

    @Test
    public void googleLoginUsesScreenThenSilentSignInUntilLogout() {
        device(true);
        start();
        Intent account = new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, "g-42").putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "id-token");
        // The session id is the Google id token and the uid is the account id.
        assertEquals("{\"retCode\":true,\"sessionID\":\"id-token\",\"uid\":\"g-42\",\"loginFlag\":0}", login(0, Activity.RESULT_OK, account));
        assertTrue(logged("fb_mobile_complete_registration Bundle[{fb_registration_method=google}]"));
        activity.CustomLogin("{\"loginFlag\":0}");
        // A second Google login starts no screen yet still answers, giving two results in all.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(2, sent("OnLoginResult").size());
        activity.Logout();
        // After Logout a screen is started again, and cancelling it gives the failure answer.
        assertEquals(FAILED, login(0, Activity.RESULT_CANCELED, null));
    }

    @Test
    public void googleLoginWithoutPlayServicesShowsToastAndNoScreen() {
        start();
        int toasts = ShadowToast.shownToastCount();
        activity.CustomLogin("{\"loginFlag\":0}");
        // Without Play services a Google login only shows a toast asking for them and starts no
        // screen.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.googleServiceRequired), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void facebookLoginUntilSwitchLogin() {
        device(true);
        start();
        assertEquals(FAILED, login(1, Activity.RESULT_CANCELED, null));
        Intent user = new Intent().putExtra(LoginManager.EXTRA_USER_ID, "fb-7").putExtra(LoginManager.EXTRA_TOKEN, "fb-token")
                .putExtra(LoginManager.EXTRA_APPLICATION_ID, "app-1");
        // A Facebook answer also carries the application id as gameID.
        assertEquals("{\"retCode\":true,\"sessionID\":\"fb-token\",\"uid\":\"fb-7\",\"loginFlag\":1,\"gameID\":\"app-1\"}",
                login(1, Activity.RESULT_OK, user));
        assertTrue(logged("fb_mobile_complete_registration Bundle[{fb_registration_method=facebook}]"));
        activity.CustomLogin("{\"loginFlag\":1}");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The third login is answered silently, without a screen.
        assertEquals(3, sent("OnLoginResult").size());

        assertTrue(sent("OnLogoutResult").isEmpty());
        activity.SwitchLogin();
        // SwitchLogin clears the current Facebook token and sends exactly one logout message to
        // the game.
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(1, sent("OnLogoutResult").size());
        // A token that expired at time 0 is set; the next Facebook login starts a screen again
        // rather than reusing it.
        AccessToken.setCurrentAccessToken(new AccessToken("old", "app-1", "fb-7", new Date(0)));
        activity.CustomLogin("{\"loginFlag\":1}");
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    // Payments

    private static void assertPaid(JSONObject result) throws Exception {
        assertTrue(result.getBoolean("retCode"));
        JSONObject pay = new JSONObject(PAY);
        for (Iterator<String> keys = pay.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Every field of the payment request must come back unchanged in the result, next to
            // retCode true.
            assertEquals(key, pay.get(key), result.get(key));
        }
    }

    @Test
    public void paidPurchaseIsVerifiedConsumedAndReported() throws Exception {
        device(true);
        start();
        PlayStoreBillingService.setPaid(true);
        activity.Pay(PAY);
        // The request is saved under its product id in the "products" preferences before the
        // purchase screen is answered.
        assertEquals(PAY, activity.getSharedPreferences("products", Context.MODE_PRIVATE).getString("gem_100", null));
        Intent screen = answerPurchaseScreen(activity);
        JSONObject result = new JSONObject(last("OnPayResult"));
        assertPaid(result);
        String purchase = screen.getStringExtra("INAPP_PURCHASE_DATA");
        // transaction is the purchase JSON in single-line Base64, the same form util.Base64.encode
        // produces.
        assertEquals(Base64.encodeToString(purchase.getBytes(), Base64.NO_WRAP), result.getString("transaction"));
        assertEquals(screen.getStringExtra("INAPP_DATA_SIGNATURE"), result.getString("signature"));
        // The purchase is also logged as an app event with its amount and currency.
        assertTrue(logged("fb_mobile_purchase 4.99 USD"));
    }

    @Test
    public void payFailures() {
        device(true);
        start();
        activity.Pay(PAY);
        // With the store not paid, the answer to the screen fails.
        answerPurchaseScreen(activity);
        activity.Pay(PAY.replace("4.99", "abc"));
        activity.Pay(PAY.replace("4.99", ""));
        // Amounts that are not numbers or that are empty fail without starting a purchase screen,
        // giving three failures.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(Arrays.asList(FAILED, FAILED, FAILED), sent("OnPayResult"));

        activity.Pay(PAY);
        activity.Pay(PAY);
        // A second Pay while the first screen is still open shows the purchase-in-progress toast.
        assertEquals(activity.getString(R.string.purcharsingTips), ShadowToast.getTextOfLatestToast());
        answerPurchaseScreen(activity);

        PlayStoreBillingService.setPaid(true);
        activity.Pay(PAY);
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String purchase = screen.getStringExtra("INAPP_PURCHASE_DATA");
        // A payload changed after the store signed the purchase must not be accepted, even though
        // the store was paid.
        screen.putExtra("INAPP_PURCHASE_DATA", purchase.replaceAll("developerPayload\":\"[^\"]*", "developerPayload\":\"forged"));
        shadowOf(activity).callOnActivityResult(2000, Activity.RESULT_OK, screen);
        idle();
        // Unpaid answer, two bad amounts, the unpaid answer to the repeated Pay, then the forged
        // payload: five failures.
        assertEquals(Arrays.asList(FAILED, FAILED, FAILED, FAILED, FAILED), sent("OnPayResult"));
    }

    @Test
    public void payWithoutPlayServicesOrBillingFails() {
        start();
        activity.Pay(PAY);
        // Without Play services Pay only shows a toast and sends the game nothing.
        assertEquals(activity.getString(R.string.googleServiceRequired), ShadowToast.getTextOfLatestToast());
        assertNull(last("OnPayResult"));
        controller.destroy();

        device(true);
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        start();
        activity.Pay(PAY);
        // An unbindable billing service makes the payment fail; the failure is posted, so the
        // looper is idled first.
        idle();
        assertEquals(Arrays.asList(FAILED), sent("OnPayResult"));
    }

    /** A paid purchase whose result never came back: the app was gone, the store still holds it. */
    private void leavePurchaseFromEarlierRun() {
        device(true);
        start();
        PlayStoreBillingService.setPaid(true);
        activity.Pay(PAY);
        controller.destroy();
        start();
        // The sent messages come from the log, which spans both runs of the activity, so no
        // payment answer has reached the game yet.
        assertNull(last("OnPayResult"));
    }

    @Test
    public void mainTownEnterConsumesPurchaseLeftFromEarlierRun() throws Exception {
        leavePurchaseFromEarlierRun();
        activity.OnMainTawnEnter();
        idle();
        // Entering the main town finds the purchase the store still holds and reports it as a paid
        // payment matching the request.
        assertPaid(new JSONObject(last("OnPayResult")));
    }

    @Test
    public void mainTownEnterWithoutSavedProductInfoFails() {
        leavePurchaseFromEarlierRun();
        // With the saved product requests cleared, the held purchase cannot be matched to its
        // request, and the payment is reported as failed.
        activity.getSharedPreferences("products", Context.MODE_PRIVATE).edit().clear().commit();
        activity.OnMainTawnEnter();
        idle();
        assertEquals(Arrays.asList(FAILED), sent("OnPayResult"));
    }
}
