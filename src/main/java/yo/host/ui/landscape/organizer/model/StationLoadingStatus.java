/*
 * The three states a station list moves through while it loads.
 */
package yo.host.ui.landscape.organizer.model;

/** Where the loading of a list of weather stations stands. */
public enum StationLoadingStatus {
    PROGRESS,
    SUCCESS,
    ERROR
}
