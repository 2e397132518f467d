/*
 * Stores the "referrer" string extra from a broadcast and lets other code read it back later.
 * onReceive writes it to the private "referrer" preferences file, and getReferrer reads the same
 * key from that file.
 */
package com.zenvetix.sm_referrers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");

        System.out.println("[ReferrerReceiver][onReceive] Refferer = " + referrer);

        SharedPreferences sp = context.getSharedPreferences("referrer", Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("referrer", referrer);
        // commit writes synchronously, so the value is persisted before onReceive returns.
        ed.commit();
    }


    public static String getReferrer(Context context) {
        SharedPreferences sp = context.getSharedPreferences("referrer", Activity.MODE_PRIVATE);
        if ( null != sp) {
            // Returns null if no referrer has ever been stored.
            return sp.getString("referrer", null);
        }

        return null;
    }
}
