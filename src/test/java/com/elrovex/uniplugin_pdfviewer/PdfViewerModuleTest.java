/*
 * Drives the PDF viewer module through the test Host. Each test calls pdfViewAction with a JSON
 * argument, launches the screen that call started, clicks or goes back, then checks the views and
 * the JSON answer printed for the JS callback. setUp writes a fresh five-page report into a
 * temporary folder, so the page counters below read out of 5.
 */
package com.elrovex.uniplugin_pdfviewer;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.Host;
import example.Pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PdfViewerModuleTest {
    private static final String MODULE = "com.elrovex.uniplugin_pdfviewer.PdfViewerModule";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Host host;
    private String report;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        report = folder.getRoot() + "/report.pdf";
        Pdf.write(report, 5);
    }

    /** The last answer that a JS callback got, or null. */
    public static JSONObject answer(Host host) {
        // Walks backwards so the newest answer wins. The line's first token and " invoke " are cut
        // off, and the rest is parsed as JSON.
        for (int i = host.printed.size() - 1; i >= 0; i--) {
            if (host.printed.get(i).contains(" invoke ")) {
                return JSON.parseObject(host.printed.get(i).replaceFirst("^\\S+ invoke ", ""));
            }
        }
        return null;
    }

    private Activity open(String fields) throws Exception {
        // fields is pasted inside the JSON object after path, so it must start with a comma or be
        // empty.
        host.call(MODULE, "pdfViewAction", "[{\"path\":\"" + report + "\"" + fields + "}]");
        return host.launch();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void viewerPagesJumpsAndAnswersOnBack() throws Exception {
        Activity viewer = open(",\"naviTitle\":\"检测报告\",\"defaultPage\":1,"
                + "\"catalogue\":[{\"title\":\"外观\",\"page\":3,\"titleLevel\":1}]");
        assertEquals("检测报告", text(viewer, R.id.toolbar_title));
        // defaultPage 1 is zero-based, and the counter shows current + 1 over the page count,
        // hence "2/5".
        assertEquals("2/5", text(viewer, R.id.tv_page));
        host.click("tv_next");
        assertEquals("3/5", text(viewer, R.id.tv_page));
        host.click("tv_catalogue");
        // The catalogue entry points at page 3, so the counter reads "4/5".
        host.click("ll_catalogue/0");
        assertEquals("4/5", text(viewer, R.id.tv_page));
        host.run("back");
        assertTrue(host.screens.isEmpty());
        JSONObject answer = answer(host);
        assertEquals("0", answer.getString("code"));
        // curPage carries the zero-based page the viewer closed on, 3, not the 4 that was shown.
        assertEquals(3, answer.getIntValue("curPage"));
    }

    @Test
    public void viewerShowsItsExtras() throws Exception {
        Activity viewer = open(",\"isHorizontal\":true,\"isShowNaviTitle\":false,\"totalPage\":9,"
                + "\"catalogue\":[{\"title\":\"车况\"},{\"title\":\"外观\",\"page\":4,\"titleLevel\":2}]");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, viewer.getRequestedOrientation());
        assertEquals(View.GONE, viewer.findViewById(R.id.toolbar).getVisibility());
        // totalPage replaces the real page count of 5 in the counter.
        assertEquals("1/9", text(viewer, R.id.tv_page));
        ViewGroup catalogue = viewer.findViewById(R.id.ll_catalogue);
        TextView heading = (TextView) catalogue.getChildAt(0);
        View entry = catalogue.getChildAt(1);
        assertEquals(Typeface.DEFAULT_BOLD, heading.getTypeface());
        assertFalse(heading.hasOnClickListeners());
        // Left padding is unit × (1 + titleLevel). The heading, given no titleLevel, gets 1 unit
        // and the level-2 entry gets 3, for example 16 dp and 48 dp.
        assertEquals(3 * heading.getPaddingLeft(), entry.getPaddingLeft());
    }

    @Test
    public void vipLimitedPagesCloseTheViewer() throws Exception {
        // Without isHasVipLimited, pagesLimited is ignored, so moving to page 1 keeps the viewer
        // open.
        open(",\"pagesLimited\":[1]");
        host.click("tv_next");
        assertEquals(1, host.screens.size());
        host.run("back");
        open(",\"isHasVipLimited\":true,\"pagesLimited\":[2,4]");
        host.click("tv_next");
        assertEquals(1, host.screens.size());
        // From page 1 the next click reaches page 2, which is limited, so the viewer closes with
        // code "3" and curPage 2.
        host.click("tv_next");
        assertTrue(host.screens.isEmpty());
        assertEquals("3", answer(host).getString("code"));
        assertEquals(2, answer(host).getIntValue("curPage"));
        // A limited default page closes the viewer as soon as the PDF loads, because onLoad runs
        // the same page check.
        open(",\"isHasVipLimited\":true,\"pagesLimited\":[3],\"defaultPage\":3");
        assertTrue(host.screens.isEmpty());
        assertEquals(3, answer(host).getIntValue("curPage"));
    }

    @Test
    public void pathIsCheckedAndFromTypePicksTheScreen() throws Exception {
        // Each of these lacks a path or, for fromType 1 and 2, fields those screens need, and each
        // is answered with code "1".
        for (String data : new String[]{"{}", "{\"path\":\"\"}", "{\"fromType\":1,\"pathDetail\":\"a\",\"pathSimple\":\"b\"}",
                "{\"path\":\"p\",\"fromType\":1,\"pathDetail\":\"a\"}", "{\"path\":\"p\",\"fromType\":2}"}) {
            host.printed.clear();
            host.call(MODULE, "pdfViewAction", "[" + data + "]");
            assertEquals("1", answer(host).getString("code"));
        }
        // No fromType opens PdfViewerActivity, an explicit null opens PdfViewerXcActivity, and 3
        // starts nothing; null stands for no started screen.
        String[][] routes = {{"", "PdfViewerActivity"}, {",\"fromType\":null", "PdfViewerXcActivity"}, {",\"fromType\":3", null}};
        for (String[] route : routes) {
            host.call(MODULE, "pdfViewAction", "[{\"path\":\"p\"" + route[0] + "}]");
            // Reading the next started activity also takes it off the queue, so each route checks
            // only its own call.
            var started = shadowOf(host.page).getNextStartedActivityForResult();
            // Removing the module's package prefix (MODULE without "PdfViewerModule") leaves the
            // bare class name; -1 stands for no request code.
            assertEquals(route[1], started == null ? null : started.intent.getComponent().getClassName().replace(MODULE.replace("PdfViewerModule", ""), ""));
            assertEquals(route[1] == null ? -1 : PdfViewerModule.REQUEST_CODE, started == null ? -1 : started.requestCode);
        }
        host.printed.clear();
        // A non-numeric pagesLimited entry is refused with code "2" before any screen starts.
        host.call(MODULE, "pdfViewAction", "[{\"path\":\"p\",\"pagesLimited\":[\"a\"]}]");
        assertEquals("2", answer(host).getString("code"));
        assertNull(shadowOf(host.page).getNextStartedActivityForResult());
    }

    @Test
    public void incidentReportShowsTitleAndPdf() throws Exception {
        Activity screen = open(",\"fromType\":0");
        // fromType 0 falls back to this title when naviTitle is absent; the last line shows
        // naviTitle replacing it.
        assertEquals("出险报告", text(screen, R.id.toolbar_title));
        assertEquals(5, ((PDFView) screen.findViewById(R.id.pdfView)).getPageCount());
        host.click("toolbar_back");
        assertTrue(host.screens.isEmpty());
        assertEquals("检测", text(open(",\"fromType\":0,\"naviTitle\":\"检测\""), R.id.toolbar_title));
    }

    @Test
    public void sampleTabsSwapThePdfs() throws Exception {
        String simple = folder.getRoot() + "/simple.pdf";
        Pdf.write(simple, 2);
        Activity screen = open(",\"fromType\":1,\"pathDetail\":\"" + report + "\",\"pathSimple\":\"" + simple + "\"");
        PDFView detail = screen.findViewById(R.id.pdfview_detail);
        PDFView sample = screen.findViewById(R.id.pdfview_simple);
        assertEquals(5, detail.getPageCount());
        assertEquals(2, sample.getPageCount());
        int active = screen.getColor(R.color.tab_active);
        int inactive = screen.getColor(R.color.tab_noactive);
        // Pass 0 checks the initial state, pass 1 follows a click on the sample tab, and pass 2
        // follows a click back on the detail tab. Only pass 1 shows the sample, with its underline
        // and the tab_active label color.
        for (int tab = 0; tab < 3; tab++) {
            if (tab > 0) {
                host.click(tab == 1 ? "ll_span_simple" : "ll_span_detail");
            }
            boolean simpleShown = tab == 1;
            assertEquals(simpleShown, sample.isShown());
            assertEquals(!simpleShown, detail.isShown());
            assertEquals(simpleShown, screen.findViewById(R.id.btn_tab_simple_line).isShown());
            assertEquals(!simpleShown, screen.findViewById(R.id.btn_tab_detail_line).isShown());
            assertEquals(simpleShown ? active : inactive, ((TextView) screen.findViewById(R.id.btn_tab_simple)).getCurrentTextColor());
            assertEquals(simpleShown ? inactive : active, ((TextView) screen.findViewById(R.id.btn_tab_detail)).getCurrentTextColor());
        }
    }

    @Test
    public void maintenanceTabsFollowTheFlags() throws Exception {
        String pages = ",\"fromType\":2,\"pathDetail\":\"" + report + "\",\"pathUrlMaintance\":\"https://example.com/m\","
                + "\"pathUrlBattery\":\"https://example.com/b\"";
        // curTab 2 without isHasTabs hides the tab strip and shows the battery page instead of the
        // PDF.
        Activity screen = open(pages + ",\"curTab\":2");
        assertFalse(screen.findViewById(R.id.ll_span_tabs).isShown());
        assertTrue(screen.findViewById(R.id.wb_battery).isShown());
        assertFalse(screen.findViewById(R.id.pdfview_detail).isShown());
        host.run("back");
        // With isHasTabs and isHasTabsMaintance, curTab 1 shows the maintenance tab and its
        // WebView on pathUrlMaintance, while the battery tab stays hidden.
        screen = open(pages + ",\"curTab\":1,\"isHasTabs\":true,\"isHasTabsMaintance\":true");
        assertTrue(screen.findViewById(R.id.ll_span_maintenance).isShown());
        assertFalse(screen.findViewById(R.id.ll_span_battery).isShown());
        WebView maintenance = screen.findViewById(R.id.wb_maintenance);
        assertTrue(maintenance.isShown());
        assertEquals("https://example.com/m", maintenance.getUrl());
        // Switching to the insurance tab hides the WebView and shows the five-page detail PDF.
        host.click("ll_span_insurance");
        assertFalse(maintenance.isShown());
        assertEquals(5, ((PDFView) screen.findViewById(R.id.pdfview_detail)).getPageCount());
        assertTrue(screen.findViewById(R.id.pdfview_detail).isShown());
    }
}
