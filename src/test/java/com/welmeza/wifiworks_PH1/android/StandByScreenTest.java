/*
 * Robolectric tests that drive the app's launcher activity, StandByScreen, through its launch
 * checks, buttons, dialogs and permission flow. Results are read from the PH1_Config preferences,
 * from DEFihomeService's static fields and from the intents the activity started. Each test
 * launches a fresh activity through launch. It then uses started and click to collect intents,
 * press to tap a dialog button and run what it posted, and awaitRequest to poll for a permission
 * request made off the main thread.
 */
package com.welmeza.wifiworks_PH1.android;

import static android.Manifest.permission.*;
import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class StandByScreenTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same preferences file the activity reads and writes, so tests seed values here
     * before launching and check what it stored afterwards.
     */
    private final SharedPreferences config = app.getSharedPreferences("PH1_Config", Context.MODE_PRIVATE);

    /** Launches the manifest's launcher activity, with every permission that it checks granted or none. */
    private Activity launch(boolean granted) throws Exception
    {
        if (granted)
            shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO, READ_PHONE_STATE);
        // The class is taken from the launch intent, and setup runs create, start and resume, so
        // the launch checks have already run when this returns.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** The screens that the activity opened since the last call: class name, or action and data. */
    private List<String> started(Activity a)
    {
        List<String> list = new ArrayList<>();
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            list.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction() + " " + i.getData());
        return list;
    }

    private List<String> click(Activity a, int id, boolean longPress)
    {
        // This drains intents left from the launch, so only the ones the click caused are
        // returned.
        started(a);
        if (longPress) a.findViewById(id).performLongClick(); else a.findViewById(id).performClick();
        return started(a);
    }

    private void press(int button)
    {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper runs whatever the button handler posted before the test checks
        // its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitRequest(Activity a, int code) throws InterruptedException
    {
        // This polls up to 50 times at 100 ms, about five seconds, because the request is made
        // from another thread; if none came, reading requestCode below throws.
        for (int i = 0; i < 50 && (shadowOf(a).getLastRequestedPermission() == null || shadowOf(a).getLastRequestedPermission().requestCode != code); i++)
            Thread.sleep(100);
        assertEquals(code, shadowOf(a).getLastRequestedPermission().requestCode);
    }

    @Test
    public void launchShowsScreenWithSavedFieldAndStartsSuperviser() throws Exception
    {
        Activity a = launch(true);
        // No field is saved under PH1 yet, so the name view is empty, and with every permission
        // granted nothing is requested and the activity stays open.
        assertEquals("", ((TextView) a.findViewById(R.id.DefaultFieldName)).getText().toString());
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getLastRequestedPermission());

        // commit writes synchronously, so the next launch reads North.
        config.edit().putString("PH1", "North").commit();
        a = launch(true);
        assertEquals("North", ((TextView) a.findViewById(R.id.DefaultFieldName)).getText().toString());
        // The saved name is both shown and copied into the shared static field, and the launch
        // also starts Superviser.
        assertEquals("North", DEFihomeService.fieldName);
        assertEquals(Superviser.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void superviserEntersForeground() throws Exception
    {
        launch(true);
        Intent intent = shadowOf(app).getNextStartedService();
        // create runs onCreate, which is where Superviser calls startForeground.
        android.app.Service s = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class), intent).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(s).getLastForegroundNotification());
    }

    @Test
    public void permissionsAreAskedOneGroupAtATimeThenBackgroundLocation() throws Exception
    {
        Activity a = launch(false);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStart(a); // back from a settings screen while the flow runs
        // Codes pair with groups by index: the request for each group is awaited and only then
        // granted, so the flow moves on one group at a time.
        String[] groups = {ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO, READ_PHONE_STATE};
        int[] codes = {1, 2, 3, 5};
        for (int i = 0; i < groups.length; i++)
        {
            awaitRequest(a, codes[i]);
            shadowOf(app).grantPermissions(groups[i]);
        }
        // onStart started one flow only, though it ran twice and background location is missing too
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.toString(t.getStackTrace()).contains(StandByScreen.class.getName() + "$")).count());
        // Background location is asked with code 6 only after Start is pressed and the notice
        // dialog is accepted.
        a.findViewById(R.id.StartButton).performClick();
        press(BUTTON_POSITIVE);
        awaitRequest(a, 6);
        shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION);
        // This waits until the flow clears its flag after the last grant, or about five seconds
        // pass; the loop itself asserts nothing.
        for (int i = 0; i < 50 && ((StandByScreen) a).permissionFlowActive; i++) Thread.sleep(100);
    }

    @Test
    public void runningServiceSwitchesToMainScreen() throws Exception
    {
        // A running DEFihomeService in the ActivityManager's list makes the launch forward to
        // MainScreen and finish at once.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, DEFihomeService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(info));
        Activity a = launch(true);
        assertTrue(started(a).contains(MainScreen.class.getName()));
        assertTrue(a.isFinishing());
    }

    @Test
    public void settingsScreensOpenWhileNotAllowed() throws Exception
    {
        // uri starts with a space so that it matches the action, space and data form built by
        // started.
        String pkg = app.getPackageName(), uri = " package:" + pkg;
        ShadowAppOpsManager ops = shadowOf(app.getSystemService(AppOpsManager.class));
        // With write-settings refused, overlays not allowed and battery optimisations not ignored,
        // a launch opens all three settings screens in this order.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), pkg, AppOpsManager.MODE_ERRORED);
        assertEquals(List.of(Settings.ACTION_MANAGE_OVERLAY_PERMISSION + uri, Settings.ACTION_MANAGE_WRITE_SETTINGS + uri, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS + uri), started(launch(true)));

        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), pkg, AppOpsManager.MODE_ALLOWED);
        // Once all three are allowed, a launch opens no settings screen.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(pkg, true);
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(List.of(), started(launch(true)));
    }

    @Test
    public void firstStartShowsNoticeAndStoresItWasRead() throws Exception
    {
        Activity a = launch(true);
        // Without the read flag, Start opens nothing and shows the background location notice
        // instead.
        assertEquals(List.of(), click(a, R.id.StartButton, false));
        assertEquals(a.getString(R.string.BackgroundLocationInform), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(BUTTON_POSITIVE);
        assertTrue(config.getBoolean("ReadBackgroundLocationInform", false));
        assertFalse(a.isFinishing());
    }

    @Test
    public void startOpensFieldSelectionOrSavedFieldOnceNoticeWasRead() throws Exception
    {
        // With the notice marked read, Start goes straight on to the field choice.
        config.edit().putBoolean("ReadBackgroundLocationInform", true).commit();
        Activity a = launch(true);
        // With no saved field, Start opens field selection, stores HaveManualStarted_PH1 as false
        // and finishes.
        assertEquals(List.of(FieldSelectScreen.class.getName()), click(a, R.id.StartButton, false));
        assertFalse(config.getBoolean("HaveManualStarted_PH1", true));
        assertTrue(a.isFinishing());

        config.edit().putString("PH1", "North").commit();
        a = launch(true);
        // This is cleared after the launch, so the assert below shows that the Start click itself
        // sets the name again.
        DEFihomeService.fieldName = null;
        assertEquals(List.of(MainScreen.class.getName()), click(a, R.id.StartButton, false));
        assertTrue(config.getBoolean("HaveManualStarted_PH1", false));
        assertEquals("North", DEFihomeService.fieldName);
        assertTrue(a.isFinishing());
    }

    @Test
    public void longPressOnStartOpensFieldSelectionEvenWithSavedField() throws Exception
    {
        config.edit().putString("PH1", "North").putBoolean("ReadBackgroundLocationInform", true).commit();
        // A long press skips the saved field and opens field selection anyway.
        assertEquals(List.of(FieldSelectScreen.class.getName()), click(launch(true), R.id.StartButton, true));
    }

    @Test
    public void webAndProductManualButtonsOpenTheirPages() throws Exception
    {
        Activity a = launch(true);
        assertEquals(List.of(Intent.ACTION_VIEW + " http://www.vendor.example"), click(a, R.id.WebButton, false));
        assertEquals(List.of(Intent.ACTION_VIEW + " http://www.vendor.example/cht/product_list.php"), click(a, R.id.ProductManualButton, false));
    }

    @Test
    public void versionLongPressSavesHappyPasswordOrCancels() throws Exception
    {
        Activity a = launch(true);
        // Rounds: secret is saved with OK, then an empty value is saved with OK, then a value is
        // dropped with Cancel, which leaves the empty string from the round before.
        for (String typed : new String[] {"secret", "", "ignored"})
        {
            a.findViewById(R.id.Version).performLongClick();
            assertEquals("Happy Password?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.NameEditText)).setText(typed);
            press(typed.equals("ignored") ? BUTTON_NEGATIVE : BUTTON_POSITIVE);
            assertEquals(typed.equals("ignored") ? "" : typed, config.getString("HappyPassword", null));
        }
        // A fourth long press still shows the dialog after a cancel.
        a.findViewById(R.id.Version).performLongClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void backEndsTheProcess() throws Exception
    {
        launch(true).onBackPressed();
        // Back is checked by whether the app's own process was killed.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
