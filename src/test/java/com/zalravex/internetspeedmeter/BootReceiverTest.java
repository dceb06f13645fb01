/*
 * Checks that a boot-completed broadcast starts ISMService only when the saved meter state is 1.
 * Each test writes the state into the app's shared preferences, sends the boot broadcast, runs the
 * main looper so the receiver acts, and then reads the next started service. A null service means
 * none was started.
 */
package com.zalravex.internetspeedmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.madmaxinc.ism.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void saveMeterState(int state) {
        // commit() writes at once rather than later, so the state is stored before the broadcast
        // is sent.
        app.getSharedPreferences(app.getString(R.string.shared_pref), Context.MODE_PRIVATE).edit()
                .putInt(app.getString(R.string.meter_state), state).commit();
    }

    private Intent bootAndGetStartedService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper runs the queued broadcast delivery, so the receiver has already
        // acted when the started service is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootRestartsTheMeterThatWasOn() {
        saveMeterState(1);
        assertEquals(ISMService.class.getName(),
                bootAndGetStartedService().getComponent().getClassName());
    }

    @Test
    public void bootLeavesTheMeterOffWhenItWasOffOrNeverSaved() {
        // Nothing is saved yet, so this covers the never-saved case before state 0 is written.
        assertNull(bootAndGetStartedService());
        saveMeterState(0);
        assertNull(bootAndGetStartedService());
    }
}
