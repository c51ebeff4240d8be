/*
 * Carries a message description, tag and error detail between Android components as a Parcelable.
 * The Creator rebuilds an instance by reading the three strings back in the order writeToParcel
 * wrote them.
 */
package org.linphone.conference.data;

import android.os.Parcel;
import android.os.Parcelable;

public class MessagePojo implements Parcelable {

    public static final Creator<MessagePojo> CREATOR = new Creator<MessagePojo>() {
        @Override
        public MessagePojo createFromParcel(Parcel in) {
            return new MessagePojo(in);
        }

        @Override
        public MessagePojo[] newArray(int size) {
            return new MessagePojo[size];
        }
    };
    public String desc;
    public String tag;
    public String errorInfo;

    /**
     * Reads fields in the same order writeToParcel writes them. Changing one order without the
     * other shifts values into the wrong fields.
     */
    private MessagePojo(Parcel in) {
        desc = in.readString();
        tag = in.readString();
        errorInfo = in.readString();
    }

    public MessagePojo(String desc, String tag, String errorInfo) {
        this.desc = desc;
        this.tag = tag;
        this.errorInfo = errorInfo;
    }

    /**
     * Sets tag and errorInfo to empty strings rather than null.
     */
    public MessagePojo(String desc) {
        this(desc, "", "");
    }


    @Override
    public int describeContents() {
        // Returns 0 because only strings are written and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(desc);
        dest.writeString(tag);
        dest.writeString(errorInfo);
    }
}
