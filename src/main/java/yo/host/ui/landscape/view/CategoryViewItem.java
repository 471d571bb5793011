/*
 * Holds one organizer category row and passes it between screens as a Parcelable. The row carries
 * its title, its cards and a set of display flags. copy() and the parcel round trip each rebuild a
 * new item from the id and title. Each then carries over only the cards and five flags:
 * isUpdating, hasUpdates, expanded, loading and horizontal. Every other field returns to its
 * default, such as isVisible true and an empty children list.
 */
package yo.host.ui.landscape.view;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One category row of the organizer: its id ("native", "author", "recent" or a showcase group),
 * its title and its landscape cards.
 */
public class CategoryViewItem implements Parcelable {
    public final String id;
    public String title;
    /**
     * Never null here. The parcel constructor appends into this list, so it depends on the
     * initializer having already run through this(...).
     */
    public List<LandscapeItem> items = new ArrayList<>();
    /** Sub-categories (none for a flat category). */
    public List<CategoryViewItem> children = new ArrayList<>();
    public boolean isVisible = true;
    /** Nothing to show yet: the category shows its empty state. */
    public boolean isEmptyState;
    /** The category's action button (add, grant access) shows. */
    public boolean showAction;
    /** Its landscapes need a storage permission first. */
    public boolean isPermissionRequired;
    public boolean showProgress;
    public boolean showItems = true;
    public boolean isRecent;
    /** A showcase group from the landscape server. */
    public boolean isCategory;
    public boolean premium;
    public boolean isNew;
    /** How long ago a new group appeared, in ms. */
    public long ageMs;
    /** Position in the server's order. */
    public int index;
    public boolean isFeatured;
    /** The ad unit of a banner row (id "banner"); null for a category. */
    public String bannerId;
    /** The category's cards are being replaced (a reload runs). */
    public boolean isUpdating;
    /** New cards arrived since it was shown. */
    public boolean hasUpdates;
    /** The user has looked at it (its "new" marks are gone). */
    public boolean expanded;
    public boolean loading;
    /** Laid out as one row (landscape orientation). */
    public boolean horizontal;

    public CategoryViewItem(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /** A copy with its own list of the same cards. */
    public CategoryViewItem copy() {
        // The new list holds the same LandscapeItem objects, so changing a card's flags shows in
        // both items. Adding or removing a card changes only one of them.
        CategoryViewItem copy = new CategoryViewItem(id, title);
        copy.items = new ArrayList<>(items);
        copy.isUpdating = isUpdating;
        copy.hasUpdates = hasUpdates;
        copy.expanded = expanded;
        copy.loading = loading;
        copy.horizontal = horizontal;
        return copy;
    }

    protected CategoryViewItem(Parcel in) {
        // The reads must follow the write order in writeToParcel: id, title, the cards, then the
        // flag array.
        this(in.readString(), in.readString());
        in.readTypedList(items, LandscapeItem.CREATOR);
        // The length must match the array written in writeToParcel. Five here means five there, in
        // the same order.
        boolean[] flags = new boolean[5];
        in.readBooleanArray(flags);
        isUpdating = flags[0];
        hasUpdates = flags[1];
        expanded = flags[2];
        loading = flags[3];
        horizontal = flags[4];
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(title);
        out.writeTypedList(items);
        // The position of each flag is its key. flags[2] on the reading side is expanded because
        // expanded is third here.
        out.writeBooleanArray(new boolean[]{isUpdating, hasUpdates, expanded, loading, horizontal});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CategoryViewItem> CREATOR = new Creator<CategoryViewItem>() {
        @Override
        public CategoryViewItem createFromParcel(Parcel in) {
            return new CategoryViewItem(in);
        }

        @Override
        public CategoryViewItem[] newArray(int size) {
            return new CategoryViewItem[size];
        }
    };

    @Override
    public String toString() {
        return "CategoryViewItem(" + id + ", " + title + ", " + items.size() + " items)";
    }
}
