package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.util.List;

import pt.aldalor.backend.database.tables.image.Image;

/**
 * Base of the two kinds of content rows, InfoItem and CalendarItem. Java, so that title and link
 * reach Kotlin as platform types: callers null-check link and then use it as a String.
 */
public abstract class Item implements Parcelable {

    @SerializedName("id")
    @DatabaseField(id = true)
    private int id;

    @SerializedName("title")
    @DatabaseField
    private String title;

    @SerializedName("html")
    @DatabaseField
    private String html;

    @SerializedName("link")
    @DatabaseField
    private String link;

    @SerializedName("likes")
    @DatabaseField
    private int likes;

    /**
     * The event (back office issuer) the row was fetched for; set by the saver, not sent by the
     * server.
     */
    @SerializedName("issuer")
    @DatabaseField(index = true)
    private String issuer;

    /**
     * Local flag: the row belongs to the set that DatabaseHelper.saveHighlights stored last.
     */
    @SerializedName("highlight")
    @DatabaseField
    private boolean highlight;

    /**
     * Read from JSON only; the saver stores them as Image rows of this item.
     */
    @SerializedName("images")
    private List<Image> images;

    protected Item() {
    }

    /**
     * Reads in the order writeToParcel writes; the subclass reads its own fields after these.
     */
    protected Item(Parcel in) {
        id = in.readInt();
        title = in.readString();
        html = in.readString();
        link = in.readString();
        likes = in.readInt();
        issuer = in.readString();
        highlight = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(html);
        dest.writeString(link);
        dest.writeInt(likes);
        dest.writeString(issuer);
        dest.writeByte((byte) (highlight ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The item's day as "dd/MM/yyyy" (the date row of the highlights list), or "" when unknown.
     */
    public abstract String getFormatedDate();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public boolean isHighlight() {
        return highlight;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }

    public List<Image> getImages() {
        return images;
    }

    public void setImages(List<Image> images) {
        this.images = images;
    }
}
