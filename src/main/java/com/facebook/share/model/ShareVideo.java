/*
 * A video item for sharing that can't be changed once made, created either through Builder or from
 * a Parcel. writeToParcel writes ShareMedia's fields first and then the video Uri, and the Parcel
 * constructor reads them back in that same order.
 */
package com.facebook.share.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public final class ShareVideo extends ShareMedia {
    /**
     * createFromParcel and newArray are the untyped Parcelable methods, and they pass on to the
     * typed fromParcel and createArray helpers.
     */
    public static final Parcelable.Creator<ShareVideo> CREATOR = new Parcelable.Creator() {
        public ShareVideo fromParcel(Parcel in) {
            return new ShareVideo(in);
        }

        public ShareVideo[] createArray(int size) {
            return new ShareVideo[size];
        }

        @Override
        public Object createFromParcel(Parcel in) {
            return fromParcel(in);
        }

        @Override
        public Object[] newArray(int size) {
            return createArray(size);
        }
    };
    private final Uri videoUri;

    ShareVideo(Parcel in) {
        super(in);
        // Must stay after super(in) to match the write order in writeToParcel, or the Uri is read
        // from the wrong position.
        this.videoUri = in.readParcelable(Uri.class.getClassLoader());
    }

    private ShareVideo(Builder builder) {
        super(builder);
        this.videoUri = builder.videoUri;
    }

    @Override
    public Type getMediaType() {
        return Type.VIDEO;
    }

    public Uri getVideoUri() {
        return this.videoUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeParcelable(this.videoUri, 0);
    }

    public static final class Builder extends ShareMedia.Builder<ShareVideo, Builder> {
        private Uri videoUri;

        public Builder setVideoUri(Uri videoUri) {
            this.videoUri = videoUri;
            return this;
        }

        @Override
        public Builder readFrom(ShareVideo video) {
            // A null video leaves the builder unchanged; otherwise it copies the base fields and
            // then the Uri.
            return video == null ? this : super.readFrom(video).setVideoUri(video.getVideoUri());
        }

        public ShareVideo build() {
            return new ShareVideo(this);
        }

        Builder readFromParcel(Parcel parcel) {
            // Reads a whole ShareVideo written with writeParcelable, then copies its fields into
            // this builder through readFrom.
            return readFrom(parcel.readParcelable(ShareVideo.class.getClassLoader()));
        }
    }
}
