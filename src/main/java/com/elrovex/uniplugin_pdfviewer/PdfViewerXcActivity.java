/*
 * Shows one local PDF file under a toolbar whose back button closes the screen. The file path
 * comes from the "path" extra, and the title comes from extra_title or, when that is empty, a
 * fixed report title.
 */
package com.elrovex.uniplugin_pdfviewer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.elrovex.uniplugin_pdfviewer.base.BaseActivity;

import java.io.File;

/**
 * 出险报告Activity
 */
public class PdfViewerXcActivity extends BaseActivity {


    private PDFView pdfView;
    private TextView tvBack;
    private TextView tvTitle;

    private String path = "";

    @Override
    public int initView(Bundle savedInstanceState) {
        return R.layout.activity_pdf_viewer_xc;
    }

    @Override
    public void initData(Bundle savedInstanceState) {

        // The module always supplies a non-empty path here; a null path would make new File below
        // throw.
        path = getIntent().getStringExtra("path");

        tvBack = findViewById(R.id.toolbar_back);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PdfViewerXcActivity.this.finish();
            }
        });
        tvTitle = findViewById(R.id.toolbar_title);
        //公共的动态标题
        String titleName = getIntent().getStringExtra("extra_title");
        if (!TextUtils.isEmpty(titleName)) {
            tvTitle.setText(titleName);
        } else {
            tvTitle.setText("出险报告");
        }
        pdfView = findViewById(R.id.pdfView);

        // The document is read from local storage, so path must name a file on the device rather
        // than a URL.
        pdfView.fromFile(new File(path))
                .enableAnnotationRendering(true)
                .enableAntialiasing(true)
                .load();
        pdfView.useBestQuality(true);

    }


}
