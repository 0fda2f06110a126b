/*
 * Holds one programme session as Gson reads it from the server's JSON and as ORMLite stores it in
 * the "calendar" table, on top of the shared fields of Item. It also travels between Android
 * components as a Parcelable: writeToParcel writes Item's fields through super and then its own
 * ten fields, and the Parcel constructor reads them back in that same order, so the two lists must
 * always change together. getFormatedDate hands back the stored day string unchanged, giving ""
 * instead of null.
 */
package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A programme session. Java, because callers use both item.startDate and item.getStartDate().
 */
@DatabaseTable(tableName = "calendar")
public class CalendarItem extends Item {

    /**
     * The session's day as "dd/MM/yyyy"; the day argument of getCurrentCalendarEvents matches it.
     */
    @SerializedName("startDate")
    @DatabaseField
    private String startDate;

    /**
     * "HH:mm"; the programme list blanks it on repeated hours.
     */
    @SerializedName("startHour")
    @DatabaseField
    private String startHour;

    @SerializedName("location")
    @DatabaseField
    private String location;

    /**
     * The room or theme key ("AUDITORIO", "SALAA", ...) that getCurrentCalendarEvents(place, day)
     * matches, as location does.
     */
    @SerializedName("category")
    @DatabaseField
    private String category;

    @SerializedName("description")
    @DatabaseField
    private String description;

    /**
     * Both times are primitive longs, so a row or JSON object without them reads as 0, never null.
     */
    @SerializedName("beginTimeInMillis")
    @DatabaseField
    private long beginTimeInMillis;

    @SerializedName("endTimeInMillis")
    @DatabaseField
    private long endTimeInMillis;

    @SerializedName("videoLink")
    @DatabaseField
    private String videoLink;

    /**
     * Row colour such as "#FFAA00".
     */
    @SerializedName("tag")
    @DatabaseField
    private String tag;

    /**
     * Local: the id of the event added to the device calendar, 0 when none.
     */
    @SerializedName("calendarEventId")
    @DatabaseField
    private int calendarEventId;

    /**
     * ORMLite needs a no-argument constructor to build rows from the table.
     */
    public CalendarItem() {
    }

    protected CalendarItem(Parcel in) {
        // Item's fields come first in the parcel, so super must read them before any field here;
        // any other order would shift every later value.
        super(in);
        startDate = in.readString();
        startHour = in.readString();
        location = in.readString();
        category = in.readString();
        description = in.readString();
        beginTimeInMillis = in.readLong();
        endTimeInMillis = in.readLong();
        videoLink = in.readString();
        tag = in.readString();
        // Read last because writeToParcel writes it last; a field added to one method must go in
        // at the same position in the other.
        calendarEventId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes Item's fields first, the order that CalendarItem(Parcel) reads them back in.
        super.writeToParcel(dest, flags);
        dest.writeString(startDate);
        dest.writeString(startHour);
        dest.writeString(location);
        dest.writeString(category);
        dest.writeString(description);
        dest.writeLong(beginTimeInMillis);
        dest.writeLong(endTimeInMillis);
        dest.writeString(videoLink);
        dest.writeString(tag);
        dest.writeInt(calendarEventId);
    }

    /**
     * Android rebuilds parcelled sessions through this static CREATOR; createFromParcel delegates
     * to the Parcel constructor, and newArray returns an array of nulls of the given size.
     */
    public static final Parcelable.Creator<CalendarItem> CREATOR = new Parcelable.Creator<CalendarItem>() {
        @Override
        public CalendarItem createFromParcel(Parcel in) {
            return new CalendarItem(in);
        }

        @Override
        public CalendarItem[] newArray(int size) {
            return new CalendarItem[size];
        }
    };

    @Override
    public String getFormatedDate() {
        // No parsing is needed, since startDate is already stored as "dd/MM/yyyy"; a session
        // without a day yields "" so the highlights date row never receives null.
        return startDate == null ? "" : startDate;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getStartHour() {
        return startHour;
    }

    public void setStartHour(String startHour) {
        this.startHour = startHour;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getBeginTimeInMillis() {
        return beginTimeInMillis;
    }

    public void setBeginTimeInMillis(long beginTimeInMillis) {
        this.beginTimeInMillis = beginTimeInMillis;
    }

    public long getEndTimeInMillis() {
        return endTimeInMillis;
    }

    public void setEndTimeInMillis(long endTimeInMillis) {
        this.endTimeInMillis = endTimeInMillis;
    }

    public String getVideoLink() {
        return videoLink;
    }

    public void setVideoLink(String videoLink) {
        this.videoLink = videoLink;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getCalendarEventId() {
        return calendarEventId;
    }

    public void setCalendarEventId(int calendarEventId) {
        this.calendarEventId = calendarEventId;
    }
}
