package yo.host.ui.landscape.organizer;

import androidx.lifecycle.MutableLiveData;

/** The organizer view model's outputs to its screen. */
public class OrganizerLiveData<T> extends MutableLiveData<T> {
}
