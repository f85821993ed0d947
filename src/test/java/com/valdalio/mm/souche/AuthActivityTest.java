/*
 * Opens the auth page through PdfViewerModule's openDasoucheAuth and steps through the screens
 * with Host. launch builds the activity that was started last, click presses a view by its id
 * name, and settle closes finished screens. The module's answer is then read with
 * PdfViewerModuleTest.answer.
 */
package com.valdalio.mm.souche;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.elrovex.uniplugin_pdfviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import example.Host;

import static com.elrovex.uniplugin_pdfviewer.PdfViewerModuleTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
    private static final String MODULE = "com.elrovex.uniplugin_pdfviewer.PdfViewerModule";

    /**
     * Builds the single JSON argument. Only packageName varies, while the package field stays
     * com.valdalio.mm.
     */
    private static String link(String target) {
        return "[{\"packageName\":\"" + target + "\",\"scheme\":\"valdalio\",\"authority\":\"souche\",\"path\":\"/auth\","
                + "\"appLogo\":\"logo.png\",\"appName\":\"Demo\",\"channel\":\"app\",\"package\":\"com.valdalio.mm\"}]";
    }

    @Test
    public void deepLinkConfirmReachesTheCallback() throws Exception {
        Host host = new Host();
        host.call(MODULE, "openDasoucheAuth", link("com.valdalio.mm"));
        Activity auth = host.launch();
        assertEquals(AuthActivity.class, auth.getClass());
        assertTrue(((TextView) auth.findViewById(R.id.tv_content)).getText().toString().endsWith("&package=com.valdalio.mm"));
        host.click("btn_confirm");
        // Confirm starts the callback activity. After it is launched and settled, both screens
        // have finished, so the stack is empty.
        assertEquals(AuthCallbackActivity.class, host.launch().getClass());
        assertTrue(host.screens.isEmpty());
        assertEquals(0, answer(host).getIntValue("code"));
        assertEquals("9*9999999999999999999999", answer(host).getString("msg"));
        // A target package that no installed activity answers gets code 1.
        host.call(MODULE, "openDasoucheAuth", link("com.example.absent"));
        assertEquals(1, answer(host).getIntValue("code"));
    }

    /** A link without a package (none at all, or the module's "null"): confirm only closes the page. */
    @Test
    public void confirmWithoutPackageOnlyCloses() throws Exception {
        Host host = new Host();
        // Starts AuthActivity directly, with no extras, so no package reaches it.
        host.page.startActivity(new Intent(host.page, AuthActivity.class));
        host.launch();
        host.click("btn_confirm");
        assertTrue(host.screens.isEmpty());
        host.call(MODULE, "openDasoucheAuth", link("com.valdalio.mm").replace(",\"package\":\"com.valdalio.mm\"", ""));
        host.launch();
        host.click("btn_confirm");
        assertTrue(host.screens.isEmpty());
    }

    @Test
    public void theOtherCallbackCopyHandsItsDataOn() throws Exception {
        Host host = new Host();
        host.call(MODULE, "openDasoucheAuth", link("com.example.absent"));
        Intent data = new Intent().putExtra("data", "mirefen");
        // The other AuthCallbackActivity is built outside Host, with only a data extra. It
        // finishes at once, and its data arrives as the msg of the module that Host made in the
        // previous call.
        assertTrue(Robolectric.buildActivity(com.mirefen.smartmarket.souche.AuthCallbackActivity.class, data).setup().get().isFinishing());
        assertEquals(0, answer(host).getIntValue("code"));
        assertEquals("mirefen", answer(host).getString("msg"));
    }
}
