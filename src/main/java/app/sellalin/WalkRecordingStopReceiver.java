/*
 * Handles the notification's stop action: it marks the store inactive and stops
 * WalkLocationService directly, whose onDestroy then unregisters location updates.
 */
package app.sellalin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class WalkRecordingStopReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!WalkLocationService.ACTION_STOP.equals(intent.getAction())) {
            return;
        }
        new WalkRecordingStore(context).stop();
        context.stopService(new Intent(context, WalkLocationService.class));
    }
}
