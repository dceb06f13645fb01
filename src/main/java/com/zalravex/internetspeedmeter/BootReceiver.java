package com.zalravex.internetspeedmeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.madmaxinc.ism.R;

/**
 * BroadcastReceiver that is launched on boot. It starts the ISMService which runs on background
 * if the meter was switched on.
 */
public class BootReceiver extends BroadcastReceiver {

    /**
     * Launches the ISMService for reading the current Internet speed when the meter is enabled.
     * @param context context of the application
     * @param intent the received broadcast intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, ISMService.class);
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(context.getString(R.string.shared_pref),
                        Context.MODE_PRIVATE);
        // Only a stored meter state of exactly 1 starts the service; a missing key reads as 0, so
        // the meter stays off after boot until the user turns it on.
        if (sharedPreferences.getInt(context.getString(R.string.meter_state), 0) == 1)
            context.startService(serviceIntent);
    }
}
