package com.elrovex.uniplugin_pdfviewer;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrovex.uniplugin_pdfviewer.base.BaseActivity;
import com.elrovex.uniplugin_pdfviewer.entity.CatalogueEntity;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.util.ArrayList;

/**
 * 公共报告页面: shows the PDF at extra_path with its title, page and catalogue. Pages are counted
 * from 0. Closing answers extra_code, extra_msg and extra_page (the current page).
 */
public class PdfViewerActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The user closed the viewer.
     */
    public static final String CODE_CLOSED = "0";
    /**
     * The user turned to a page of extra_pages_limited, which needs VIP.
     */
    public static final String CODE_VIP_LIMITED = "3";

    private PDFView pdfView;
    private TextView tvPage;
    private View svCatalogue;

    @Override
    public int initView(Bundle savedInstanceState) {
        return R.layout.activity_pdf_viewer;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent.getBooleanExtra("extra_is_hori", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        if (!intent.getBooleanExtra("extra_isShowNaviTitle", true)) {
            findViewById(R.id.toolbar).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.toolbar_title)).setText(intent.getStringExtra("extra_title"));
        tvPage = findViewById(R.id.tv_page);
        svCatalogue = findViewById(R.id.sv_catalogue);
        pdfView = findViewById(R.id.pdfView);
        findViewById(R.id.toolbar_back).setOnClickListener(this);
        findViewById(R.id.tv_prev).setOnClickListener(this);
        findViewById(R.id.tv_next).setOnClickListener(this);

        ArrayList<CatalogueEntity> catalogue = intent.getParcelableArrayListExtra("extra_catalogue");
        if (catalogue != null) {
            LinearLayout llCatalogue = findViewById(R.id.ll_catalogue);
            int unit = (int) (16 * getResources().getDisplayMetrics().density);
            for (CatalogueEntity entity : catalogue) {
                TextView item = new TextView(this);
                item.setText(entity.getTitle());
                item.setPadding(unit * (1 + entity.getTitleLevel()), unit / 2, unit, unit / 2);
                if (entity.getPage() == -1) {
                    // A heading: no page to jump to.
                    item.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    item.setTag(entity.getPage());
                    item.setOnClickListener(this);
                }
                llCatalogue.addView(item);
            }
            View tvCatalogue = findViewById(R.id.tv_catalogue);
            tvCatalogue.setVisibility(View.VISIBLE);
            tvCatalogue.setOnClickListener(this);
        }

        // Swiping is off: every turn goes through showPage, which keeps the VIP limit.
        pdfView.fromFile(new File(intent.getStringExtra("extra_path")))
                .defaultPage(intent.getIntExtra("extra_default_page", 0))
                .enableSwipe(false)
                .enableAnnotationRendering(true)
                .enableAntialiasing(true)
                // The renderer loads in the background: the first page shows once it is loaded.
                .onLoad(nbPages -> showPage(pdfView.getCurrentPage()))
                .load();
        pdfView.useBestQuality(true);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.toolbar_back) {
            close(CODE_CLOSED, "关闭");
        } else if (id == R.id.tv_prev) {
            showPage(pdfView.getCurrentPage() - 1);
        } else if (id == R.id.tv_next) {
            showPage(pdfView.getCurrentPage() + 1);
        } else if (id == R.id.tv_catalogue) {
            svCatalogue.setVisibility(svCatalogue.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else {
            // A catalogue entry: its tag is its page.
            svCatalogue.setVisibility(View.GONE);
            showPage((Integer) view.getTag());
        }
    }

    @Override
    public void onBackPressed() {
        close(CODE_CLOSED, "关闭");
    }

    /**
     * Turns to the page and shows its number, out of extra_total_page when given; a VIP-limited
     * page closes the viewer.
     */
    private void showPage(int page) {
        pdfView.jumpTo(page);
        int current = pdfView.getCurrentPage();
        tvPage.setText((current + 1) + "/" + getIntent().getIntExtra("extra_total_page", pdfView.getPageCount()));
        int[] pagesLimited = getIntent().getIntArrayExtra("extra_pages_limited");
        if (getIntent().getBooleanExtra("extra_is_has_vip_limited", false) && pagesLimited != null) {
            for (int limited : pagesLimited) {
                if (limited == current) {
                    close(CODE_VIP_LIMITED, "该页需要VIP");
                    return;
                }
            }
        }
    }

    private void close(String code, String msg) {
        Intent data = new Intent();
        data.putExtra("extra_code", code);
        data.putExtra("extra_msg", msg);
        data.putExtra("extra_page", pdfView.getCurrentPage());
        setResult(RESULT_OK, data);
        finish();
    }
}
