/*
 * Checks that an INSTALL_REFERRER broadcast's referrer extra is stored and read back by
 * ReferrerReceiver.getReferrer, and that a later broadcast without the extra clears it to null.
 */
package com.zenvetix.sm_referrers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    private void storeSends(Intent broadcast)
    {
        // setPackage limits the action broadcast to this app; idling the main looper delivers it
        // before the caller checks.
        app.sendBroadcast(broadcast.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installReferrerBroadcastIsStoredAndReadBack()
    {
        // Nothing has been received yet in this fresh application, so no referrer is stored.
        assertNull(ReferrerReceiver.getReferrer(app));

        storeSends(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads"));
        assertEquals("utm_source=ads", ReferrerReceiver.getReferrer(app));

        storeSends(new Intent("com.android.vending.INSTALL_REFERRER"));
        assertNull(ReferrerReceiver.getReferrer(app));
    }
}
