/*
 * Mutable result record filled field by field by the organizer and read by whoever handles its
 * close; resultCode holds the plain numbers listed on it, with no named constants.
 */
package yo.host.ui.landscape.organizer.model.data;

/** What the organizer hands back when it closes: the chosen landscape and what changed. */
public final class ResultData {
    /** The landscape is chosen for every location, not only this one. */
    public boolean bindToGlobal;
    public String landscapeId;
    public String landscapeTitle;
    public boolean modified;
    public boolean unlocked;
    public boolean discoveryActive;
    public boolean reloadRequired;
    /** 10 chosen, 11 cancelled, 12 the full version was asked for. */
    public int resultCode;
}
