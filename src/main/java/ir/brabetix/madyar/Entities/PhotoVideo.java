/*
 * Media item with photo and video URLs, a title, a kind and a banner flag. It implements
 * Parcelable so it can be passed between Android components inside an Intent or Bundle.
 */
package ir.brabetix.madyar.Entities;

import android.os.Parcel;
import android.os.Parcelable;

public class PhotoVideo implements Parcelable {

    public int ID;
    public String PhotoUrl;
    public String Title;
    public String VideoUrl;
    public int Kind;
    public boolean IsBanner;
    /**
     * Android calls this to rebuild items from a Parcel, either one at a time or into an array of
     * the given size.
     */
    public static final Creator<PhotoVideo> CREATOR = new Creator<PhotoVideo>() {
        @Override
        public PhotoVideo createFromParcel(Parcel in) {
            return new PhotoVideo(in);
        }

        @Override
        public PhotoVideo[] newArray(int size) {
            return new PhotoVideo[size];
        }
    };

    public boolean isBanner() {
        return IsBanner;
    }

    /**
     * Leaves ID at 0, Title and VideoUrl null, and IsBanner false.
     */
    public PhotoVideo(String photoUrl, int kind) {
        this.PhotoUrl = photoUrl;
        this.Kind = kind;
    }

    public PhotoVideo(Parcel in) {
        // Reads must follow the exact order of writeToParcel: an int, three strings, then an int.
        // IsBanner is not in the parcel, so a rebuilt copy always has it false.
        ID = in.readInt();
        PhotoUrl = in.readString();
        Title = in.readString();
        VideoUrl = in.readString();
        Kind = in.readInt();
    }

    public int getID() {
        return ID;
    }

    public String getVideoUrl() {
        return VideoUrl;
    }

    public int getKind() {
        return Kind;
    }

    public String getPhotoUrl() {
        return PhotoUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ID);
        dest.writeString(PhotoUrl);
        dest.writeString(Title);
        dest.writeString(VideoUrl);
        dest.writeInt(Kind);
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }
}
