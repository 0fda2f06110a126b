package pt.aldalor.backend.database.tables.image;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An image of an info item or a session (a row of the images table), or of a product (JSON only).
 * Java, so the members reach Kotlin as platform types: callers null-check path and the links and
 * then use them as Strings.
 */
@DatabaseTable(tableName = "images")
public class Image implements Parcelable {

    @SerializedName("id")
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * url and sourceLink both name the image's link; either JSON name fills both getters.
     */
    @SerializedName("url")
    @DatabaseField
    private String url;

    @SerializedName("sourceLink")
    @DatabaseField
    private String sourceLink;

    /**
     * Local file of the downloaded image; "" until it is downloaded.
     */
    @SerializedName("path")
    @DatabaseField
    private String path = "";

    @SerializedName("extension")
    @DatabaseField
    private String extension;

    /**
     * The owner: the id of an InfoItem, or of a CalendarItem when calendar is true.
     */
    @SerializedName("itemId")
    @DatabaseField(index = true)
    private int itemId;

    @SerializedName("calendar")
    @DatabaseField
    private boolean calendar;

    public Image() {
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    protected Image(Parcel in) {
        id = in.readInt();
        url = in.readString();
        sourceLink = in.readString();
        path = in.readString();
        extension = in.readString();
        itemId = in.readInt();
        calendar = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(url);
        dest.writeString(sourceLink);
        dest.writeString(path);
        dest.writeString(extension);
        dest.writeInt(itemId);
        dest.writeByte((byte) (calendar ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url != null ? url : sourceLink;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSourceLink() {
        return sourceLink != null ? sourceLink : url;
    }

    public void setSourceLink(String sourceLink) {
        this.sourceLink = sourceLink;
    }

    public String getPath() {
        return path != null ? path : "";
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * "png" or "jpg"; when the server gives none, taken from the link's ending.
     */
    public String getExtension() {
        if (extension != null) {
            return extension;
        }
        String link = getSourceLink();
        return link != null && link.toLowerCase(java.util.Locale.ROOT).endsWith(".png") ? "png" : "jpg";
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public boolean isCalendar() {
        return calendar;
    }

    public void setCalendar(boolean calendar) {
        this.calendar = calendar;
    }
}
