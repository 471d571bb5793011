package yo.host.ui.landscape;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.locale.Localization;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.SkyLandscape;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfos;
import yo.lib.mp.model.location.LocationMetadata;

/**
 * The landscape organizer opened to choose a landscape for a location (extras "locationId",
 * "resolvedLocationId", "selectedLandscapeId", "extra_landscape_selection_mode"): the landscapes
 * on offer for the location, the chosen one ticked; a tap returns it as "selectedLandscapeId".
 */
public class LandscapeOrganizerActivity extends AppCompatActivity {
    private final List<String> landscapeIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(Localization.translate("Landscapes"));
        Intent intent = getIntent();
        String selectedId = intent.getStringExtra("selectedLandscapeId");
        String locationId = intent.getStringExtra("resolvedLocationId");
        collectLandscapes(selectedId, locationId == null ? null : LocationInfos.getInfo(locationId));
        List<String> titles = new ArrayList<>();
        for (String id : landscapeIds) {
            titles.add(getTitle(id));
        }
        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, titles));
        int selectedIndex = landscapeIds.indexOf(selectedId);
        if (selectedIndex >= 0) list.setItemChecked(selectedIndex, true);
        list.setOnItemClickListener((parent, view, position, id) -> choose(landscapeIds.get(position)));
        setContentView(list);
    }

    private void collectLandscapes(String selectedId, LocationInfo location) {
        if (selectedId != null) landscapeIds.add(selectedId);
        if (location != null) {
            LocationMetadata server = location.getGeoInfo();
            if (server.getDefaultLandscapeId() != null && !landscapeIds.contains(server.getDefaultLandscapeId())) {
                landscapeIds.add(server.getDefaultLandscapeId());
            }
            LocationMetadata.LandscapeEntry[] entries = server.getLandscapes();
            if (entries != null) {
                for (LocationMetadata.LandscapeEntry entry : entries) {
                    if (entry.id != null && !landscapeIds.contains(entry.id)) landscapeIds.add(entry.id);
                }
            }
        }
        if (!landscapeIds.contains(SkyLandscape.ID)) landscapeIds.add(SkyLandscape.ID);
    }

    private String getTitle(String landscapeId) {
        LandscapeInfo info = LandscapeInfoCollection.get(landscapeId);
        if (info != null && info.hasManifest && info.getManifest().getName() != null) {
            return Localization.translate(info.getManifest().getName());
        }
        return landscapeId;
    }

    /** Ends the organizer with the chosen landscape. */
    public void choose(String landscapeId) {
        Intent result = new Intent();
        result.putExtra("selectedLandscapeId", landscapeId);
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
