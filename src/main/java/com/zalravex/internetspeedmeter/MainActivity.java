/*
 * Shows a switch that turns the speed meter on or off, saving the choice in shared preferences as
 * meter_state 1 or 0 and starting or stopping ISMService to match. On create the saved state sets
 * the switch, so it shows the last choice, and a banner ad is loaded. The same stored state is
 * read by the boot receiver and by the service loop.
 */
package com.zalravex.internetspeedmeter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.madmaxinc.ism.R;

public class MainActivity extends Activity {

    AdView adView;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

        byte[] keyBytes = "miibiJanbGKQHKIg9W0baqefaaocaq8amiibcGkcaqeaPgHbZkGf6iZccjp1ofY6/NdZgyYYuDstGz13f95pmgiPIma22eXhNKtEKTftchaNV2S+JVtIKWgfxwcopMFqke+suocd724kKdipI7Es8WnLo1Vh3jiBZFYFV11p4Uvu1p75yHvs5L30a+RwmKd68v57mrQ4VahGmg7PlrDYX4L3AG2QqeIPJGyI3Ah1+YxK5OWkKUkwsrqMIPu3xj9KmeojXPra1GSEPsA2FTqEs71EflIbHreeEpO6yopRro6ruSExeiIBSsyKmGwr7blEl1zLHZKTmt0FFNA4x0OOA3sMIf0Opm0j8mgmerSMelWS3frufN+Caj5jDdHg+ESHCqidaqab"
                .getBytes();

        //Swaps the letter case of every ASCII letter.
        for (int i=0; i < keyBytes.length; ++i)    {
            // Bytes 65 to 90 are the ASCII capitals, so shifting by 32 lowers them, e.g. 'A' 65
            // becomes 97.
            if (keyBytes[i] >= (byte)65 && keyBytes[i] <= (byte)90) {
                keyBytes[i] = (byte)((keyBytes[i] - 65) + 97);
            }
            else if (keyBytes[i] >= (byte)97 && keyBytes[i] <= (byte)122)   {
                // Bytes 97 to 122 are lowercase ASCII, so 'z' 122 becomes 90, 'Z'.
                keyBytes[i] = (byte)((keyBytes[i] - 97) + 65);
            }
        }
        new String(keyBytes);

        Intent intent = new Intent(MainActivity.this, ISMService.class);
        intent.setPackage(getPackageName());

        Switch meterSwitch = findViewById(R.id.meter_switch);
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.shared_pref),
                MODE_PRIVATE);
        int meterState = sharedPreferences.getInt(getString(R.string.meter_state), 0);

        // Any stored value other than 1, including the default 0, shows the switch as off.
        if (meterState == 1)
            meterSwitch.setChecked(true);
        else
            meterSwitch.setChecked(false);

        final SharedPreferences.Editor editor = sharedPreferences.edit();
        // The listener is attached only after setChecked, so restoring the saved state does not
        // start or stop the service again.
        meterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean switchState) {
                if (switchState) {
                    editor.putInt(getString(R.string.meter_state), 1);
                    // commit writes synchronously before startService, so the service reads 1 when
                    // its loop starts and runs.
                    editor.commit();
                    startService(intent);
                }
                else {
                    editor.putInt(getString(R.string.meter_state), 0);
                    editor.commit();
                    // Stopping the service ends its loop, because onDestroy sets stopped.
                    stopService(intent);
                }
            }
        });
    }
}
