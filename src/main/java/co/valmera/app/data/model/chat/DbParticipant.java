/*
 * A mutable bean for the other user of a chat, filled through setters and passed between Android
 * components as a Parcelable. The no-argument constructor leaves name and imageUrl null and userId
 * 0.
 */
package co.valmera.app.data.model.chat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The other side of a chat: a user's id, name and picture.
 */
public class DbParticipant implements Parcelable {
    private String name;
    private int userId;
    private String imageUrl;

    public DbParticipant() {
    }

    /**
     * Reads name, userId and imageUrl in writeToParcel's order. Changing one method without the
     * other misreads the fields that follow.
     */
    protected DbParticipant(Parcel in) {
        name = in.readString();
        userId = in.readInt();
        imageUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(userId);
        dest.writeString(imageUrl);
    }

    @Override
    public int describeContents() {
        // Returns 0 because none of the fields is a file descriptor.
        return 0;
    }

    /**
     * Android finds this static field by name to rebuild a DbParticipant from a Parcel.
     */
    public static final Creator<DbParticipant> CREATOR = new Creator<DbParticipant>() {
        @Override
        public DbParticipant createFromParcel(Parcel in) {
            return new DbParticipant(in);
        }

        @Override
        public DbParticipant[] newArray(int size) {
            return new DbParticipant[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
