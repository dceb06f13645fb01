package com.zalravex.internetspeedmeter;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.madmaxinc.ism.R;

import java.util.Locale;

/**
 * IntentService for displaying and updating the Internet speed meter.
 */
public class ISMService extends IntentService {

    //The notification ID for our foreground service.
    private final int notificationId = 1;

    //Values and units for displaying on notification tray.
    String speedValue, speedUnit;

    //Manages our notification panel.
    NotificationManager notificationManager;

    //Builds our notification.
    Notification.Builder notificationBuilder;

    //Handler for managing the updating of the Internet speed meter.
    private Handler handler;

    //Used for determining if this application's service has been stopped.
    volatile boolean stopped = false;

    /**
     * Constructor.
     */
    public ISMService(){
        // IntentService uses this name for its worker thread, on which onHandleIntent runs.
        super("ISMService");
    }

    /**
     * This function creates a Bitmap image for the notification panel
     * of the Internet speed meter.
     * @param speedValue the string value of the Internet speed.
     * @param speedUnit the unit of the Internet speed. Either " KB", " MB" or " GB".
     * @return the Bitmap containing the image of the notification.
     */
    static Bitmap createSpeedBitmap(String speedValue, String speedUnit) {

        //Paint for the value of the displayed Internet speed.
        Paint valuePaint = new Paint();
        valuePaint.setAntiAlias(true);
        valuePaint.setTextSize(55);
        valuePaint.setTextAlign(Paint.Align.CENTER);

        //Paint for the unit of the displayed Internet speed.
        Paint unitPaint = new Paint();
        unitPaint.setAntiAlias(true);
        unitPaint.setTextSize(40);
        unitPaint.setTextAlign(Paint.Align.CENTER);

        //Rectangle for calculating and storing the width of the valuePaint text.
        Rect valueRect = new Rect();
        valuePaint.getTextBounds(speedValue, 0, speedValue.length(), valueRect);

        //Rectangle for calculating and storing the width of the unitPaint text.
        Rect unitRect = new Rect();
        unitPaint.getTextBounds(speedUnit, 0, speedUnit.length(), unitRect);

        //Gets the value and unit with the larger Width
        //and stores it to determine the Canvas Width.
        int maxWidth = (valueRect.width()>unitRect.width()) ?
                valueRect.width() : unitRect.width();

        // The 10 pixels pad the wider text, and the 90-pixel height matches the baseline of the
        // unit line.
        Bitmap bitmap = Bitmap.createBitmap(maxWidth + 10, 90,
                Bitmap.Config.ARGB_8888);

        //Creates a Canvas suitable for notification panel size.
        Canvas canvas = new Canvas(bitmap);

        //Draws the speed and unit to the Canvas.
        canvas.drawText(speedValue, (maxWidth + 10) / 2, 50, valuePaint);
        // The unit is centred on maxWidth rather than the padded width, so it sits 5 pixels left
        // of the value.
        canvas.drawText(speedUnit, maxWidth / 2, 90, unitPaint);

        return bitmap;
    }

    /**
     * Called when the service is being stopped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the measuring loop in onHandleIntent and makes the handler skip any update still
        // queued.
        stopped = true;
        notificationManager.cancelAll();
    }

    /**
     * Shows the speed meter notification and keeps updating it while the meter is on.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.shared_pref), MODE_PRIVATE);
        // Read once per start, so clearing the preference alone does not end the loop; only
        // onDestroy does.
        int meterState = sharedPreferences.getInt(getString(R.string.meter_state), 0);

        // The loop runs on the worker thread, so notification updates are posted to the main
        // thread. Each message carries the value and unit of one sample, so they are shown as a
        // pair.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public final void handleMessage(Message message) {
                // Without this check, a queued update could repost the notification after
                // cancelAll.
                if (!stopped) {
                    String[] sample = (String[]) message.obj;
                    Icon icon = Icon.createWithBitmap(createSpeedBitmap(sample[0], sample[1]));
                    notificationBuilder.setSmallIcon(icon);
                    notificationManager.notify(notificationId, notificationBuilder.build());
                }
            }
        };

        notificationBuilder = new Notification.Builder(this);
        // Shown until the first one-second sample is ready.
        notificationBuilder.setSmallIcon(
                Icon.createWithBitmap(createSpeedBitmap("0", " KB")));

        //Sets the notification title to nothing.
        notificationBuilder.setContentTitle("");

        //Sets the notification in lock screen to nothing.
        notificationBuilder.setVisibility(Notification.VISIBILITY_SECRET);

        //Sets that notification as an ongoing service.
        notificationBuilder.setOngoing(true);

        //Intent that gets called when the notification is tapped.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(contentIntent);

        //Get the system NotificationManager.
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        //Place internet speed meter in notification panel.
        notificationManager.notify(notificationId, notificationBuilder.build());

        //Set as foreground service.
        startForeground(notificationId, notificationBuilder.build());

        //Display internet speed in notification panel.
        while (!stopped && meterState == 1) {

            long rxBytes = TrafficStats.getTotalRxBytes();

            try {
                // The sampling window sets the unit to bytes per second. An interrupt cuts the
                // window short but the loop still reports the count as one second's worth.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            float speed;
            // Bytes received during the window. Units are decimal, e.g. 2,500,000 bytes gives 2.5
            // " MB".
            rxBytes = TrafficStats.getTotalRxBytes() - rxBytes;
            if (rxBytes >=  1000000000) {   //if at least 1GB
                speed = rxBytes / 1000000000.0f;
                speedUnit = " GB";
            }
            else if (rxBytes >=  1000000) { //if at least 1MB
                speed = rxBytes / 1000000.0f;
                speedUnit = " MB";
            }
            else {                              //if less than 1MB
                speed = rxBytes / 1000.0f;
                speedUnit = " KB";
            }
            // KB values and values of 100 or more drop the fraction. For example, 999,999 bytes
            // shows "999" KB and 150,000,000 bytes shows "150" MB.
            if (speedUnit.equals(" KB") || speed >= 100)
                speedValue = Integer.toString((int) speed);
            else
                speedValue = String.format(Locale.US, "%.1f", speed);

            // The message carries this sample's value and unit; the handler ignores the code.
            handler.obtainMessage(1, new String[] {speedValue, speedUnit}).sendToTarget();
        }
    }
}
