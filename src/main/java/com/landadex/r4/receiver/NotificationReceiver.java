/*
 * Posts a notification whenever this receiver gets a broadcast. Tapping the notification opens
 * BusinessOffertsActivity with every extra from the incoming intent, plus a "verification" extra.
 * Both that extra and the notification title are built by calling generate_verification_code with
 * the broadcast's "email" extra.
 */
package com.landadex.r4.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.landadex.r4.BusinessOffertsActivity;
import com.landadex.r4.R;
import com.landadex.r4.store.InternalStoreHelper;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String email = intent.getStringExtra("email");
        Intent in = new Intent(context, BusinessOffertsActivity.class);
        in.putExtras(intent);
        in.putExtra("verification", InternalStoreHelper.generate_verification_code(email));
        // With request code 0 and FLAG_UPDATE_CURRENT, a later broadcast reuses any existing
        // pending intent and replaces its extras, so the tap carries the latest email and code.
        PendingIntent pi = PendingIntent.getActivity(context, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification not = new Notification();

        // The builder is only used from API 16 onward; below that, the Notification created just
        // above is posted as it stands.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder b = new Notification.Builder(context);
            b.setAutoCancel(true);
            b.setTicker("Verification Code!");
            b.setContentTitle("Código : " + InternalStoreHelper.generate_verification_code(email));
            b.setContentText("Haz click aqui para activar el panel de control");
            b.setContentIntent(pi);
            b.setSmallIcon(R.drawable.ic_launcher);
            not = b.build();
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 is fixed, so each post replaces the previous one rather than stacking.
        nm.notify(0, not);
    }

}
