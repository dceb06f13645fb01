/*
 * Opens MainActivity under Robolectric and checks its meter switch against the meter state in
 * shared preferences. Opening only reads the state. A click on the switch writes the state and
 * starts ISMService.
 */
package com.zalravex.internetspeedmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Switch;

import com.madmaxinc.ism.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.shared_pref), Context.MODE_PRIVATE);
    }

    private Switch openMeterSwitch() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        return activity.findViewById(R.id.meter_switch);
    }

    @Test
    public void opensWithTheSavedMeterStateAndStartsNoService() {
        // With no saved state the switch opens off; after state 1 is saved, a newly opened
        // activity shows it on.
        assertFalse(openMeterSwitch().isChecked());
        prefs().edit().putInt(app.getString(R.string.meter_state), 1).commit();
        assertTrue(openMeterSwitch().isChecked());
        ShadowApplication shadowApp = shadowOf(app);
        // Opening the activity twice must have neither started nor stopped the service.
        assertNull(shadowApp.getNextStartedService());
        assertNull(shadowApp.getNextStoppedService());
    }

    @Test
    public void tappingTheSwitchOnSavesTheStateAndStartsTheMeter() {
        openMeterSwitch().performClick();
        // The default of 0 makes the check fail if the click saved nothing.
        assertEquals(1, prefs().getInt(app.getString(R.string.meter_state), 0));
        assertEquals(ISMService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
