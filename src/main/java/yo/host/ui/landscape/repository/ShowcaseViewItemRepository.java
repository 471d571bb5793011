/*
 * Builds the showcase list: groups and landscapes from the shared showcase model become
 * CategoryViewItem and LandscapeItem objects, which are sorted, given ad banner entries and
 * published through an observable load state. loadMore runs on the main thread and chooses a path
 * by repository state: wait for a running showcase load, prepare from the already loaded model, or
 * read the database first. Each path ends in a task whose worker step calls prepareResults and
 * whose finish step publishes the items. process appends the published items to a caller's list,
 * or starts loading while the state is still empty. A server-state listener rebuilds the list when
 * the license flag flips, because per-landscape premium flags depend on it.
 */
package yo.host.ui.landscape.repository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import rs.lib.mp.Log2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.EventListeners;
import rs.lib.mp.event.ObservableValue;
import rs.lib.mp.task.RunnableTask;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.util.StringUtils;

import app.config.Constants;
import yo.lib.gl.stage.landscape.LandscapeServer;
import yo.host.HostApp;
import yo.host.model.AppStore;
import yo.host.model.HostModelState;
import yo.host.model.PlatformInfo;
import yo.host.model.feature.FeatureFlags;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeItem;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.landscape.api.showcase.model.GroupModel;
import yo.lib.model.landscape.api.showcase.model.LocalGroupModel;
import yo.lib.model.landscape.api.showcase.model.ServerGroupModel;
import yo.lib.model.landscape.api.showcase.model.ShowcaseLandscapeModel;
import yo.lib.model.landscape.api.showcase.model.ShowcaseModel;
import yo.lib.model.repository.YoRepository;
import rs.lib.mp.thread.ThreadController;

public final class ShowcaseViewItemRepository implements LandscapeListProcessor {
    /**
     * Shared stateless factory; createGroupItem uses it for every landscape of a group.
     */
    public static final ItemFactory factory = new ItemFactory();
    private final EventListener<Object> licenseListener;
    /**
     * Cached license flag read by createGroupItem when it clears premium marks; onLicenseChange
     * compares against it so a reload happens only on a real change.
     */
    private boolean hasLicense;
    /**
     * Starts as an empty result, which makes the first process call trigger loadMore; loading,
     * success or error states are set by the load paths below.
     */
    private final ObservableValue<LoadResult<List<CategoryViewItem>>> itemsState;
    /**
     * Last list built by prepareResults; the prepare task's finish step publishes this reference
     * as the success data.
     */
    private List<CategoryViewItem> items;
    private int totalGroupCount;

    public static final class ItemFactory {
        private ItemFactory() {
        }

        /**
         * The category argument is the group id, so a landscape is marked featured under the same
         * group-id test that createGroupItem uses for the group itself. Items start unlocked and
         * non-premium; the caller sets premium and isNew afterwards.
         */
        public final LandscapeItem createLandscapeItem(String category, ShowcaseLandscapeModel landscapeModel) {
            Intrinsics.checkNotNullParameter(category, "category");
            Intrinsics.checkNotNullParameter(landscapeModel, "landscapeModel");
            String id = String.valueOf(landscapeModel.id);
            // The numeric model id is turned into a string and then into the landscape key, which
            // also serves as the lookup key into LandscapeInfoCollection.
            String landscapeKey = LandscapeServer.getLandscapeKey(id);
            LandscapeItem landscapeItem = new LandscapeItem(category, landscapeKey);
            landscapeItem.id = id;
            landscapeItem.title = landscapeModel.getName();
            landscapeItem.locked = false;
            landscapeItem.thumbnailUrl = LandscapeServer.getLandscapeThumbnail(id);
            landscapeItem.downloads = landscapeModel.getDownloads();
            landscapeItem.isFeatured = StringsKt.equals("13", category, true);
            landscapeItem.hasNightView = landscapeModel.hasView(yo.lib.gl.stage.landscape.LandscapeViewInfo.ID_NIGHT);
            return landscapeItem;
        }
    }

    /**
     * The license flag is read before the listener is registered, so the first server-state change
     * event is compared against the current value rather than a default false.
     */
    public ShowcaseViewItemRepository() {
        hasLicense = HostApp.getInstance().getModel().getServerState().hasLicense();
        this.licenseListener = EventListeners.<Object>create(new Function1<Object, Unit>() {
            public final void onChange(Object event) {
                ShowcaseViewItemRepository.this.onLicenseChange();
            }

            @Override
            public Unit invoke(Object obj) {
                onChange(obj);
                return Unit.INSTANCE;
            }
        });
        this.items = new ArrayList();
        this.itemsState = new ObservableValue<>(LoadResult.Companion.empty());
        HostApp.getInstance().getModel().getServerState().changed.add(this.licenseListener);
    }

    /**
     * Groups marked new sort ahead of the rest; within the same newness they keep their model
     * order by index. Example: A (index 0, not new) against B (index 3, new) skips the first
     * branch, fails the second test and returns 1, so B sorts before A.
     */
    private static final int compareItems(CategoryViewItem first, CategoryViewItem second) {
        Intrinsics.checkNotNullParameter(first, "first");
        Intrinsics.checkNotNullParameter(second, "second");
        if (first.isNew && !second.isNew) {
            return -1;
        }
        if (first.isNew || !second.isNew) {
            return first.index - second.index;
        }
        return 1;
    }

    /**
     * Works in place on the sorted list and returns the same list. When ads are not allowed, the
     * user is premium, the store is the excluded value or ads are disabled by constant, no banners
     * are added.
     */
    private List<CategoryViewItem> addAdBanners(List<CategoryViewItem> list) {
        HostModelState hostModelState = HostApp.getInstance().getModel().getServerState();
        if (!hostModelState.isAdsAllowed() || hostModelState.isPremium() || PlatformInfo.store == AppStore.HUAWEI || Constants.adsDisabled) {
            return list;
        }
        if (list.size() > 0) {
            // First banner goes after the first group, so a one-group list becomes group, banner.
            list.add(1, createBannerItem("YOUR_AD_UNIT_ID_1"));
        }
        // Checked after the first insert. Example: 3 groups become 4 entries, so a second banner
        // goes in at index 3, just before the last group; with 2 groups (3 entries) no second
        // banner is added.
        if (list.size() > 3) {
            list.add(list.size() - 1, createBannerItem("YOUR_AD_UNIT_ID_2"));
        }
        return list;
    }

    /**
     * Turns one group into a category item holding a LandscapeItem per server landscape, in server
     * order.
     */
    private CategoryViewItem createGroupItem(GroupModel groupModel) {
        String groupId = String.valueOf(groupModel.getGroupId());
        ServerGroupModel serverModel = groupModel.getServerModel();
        LocalGroupModel localModel = groupModel.getLocalModel();
        CategoryViewItem categoryViewItem = new CategoryViewItem(groupId, StringUtils.normalize(serverModel.name));
        categoryViewItem.isCategory = true;
        categoryViewItem.premium = serverModel.isPremium();
        long ageMs = System.currentTimeMillis() - localModel.getTimestamp();
        // 1209600000 ms = 14 days
        boolean isNew = ageMs < 1209600000 && localModel.isNew;
        categoryViewItem.isNew = isNew;
        if (isNew) {
            categoryViewItem.ageMs = ageMs;
        }
        List arrayList = new ArrayList();
        boolean isPremiumHidden = FeatureFlags.isPremiumHidden();
        int size = serverModel.landscapes.size() - 1;
        if (size >= 0) {
            int i = 0;
            while (true) {
                int next = i + 1;
                ShowcaseLandscapeModel landscapeModel = serverModel.landscapes.get(i);
                LandscapeItem item = factory.createLandscapeItem(groupId, landscapeModel);
                // A landscape's own premium value wins when present; when it is null the group's
                // premium flag is inherited.
                item.premium = (landscapeModel.isPremium() == null && categoryViewItem.premium) || (landscapeModel.isPremium() != null && landscapeModel.isPremium().booleanValue());
                // The first landscape of each group is never premium, and none is when premium is
                // hidden by feature flag or a license is held.
                if (i == 0 || isPremiumHidden || this.hasLicense) {
                    item.premium = false;
                }
                LandscapeInfo info = LandscapeInfoCollection.get(item.key);
                // Per-landscape newness is only computed inside groups that are not themselves
                // new, and needs stored info with a recent timestamp; the stored isNew value then
                // decides.
                boolean isRecent = !categoryViewItem.isNew && info != null && System.currentTimeMillis() - info.getTimestamp() < 1209600000;
                item.isNew = isRecent;
                if (isRecent && info != null) {
                    item.isNew = info.isNew();
                }
                arrayList.add(item);
                if (next > size) {
                    break;
                }
                i = next;
            }
        }
        categoryViewItem.items = arrayList;
        categoryViewItem.isFeatured = Intrinsics.areEqual(groupId, "13");
        return categoryViewItem;
    }

    private CategoryViewItem createBannerItem(String bannerId) {
        CategoryViewItem categoryViewItem = new CategoryViewItem("banner", "");
        categoryViewItem.bannerId = bannerId;
        return categoryViewItem;
    }

    /**
     * doRun executes on a worker thread (prepareResults asserts it), and doFinish publishes the
     * resulting items as a success state.
     */
    private Task createPrepareResultsTask() {
        return new RunnableTask() {
            @Override
            protected void doFinish(TaskEvent e) {
                Intrinsics.checkNotNullParameter(e, "e");
                Log2.info("ShowcaseViewItemRepository", "createPrepareResultsTask: finished. Item count " + ShowcaseViewItemRepository.this.items.size());
                ShowcaseViewItemRepository.this.getItemsState().set(LoadResult.Companion.success(ShowcaseViewItemRepository.this.items));
            }

            @Override
            public void doRun() {
                ShowcaseViewItemRepository.this.prepareResults();
            }
        };
    }

    /**
     * A change in the license flag alters premium marks, so the list is rebuilt through loadMore;
     * other server-state changes are ignored.
     */
    private void onLicenseChange() {
        Log2.info("ShowcaseViewItemRepository", "onLicenseChange");
        boolean hasLicense = HostApp.getInstance().getModel().getServerState().hasLicense();
        if (hasLicense != this.hasLicense) {
            this.hasLicense = hasLicense;
            loadMore();
        }
    }

    /**
     * Called when a showcase load ends. A loaded model resets the cached list and count, then
     * prepares fresh results; otherwise the state becomes an error with no cause.
     */
    private void handleUpdateTaskFinished() {
        boolean ok = YoRepository.INSTANCE.getShowcaseRepository().getShowcaseModel().isLoaded();
        Log2.info("ShowcaseViewItemRepository", "handleUpdateTaskFinished: ok=" + ok);
        if (ok) {
            this.items.clear();
            this.totalGroupCount = 0;
        }
        if (!ok) {
            this.itemsState.set(LoadResult.Companion.error(null));
        } else {
            createPrepareResultsTask().start();
        }
    }

    /**
     * Must run on a worker thread. Builds all group items, records each group's model position as
     * index before sorting so compareItems can keep model order, then adds banners and swaps in
     * the new list.
     */
    private void prepareResults() {
        ThreadController.assertWorkerThread();
        long startTime = System.currentTimeMillis();
        ShowcaseModel showcaseModel = YoRepository.INSTANCE.getShowcaseRepository().getShowcaseModel();
        List<CategoryViewItem> arrayList = new ArrayList<>(showcaseModel.getGroups().size());
        int size = showcaseModel.getGroups().size() - 1;
        if (size >= 0) {
            int i = 0;
            while (true) {
                int next = i + 1;
                CategoryViewItem item = createGroupItem(showcaseModel.getGroups().get(i));
                item.index = i;
                arrayList.add(item);
                if (next > size) {
                    break;
                }
                i = next;
            }
        }
        CollectionsKt.sortWith(arrayList, (from, to) -> compareItems(from, to));
        addAdBanners(arrayList);

        this.items = arrayList;
        this.totalGroupCount = showcaseModel.getServerModel().getTotalGroupCount();
        Log2.debug("ShowcaseViewItemRepository", "prepareResults: finished in " + (System.currentTimeMillis() - startTime) + " ms");
    }

    @Override // yo.host.ui.landscape.repository.LandscapeListProcessor
    public List<CategoryViewItem> process(List<CategoryViewItem> list) {
        Intrinsics.checkNotNullParameter(list, "list");
        LoadResult<List<CategoryViewItem>> loadResult = this.itemsState.get();
        if (loadResult.isSuccess()) {
            List<CategoryViewItem> data = loadResult.getData();
            if (data == null) {
                return list;
            }
            int size = data.size() - 1;
            if (size >= 0) {
                int i = 0;
                while (true) {
                    int next = i + 1;
                    list.add(data.get(i));
                    if (next > size) {
                        break;
                    }
                    i = next;
                }
            }
            // The banners came with the prepared items.
        } else if (loadResult.isEmpty()) {
            loadMore();
        }
        return list;
    }

    /**
     * Unregisters the license listener and resets the load state; loads already started keep their
     * own listeners.
     */
    public final void dispose() {
        HostApp.getInstance().getModel().getServerState().changed.remove(this.licenseListener);
        this.itemsState.reset();
    }

    public final ObservableValue<LoadResult<List<CategoryViewItem>>> getItemsState() {
        return this.itemsState;
    }

    /**
     * Main thread only. A call while the state is loading returns at once, so repeated requests do
     * not start parallel work.
     */
    public final void loadMore() {
        Log2.info("ShowcaseViewItemRepository", "loadMore:");
        ThreadController.assertMainThread();
        if (this.itemsState.get().isLoading()) {
            Log2.info("ShowcaseViewItemRepository", "loadMore: Already loading");
            return;
        }
        this.itemsState.set(LoadResult.Companion.loading());
        LandscapeShowcaseRepository showcaseRepository = YoRepository.INSTANCE.getShowcaseRepository();
        if (showcaseRepository == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // A running showcase load is joined instead of starting another; its finish triggers
        // handleUpdateTaskFinished.
        if (showcaseRepository.isShowcaseLoading()) {
            Log2.info("ShowcaseViewItemRepository", "loadMore: waiting for update task to finish");
            showcaseRepository.onShowcaseLoadFinished.addListener(new Function1<Task, Unit>() {
                @Override
                public Unit invoke(Task task) {
                    ShowcaseViewItemRepository.this.handleUpdateTaskFinished();
                    return Unit.INSTANCE;
                }
            });
        } else if (showcaseRepository.getShowcaseModel().isLoaded()) {
            Log2.info("ShowcaseViewItemRepository", "loadMore: preparing result from cache");
            Task createPrepareResultsTask = createPrepareResultsTask();
            createPrepareResultsTask.onFinishSignal.addOnce(EventListeners.create((Function1<Event, Unit>) event -> {
                showcaseRepository.requestLoadShowcaseTask();
                return Unit.INSTANCE;
            }));
            createPrepareResultsTask.start();
        } else {
            Log2.info("ShowcaseViewItemRepository", "loadMore: loading showcase from DB");
            // Nothing is in memory yet, so the database read runs first; its finish decides
            // whether cached data can be shown before the network load.
            showcaseRepository.readShowcaseDatabase();
            showcaseRepository.onReadShowcaseFinished.addListener((Function1<Task, Unit>) task -> {
                if (showcaseRepository.getShowcaseModel().isLoaded()) {
                    Log2.info("ShowcaseViewItemRepository", "loadMore: preparing result from cache");
                    Task prepareTask = createPrepareResultsTask();
                    prepareTask.onFinishSignal.addOnce(EventListeners.create((Function1<Event, Unit>) event1 -> {
                        showcaseRepository.requestLoadShowcaseTask();
                        showcaseRepository.onShowcaseLoadFinished.addListener((Function1<Task, Unit>) loadTask -> {
                            handleUpdateTaskFinished();
                            return Unit.INSTANCE;
                        });
                        return Unit.INSTANCE;
                    }));
                    prepareTask.start();
                } else {
                    Log2.info("ShowcaseViewItemRepository", "loadMore: waiting for update task to finish");
                    showcaseRepository.requestLoadShowcaseTask();
                    showcaseRepository.onShowcaseLoadFinished.addListener((Function1<Task, Unit>) loadTask -> {
                        handleUpdateTaskFinished();
                        return Unit.INSTANCE;
                    });
                }
                return Unit.INSTANCE;
            });
        }
    }

    /**
     * Main thread only. Copies the item's isNew flag into the matching group's local model, marks
     * it notified and writes it asynchronously. Ids that do not parse as integers, such as the
     * "banner" id of banner items, end in the NumberFormatException catch, and ids with no
     * matching group are skipped.
     */
    public final void saveGroupState(CategoryViewItem item) {
        Object found;
        Intrinsics.checkNotNullParameter(item, "item");
        ThreadController.assertMainThread();
        ShowcaseModel showcaseModel = YoRepository.INSTANCE.getShowcaseRepository().getShowcaseModel();
        try {
            int groupId = Integer.parseInt(item.id);
            Iterator it = showcaseModel.getGroups().iterator();
            while (true) {
                if (!it.hasNext()) {
                    found = null;
                    break;
                }
                Object next = it.next();
                if (((GroupModel) next).getGroupId() == groupId) {
                    found = next;
                    break;
                }
            }
            GroupModel groupModel = (GroupModel) found;
            if (groupModel == null) {
                return;
            }
            groupModel.getLocalModel().isNew = item.isNew;
            groupModel.getLocalModel().isNotified = true;
            YoRepository.INSTANCE.getShowcaseRepository().writeGroupAsync(groupModel);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
}
