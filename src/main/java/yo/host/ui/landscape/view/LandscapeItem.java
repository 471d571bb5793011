/*
 * Describes one landscape card and moves it between screens as a Parcelable. The card keeps two
 * ids: key is fixed when the card is made, and id may be replaced later by a source. A parcel
 * carries categoryId, key, id, four strings and sixteen flags in a fixed order. On reading, info
 * is looked up again from key. Fields not in the parcel, such as downloads, isFeatured,
 * hasNightView, isDirty and model, come back at their defaults.
 */
package yo.host.ui.landscape.view;

import android.os.Parcel;
import android.os.Parcelable;

import yo.host.model.HostModel;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;

/**
 * One landscape card of the organizer: the landscape's id and info, its title and thumbnail,
 * and the flags the card shows (enabled, trial running or over, remote).
 */
public class LandscapeItem implements Parcelable {
    public final String categoryId;
    /** The landscape's id; a source may put its own form of it here (the showcase: the server's). */
    public String id;
    /** The landscape's full id, as the item was made with. */
    public final String key;
    public LandscapeInfo info;
    public String title;
    public String thumbnailUrl;
    public boolean enabled = true;
    public boolean visible = true;
    public boolean trialActive;
    public boolean trialExpired;
    public boolean checked;
    private boolean remote;
    /** Locked by the licence (a premium landscape without it). */
    public boolean locked;
    public boolean premium;
    /** New since the user last looked. */
    public boolean isNew;
    public int downloads;
    public boolean isFeatured;
    public boolean hasNightView;
    /** An empty slot shown in place of a landscape the user has yet to make. */
    public boolean isPlaceholder;
    public boolean isEditable;
    public boolean isDeletable;
    /** From the imported files or the recent list. */
    public boolean isImported;
    /** Changed since it was loaded. */
    public boolean isDirty;
    public HostModel model;
    /** The short name (a file's or the server's). */
    public String name;
    /** The title is the landscape's own (not "Landscape"). */
    public boolean hasTitle;
    /** The card stands for the landscape the organizer was opened with. */
    public boolean isDefault;
    /** The card can be taken into a multiple selection (to remove it). */
    public boolean isSelectable;

    public LandscapeItem(String categoryId, String id) {
        this.categoryId = categoryId;
        this.id = id;
        // key takes the constructor's id and never changes. getLandscapeId therefore still returns
        // the full id after a source overwrites id.
        this.key = id;
    }

    public String getLandscapeId() {
        return key;
    }

    public void setLocked(boolean value) {
        locked = value;
    }

    /** The selection flag (the card is checked). */
    public boolean isSelected() {
        return checked;
    }

    public void setSelected(boolean value) {
        checked = value;
    }

    /** The landscape comes from the landscape server (not a file, content or bundled one). */
    public boolean isRemote() {
        return remote;
    }

    public void setRemote(boolean value) {
        remote = value;
    }

    @Override
    public String toString() {
        return "LandscapeItem(" + categoryId + ", " + id + ", title=" + title + ")";
    }

    protected LandscapeItem(Parcel in) {
        // The constructor takes categoryId and key, so id briefly equals key until the next line
        // reads the written id. For example, key "a/b" with id "b" reads back as key "a/b" and id
        // "b".
        this(in.readString(), in.readString());
        id = in.readString();
        title = in.readString();
        thumbnailUrl = in.readString();
        name = in.readString();
        // Sixteen flags, read by position. The order must match the array in writeToParcel.
        boolean[] flags = new boolean[16];
        in.readBooleanArray(flags);
        enabled = flags[0];
        visible = flags[1];
        trialActive = flags[2];
        trialExpired = flags[3];
        checked = flags[4];
        remote = flags[5];
        hasTitle = flags[6];
        isDefault = flags[7];
        isSelectable = flags[8];
        locked = flags[9];
        premium = flags[10];
        isNew = flags[11];
        isPlaceholder = flags[12];
        isEditable = flags[13];
        isDeletable = flags[14];
        isImported = flags[15];
        // With no key, info stays null. Otherwise info comes from the shared collection, not from
        // the parcel.
        info = key == null ? null : LandscapeInfoCollection.get(key);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(categoryId);
        // key is written second because the parcel constructor passes the second string to
        // this(...) as the card's key.
        out.writeString(key);
        out.writeString(id);
        out.writeString(title);
        out.writeString(thumbnailUrl);
        out.writeString(name);
        // Adding a flag means growing both this array and the one read in the parcel constructor,
        // at the same index.
        out.writeBooleanArray(new boolean[]{enabled, visible, trialActive, trialExpired, checked, remote,
                hasTitle, isDefault, isSelectable, locked, premium, isNew, isPlaceholder, isEditable, isDeletable,
                isImported});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** A card goes to another screen with its id, texts and flags; its info is looked up again. */
    public static final Creator<LandscapeItem> CREATOR = new Creator<LandscapeItem>() {
        @Override
        public LandscapeItem createFromParcel(Parcel in) {
            return new LandscapeItem(in);
        }

        @Override
        public LandscapeItem[] newArray(int size) {
            return new LandscapeItem[size];
        }
    };
}
