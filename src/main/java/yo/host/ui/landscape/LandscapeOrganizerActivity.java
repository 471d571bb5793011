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
import yo.host.ui.landscape.repository.NativeLandscapeRepository;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeItem;

/**
 * The landscape organizer opened to choose a landscape (extras "locationId",
 * "resolvedLocationId", "selectedLandscapeId", "extra_landscape_selection_mode"): the categories
 * of its repositories with their cards, the chosen landscape first as "Default (name)"; a tap on
 * an enabled card returns its id as "selectedLandscapeId".
 */
public class LandscapeOrganizerActivity extends AppCompatActivity {
    private final NativeLandscapeRepository nativeRepository = new NativeLandscapeRepository();
    private final List<LandscapeItem> items = new ArrayList<>();
    private List<CategoryViewItem> categories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(Localization.translate("Landscapes"));
        String selectedId = getIntent().getStringExtra("selectedLandscapeId");
        nativeRepository.setParams(new LandscapeParams(selectedId != null, selectedId, selectedId));
        categories = nativeRepository.process(new ArrayList<>());
        List<String> titles = new ArrayList<>();
        for (CategoryViewItem category : categories) {
            for (LandscapeItem item : category.items) {
                if (!item.visible) continue;
                items.add(item);
                titles.add(category.title + ": " + item.title);
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, view, position, id) -> onItemClick(items.get(position)));
        setContentView(list);
    }

    @Override
    protected void onDestroy() {
        nativeRepository.release();
        super.onDestroy();
    }

    public List<CategoryViewItem> getCategories() {
        return categories;
    }

    /** A disabled card (an expired trial) is not chosen. */
    public void onItemClick(LandscapeItem item) {
        if (!item.enabled) return;
        choose(item.id);
    }

    /** Ends the organizer with the chosen landscape. */
    public void choose(String landscapeId) {
        Intent result = new Intent();
        result.putExtra("selectedLandscapeId", landscapeId);
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
