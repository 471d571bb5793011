package yo.host.ui.landscape;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.Localization;
import rs.lib.mp.task.RunnableTask;
import rs.lib.mp.task.TaskEvent;
import yo.host.ui.landscape.repository.AuthorLandscapeRepository;
import yo.host.ui.landscape.repository.ImportedLandscapeRepository;
import yo.host.ui.landscape.repository.LoadResult;
import yo.host.ui.landscape.repository.NativeLandscapeRepository;
import yo.host.ui.landscape.repository.ShowcaseViewItemRepository;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeItem;

/**
 * The landscape organizer opened to choose a landscape (extras "locationId",
 * "resolvedLocationId", "selectedLandscapeId", "extra_landscape_selection_mode"): the categories
 * of its repositories with their cards (live landscapes, the chosen landscape first as
 * "Default (name)"; my landscapes; recent ones; the landscape server's showcase groups, which
 * come once loaded); a tap on an enabled card returns its id as "selectedLandscapeId".
 */
public class LandscapeOrganizerActivity extends AppCompatActivity {
    private final NativeLandscapeRepository nativeRepository = new NativeLandscapeRepository();
    private final ShowcaseViewItemRepository showcaseRepository = new ShowcaseViewItemRepository();
    private final List<LandscapeItem> items = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private List<CategoryViewItem> categories;
    private ArrayAdapter<String> adapter;
    private boolean userLandscapesLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(Localization.translate("Landscapes"));
        String selectedId = getIntent().getStringExtra("selectedLandscapeId");
        nativeRepository.setParams(new LandscapeParams(selectedId != null, selectedId, selectedId));
        Bundle extras = getIntent().getExtras();
        AuthorLandscapeRepository.INSTANCE.setContextProvider(this::getApplicationContext);
        AuthorLandscapeRepository.INSTANCE.setOrganizerParams(OrganizerParams.Companion.fromBundle(extras != null ? extras : new Bundle()));
        ImportedLandscapeRepository.INSTANCE.setContextProvider(this::getApplicationContext);
        showcaseRepository.getItemsState().add((EventListener<LoadResult<List<CategoryViewItem>>>) state -> {
            if (state.isSuccess()) refresh();
        });
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onItemClick(items.get(position)));
        setContentView(list);
        refresh();
        loadUserLandscapes();
    }

    /** My landscapes and the recent ones are read from their folders on a worker. */
    private void loadUserLandscapes() {
        new RunnableTask<Void>() {
            @Override
            protected void doRun() {
                AuthorLandscapeRepository.INSTANCE.loadInfoAndViewItems();
                ImportedLandscapeRepository.INSTANCE.reloadLandscapes();
            }

            @Override
            protected void doFinish(TaskEvent e) {
                if (!isSuccess() || isDestroyed()) return;
                userLandscapesLoaded = true;
                refresh();
            }
        }.start();
    }

    /** Builds the categories from the repositories and lists their cards. */
    private void refresh() {
        categories = nativeRepository.process(new ArrayList<>());
        AuthorLandscapeRepository.INSTANCE.process(categories);
        ImportedLandscapeRepository.INSTANCE.process(categories);
        if (userLandscapesLoaded) {
            for (CategoryViewItem category : categories) {
                if ("author".equals(category.id) && !category.isPermissionRequired) {
                    AuthorLandscapeRepository.INSTANCE.applyCategoryState(category);
                } else if ("recent".equals(category.id)) {
                    category.items = new ArrayList<>(ImportedLandscapeRepository.INSTANCE.getRecentItemsList());
                }
            }
        }
        showcaseRepository.process(categories);
        items.clear();
        titles.clear();
        for (CategoryViewItem category : categories) {
            if (!category.isVisible || !category.showItems) continue;
            for (LandscapeItem item : category.items) {
                if (!item.visible || item.isPlaceholder) continue;
                items.add(item);
                titles.add(category.title + ": " + item.title);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        nativeRepository.release();
        showcaseRepository.dispose();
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
