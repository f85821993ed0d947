package com.github.barteksc.pdfviewer.listener;

/**
 * Stand-in for the PDF renderer's listener of a finished load, called on the main thread.
 */
public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
