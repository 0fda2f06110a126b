package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import pt.aldalor.backend.database.tables.image.Image;

/**
 * A product category (JSON "productCategory"). Java, so title and image reach Kotlin as platform
 * types: some callers null-check them, others use them as non-null.
 */
public class ProductCategory implements Parcelable {

    @SerializedName("id")
    private int id;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("image")
    private Image image;

    /**
     * "MENU" and "PRATOSDODIA" open a category list; any other key a filtered product list.
     */
    @SerializedName("key")
    private String key;

    public ProductCategory() {
    }

    /**
     * Reads in the order writeToParcel writes; the image travels with Image's class name.
     */
    protected ProductCategory(Parcel in) {
        id = in.readInt();
        title = in.readString();
        description = in.readString();
        image = in.readParcelable(Image.class.getClassLoader());
        key = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeParcelable(image, flags);
        dest.writeString(key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ProductCategory> CREATOR = new Parcelable.Creator<ProductCategory>() {
        @Override
        public ProductCategory createFromParcel(Parcel in) {
            return new ProductCategory(in);
        }

        @Override
        public ProductCategory[] newArray(int size) {
            return new ProductCategory[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Image getImage() {
        return image;
    }

    public String getKey() {
        return key;
    }
}
