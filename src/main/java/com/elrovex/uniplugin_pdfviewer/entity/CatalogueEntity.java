/*
 * Carries one catalogue entry from the caller to the PDF viewer inside an Intent: writeToParcel
 * and CREATOR move title, page and titleLevel in the same order, and the two must keep that order.
 */
package com.elrovex.uniplugin_pdfviewer.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One catalogue entry of a report: its title, the page it starts on (-1 for a heading with no
 * page) and its level (0 for the top).
 */
public class CatalogueEntity implements Parcelable {

    /**
     * Rebuilds an entry by reading the fields back in exactly the order writeToParcel wrote them;
     * reordering only one side would swap page and titleLevel.
     */
    public static final Creator<CatalogueEntity> CREATOR = new Creator<CatalogueEntity>() {
        @Override
        public CatalogueEntity createFromParcel(Parcel in) {
            CatalogueEntity entity = new CatalogueEntity();
            entity.title = in.readString();
            entity.page = in.readInt();
            entity.titleLevel = in.readInt();
            return entity;
        }

        @Override
        public CatalogueEntity[] newArray(int size) {
            return new CatalogueEntity[size];
        }
    };

    private String title;
    /**
     * -1 marks a heading, but a new entity starts at 0, the first page, until setPage is called.
     */
    private int page;
    private int titleLevel;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getTitleLevel() {
        return titleLevel;
    }

    public void setTitleLevel(int titleLevel) {
        this.titleLevel = titleLevel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(page);
        dest.writeInt(titleLevel);
    }
}
