/*
 * Builds the "native" category of a landscape list and keeps its selected entry up to date.
 * process appends a category whose items come from loadItems. loadItems first puts the current
 * landscape given by setParams at the top, when it is enabled and both id and uri are set, then
 * adds one item for each bundled native id that has info in the shared LandscapeInfoCollection. If
 * the current landscape's info is not in the collection yet, a change listener later fills in its
 * thumbnail and sends an update CategoryChange to itemsObservable subscribers. release detaches
 * that listener and every subscriber.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rs.lib.mp.Config;
import rs.lib.mp.ContextHolder;

import kotlin.Unit;

import yo.lib.model.repository.NativeLandscapeIds;

import rs.lib.mp.Log2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.EventListeners;
import rs.lib.mp.locale.Localization;

import yo.host.HostApp;
import yo.host.model.HostModelState;
import yo.host.model.premium.PremiumHelper;
import yo.host.ui.landscape.LandscapeParams;
import yo.host.ui.landscape.organizer.model.data.CategoryChange;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeItem;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.skyeraser.core.PhotoLandscapeHelper;

/**
 * Serves the 'native' CategoryViewItem built from the bundled landscape ids and LandscapeInfoCollection.
 */
public final class NativeLandscapeRepository implements LandscapeListProcessor {

    public static final Companion Companion = new Companion();

    /**
     * Set only by loadItems when the current landscape is placed on top, and read by
     * applyCollectionInfo to patch that item's thumbnail.
     */
    private LandscapeItem selectedItem;

    /**
     * These three fields are written only by setParams, and loadItems adds the top item only when
     * all three are set.
     */
    private boolean currentEnabled;
    private String currentId;
    private String currentUri;

    /**
     * One listener instance is kept so the same object that is added to the collection can later
     * be removed from it.
     */
    private final EventListener<Event> onChangeCallback;

    private final Context context;
    private final PhotoLandscapeHelper myPhotoLandscapeHelper;

    /**
     * Holds the list from the last load, so an update event can carry the selected item's position
     * in it.
     */
    private List<LandscapeItem> items;

    private EventDispatcher<CategoryChange> itemsObservable;

    /**
     * The context comes from ContextHolder, so it must already be set before this repository is
     * constructed.
     */
    public NativeLandscapeRepository() {
        // fills in the selected item's thumbnail once its info arrives in the collection
        this.onChangeCallback = EventListeners.create(event -> {
            applyCollectionInfo();
            return Unit.INSTANCE;
        });
        this.context = ContextHolder.getContext();
        this.myPhotoLandscapeHelper = new PhotoLandscapeHelper(this.context);
        this.items = new ArrayList<>();
        this.itemsObservable = new EventDispatcher<>();
    }

    public void release() {
        LandscapeInfoCollection.INSTANCE.getOnChange().removeEventListener(this.onChangeCallback);
        this.itemsObservable.removeAll();
    }

    public EventDispatcher<CategoryChange> getItemsObservable() {
        return itemsObservable;
    }

    private String resolveThumbnailUrl(LandscapeInfo info) {
        String resultUrl;
        String id = info.getId();
        if (id == null) {
            throw new IllegalStateException("Required value was null.");
        }
        if (LandscapeInfo.Companion.isNative(id)) {
            resultUrl = Companion.getAssetThumbnailUrl(id);
        } else {
            File externalFile = new File(this.myPhotoLandscapeHelper.getDirPath(3) + File.separator + Uri.parse(id).getLastPathSegment() + ".thumb_new2");
            resultUrl = "file://" + externalFile.getAbsolutePath();
            // An id starting with http replaces the file path computed above with the id followed
            // by "/thumb.jpg".
            if (id.startsWith("http") || id.startsWith("https")) {
                resultUrl = id + "/thumb.jpg";
            }
        }
        return resultUrl;
    }

    /**
     * Runs on each collection change. While there is no selected item, or its info has not arrived
     * yet, it returns early and the listener stays attached.
     */
    private void applyCollectionInfo() {
        LandscapeItem selectedItem = this.selectedItem;
        if (selectedItem == null) {
            return;
        }
        LandscapeInfoCollection collection = LandscapeInfoCollection.INSTANCE;
        if (!collection.has(selectedItem.id)) {
            return;
        }
        // The listener is removed as soon as the info is present, so the patch runs at most once
        // per registration.
        collection.getOnChange().removeEventListener(this.onChangeCallback);
        LandscapeInfo info = LandscapeInfoCollection.get(selectedItem.id);
        if (info == null) {
            return;
        }
        // A thumbnail already set by loadItems is never overwritten.
        if (selectedItem.thumbnailUrl == null) {
            selectedItem.thumbnailUrl = this.resolveThumbnailUrl(info);
            Log2.i("NativeLandscapeRepository", "handleCollectionInfoChange: info update for " + selectedItem.id);
            int index = this.items.indexOf(selectedItem);
            // The update event is sent only when the item is still found in the current list.
            if (index > -1) {
                this.itemsObservable.dispatchEvent(CategoryChange.Companion.update(index, selectedItem));
            }
        }
    }

    private List<LandscapeItem> loadItems() {
        String logTag = "NativeLandscapeRepository";

        Log2.i(logTag, "loadItems: started");
        long startTime = System.currentTimeMillis();
        String[] ids = NativeLandscapeIds.IDS;
        // Capacity is the native count plus one slot for the current landscape.
        List<String> nativeIds = Arrays.asList(Arrays.copyOf(ids, ids.length));
        List<LandscapeItem> items = new ArrayList<>(nativeIds.size() + 1);
        String currentId = this.currentId;
        if (currentId != null && currentUri != null && currentEnabled) {
            // there is currently selected landscape
            // we always add on top of the list regardless of where it is in the list of native
            String landscapeId = HostApp.getInstance().getLandscapes().resolveId(currentId);
            LandscapeInfoCollection collection = LandscapeInfoCollection.INSTANCE;
            LandscapeInfo info = LandscapeInfoCollection.get(landscapeId);
            String name;
            // With a manifest the title is the localized "Default" followed by the localized
            // manifest name in parentheses, otherwise just "Default".
            if (info != null && info.hasManifest) {
                String manifestName = info.getManifest().getName();
                if (manifestName == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                String localizedDefault = Localization.getString("Default");
                name = new StringBuilder().append(localizedDefault).append(" (").append(Localization.getString(manifestName)).append(")").toString();
            } else {
                name = Localization.getString("Default");
            }
            LandscapeItem item = new LandscapeItem("native", landscapeId);
            item.info = info;
            item.title = name;
            item.enabled = true;
            item.visible = true;
            if (info != null) {
                item.thumbnailUrl = this.resolveThumbnailUrl(info);
            }
            else {
                // info is not in the collection yet, the thumbnail is resolved on its change
                collection.getOnChange().addEventListener(this.onChangeCallback);
            }
            // The item counts as remote only when its id is neither local nor a content url.
            item.setRemote(!LandscapeInfo.Companion.isLocal(landscapeId) && !LandscapeInfo.Companion.isContentUrl(landscapeId));
            items.add(item);
            selectedItem = item;
        }
        // Native ids without info in the collection are skipped. A native landscape that is also
        // current appears twice: once on top and once in its usual place.
        for (String id : nativeIds) {
            LandscapeInfo info = LandscapeInfoCollection.get(id);
            if (info == null) {
                continue;
            }
            String manifestName = info.getManifest().getName();
            if (manifestName == null) {
                throw new IllegalStateException("Required value was null.");
            }
            String title = Localization.getString(manifestName);
            String infoId = info.getId();
            if (infoId == null) {
                throw new IllegalStateException("Required value was null.");
            }
            LandscapeItem item = new LandscapeItem("native", infoId);
            item.info = info;
            item.title = title;
            item.thumbnailUrl = this.resolveThumbnailUrl(info);
            item.enabled = true;
            // The "changed" result is ignored here, because the item is new.
            Companion.updateTrialFlags(item);
            // a premium landscape without the licence and its trial days is locked: a click on it
            // offers the full version
            item.premium = item.trialExpired;
            // In debug builds expired items stay enabled, although they are still marked premium.
            if (item.trialExpired & !Config.isDebug) {
                item.enabled = false;
            }

            items.add(item);
        }
        Log2.i(
            logTag,
            "loadItems: finished in " + (System.currentTimeMillis() - startTime) + " ms"
        );
        this.items = items;
        return items;
    }

    /**
     * The category is appended to the caller's list, and that same list is returned.
     */
    @Override
    public List<CategoryViewItem> process(List<CategoryViewItem> list) {
        String name = Localization.getString("Live landscapes");
        CategoryViewItem category = new CategoryViewItem("native", name);
        category.items = loadItems();
        list.add(category);
        return list;
    }

    /**
     * This only stores values, and they take effect at the next process call.
     */
    public void setParams(LandscapeParams params) {
        this.currentEnabled = params.enabled;
        this.currentId = params.id;
        this.currentUri = params.uri;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Takes the part after the first dot, so "a.beach" gives ".../thumb/beach.jpg". An id
         * without a dot gives indexOf -1, so the start is 0 and the whole id is used.
         */
        public String getAssetThumbnailUrl(String landscapeId) {
            String name = landscapeId.substring(landscapeId.indexOf(".") + 1, landscapeId.length());
            return "file:///android_asset/landscape/thumb/" + name + ".jpg";
        }

        /**
         * Trials apply only when premium is enabled, the landscape is premium, and it is either
         * not native or native landscapes are not allowed. A non-zero day counter means active and
         * zero means expired. On desktop both flags are stored as false. The return value is true
         * when either computed value, before that desktop masking, differs from the flag stored
         * before.
         */
        public boolean updateTrialFlags(LandscapeItem viewItem) {
            boolean trialChanged = false;
            LandscapeInfo info = viewItem.info;
            if (info == null) {
                throw new IllegalStateException("Required value was null.");
            }
            boolean isDesktop = PremiumHelper.isDesktop();

            HostModelState state = HostApp.getInstance().getModel().getState();
            boolean applicable = state.isPremiumEnabled() && info.isPremium() && (!info.isNative() || !state.isNativeAllowed());
            boolean isTrialActive = applicable && info.getTrialDaysCounter() != 0;
            if (viewItem.trialActive != isTrialActive) {
                trialChanged = true;
            }
            viewItem.trialActive = isTrialActive && !isDesktop;
            boolean isTrialExpired = applicable && info.getTrialDaysCounter() == 0;
            if (isTrialExpired != viewItem.trialExpired) {
                trialChanged = true;
            }
            viewItem.trialExpired = isTrialExpired && !isDesktop;
            return trialChanged;
        }
    }
}
