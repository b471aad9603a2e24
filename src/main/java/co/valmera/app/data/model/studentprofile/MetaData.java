/*
 * Carries a profile's owner and the viewer's rights between Android components by writing every
 * field to a Parcel and rebuilding them in the same order. The Parcel constructor and
 * writeToParcel must stay in step, because each field is read back at the position it was written.
 * Adding, removing or moving a field in only one of the two shifts every later read. Only the
 * image URL and the active flag can be changed after construction; the other fields have getters
 * only.
 */
package co.valmera.app.data.model.studentprofile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Whose profile is shown: the user's name, contacts, picture, role ([type]) and the viewer's
 * rights on it.
 */
public class MetaData implements Parcelable {
    private String name;
    /**
     * The boxed Integer fields may be null, so they go through writeValue and readValue, which
     * store a type tag with the value; type is a primitive and uses writeInt.
     */
    private Integer userId;
    private String mobile;
    private String email;
    private Integer studentId;
    private String imageUrl;
    private int type;
    private Integer hasProfileEditingPermission;
    private Integer isActive;

    public MetaData() {
    }

    protected MetaData(Parcel in) {
        name = in.readString();
        // readValue returns Object, so this cast holds only because the matching writeValue wrote
        // an Integer or null at this position.
        userId = (Integer) in.readValue(Integer.class.getClassLoader());
        mobile = in.readString();
        email = in.readString();
        studentId = (Integer) in.readValue(Integer.class.getClassLoader());
        imageUrl = in.readString();
        type = in.readInt();
        hasProfileEditingPermission = (Integer) in.readValue(Integer.class.getClassLoader());
        isActive = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeValue(userId);
        dest.writeString(mobile);
        dest.writeString(email);
        dest.writeValue(studentId);
        dest.writeString(imageUrl);
        dest.writeInt(type);
        dest.writeValue(hasProfileEditingPermission);
        dest.writeValue(isActive);
    }

    @Override
    public int describeContents() {
        // 0 says no field is a file descriptor.
        return 0;
    }

    /**
     * Android looks this field up by name to rebuild a MetaData, so it must stay public, static
     * and named CREATOR.
     */
    public static final Creator<MetaData> CREATOR = new Creator<MetaData>() {
        @Override
        public MetaData createFromParcel(Parcel in) {
            return new MetaData(in);
        }

        @Override
        public MetaData[] newArray(int size) {
            return new MetaData[size];
        }
    };

    public String getName() {
        return name;
    }

    public Integer getUserId() {
        return userId;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }

    public Integer getStudentId() {
        return studentId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getType() {
        return type;
    }

    public Integer getHasProfileEditingPermission() {
        return hasProfileEditingPermission;
    }

    /**
     * Returns the boxed value, so a caller that unboxes a null straight into an int throws.
     */
    public Integer isActive() {
        return isActive;
    }

    /**
     * Takes a primitive int, so this setter cannot put the flag back to null.
     */
    public void setActive(int isActive) {
        this.isActive = isActive;
    }
}
