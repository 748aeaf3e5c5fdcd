/*
 * Carries four event fields (local database id, id, event type id and object id) across Android
 * component boundaries as a Parcelable. writeToParcel flattens them, and CREATOR rebuilds an
 * instance through the Parcel constructor, which reads them back in the same order.
 */
package ru.yandex.golem.activity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Contains only several necessary fields from {@link Event}. Can be passed through intents as
 * {@link Parcelable}.
 * 
 */
public class CompactEventInfo implements Parcelable {

    public long dbId;

    public String id;

    public String eventTypeId;

    public String objectId;

    public CompactEventInfo() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them (the long dbId, then id,
     * eventTypeId and objectId); reordering either side would shift every later value.
     */
    public CompactEventInfo(Parcel parcel) {
        this.dbId = parcel.readLong();
        this.id = parcel.readString();
        this.eventTypeId = parcel.readString();
        this.objectId = parcel.readString();
    }
    
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public CompactEventInfo createFromParcel(Parcel in) {
            return new CompactEventInfo(in);
        }

        @Override
        public CompactEventInfo[] newArray(int size) {
            return new CompactEventInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.dbId);
        dest.writeString(this.id);
        dest.writeString(this.eventTypeId);
        dest.writeString(this.objectId);
    }

    @Override
    public int describeContents() {
        // Zero, because no special objects such as file descriptors are written.
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("EventInfo [dbId=");
        sb.append(this.dbId);
        sb.append(", id=");
        sb.append(this.id);
        sb.append(", eventTypeId=");
        sb.append(this.eventTypeId);
        sb.append(", objectId=");
        sb.append(this.objectId);
        sb.append("]");
        return sb.toString();
    }
}
