/*
 * Holds one gallery document's links and type, and lets it travel between Android components as a
 * Parcel. writeToParcel writes the main link, then the thumbnail link, then the type, and the
 * Parcel constructor reads them back in that order. A Parcel is read by position, so both methods
 * must change together. CREATOR is what the platform calls to rebuild single instances and arrays.
 */
package com.talmetec.teleyare.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One document of an expert's gallery: its file, its thumbnail (null when there is none) and its
 * type, 0 image, 1 video, 2 any other file.
 */
public class GalleryModel implements Parcelable {

    private String mainSourceLink;
    private String thumbnailPhotoLink;
    private int documentType;

    public GalleryModel() {
    }

    public String getMainSourceLink() {
        return mainSourceLink;
    }

    public void setMainSourceLink(String mainSourceLink) {
        this.mainSourceLink = mainSourceLink;
    }

    public String getThumbnailPhotoLink() {
        return thumbnailPhotoLink;
    }

    public void setThumbnailPhotoLink(String thumbnailPhotoLink) {
        this.thumbnailPhotoLink = thumbnailPhotoLink;
    }

    public int getDocumentType() {
        return documentType;
    }

    public void setDocumentType(int documentType) {
        this.documentType = documentType;
    }

    @Override
    public int describeContents() {
        // 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mainSourceLink);
        // A null thumbnail link is written as null and readString returns null, so "no thumbnail"
        // survives the round trip.
        dest.writeString(thumbnailPhotoLink);
        dest.writeInt(documentType);
    }

    /**
     * Must mirror writeToParcel's order: for example, swapping the two readString calls would put
     * the thumbnail link in mainSourceLink without any error.
     */
    protected GalleryModel(Parcel in) {
        mainSourceLink = in.readString();
        thumbnailPhotoLink = in.readString();
        documentType = in.readInt();
    }

    public static final Parcelable.Creator<GalleryModel> CREATOR = new Parcelable.Creator<GalleryModel>() {
        @Override
        public GalleryModel createFromParcel(Parcel source) {
            return new GalleryModel(source);
        }

        @Override
        public GalleryModel[] newArray(int size) {
            return new GalleryModel[size];
        }
    };
}
