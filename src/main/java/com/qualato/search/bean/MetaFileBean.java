/*
 * Describes one file with a numeric length, a name and a preformatted size string, and can be
 * passed between Android components as a Parcelable. writeToParcel writes length, name and size in
 * that order and the Parcel constructor reads them back in the same order, so the two must change
 * together. CREATOR rebuilds instances through that constructor.
 */
package com.qualato.search.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class MetaFileBean implements Parcelable {
    private long length ;
    private String name ;
    private String size ;

    public MetaFileBean(long length, String name, String size) {
        this.length = length;
        this.name = name;
        this.size = size;
    }

    /**
     * Reading in a different order from writeToParcel would shift every value into the wrong
     * field.
     */
    protected MetaFileBean(Parcel in) {
        length = in.readLong();
        name = in.readString();
        size = in.readString();
    }

    public static final Creator<MetaFileBean> CREATOR = new Creator<MetaFileBean>() {
        @Override
        public MetaFileBean createFromParcel(Parcel in) {
            return new MetaFileBean(in);
        }

        @Override
        public MetaFileBean[] newArray(int size) {
            return new MetaFileBean[size];
        }
    };

    public long getLength() {
        return length;
    }

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(String size) {
        this.size = size;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(length);
        dest.writeString(name);
        dest.writeString(size);
    }
}
