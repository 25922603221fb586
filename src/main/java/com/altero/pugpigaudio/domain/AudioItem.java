package com.altero.pugpigaudio.domain;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * Parcelable audio entry. After construction only the image changes. Duration is always positive
 * or NO_DURATION when built through the public constructors.
 */
public class AudioItem implements Parcelable {
    /**
     * Marks an unknown duration. The constructors turn any duration of 0 or below into this value.
     */
    public static final long NO_DURATION = -1;

    private final String id;
    private final Uri sourceUri;
    private final Uri imageUri;
    private final String title;
    private final String subtitle;

    private Bitmap image;
    private long duration = NO_DURATION;

    /**
     * Constructs an Audio Item with a sourceUri, imageUri, image, title, subtitle and duration.
     *
     * @param sourceUri The uri of the source of the audio.
     * @param imageUri The uri of the image.
     * @param image A bitmap of the image.
     * @param title A title for the audio.
     * @param subtitle A subtitle for the audio.
     * @param duration The duration of the audio. {@link AudioItem#NO_DURATION} if the duration is unknown.
     */
    public AudioItem(Uri sourceUri, Uri imageUri, Bitmap image, String title, String subtitle, long duration) {
        // Generates a random UUID as the id, so two items built this way from the same source get
        // different ids.
        this(UUID.randomUUID().toString(), sourceUri, imageUri, image, title, subtitle, duration);
    }

    public AudioItem(String id, Uri sourceUri, Uri imageUri, Bitmap image, String title, String subtitle, long duration) {
        this.id = id;
        this.sourceUri = sourceUri;
        this.imageUri = imageUri;
        this.image = image;
        this.title = title;
        this.subtitle = subtitle;

        // Setting the duration to 0s or less should set it to no duration.
        this.duration = (duration > 0) ? duration : NO_DURATION;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing the order on one side
     * alone breaks unparcelling.
     */
    protected AudioItem(Parcel in) {
        id = in.readString();
        sourceUri = in.readParcelable(Uri.class.getClassLoader());
        imageUri = in.readParcelable(Uri.class.getClassLoader());
        image = in.readParcelable(Bitmap.class.getClassLoader());
        title = in.readString();
        subtitle = in.readString();
        // Taken as written, without normalising again. writeToParcel only writes a positive value
        // or NO_DURATION.
        duration = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeParcelable(sourceUri, flags);
        dest.writeParcelable(imageUri, flags);
        dest.writeParcelable(image, flags);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeLong(duration);
    }

    public long getDuration() {
        return duration;
    }

    public String getId() {
        return id;
    }

    public Bitmap getImage() { return image; }

    public Uri getImageUri() {
        return imageUri;
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() { return title; }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
