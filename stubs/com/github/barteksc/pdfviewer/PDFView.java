package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the PDF renderer view: renders nothing, keeps the file, its page count (the
 * {@code /Type /Page} objects in the file) and the current page, and shows a plain placeholder.
 * As the renderer does, it loads in the background: until the main thread hears of the end of
 * the load (onLoad), the view has no pages and jumpTo does nothing.
 */
public class PDFView extends View {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private File file;
    private int pageCount;
    private int currentPage;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
        paint.setTextSize(32);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public void useBestQuality(boolean bestQuality) {
    }

    /** Shows the page, kept within the document. */
    public void jumpTo(int page) {
        if (pageCount == 0) {
            return;
        }
        currentPage = Math.max(0, Math.min(page, pageCount - 1));
        setContentDescription(file.getName() + " " + (currentPage + 1) + "/" + pageCount);
        invalidate();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPageCount() {
        return pageCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getContentDescription() != null) {
            canvas.drawText(getContentDescription().toString(), 24, 48, paint);
        }
    }

    /** The load settings of one document. */
    public class Configurator {
        private final File file;
        private int defaultPage;
        private OnLoadCompleteListener onLoad;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public Configurator enableAntialiasing(boolean enable) {
            return this;
        }

        public Configurator enableSwipe(boolean enable) {
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoad = listener;
            return this;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        /** Reads the document later on the main thread; an unreadable file leaves the view with no pages. */
        public void load() {
            pageCount = 0;
            new Handler(Looper.getMainLooper()).post(() -> {
                PDFView.this.file = file;
                try {
                    Matcher pages = PAGE.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
                    while (pages.find()) {
                        pageCount++;
                    }
                } catch (IOException e) {
                    Log.e("PDFView", "load pdf error", e);
                }
                jumpTo(defaultPage);
                if (onLoad != null) {
                    onLoad.loadComplete(pageCount);
                }
            });
        }
    }
}
