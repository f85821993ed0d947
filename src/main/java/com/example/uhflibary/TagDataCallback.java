/*
 * Receives tag records one at a time from UHFUntil's inventory methods.
 */
package com.example.uhflibary;

import com.uhf.api.cls.Reader;

public interface TagDataCallback {
    void onTagDataReceived(Reader.TAGINFO tag);
}
