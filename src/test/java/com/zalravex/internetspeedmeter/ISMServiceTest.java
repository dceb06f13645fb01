/*
 * Runs ISMService under Robolectric with the received byte total set through ShadowTrafficStats.
 * Each test starts the service with the Intent that a click on MainActivity's switch sent, then
 * waits for each notification repost by watching its post time. The main looper's clock is driven
 * in 10 ms steps while real time passes. Tests set the total just after one update, so the next
 * update shows the bytes for that second. The service controller is kept in a field so that @After
 * can destroy any meter still running.
 */
package com.zalravex.internetspeedmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.Switch;

import com.madmaxinc.ism.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTrafficStats;

/** The service samples once a second for real, so these tests wait for its updates. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ISMServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
    private Switch meterSwitch;
    private ServiceController<ISMService> meter;

    @After
    public void endTheMeter() {
        // meter stays null when a test never starts it or has already destroyed it, so nothing is
        // destroyed twice.
        if (meter != null)
            meter.destroy();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 3000;
        // Polls every 10 ms for at most 3 seconds of real time, then asserts once more, so a
        // condition that turns true at the deadline still passes.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline)
            Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    /** Starts the service with the Intent that the switch sends, and waits for its notification. */
    private ISMService startMeterWithSwitch() throws InterruptedException {
        meterSwitch = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.meter_switch);
        meterSwitch.performClick();
        // Robolectric only records the started Intent, so the service is built here from that same
        // Intent, with flags 0 and start id 1.
        meter = Robolectric.buildService(ISMService.class, shadowOf(app).getNextStartedService());
        ISMService service = meter.create().startCommand(0, 1).get();
        nextUpdate();
        return service;
    }

    /** When the meter's notification was last posted, or -1 before it is. */
    private long postTime() {
        StatusBarNotification[] shown = notifications.getActiveNotifications();
        return shown.length == 0 ? -1 : shown[0].getPostTime();
    }

    /** Runs the main thread, and its clock, until the meter posts its notification anew. */
    private void nextUpdate() throws InterruptedException {
        long posted = postTime();
        // The post time changes on each repost, and it is -1 before the first one, so any new post
        // ends the wait.
        await(() -> {
            // Each poll moves the looper's clock 10 ms and runs what has come due, letting the
            // service's delayed updates fire.
            mainLooper.idleFor(Duration.ofMillis(10));
            return postTime() != posted;
        });
    }

    /** Just after an update, sets the received total within the next second, and takes its update. */
    private void receive(int totalRxBytes) throws InterruptedException {
        Thread.sleep(200);
        // The total is set after the last update has been seen, so only the next update counts it.
        ShadowTrafficStats.setTotalRxBytes(totalRxBytes);
        nextUpdate();
    }

    @Test
    public void meterShowsEachSecondsBytesAsTheOngoingNotificationsIcon() throws Exception {
        ShadowTrafficStats.setTotalRxBytes(0);
        startMeterWithSwitch();
        // From a start total of 0, the next second brings 2,500,000 bytes, which is shown as "2.5"
        // with " MB" and drawn as the icon.
        receive(2_500_000);

        // Id 1 is the id the meter's notification is checked under.
        Notification notification = notifications.getNotification(1);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(notification.getSmallIcon().getBitmap()
                .sameAs(ISMService.createSpeedBitmap("2.5", " MB")));

        notification.contentIntent.send();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void speedTakesDecimalUnitsWithOneDecimalUnder100ButNoneForKB() throws Exception {
        ShadowTrafficStats.setTotalRxBytes(0);
        ISMService service = startMeterWithSwitch();
        // Each total adds one second's bytes to the one before: 99,999 shows as "99 KB" with no
        // decimal, 150,000,000 more shows as "150 MB" because it is over 100, and 1,500,000,000
        // more shows as "1.5 GB".
        int[] totals = {99_999, 150_099_999, 1_650_099_999};
        String[] shown = {"99 KB", "150 MB", "1.5 GB"};
        for (int i = 0; i < totals.length; i++) {
            receive(totals[i]);
            assertEquals(shown[i], service.speedValue + service.speedUnit);
        }
    }

    @Test
    public void tappingTheSwitchOffStopsTheMeterAndRemovesTheNotification() throws Exception {
        startMeterWithSwitch();

        // A second click turns the switch off again.
        meterSwitch.performClick();
        // The default of 1 makes the check fail if no state was saved at all.
        assertEquals(0, app.getSharedPreferences(app.getString(R.string.shared_pref),
                Context.MODE_PRIVATE).getInt(app.getString(R.string.meter_state), 1));
        assertEquals(ISMService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The controller is destroyed here and set to null so that @After skips it, and the
        // notification count is checked after the service has ended.
        meter.destroy();
        meter = null;
        assertEquals(0, notifications.size());
    }

    @Test
    public void serviceEndsAtOnceWhenTheMeterIsNotOn() throws Exception {
        // The Intent carries nothing and no meter state has been saved, so the service is expected
        // to stop itself, possibly after a delay, which is why the check waits.
        ISMService service = Robolectric.buildService(ISMService.class,
                new Intent(app, ISMService.class)).create().startCommand(0, 1).get();
        await(() -> shadowOf(service).isStoppedBySelf());
    }
}
