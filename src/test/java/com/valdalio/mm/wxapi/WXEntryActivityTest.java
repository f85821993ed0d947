/*
 * Checks that WXEntryActivity is declared as exported under com.valdalio.mm, so an explicit intent
 * from another app resolves to it, and that it starts from that intent without throwing.
 */
package com.valdalio.mm.wxapi;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    @Test
    public void startsFromAnotherApp() {
        Intent intent = new Intent().setClassName("com.valdalio.mm", WXEntryActivity.class.getName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertTrue(info.activityInfo.exported);
        Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
    }
}
