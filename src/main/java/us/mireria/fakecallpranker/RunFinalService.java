/*
 * Wakes the screen, disables the keyguard and opens ActivityFinalCall, passing along any "call"
 * number from the start intent, then stops itself.
 */
package us.mireria.fakecallpranker;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

public class RunFinalService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wl;

        // Turn the screen on and unlock it so the fake call screen is visible
        wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, "Agsr");
        // Acquired without a timeout, so the release at the end of this method is what lets the
        // screen turn off again.
        wl.acquire();

        KeyguardManager   keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock lock = keyguardManager.newKeyguardLock("gse");
        lock.disableKeyguard();

        Intent call = new Intent(getBaseContext(), ActivityFinalCall.class);

        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            // getInt gives 0 when the bundle has no "call" key.
            call.putExtra("call", extras.getInt("call"));
        }

        // Required because a service context has no task of its own to start the activity into.
        call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getBaseContext().startActivity(call);
        wl.release();

        stopSelf();
        // The service is not restarted if it is killed.
        return START_NOT_STICKY;
    }
}
