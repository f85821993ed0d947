/*
 * Shows two local PDF files on one screen, switched by a pair of tabs. Both PDFViews load their
 * file right away in initData. Tapping a tab only sets curIndex and calls updateTabView, which
 * flips visibility and tab styling. The title is fixed, and the back button finishes the activity.
 */
package com.elrovex.uniplugin_pdfviewer;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.elrovex.uniplugin_pdfviewer.base.BaseActivity;

import java.io.File;

/**
 * 样例展示页面（标签切换）
 */
public class PdfViewerXcTabActivity extends BaseActivity {


    private PDFView pdfViewDetail;
    private PDFView pdfViewSimple;
    private LinearLayout llSpanDetail;
    private LinearLayout llSpanSimple;
    private TextView tvDetail;
    private TextView tvDetailLine;
    private TextView tvSimple;
    private TextView tvSimpleLine;

    /**
     * 0 selects the detail tab and 1 the simple tab; updateTabView ignores any other value.
     */
    private int curIndex = 0;

    private String pdfUrlDetail = "";
    private String pdfUrlSimple = "";

    private TextView tvBack;
    private TextView tvTitle;

    @Override
    public int initView(Bundle savedInstanceState) {
        return R.layout.activity_pdf_viewer_xc_tab;
    }

    @Override
    public void initData(Bundle savedInstanceState) {

        // The module starts this page only when both paths are non-empty.
        pdfUrlDetail = getIntent().getStringExtra("pathDetail");
        pdfUrlSimple = getIntent().getStringExtra("pathSimple");

        tvBack = findViewById(R.id.toolbar_back);
        tvTitle = findViewById(R.id.toolbar_title);

        tvTitle.setText("报告样例");

        llSpanDetail = findViewById(R.id.ll_span_detail);
        llSpanSimple = findViewById(R.id.ll_span_simple);
        tvDetail = findViewById(R.id.btn_tab_detail);
        tvDetailLine = findViewById(R.id.btn_tab_detail_line);
        tvSimple = findViewById(R.id.btn_tab_simple);
        tvSimpleLine = findViewById(R.id.btn_tab_simple_line);
        pdfViewDetail = findViewById(R.id.pdfview_detail);
        pdfViewSimple = findViewById(R.id.pdfview_simple);

        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PdfViewerXcTabActivity.this.finish();
            }
        });


        // Both documents are loaded up front rather than on first tab selection, so switching tabs
        // never triggers a load.
        pdfViewDetail.fromFile(new File(pdfUrlDetail))
                .enableAnnotationRendering(true)
                .enableAntialiasing(true)
                .load();
        pdfViewDetail.useBestQuality(true);

        pdfViewSimple.fromFile(new File(pdfUrlSimple))
                .enableAnnotationRendering(true)
                .enableAntialiasing(true)
                .load();
        pdfViewSimple.useBestQuality(true);


        // updateTabView is not called during setup, so which view shows first comes from the
        // layout until a tab is tapped.
        llSpanDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                curIndex = 0;

                updateTabView();

            }
        });

        llSpanSimple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                curIndex = 1;

                updateTabView();

            }
        });


    }

    /**
     * Applies curIndex to the UI: the chosen tab gets its underline and the active colour, the
     * other gets the inactive colour, and only the matching PDFView is visible. INVISIBLE rather
     * than GONE keeps the hidden view's space in the layout.
     */
    private void updateTabView() {

        if (curIndex == 0) {
            tvDetailLine.setVisibility(View.VISIBLE);
            tvSimpleLine.setVisibility(View.INVISIBLE);
            tvDetail.setTextColor(getResources().getColor(R.color.tab_active));
            tvSimple.setTextColor(getResources().getColor(R.color.tab_noactive));

            pdfViewDetail.setVisibility(View.VISIBLE);
            pdfViewSimple.setVisibility(View.INVISIBLE);
        } else if (curIndex == 1) {
            tvDetailLine.setVisibility(View.INVISIBLE);
            tvSimpleLine.setVisibility(View.VISIBLE);
            tvSimple.setTextColor(getResources().getColor(R.color.tab_active));
            tvDetail.setTextColor(getResources().getColor(R.color.tab_noactive));

            pdfViewDetail.setVisibility(View.INVISIBLE);
            pdfViewSimple.setVisibility(View.VISIBLE);

        }


    }
}
