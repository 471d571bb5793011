/*
 * Opens the landscape organizer and its group screen as Robolectric activities over real files and
 * a local landscape server, then checks what each category holds. Landscape files are written as
 * zips into the app's storage folders, and server landscapes as plain folders under a temporary
 * root. Work runs in the background, so every check waits through waitFor, which pumps the main
 * looper. Each opened screen adds a loading probe to showcaseLoading, and the @After hook waits
 * until none of them, nor the shared showcase repository, is still loading.
 */
package yo.host.ui.landscape.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import rs.lib.mp.event.EventListener;
import yo.app.view.ads.BannerControllerTest;
import yo.host.HostApp;
import yo.host.model.HostModel;
import yo.host.startup.ShowcaseStore;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.landscape.LandscapeOrganizerTest;
import yo.host.ui.landscape.card.LandscapeCard;
import yo.host.ui.landscape.categoryitems.CategoryItemsActivity;
import yo.host.ui.landscape.organizer.model.ShowcaseState;
import yo.host.ui.landscape.organizer.model.data.CategoryChange;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeItem;
import yo.lib.gl.stage.landscape.LandscapeServer;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.landscape.api.showcase.model.GroupModel;
import yo.lib.model.repository.YoRepository;
import yo.skyeraser.core.PhotoLandscapeHelper;

/**
 * The organizer's categories as its activity builds them: my landscapes, the recent ones and the
 * landscape server's showcase groups.
 */
@RunWith(RobolectricTestRunner.class)
public class OrganizerCategoriesTest {
    /**
     * Serves as the landscape server's root in the showcase tests; each landscape is one
     * subfolder.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /** Whether each organizer or group screen the test opened still loads the showcase. */
    private final List<BooleanSupplier> showcaseLoading = new ArrayList<>();

    @After
    public void showcaseLoadsEnd() throws InterruptedException {
        // a screen renews the showcase once it shows it; a download that ended in the next test kept this
        // test's showcase and group states in that test's files (its first showcase then had old groups)
        LandscapeShowcaseRepository showcase = YoRepository.INSTANCE.getShowcaseRepository();
        // Idling once first lets any showcase reload that a screen has posted start, so the wait
        // below sees it as loading.
        ShadowLooper.idleMainLooper();
        waitFor(() -> !showcase.isShowcaseLoading() && showcaseLoading.stream().noneMatch(BooleanSupplier::getAsBoolean));
    }

    /**
     * Polls up to 3000 times with 10 ms sleeps (about 30 s), idling the main looper each round;
     * the final assert turns a timeout into a test failure rather than letting the test carry on.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Builds a minimal landscape archive: a zip whose only entry, landscape.ywlj, holds JSON with
     * the given name and a 64x48 size. The folder comes from PhotoLandscapeHelper for the given
     * storage kind and may not exist yet, hence mkdirs. The name is pasted into the JSON
     * unescaped, so it must not contain quotes.
     */
    private static File landscapeFile(int storage, String fileName, String name) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File folder = new File(new PhotoLandscapeHelper(context).getDirPath(storage));
        folder.mkdirs();
        File file = new File(folder, fileName);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("landscape.ywlj"));
            out.write(("{\"name\":\"" + name + "\",\"width\":64,\"height\":48}").getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private LandscapeOrganizerActivity openOrganizer() {
        // setup() takes the activity through create, start and resume; the probe added next treats
        // a missing showcase state as not loading.
        LandscapeOrganizerActivity organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, new Intent()).setup().get();
        showcaseLoading.add(() -> {
            ShowcaseState state = organizer.getFragment().getViewModel().getShowcaseLive().getValue();
            return state != null && state.isLoading();
        });
        return organizer;
    }

    /**
     * Linear search by category id; returns null when the category is not built yet, which several
     * wait conditions rely on.
     */
    private static CategoryViewItem category(LandscapeOrganizerActivity organizer, String id) {
        for (CategoryViewItem category : organizer.getCategories()) {
            if (id.equals(category.id)) return category;
        }
        return null;
    }

    @Test
    public void myLandscapesComeFromTheirFolderOnceStorageIsGranted() throws Exception {
        BannerControllerTest.startApp();
        File lake = landscapeFile(PhotoLandscapeHelper.STORAGE_MY, "lake.yla", "Lake");

        // without the storage permission the category asks for it and shows no cards
        CategoryViewItem mine = category(openOrganizer(), "author");
        // Without storage permission the "author" category asks for it and hides its items.
        assertTrue(mine.isPermissionRequired);
        assertFalse(mine.showItems);

        // Permissions are granted on the shadow application, and a second organizer is opened
        // because the first one was built without them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        LandscapeOrganizerActivity organizer = openOrganizer();
        // Items are filled asynchronously, so the test waits for the first card before reading it.
        waitFor(() -> !category(organizer, "author").items.isEmpty());
        LandscapeItem item = category(organizer, "author").items.get(0);
        assertEquals("file://" + lake.getAbsolutePath(), item.id);
        assertEquals("Lake", item.title);
        assertTrue(item.isEditable && item.isDeletable);
        assertTrue(AuthorLandscapeRepository.INSTANCE.isAuthorLandscape(item.id));

        // kept in the storage folder, my landscapes first need the storage wizard
        AuthorLandscapeRepository.INSTANCE.setCustomLandscapesEnabled(true);
        // The finally block switches custom landscapes off again, so the check below and later
        // tests see the default setting even if the assert fails.
        try {
            assertTrue(AuthorLandscapeRepository.INSTANCE.isStorageWizardRequired());
        } finally {
            AuthorLandscapeRepository.INSTANCE.setCustomLandscapesEnabled(false);
        }
        assertFalse(AuthorLandscapeRepository.INSTANCE.isStorageWizardRequired());
    }

    @Test
    public void recentLandscapesComeFromTheImportedFolderAndADeleteRemovesTheCard() throws Exception {
        BannerControllerTest.startApp();
        // A file in the imported-files storage lands in the "recent" category instead of "author".
        File pond = landscapeFile(PhotoLandscapeHelper.STORAGE_IMPORTED_FILES, "pond.yla", "Pond");
        LandscapeOrganizerActivity organizer = openOrganizer();
        waitFor(() -> !category(organizer, "recent").items.isEmpty());
        LandscapeItem item = category(organizer, "recent").items.get(0);
        assertEquals("Pond", item.title);
        assertTrue(item.isImported);
        assertTrue(ImportedLandscapeRepository.INSTANCE.isImported(item.id));

        List<CategoryChange> changes = new ArrayList<>();
        List<Boolean> results = new ArrayList<>();
        // Subscribing before the delete ensures the change event is not missed.
        ImportedLandscapeRepository.INSTANCE.getUpdates().add((EventListener<CategoryChange>) changes::add);
        // From Java, the Kotlin callback has to return Unit.INSTANCE explicitly.
        ImportedLandscapeRepository.INSTANCE.deleteLandscapeAsync(item, deleted -> {
            results.add(deleted);
            return kotlin.Unit.INSTANCE;
        });
        waitFor(() -> !results.isEmpty());
        assertTrue(results.get(0));
        assertFalse(pond.exists());
        // Exactly one change event is sent, and the recent list ends up empty.
        assertEquals(1, changes.size());
        assertTrue("the card is removed, not updated", changes.get(0).isRemoved);
        assertTrue(ImportedLandscapeRepository.INSTANCE.getRecentItemsList().isEmpty());
    }

    /**
     * Lays out one server landscape: landscape.ywlj with the name and a single view whose id is
     * "night", a "group" file naming its group, and an empty "premium" file only for premium ones.
     */
    private void serverLandscape(String folder, String name, String group, boolean premium) throws Exception {
        File landscape = new File(dir.getRoot(), folder);
        landscape.mkdirs();
        Files.write(new File(landscape, "landscape.ywlj").toPath(),
                ("{\"name\":\"" + name + "\",\"views\":[{\"id\":\"night\"}]}").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(landscape, "group").toPath(), group.getBytes(StandardCharsets.UTF_8));
        if (premium) Files.write(new File(landscape, "premium").toPath(), new byte[0]);
    }

    @Test
    public void showcaseGroupsComeFromTheLandscapeServerWithPremiumAndBannerRules() throws Exception {
        // The server root must be set before the app starts, so the showcase is read from these
        // folders.
        System.setProperty("landscape.server.dir", dir.getRoot().getPath());
        // Two premium landscapes share the "Sea" group, and one free landscape makes a second
        // group, "Fields".
        serverLandscape("harbour", "Harbour", "Sea", true);
        serverLandscape("lighthouse", "Lighthouse", "Sea", true);
        serverLandscape("meadow", "Meadow", "Fields", false);
        BannerControllerTest.startApp();
        // the free edition: premium marks and ad banners show
        HostApp.getInstance().getModel().getServerState().applyEdition(HostModel.AppEdition.FREE);

        LandscapeOrganizerActivity organizer = openOrganizer();
        // The banner category appears only after the showcase has loaded, so its presence marks
        // the end of the wait.
        waitFor(() -> category(organizer, "banner") != null);
        List<String> ids = new ArrayList<>();
        // Categories without a title, such as the banner, are listed by their id.
        for (CategoryViewItem c : organizer.getCategories()) ids.add(c.title.isEmpty() ? c.id : c.title);
        // The sublist starts at "Sea", so the my and recent categories in front of it do not
        // matter.
        assertEquals("one banner after the first group", "[Sea, banner, Fields]",
                ids.subList(ids.indexOf("Sea"), ids.size()).toString());
        CategoryViewItem sea = organizer.getCategories().get(ids.indexOf("Sea"));
        assertTrue(sea.premium);
        LandscapeItem harbour = sea.items.get(0);
        assertEquals(LandscapeServer.getLandscapeUrl("harbour"), harbour.id);
        assertEquals(LandscapeServer.getLandscapeUrl("harbour") + "/thumb.jpg", harbour.thumbnailUrl);
        assertTrue(harbour.hasNightView);
        // Both Sea landscapes carry the premium file, yet only the second card is marked premium.
        assertFalse("the first of a group is free", harbour.premium);
        assertTrue(sea.items.get(1).premium);
        // the group's own screen, opened while the showcase is renewed, fills once it is loaded
        LandscapeShowcaseRepository showcase = YoRepository.INSTANCE.getShowcaseRepository();
        showcase.requestLoadShowcaseTask();
        // The group row's label is the group title followed by its item count.
        LandscapeOrganizerTest.clickRow(organizer, "Sea (2)");
        // Robolectric only records the started intent, so the group screen is built from it by
        // hand.
        CategoryItemsActivity group = Robolectric.buildActivity(CategoryItemsActivity.class,
                shadowOf(organizer).getNextStartedActivityForResult().intent).setup().get();
        OrganizerRepository groupRepository = group.getViewModel().getItemsRepository();
        // The group's repository joins the probes, so the @After hook also waits for its load.
        showcaseLoading.add(groupRepository::isLoading);
        waitFor(() -> !groupRepository.isLoading() && groupRepository.getCategory(sea.id) != null);
        assertEquals(2, group.getViewModel().getItemsState().getValue().size());
        // The group screen shows the same items that its repository holds for the Sea category.
        assertEquals(groupRepository.getCategory(sea.id).items, group.getViewModel().getItemsState().getValue());
        // the kept showcase (which the daily version check renews) is the landscape server's
        assertTrue(ShowcaseStore.INSTANCE.getUrl().startsWith(LandscapeServer.getBaseUrl()));
        assertNotNull(ShowcaseStore.INSTANCE.readVersion());

        // a group that appears later is new and comes first (once the renewal above has ended, or the next request joins it)
        waitFor(() -> !showcase.isShowcaseLoading());
        // The nanoTime suffix gives a group name never seen before, so no stored group state can
        // mark it as already seen.
        serverLandscape("ridge", "Ridge", "Hills " + System.nanoTime(), false);
        List<Object> loads = new ArrayList<>();
        // The listener is added before the request so the finish event cannot be missed.
        showcase.onShowcaseLoadFinished.add((EventListener<Object>) loads::add);
        showcase.requestLoadShowcaseTask();
        waitFor(() -> !loads.isEmpty());
        // A fresh repository reads the showcase that has just loaded; loadMore fetches its first
        // page.
        ShowcaseViewItemRepository repository = new ShowcaseViewItemRepository();
        repository.loadMore();
        waitFor(() -> repository.getItemsState().get().isSuccess());
        CategoryViewItem first = repository.getItemsState().get().getData().get(0);
        assertTrue(first.title.startsWith("Hills"));
        assertTrue(first.isNew);
        GroupModel hills = null;
        // Group models are matched by their id as a string, since view items keep their id as a
        // string.
        for (GroupModel g : showcase.getShowcaseModel().getGroups()) {
            if (String.valueOf(g.getGroupId()).equals(first.id)) hills = g;
        }
        assertNotNull(hills);
        // Saving the group's state marks its model as notified.
        repository.saveGroupState(first);
        assertTrue(hills.getLocalModel().isNotified);
        repository.dispose();
        // Disposing the repository clears the data it held.
        assertNull(repository.getItemsState().get().getData());
    }

    @Test
    public void aLockedPremiumLandscapeOffersTheFullVersionByItsTitleFromItsRowAndItsGroupsScreenAndIsNotChosen() throws Exception {
        System.setProperty("landscape.server.dir", dir.getRoot().getPath());
        // Cove is free and Reef is premium, and Reef is second in the group, so its card is
        // locked.
        serverLandscape("cove", "Cove", "Bays", false);
        serverLandscape("reef", "Reef", "Bays", true);
        BannerControllerTest.startApp();
        LandscapeOrganizerActivity organizer = openOrganizer();
        waitFor(() -> organizer.getCategories().stream().anyMatch(c -> "Bays".equals(c.title)));
        // not downloaded yet, the landscape is named by its card
        String offer = "\"Reef\" landscape is a part of Full Version.";
        // Each landscape row is labelled as the group title, a colon, then the landscape's title.
        LandscapeOrganizerTest.clickRow(organizer, "Bays: Reef");
        AlertDialog fromRow = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(offer, shadowOf(fromRow).getMessage().toString());

        LandscapeOrganizerTest.clickRow(organizer, "Bays (2)");
        ShadowActivity.IntentForResult groupRequest = shadowOf(organizer).getNextStartedActivityForResult();
        CategoryItemsActivity group = Robolectric.buildActivity(CategoryItemsActivity.class, groupRequest.intent).setup().get();
        showcaseLoading.add(group.getViewModel().getItemsRepository()::isLoading);
        waitFor(() -> group.getViewModel().getItemsState().getValue().size() == 2);
        LandscapeItem reef = group.getViewModel().getItemsState().getValue().get(1);
        assertTrue(reef.premium);
        // The group screen's content holds the card list as its first child; position 1 is Reef.
        ListView cards = (ListView) ((ViewGroup) group.findViewById(android.R.id.content)).getChildAt(0);
        cards.performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult cardRequest = shadowOf(group).getNextStartedActivityForResult();
        // The card is built from its intent and selected; its result is then handed back to the
        // group, and the group's result to the organizer, in the order the screens were opened.
        LandscapeCard card = Robolectric.buildActivity(LandscapeCard.class, cardRequest.intent).setup().get();
        card.select();
        LandscapeOrganizerTest.answer(group, card, cardRequest);
        LandscapeOrganizerTest.answer(organizer, group, groupRequest);
        // Idling lets the organizer handle the result it has just received.
        ShadowLooper.idleMainLooper();

        // the billing stand-in answers unpaid: the full version is offered, and nothing is chosen
        assertFalse(HostApp.getInstance().getModel().getHostState().isUnlocked());
        AlertDialog fromGroup = ShadowAlertDialog.getLatestAlertDialog();
        // A second dialog was shown, not the one opened from the row.
        assertNotSame(fromRow, fromGroup);
        assertEquals("Unlock landscape", shadowOf(fromGroup).getTitle().toString());
        assertEquals(offer, shadowOf(fromGroup).getMessage().toString());
        // The organizer is still open, so no landscape was chosen.
        assertFalse(organizer.isFinishing());
    }
}
