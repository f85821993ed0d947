/*
 * Displays up to three report views in one screen: a PDF read from a local file path, plus
 * maintenance and battery web pages loaded from URLs, with a tab strip that chooses which one is
 * visible. All settings arrive as Intent extras read in initData, which looks up the views,
 * configures both WebViews before they load anything, starts every load at once and then wires the
 * tab clicks. The shared field curIndex holds the selected tab (0 PDF, 1 maintenance, 2 battery),
 * and updateTabView turns it into underline, text color and content visibility.
 */
package com.elrovex.uniplugin_pdfviewer;

import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.elrovex.uniplugin_pdfviewer.base.BaseActivity;

import java.io.File;

public class PdfViewerXcTabsMaintenanceActivity extends BaseActivity {

    private TextView tvBack;
    private TextView tvTitle;

    private LinearLayout llSpanInsurance;
    private LinearLayout llSpanMaintance;
    private LinearLayout llSpanBattery;
    private LinearLayout llSpanTabs;
    /**
     * Content for tab 0; the other two tabs use the WebViews below, and all three are loaded up
     * front and then only shown or hidden.
     */
    private PDFView pdfViewDetail;
    private TextView tvTabInsurance;
    private TextView tvTabInsuranceLine;
    private TextView tvTabMaintenance;
    private TextView tvTabBattery;
    private TextView tvTabMaintenanceLine;
    private TextView tvTabBatteryLine;
    private WebView wbMaintenance;
    private WebView wbBattery;

    /**
     * pdf地址
     */
    private String pdfUrlDetail = "";
    private String pdfUrlSimple = "";
    /**
     * 保养地址
     */
    private String pathUrlMaintance = "";
    /**
     * 蓄电池地址
     */
    private String pathUrlBattery = "";
    /**
     * 当前tab位置
     */
    private int curIndex = 0;
    /**
     * 是否有关联保险、保养、蓄电池
     */
    private boolean isHasTabs = false;
    /**
     * isHasTabs shows or hides the whole tab strip, while these two flags each show or hide a
     * single tab; the insurance tab has no flag of its own, so it is shown whenever the strip is.
     */
    private boolean isHasTabsMaintance = false;
    private boolean isHasTabsBattery = false;

    /**
     * Returns the layout resource id for this screen; initData then calls findViewById on views of
     * that layout, so the ids must exist in it.
     */
    @Override
    public int initView(Bundle savedInstanceState) {
        return R.layout.activity_pdf_viewer_xc_tab_maintenance;
    }

    /**
     * Order matters here: views are looked up first, initWebview runs before any loadUrl so the
     * settings and clients apply to the first page load, and updateTabView runs last so the
     * starting tab from the Intent is applied once every view is ready.
     */
    @Override
    public void initData(Bundle savedInstanceState) {
        //pdf地址，一个是详情一个是精简版的
        pdfUrlDetail = getIntent().getStringExtra("pathDetail");
        // pdfUrlSimple is read here alongside the detail path, but only pdfUrlDetail is passed to
        // the PDF view below.
        pdfUrlSimple = getIntent().getStringExtra("pathSimple");
        //其他地址
        pathUrlMaintance = getIntent().getStringExtra("pathUrlMaintance");
        pathUrlBattery = getIntent().getStringExtra("pathUrlBattery");
        //默认显示tabs中的第一个
        curIndex = getIntent().getIntExtra("curTab", 0);
        //是否显示关联保险、保养、蓄电池
        isHasTabs = getIntent().getBooleanExtra("isHasTabs", false);
        isHasTabsMaintance = getIntent().getBooleanExtra("isHasTabsMaintance", false);
        isHasTabsBattery = getIntent().getBooleanExtra("isHasTabsBattery", false);

        //获取控件
        tvBack = findViewById(R.id.toolbar_back);
        tvTitle = findViewById(R.id.toolbar_title);
        // The title is fixed in code and does not change when the tab changes.
        tvTitle.setText("报告样例");

        llSpanInsurance = findViewById(R.id.ll_span_insurance);
        llSpanMaintance = findViewById(R.id.ll_span_maintenance);
        llSpanBattery = findViewById(R.id.ll_span_battery);
        llSpanTabs = findViewById(R.id.ll_span_tabs);
        pdfViewDetail = findViewById(R.id.pdfview_detail);
        tvTabInsurance = findViewById(R.id.btn_tab_insurance);
        tvTabInsuranceLine = findViewById(R.id.btn_tab_insurance_line);
        tvTabMaintenance = findViewById(R.id.btn_tab_maintenance);
        tvTabBattery = findViewById(R.id.btn_tab_battery);
        tvTabMaintenanceLine = findViewById(R.id.btn_tab_maintenance_line);
        tvTabBatteryLine = findViewById(R.id.btn_tab_battery_line);
        wbMaintenance = findViewById(R.id.wb_maintenance);
        wbBattery = findViewById(R.id.wb_battery);

        //初始化webview
        initWebview();

        //隐藏或显示
        if (!isHasTabsMaintance) {
            llSpanMaintance.setVisibility(View.GONE);
        } else {
            llSpanMaintance.setVisibility(View.VISIBLE);
        }
        if (!isHasTabsBattery) {
            llSpanBattery.setVisibility(View.GONE);
        } else {
            llSpanBattery.setVisibility(View.VISIBLE);
        }
        if (!isHasTabs) {
            llSpanTabs.setVisibility(View.GONE);
        } else {
            llSpanTabs.setVisibility(View.VISIBLE);
        }

        //pdf文件file加载
        pdfViewDetail.fromFile(new File(pdfUrlDetail))
                .enableAnnotationRendering(true)
                .enableAntialiasing(true)
                .load();
        //去除锯齿和模糊
        pdfViewDetail.useBestQuality(true);

        // TextUtils.isEmpty is true for both null and "", so a missing URL skips the load and that
        // WebView stays blank, yet it can still be shown if its tab is selected.
        if (!TextUtils.isEmpty(pathUrlMaintance)) {
            //Webview_maintance
            wbMaintenance.loadUrl(pathUrlMaintance);
        }
        if (!TextUtils.isEmpty(pathUrlBattery)) {
            //Webview_battery
            wbBattery.loadUrl(pathUrlBattery);
        }

        // Finishing the activity returns to whichever screen started it.
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //切换tab
        llSpanInsurance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tab only stores its index and redraws; the hidden views keep their loaded
                // content, so switching back does not reload a page or re-render the PDF.
                curIndex = 0;
                updateTabView();
            }
        });
        llSpanMaintance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                curIndex = 1;
                updateTabView();
            }
        });
        llSpanBattery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                curIndex = 2;
                updateTabView();
            }
        });

        //更新tab
        updateTabView();
    }

    /**
     * 初始化webview
     */
    private void initWebview() {
        // Both WebViews get the same settings: JavaScript and DOM storage on, wide viewport with
        // overview mode so pages fit the screen width, and pinch zoom without the on-screen zoom
        // buttons.
        wbMaintenance.getSettings().setJavaScriptEnabled(true);
        wbMaintenance.getSettings().setUseWideViewPort(true);
        wbMaintenance.getSettings().setLoadWithOverviewMode(true);
        wbMaintenance.getSettings().setPluginState(WebSettings.PluginState.ON);
        wbMaintenance.getSettings().setSupportZoom(true);
        wbMaintenance.getSettings().setBuiltInZoomControls(true);
        wbMaintenance.getSettings().setDisplayZoomControls(false);
        // LOAD_NO_CACHE makes each load fetch from the network rather than reuse cached responses,
        // so every opening shows the current server copy.
        wbMaintenance.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wbMaintenance.getSettings().setAllowFileAccess(true);
        wbMaintenance.getSettings().setDomStorageEnabled(true);
        wbMaintenance.getSettings().setDatabaseEnabled(true);
        wbMaintenance.getSettings().setAppCacheEnabled(true);
        wbMaintenance.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        wbMaintenance.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wbMaintenance.getSettings().setLoadsImagesAutomatically(true);
        wbMaintenance.getSettings().setDefaultTextEncodingName("utf-8");
        wbMaintenance.getSettings().setAllowFileAccessFromFileURLs(false);
        wbMaintenance.getSettings().setAllowUniversalAccessFromFileURLs(false);
        //允许https页面加载http内容
        wbMaintenance.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // A plain WebChromeClient is set so the page gets the default handling for things like
        // JavaScript dialogs and progress.
        wbMaintenance.setWebChromeClient(new WebChromeClient());
        wbMaintenance.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            }
        });
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to an outside browser.
        wbMaintenance.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                //处理SSL证书验证失败
                handler.cancel();
            }
        });

        // Same configuration as the maintenance WebView; a change made to one block must be
        // repeated here to keep the two tabs behaving alike.
        wbBattery.getSettings().setJavaScriptEnabled(true);
        wbBattery.getSettings().setUseWideViewPort(true);
        wbBattery.getSettings().setLoadWithOverviewMode(true);
        wbBattery.getSettings().setPluginState(WebSettings.PluginState.ON);
        wbBattery.getSettings().setSupportZoom(true);
        wbBattery.getSettings().setBuiltInZoomControls(true);
        wbBattery.getSettings().setDisplayZoomControls(false);
        wbBattery.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wbBattery.getSettings().setAllowFileAccess(true);
        wbBattery.getSettings().setDomStorageEnabled(true);
        wbBattery.getSettings().setDatabaseEnabled(true);
        wbBattery.getSettings().setAppCacheEnabled(true);
        wbBattery.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        wbBattery.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wbBattery.getSettings().setLoadsImagesAutomatically(true);
        wbBattery.getSettings().setDefaultTextEncodingName("utf-8");
        wbBattery.getSettings().setAllowFileAccessFromFileURLs(false);
        wbBattery.getSettings().setAllowUniversalAccessFromFileURLs(false);
        //允许https页面加载http内容
        wbBattery.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        wbBattery.setWebChromeClient(new WebChromeClient());
        wbBattery.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            }
        });
        // As for maintenance, a certificate error cancels the load, so that page stays unloaded
        // rather than going ahead over the failing connection.
        wbBattery.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                //处理SSL证书验证失败
                handler.cancel();
            }
        });
    }


    /**
     * 切换顶部tab
     */
    private void updateTabView() {
        // Each branch makes exactly one underline visible, gives exactly one label the active
        // color, and shows exactly one content view. INVISIBLE is used instead of GONE so the
        // hidden views keep their layout space and nothing shifts when tabs change. For example,
        // curIndex 2 shows only the battery underline and wbBattery. Any other value matches no
        // branch and changes no view.
        if (curIndex == 0) {
            tvTabInsuranceLine.setVisibility(View.VISIBLE);
            tvTabMaintenanceLine.setVisibility(View.INVISIBLE);
            tvTabBatteryLine.setVisibility(View.INVISIBLE);
            tvTabInsurance.setTextColor(getResources().getColor(R.color.tab_active));
            tvTabMaintenance.setTextColor(getResources().getColor(R.color.tab_noactive));
            tvTabBattery.setTextColor(getResources().getColor(R.color.tab_noactive));
            pdfViewDetail.setVisibility(View.VISIBLE);
            wbMaintenance.setVisibility(View.INVISIBLE);
            wbBattery.setVisibility(View.INVISIBLE);
        } else if (curIndex == 1) {
            tvTabInsuranceLine.setVisibility(View.INVISIBLE);
            tvTabMaintenanceLine.setVisibility(View.VISIBLE);
            tvTabBatteryLine.setVisibility(View.INVISIBLE);
            tvTabMaintenance.setTextColor(getResources().getColor(R.color.tab_active));
            tvTabBattery.setTextColor(getResources().getColor(R.color.tab_noactive));
            tvTabInsurance.setTextColor(getResources().getColor(R.color.tab_noactive));
            pdfViewDetail.setVisibility(View.INVISIBLE);
            wbMaintenance.setVisibility(View.VISIBLE);
            wbBattery.setVisibility(View.INVISIBLE);
        } else if (curIndex == 2) {
            tvTabInsuranceLine.setVisibility(View.INVISIBLE);
            tvTabMaintenanceLine.setVisibility(View.INVISIBLE);
            tvTabBatteryLine.setVisibility(View.VISIBLE);
            tvTabMaintenance.setTextColor(getResources().getColor(R.color.tab_noactive));
            tvTabBattery.setTextColor(getResources().getColor(R.color.tab_active));
            tvTabInsurance.setTextColor(getResources().getColor(R.color.tab_noactive));
            pdfViewDetail.setVisibility(View.INVISIBLE);
            wbMaintenance.setVisibility(View.INVISIBLE);
            wbBattery.setVisibility(View.VISIBLE);
        }
    }
}
