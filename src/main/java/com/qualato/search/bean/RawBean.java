/*
 * Carries one search result row and passes it between Android components as a Parcelable. The
 * Parcel constructor reads the fields in exactly the order writeToParcel writes them, so the two
 * must change together. equals and hashCode cover every field except meta_files.
 */
package com.qualato.search.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Objects;

/**
 * One row of the search server's result ("rows" of ResultBean): a torrent with its file list.
 */
public class RawBean implements Parcelable {
    private String id;
    private String name;
    /**
     * Nested file entries, parceled as a typed list through MetaFileBean.CREATOR.
     */
    private List<MetaFileBean> meta_files;
    private String sourceSize;
    private int file_num;
    private double score;
    private String createTime;
    private long length;
    private String downloadLastTime;

    /**
     * Read order: id, name, files, sourceSize, file_num, score, createTime, length,
     * downloadLastTime. This must stay identical to writeToParcel.
     */
    protected RawBean(Parcel in) {
        id = in.readString();
        name = in.readString();
        // Rebuilds the list with MetaFileBean's CREATOR. writeTypedList below writes the matching
        // form.
        meta_files = in.createTypedArrayList(MetaFileBean.CREATOR);
        sourceSize = in.readString();
        file_num = in.readInt();
        score = in.readDouble();
        createTime = in.readString();
        length = in.readLong();
        downloadLastTime = in.readString();
    }

    /**
     * Android uses CREATOR to rebuild RawBean objects and arrays from a Parcel.
     */
    public static final Creator<RawBean> CREATOR = new Creator<RawBean>() {
        @Override
        public RawBean createFromParcel(Parcel in) {
            return new RawBean(in);
        }

        @Override
        public RawBean[] newArray(int size) {
            return new RawBean[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<MetaFileBean> getMeta_files() {
        return meta_files;
    }

    public String getSourceSize() {
        return sourceSize;
    }

    public int getFile_num() {
        return file_num;
    }

    public double getScore() {
        return score;
    }

    public String getCreateTime() {
        return createTime;
    }

    public long getLength() {
        return length;
    }

    public String getDownloadLastTime() {
        return downloadLastTime;
    }

    /**
     * The only setter. Because name takes part in equals and hashCode, changing it while the
     * object sits in a hash-based collection changes its hash.
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RawBean)) {
            return false;
        }
        RawBean other = (RawBean) o;
        // meta_files is left out, so two rows that differ only in their file lists are equal.
        return file_num == other.file_num && score == other.score && length == other.length
                && Objects.equals(id, other.id) && Objects.equals(name, other.name)
                && Objects.equals(sourceSize, other.sourceSize) && Objects.equals(createTime, other.createTime)
                && Objects.equals(downloadLastTime, other.downloadLastTime);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal objects have equal hashes.
        return Objects.hash(id, name, sourceSize, file_num, score, createTime, length, downloadLastTime);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so this returns 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeTypedList(meta_files);
        dest.writeString(sourceSize);
        dest.writeInt(file_num);
        dest.writeDouble(score);
        dest.writeString(createTime);
        dest.writeLong(length);
        dest.writeString(downloadLastTime);
    }
}
