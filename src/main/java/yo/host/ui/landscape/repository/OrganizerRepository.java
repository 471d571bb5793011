/*
 * Assembles the organizer's category list and keeps it current. The constructor subscribes to the
 * native, author and imported repositories and to the showcase state; start sets params and runs
 * load, which publishes at once and reads the author and recent folders in a worker task. publish
 * rebuilds the whole list from the repositories each time, carries expanded and horizontal over by
 * category id, and posts the list to categoriesLive. Refresh notices for single categories go to
 * categoryUpdateLive and card changes to onItemChanged. load and reloadCategory assert the main
 * thread; dispose unhooks the listeners and stops later read finishes from publishing.
 */
package yo.host.ui.landscape.repository;

import android.net.Uri;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rs.lib.mp.ContextHolder;
import rs.lib.mp.Log2;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.EventListeners;
import rs.lib.mp.locale.Localization;
import rs.lib.mp.task.RunnableTask;
import rs.lib.mp.thread.ThreadController;
import yo.host.HostApp;
import yo.host.Landscapes;
import yo.host.ui.landscape.LandscapeParams;
import yo.host.ui.landscape.OrganizerParams;
import yo.host.ui.landscape.organizer.model.data.CategoryChange;
import yo.host.ui.landscape.organizer.model.data.CategoryState;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeItem;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeServer;

/**
 * The organizer's categories, in order: the live landscapes (the chosen one first), my
 * landscapes, the recent ones, the random landscape and the landscape server's showcase groups.
 * [load] shows them at once and reads my and the recent landscapes from their folders on a
 * worker; each category that changes afterwards is told through [getCategoryUpdateLive], each
 * card through [onItemChanged].
 */
public final class OrganizerRepository {
    private final NativeLandscapeRepository nativeRepository = new NativeLandscapeRepository();
    private final ShowcaseViewItemRepository showcaseRepository = new ShowcaseViewItemRepository();
    /**
     * Holds the latest full list, which every publish replaces whole.
     */
    private final MutableLiveData<List<CategoryViewItem>> categoriesLive = new MutableLiveData<>();
    private final MutableLiveData<CategoryState> categoryUpdateLive = new MutableLiveData<>();
    /**
     * The categories of the last publish by id, in list order; findItem, removeItems and the
     * updating flags look categories up here.
     */
    private final Map<String, CategoryViewItem> categoriesMap = new LinkedHashMap<>();
    public final EventDispatcher<CategoryChange> onItemChanged = new EventDispatcher<>();
    /** The same dispatcher as [onItemChanged]. */
    public final EventDispatcher<CategoryChange> onItemUpdated = onItemChanged;

    /**
     * Passes every card change from the source repositories on to onItemChanged unchanged; dispose
     * removes this same instance, so it must stay one object.
     */
    private final EventListener<CategoryChange> changeForwarder = EventListeners.create(change -> {
        onItemChanged.dispatch(change);
        return Unit.INSTANCE;
    });
    private final Function1<LoadResult<List<CategoryViewItem>>, Unit> showcaseListener = result -> {
        // Republishes when the showcase delivers its groups, but only after a first publish, so a
        // showcase result can't build the list before load has.
        if (result != null && result.isSuccess() && categoriesLive.getValue() != null) {
            publish();
        }
        return Unit.INSTANCE;
    };
    private OrganizerParams params;
    /**
     * The number of worker reads still running: it rises in loadUserLandscapes and falls in their
     * finish callback, even after dispose.
     */
    private int loadCount;
    /** The categories read since the last change was told. */
    private final Set<String> readIds = new LinkedHashSet<>();
    /**
     * The loaded flags stay true once a category has been read, so later publishes use the read
     * items; the pending flags mark reads still running.
     */
    private boolean authorLoaded;
    private boolean recentLoaded;
    private boolean authorPending;
    private boolean recentPending;
    private boolean disposed;

    public OrganizerRepository() {
        // Both singletons get the context provider before any read can need it.
        AuthorLandscapeRepository.INSTANCE.setContextProvider(ContextHolder::getContext);
        ImportedLandscapeRepository.INSTANCE.setContextProvider(ContextHolder::getContext);
        nativeRepository.getItemsObservable().add(changeForwarder);
        AuthorLandscapeRepository.INSTANCE.getLandscapeChanges().add(changeForwarder);
        ImportedLandscapeRepository.INSTANCE.getUpdates().add(changeForwarder);
        showcaseRepository.getItemsState().add(showcaseListener);
    }

    public void setParams(OrganizerParams params) {
        this.params = params;
        String id = params.getLandscapeId();
        // a location's organizer lists its landscape first, as "Default"
        nativeRepository.setParams(new LandscapeParams(params.forLocation && id != null, id, id));
        AuthorLandscapeRepository.INSTANCE.setOrganizerParams(params);
    }

    public void start(OrganizerParams params) {
        setParams(params);
        load();
    }

    /** Shows the categories now, then reads my and the recent landscapes on a worker. */
    public void load() {
        ThreadController.assertMainThread();
        // Without params the defaults come from an empty bundle, so load also works when start
        // wasn't called.
        if (params == null) {
            setParams(OrganizerParams.Companion.fromBundle(new Bundle()));
        }
        // the showcase starts loading from the landscape server when first asked for its groups
        loadUserLandscapes("author", "recent");
        // Runs after loadUserLandscapes has set the pending flags, so the first publish already
        // marks author and recent as updating even though the category map was still empty when
        // the read began.
        publish();
    }

    /** My or the recent landscapes are being read, or the showcase's groups are on their way. */
    public boolean isLoading() {
        return loadCount > 0 || showcaseRepository.getItemsState().get().isLoading();
    }

    /** Reads one category's cards again ("author" and "recent" from their folders). */
    public void reloadCategory(String categoryId) {
        ThreadController.assertMainThread();
        Log2.info("OrganizerRepository", "reloadCategory: " + categoryId);
        if ("author".equals(categoryId) || "recent".equals(categoryId)) {
            loadUserLandscapes(categoryId);
            return;
        }
        // Other categories have nothing to read from disk, so they are rebuilt and their refresh
        // is told right away.
        publish();
        CategoryState state = new CategoryState(categoryId);
        state.refresh = true;
        categoryUpdateLive.setValue(state);
    }

    private void loadUserLandscapes(String... categoryIds) {
        // The count rises before the task starts, so isLoading turns true at once.
        loadCount++;
        for (String id : categoryIds) {
            // Marks the categories now on screen as updating until the next publish replaces them.
            CategoryViewItem category = categoriesMap.get(id);
            if (category != null) {
                category.isUpdating = true;
            }
        }
        final boolean author = contains(categoryIds, "author");
        final boolean recent = contains(categoryIds, "recent");
        if (author) {
            // once the user has granted a storage folder, my landscapes are kept there (the
            // migration moves them in), so they are read from it
            AuthorLandscapeRepository.INSTANCE.setCustomLandscapesEnabled(
                    HostApp.getInstance().getModel().getLandscapeManager().hasStorageAccess());
        }
        // Or-ing keeps a flag set by an earlier read that is still running; a recent-only reload
        // doesn't clear a running author read.
        authorPending |= author;
        recentPending |= recent;
        RunnableTask<Void> task = new RunnableTask<Void>() {
            @Override
            protected void doRun() {
                // Both reads run one after the other in the same task, author first.
                if (author) {
                    AuthorLandscapeRepository.INSTANCE.loadInfoAndViewItems();
                }
                if (recent) {
                    ImportedLandscapeRepository.INSTANCE.reloadLandscapes();
                }
            }
        };
        task.onFinishCallback = e -> {
            // The count drops before the disposed check, so it stays balanced after dispose too.
            loadCount--;
            if (disposed) {
                return;
            }
            authorLoaded |= author;
            recentLoaded |= recent;
            // Only this read's flags are cleared: an author read that finishes leaves
            // recentPending set by a recent read still running.
            authorPending &= !author;
            recentPending &= !recent;
            Collections.addAll(readIds, categoryIds);
            // categories read at once are told once all are read (a restore reads both and takes
            // the first change as its end)
            if (loadCount > 0) {
                return;
            }
            publish();
            // After the single publish, each read category gets its own refresh notice; the set
            // folds repeats, so two author reloads tell author once.
            for (String id : readIds) {
                CategoryState state = new CategoryState(id);
                state.refresh = true;
                categoryUpdateLive.setValue(state);
            }
            readIds.clear();
        };
        task.start();
    }

    private static boolean contains(String[] ids, String id) {
        for (String s : ids) {
            if (s.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** Builds the categories from the repositories and hands them out. */
    private void publish() {
        List<CategoryViewItem> list = new ArrayList<>();
        // Order is the display order: native first, then author, imported, random and the showcase
        // groups.
        nativeRepository.process(list);
        AuthorLandscapeRepository.INSTANCE.process(list);
        // The last element after the author repository's process is taken as its category, and the
        // same holds for the imported one below.
        CategoryViewItem author = list.get(list.size() - 1);
        // my landscapes need the storage permission before they are listed
        if (authorLoaded && !author.isPermissionRequired) {
            AuthorLandscapeRepository.INSTANCE.applyCategoryState(author);
        }
        // The flag is set again on every publish because each build creates new category objects.
        author.isUpdating = authorPending;
        ImportedLandscapeRepository.INSTANCE.process(list);
        CategoryViewItem recent = list.get(list.size() - 1);
        if (recentLoaded) {
            // A copy, so later edits to the category's items don't touch the repository's list;
            // before the first read finishes, the category keeps whatever items process gave it.
            recent.items = new ArrayList<>(ImportedLandscapeRepository.INSTANCE.getRecentItemsList());
        }
        recent.isUpdating = recentPending;
        // the user's own and imported landscapes can be selected to delete them
        for (LandscapeItem item : author.items) {
            // Author cards are selectable only when deletable, while every recent card is
            // selectable.
            item.isSelectable = item.isDeletable;
        }
        for (LandscapeItem item : recent.items) {
            item.isSelectable = true;
        }
        // today's random landscape, chosen as "#random" (the landscape switches daily)
        CategoryViewItem random = new CategoryViewItem("random", Localization.get("Random landscape"));
        LandscapeItem randomItem = getRandomItem();
        // The card keeps today's landscape for its info and thumbnail, but its id becomes the
        // random id, so choosing it picks the daily switch rather than today's landscape.
        randomItem.id = Landscapes.RANDOM_ID;
        random.items.add(randomItem);
        list.add(random);
        showcaseRepository.process(list);
        // The old map is copied first because it is about to be rebuilt; a category seen before
        // keeps its expanded and horizontal state, and a new one keeps its defaults.
        Map<String, CategoryViewItem> previous = new LinkedHashMap<>(categoriesMap);
        categoriesMap.clear();
        for (CategoryViewItem category : list) {
            CategoryViewItem old = previous.get(category.id);
            if (old != null) {
                category.expanded = old.expanded;
                category.horizontal = old.horizontal;
            }
            categoriesMap.put(category.id, category);
        }
        // setValue has to run on the main thread (a LiveData rule), which is why load and
        // reloadCategory assert that thread.
        categoriesLive.setValue(list);
    }

    public LiveData<List<CategoryViewItem>> getCategoriesLive() {
        return categoriesLive;
    }

    /**
     * The same LiveData as getCategoriesLive.
     */
    public LiveData<List<CategoryViewItem>> getCategories() {
        return categoriesLive;
    }

    public LiveData<CategoryState> getCategoryUpdateLive() {
        return categoryUpdateLive;
    }

    /**
     * The same LiveData as getCategoryUpdateLive.
     */
    public LiveData<CategoryState> getCategoryState() {
        return categoryUpdateLive;
    }

    public Map<String, CategoryViewItem> getCategoriesMap() {
        return categoriesMap;
    }

    public CategoryViewItem getCategory(String categoryId) {
        return categoriesMap.get(categoryId);
    }

    public ShowcaseViewItemRepository getShowcaseRepository() {
        return showcaseRepository;
    }

    public LandscapeItem findItem(String categoryId, String landscapeId) {
        CategoryViewItem category = categoriesMap.get(categoryId);
        if (category == null) {
            return null;
        }
        for (LandscapeItem item : category.items) {
            // A card with a null id never matches.
            if (item.id != null && item.id.equals(landscapeId)) {
                return item;
            }
        }
        return null;
    }

    /** The first card of any category that [predicate] accepts. */
    public LandscapeItem findItemBy(String landscapeId, Function1<? super LandscapeItem, ?> predicate) {
        for (CategoryViewItem category : categoriesMap.values()) {
            for (LandscapeItem item : category.items) {
                // Categories are searched in list order, so the first match in display order wins;
                // any predicate result other than true, null included, is no match.
                if (Boolean.TRUE.equals(predicate.invoke(item))) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * The card of the random landscape: the landscape server's landscape that the random
     * landscape switch shows today, as a card of the "random" category.
     */
    public LandscapeItem getRandomItem() {
        // Landscapes resolves the random id to today's landscape id, and the thumbnail url is
        // built from that landscape's short server id.
        String id = HostApp.getInstance().getLandscapes().resolveId(Landscapes.RANDOM_ID);
        LandscapeItem random = new LandscapeItem("random", id);
        random.info = LandscapeInfoCollection.get(id);
        random.title = Localization.get("Random landscape");
        random.thumbnailUrl = LandscapeServer.getFileUrl(LandscapeServer.toShortId(id), "thumb.jpg");
        random.setRemote(true);
        return random;
    }

    /**
     * The file of a landscape kept as a file (a "file://" id), or the id itself of one kept as a
     * document of the storage folder (a "content://" id); null for any other.
     */
    public String getLandscapePath(String landscapeId) {
        if (LandscapeInfo.Companion.isContentUrl(landscapeId)) {
            return landscapeId;
        }
        Uri uri = Uri.parse(landscapeId);
        if (!"file".equals(uri.getScheme())) {
            return null;
        }
        return uri.getPath();
    }

    /** Takes removed cards out of their category and tells each removal. */
    public void removeItems(String categoryId, List<? extends LandscapeItem> items) {
        CategoryViewItem category = categoriesMap.get(categoryId);
        if (category == null) {
            return;
        }
        for (LandscapeItem item : items) {
            // Each index is taken after the earlier removals, so it matches the list at the moment
            // it is told: removing the cards at 1 and 2 tells 1 and then 1 again.
            int index = category.items.indexOf(item);
            if (index < 0) {
                continue;
            }
            category.items.remove(index);
            onItemChanged.dispatch(CategoryChange.Companion.removed(index, item));
        }
        // The refresh notice is posted even when none of the cards were found.
        CategoryState state = new CategoryState(categoryId);
        state.refresh = true;
        categoryUpdateLive.setValue(state);
    }

    public void clear() {
        dispose();
    }

    public void dispose() {
        // Set first, so a worker read that finishes later neither publishes nor changes the flags.
        disposed = true;
        nativeRepository.release();
        AuthorLandscapeRepository.INSTANCE.getLandscapeChanges().remove(changeForwarder);
        ImportedLandscapeRepository.INSTANCE.getUpdates().remove(changeForwarder);
        showcaseRepository.getItemsState().remove(showcaseListener);
        showcaseRepository.dispose();
        // Drops every listener of onItemChanged, so outside subscribers hear nothing more, through
        // onItemUpdated as well, since it is the same dispatcher.
        onItemChanged.removeAll();
        // After this, findItem and getCategory return null.
        categoriesMap.clear();
    }
}
