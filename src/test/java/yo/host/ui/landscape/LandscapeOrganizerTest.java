/*
 * Robolectric tests of the landscape organizer and the screens it starts: cards, the category
 * list, the sky editor, purchase and storage prompts. Landscape files are built here as zips
 * holding a manifest, a photo and a mask. Two content providers stand in for a document picker and
 * for a user-granted folder. Results between screens are passed by hand with answer(), in the
 * order a user would produce them. waitFor pumps the main looper while worker threads read, write
 * or delete files. Tests that show a landscape on the main screen reset that screen in a finally
 * block.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.ListView;
import android.provider.OpenableColumns;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.eraser.SkyEraserActivity;
import app.eraser.choice.EditorPreviewFragment;
import app.eraser.choice.EraserChoiceFragment;
import app.eraser.choice.HorizonLevelFragment;
import app.eraser.choice.PhotoPreviewView;
import app.platform.IntentUtils;
import yo.activity.MainActivity;
import yo.activity.MainMenuTest;
import yo.activity.ShareControllerTest;
import yo.app.R;
import yo.app.view.ads.BannerControllerTest;
import yo.host.HostApp;
import yo.host.model.options.PreferenceStore;
import yo.host.ui.landscape.card.LandscapeCard;
import yo.host.ui.landscape.categoryitems.CategoryItemsActivity;
import yo.host.ui.landscape.controller.DragController;
import yo.host.ui.landscape.organizer.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.view.CategoryViewItem;
import yo.host.ui.landscape.view.LandscapeItem;
import yo.activity.subscription.SubscriptionActivity;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.SkyLandscape;
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView;
import yo.skyeraser.core.PhotoLandscapeHelper;

/** The organizer as the location properties screen opens it, through its view model. */
@RunWith(RobolectricTestRunner.class)
public class LandscapeOrganizerTest {

    /** Names of the files a document picker would hand out: content://organizer.test/<name>. */
    public static class PickedFiles extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every type is unknown; insert, update and delete change nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The system's documents provider for folders the user grants (content://organizer.documents/tree/<folder>):
     * each document's id is its path under [base]; it lists, reads, writes and makes documents.
     */
    public static class FolderDocuments extends PickedFiles {
        /**
         * Set by a test before the provider is used and shared by every instance; file() turns a
         * document id into a path under it, so id "Landscapes" is base/Landscapes.
         */
        static File base;

        private static File file(Uri uri) {
            return new File(base, DocumentsContract.getDocumentId(uri));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row for the document itself, or one per child when the uri ends in "/children";
            // each file listed is served first so the organizer can then open it.
            File[] files = {file(uri)};
            if (uri.getPath().endsWith("/children")) {
                files = files[0].listFiles();
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File f : files) {
                serve(uri, f);
                MatrixCursor.RowBuilder row = cursor.newRow();
                row.add(Document.COLUMN_DOCUMENT_ID, id(f));
                row.add(Document.COLUMN_DISPLAY_NAME, f.getName());
                row.add(Document.COLUMN_MIME_TYPE, getType(f));
                // Folders accept new documents and files accept writes; size and modification time
                // come from the disk.
                row.add(Document.COLUMN_FLAGS, f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
                row.add(Document.COLUMN_SIZE, f.length());
                row.add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
            }
            return cursor;
        }

        private static String id(File f) {
            // The id is the path relative to base, so base/Landscapes/my/cliff.yla has id
            // "Landscapes/my/cliff.yla".
            return base.toPath().relativize(f.toPath()).toString();
        }

        /** A document handed out is read and written through the resolver's streams (no file descriptors here). */
        private void serve(Uri tree, File f) {
            // Each open of the document uri gets a fresh stream on the file; FileNotFoundException
            // is rethrown unchecked because a supplier can't throw checked exceptions.
            Uri document = DocumentsContract.buildDocumentUriUsingTree(tree, id(f));
            ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
            resolver.registerInputStreamSupplier(document, () -> {
                try {
                    return new FileInputStream(f);
                } catch (java.io.FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
            resolver.registerOutputStreamSupplier(document, () -> {
                try {
                    return new FileOutputStream(f);
                } catch (java.io.FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
        }

        private static String getType(File f) {
            // Folders get the directory type and files a generic binary type; a path that doesn't
            // exist gets null.
            return f.isDirectory() ? Document.MIME_TYPE_DIR : f.isFile() ? "application/octet-stream" : null;
        }

        @Override
        public String getType(Uri uri) {
            return getType(file(uri));
        }

        /** DocumentsContract.createDocument: a file or folder in the parent document. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The parent uri comes in the extras under "uri" and the new name under the
            // display-name column.
            Uri parent = extras.getParcelable("uri");
            String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
            File f = new File(file(parent), name);
            try {
                // A folder mime type makes a directory, anything else an empty file. Any other
                // method, or a name that already exists, ends in UnsupportedOperationException.
                boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? f.mkdirs() : f.createNewFile();
                if (!"android:createDocument".equals(method) || !made) throw new UnsupportedOperationException(method + " " + f);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            serve(parent, f);
            Bundle out = new Bundle();
            // The new document's uri stays under the parent's tree, so it can be served and listed
            // like the others.
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, id(f)));
            return out;
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 3000 rounds of idling the main looper and sleeping 10 ms, about 30 s of real time;
        // the final assert turns a timeout into a failure.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static LandscapeOrganizerActivity open() {
        String home = HostApp.geti().getModel().getLandscapeModel().getResolvedHomeId();
        // The resolved home id serves as both location ids, with the sky landscape selected and
        // selection mode set.
        Intent intent = new Intent().putExtra("locationId", home).putExtra("resolvedLocationId", home)
                .putExtra("selectedLandscapeId", SkyLandscape.ID)
                .putExtra("extra_landscape_selection_mode", true);
        return Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup().get();
    }

    /** Clicks the item of the organizer's bar that has the title (it must be there and enabled). */
    private static void clickMenu(LandscapeOrganizerActivity organizer, String title) {
        // Idles first so a pending menu rebuild has run before the bar is read; the item must be
        // enabled and its action must report handled.
        ShadowLooper.idleMainLooper();
        Menu menu = shadowOf(organizer).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(item.getTitle().toString())) {
                assertTrue(title, item.isEnabled());
                assertTrue(menu.performIdentifierAction(item.getItemId(), 0));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no " + title + " in the organizer's bar");
    }

    /** Clicks the organizer's row that has the title. */
    public static void clickRow(LandscapeOrganizerActivity organizer, String title) {
        // The fragment's view is the ListView itself; clicking with a null view uses the position
        // as id.
        ListView rows = (ListView) organizer.getFragment().getView();
        int i = rowIndex(rows, title);
        assertTrue("no row " + title, i >= 0);
        rows.performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
    }

    private static LandscapeOrganizerViewModel model(LandscapeOrganizerActivity organizer) {
        return organizer.getFragment().getViewModel();
    }

    /** An app on the device that answers the intent. */
    private static void installApp(Intent intent) {
        // Registers a made-up activity under package "other.app" so the intent resolves and the
        // organizer offers that way.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "other.app";
        app.activityInfo.name = "Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    /** Opens the add card from the organizer's menu and picks one of its ways. */
    private static void add(LandscapeOrganizerActivity organizer, String way) {
        // Opens the add dialog and clicks every row equal to the given way; an unknown way clicks
        // nothing, and the following assertions then fail.
        clickMenu(organizer, "Add landscape");
        ListView ways = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < ways.getCount(); i++) {
            if (way.equals(ways.getItemAtPosition(i))) ways.performItemClick(null, i, i);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aPhotoTakenWithTheCameraGoesToTheSkyEditor() throws Exception {
        BannerControllerTest.startApp();
        installApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        ShareControllerTest.forgetFileProviderFolders();
        LandscapeOrganizerActivity organizer = open();

        add(organizer, "Camera");
        ShadowActivity.IntentForResult shot = shadowOf(organizer).getNextStartedActivityForResult();
        // The camera answers OK with no data, the photo being at the output uri it was given; the
        // organizer then opens the sky editor on that uri, marked as from the camera.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri photo = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(organizer).receiveResult(shot.intent, Activity.RESULT_OK, null);
        Intent editor = shadowOf(organizer).getNextStartedActivityForResult().intent;
        assertEquals(DragController.EDITOR_CLASS, editor.getComponent().getClassName());
        assertEquals(photo, editor.getData());
        assertTrue(editor.getBooleanExtra("fromCamera", false));
    }

    /** Hands a started screen's result back to the one that started it. */
    public static void answer(Activity from, Activity to, ShadowActivity.IntentForResult request) {
        // The started screen must already hold its result; its code and intent reach the starter
        // as if that screen had finished.
        shadowOf(from).receiveResult(request.intent, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    @Test
    public void theBarAddsALandscapeAndOpensTheChosenOnesCardWhoseSelectChoosesIt() throws Exception {
        BannerControllerTest.startApp();
        LandscapeOrganizerActivity organizer = open();
        // the chosen landscape is the organizer's selected one (its cover and menu)
        assertEquals(SkyLandscape.ID, model(organizer).selectedItem.get().id);
        // The tutorial is a plain view intent on a web page.
        add(organizer, "How to make a photo landscape");
        Intent tutorial = shadowOf(organizer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tutorial.getAction());
        assertTrue(tutorial.getDataString().contains("/tutorial/create_photo_landscape/"));
        // The first item of the first category is captured before Open, and its id is the one the
        // organizer must return.
        LandscapeItem live = organizer.getCategories().get(0).items.get(0);
        clickMenu(organizer, "Open");

        ShadowActivity.IntentForResult request = shadowOf(organizer).getNextStartedActivityForResult();
        assertEquals(LandscapeCard.class.getName(), request.intent.getComponent().getClassName());
        // The card is built from the organizer's request; after select() its result, handed back,
        // finishes the organizer with RESULT_OK and the captured id as selectedLandscapeId.
        LandscapeCard card = Robolectric.buildActivity(LandscapeCard.class, request.intent).setup().get();
        card.select();
        answer(organizer, card, request);
        assertTrue(organizer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(organizer).getResultCode());
        assertEquals(live.id, shadowOf(organizer).getResultIntent().getStringExtra("selectedLandscapeId"));
    }

    private static File landscapeFile(int storage, String name) throws Exception {
        // The same landscape file with no further manifest fields.
        return landscapeFile(storage, name, "");
    }

    /**
     * A landscape file of the user's, its manifest's further fields given as JSON (",\"key\":value"),
     * with its photo (sky over land) and sky mask.
     */
    private static File landscapeFile(int storage, String name, String fields) throws Exception {
        // The folder comes from the helper for that storage; the name is lowercased, so "Cliff"
        // becomes cliff.yla.
        File folder = new File(new PhotoLandscapeHelper(RuntimeEnvironment.getApplication()).getDirPath(storage));
        folder.mkdirs();
        File file = new File(folder, name.toLowerCase() + ".yla");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("landscape.ywlj"));
            // The fields go just before the closing brace: name "Lake" with ",\"wantSky\":false"
            // gives {"name":"Lake","width":64,"height":48,"wantSky":false}.
            out.write(("{\"name\":\"" + name + "\",\"width\":64,\"height\":48" + fields + "}").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("photo.jpg"));
            image(Color.BLUE, Color.GREEN).compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.putNextEntry(new ZipEntry("mask.png"));
            // The mask is black over the sky band and transparent over the land.
            image(Color.BLACK, Color.TRANSPARENT).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** 64 x 48 pixels: the sky's colour over the land's. */
    private static Bitmap image(int sky, int land) {
        Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        // The land colour fills all 48 rows, then only rows 0 to 19 are painted with the sky
        // colour, so a pixel such as (32, 4) is sky and (32, 30) is land.
        canvas.drawColor(land);
        canvas.clipRect(0, 0, 64, 20);
        canvas.drawColor(sky);
        return image;
    }

    @Test
    public void mySelectedLandscapeIsEditedFromTheMenu() throws Exception {
        BannerControllerTest.startApp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        String cliff = Uri.fromFile(landscapeFile(PhotoLandscapeHelper.STORAGE_MY, "Cliff")).toString();
        Intent intent = new Intent().putExtra("selectedLandscapeId", cliff);
        LandscapeOrganizerActivity organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup().get();
        // once my landscapes are read, the selected one offers editing
        waitFor(() -> shadowOf(organizer).getOptionsMenu() != null && shadowOf(organizer).getOptionsMenu().findItem(65536) != null);
        assertEquals(cliff, model(organizer).selectedItem.get().id);
        clickMenu(organizer, "Edit");
        Intent editor = shadowOf(organizer).getNextStartedActivityForResult().intent;
        assertEquals(DragController.EDITOR_CLASS, editor.getComponent().getClassName());
        assertEquals(cliff, editor.getStringExtra("landscapeId"));
    }

    @Test
    public void cuttingTheSkyOfMyAutoMaskedLandscapeOpensItsEditorWithTheChoiceTool() throws Exception {
        BannerControllerTest.startApp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Marks the manifest as auto-masked, after which the organizer offers "Cut the sky
        // yourself".
        String lake = Uri.fromFile(landscapeFile(PhotoLandscapeHelper.STORAGE_MY, "Lake", ",\"wasSkyAutoMasked\":true")).toString();
        Intent intent = new Intent().putExtra("selectedLandscapeId", lake);
        LandscapeOrganizerActivity organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup().get();
        waitFor(() -> shadowOf(organizer).getOptionsMenu() != null && shadowOf(organizer).getOptionsMenu().findItem(268435456) != null);
        // the first thing the user does
        clickMenu(organizer, "Cut the sky yourself");
        Intent editor = shadowOf(organizer).getNextStartedActivityForResult().intent;
        assertEquals(DragController.EDITOR_CLASS, editor.getComponent().getClassName());
        assertEquals(lake, editor.getStringExtra("landscapeId"));
        // The editor is told to open on the "choice" tool.
        assertEquals("choice", editor.getStringExtra("tool"));
    }

    @Test
    public void theFirstBackHidesTheHintToMakeALandscapeAndTheNextLeaves() throws Exception {
        MainActivity main = BannerControllerTest.startApp();
        MainMenuTest.clickRow(main, "Landscapes");
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The organizer is built from the exact request the main menu started.
        LandscapeOrganizerActivity organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, request.intent).setup().get();
        ListView rows = (ListView) organizer.getFragment().getView();
        String hint = "Make a landscape from your own photo.";
        assertEquals(hint, rows.getItemAtPosition(0));

        // The first Back removes the hint row and keeps the organizer open; the second one
        // finishes it.
        organizer.onBackPressed();
        assertFalse(organizer.isFinishing());
        assertTrue(rowIndex(rows, hint) < 0);
        organizer.onBackPressed();
        assertTrue(organizer.isFinishing());
    }

    @Test
    public void theLockedOceanOffersTheFullVersionWhoseButtonOpensThePurchaseScreen() throws Exception {
        BannerControllerTest.startApp();
        LandscapeInfo ocean = LandscapeInfoCollection.get("com.yowindow.ocean");
        // A trial counter of zero leaves the ocean locked, so clicking its row offers the unlock
        // dialog instead of choosing it.
        ocean.setTrialDaysCounter(0);
        LandscapeOrganizerActivity organizer = open();

        // the free app without a trial: the ocean isn't chosen, the full version is offered
        clickRow(organizer, "Live landscapes: Ocean");
        assertFalse(organizer.isFinishing());
        android.app.AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unlock landscape", shadowOf(offer).getTitle().toString());
        // The positive button opens the purchase screen and finishes the organizer without a
        // selected landscape; the app stays locked.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent purchase = shadowOf(organizer).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), purchase.getComponent().getClassName());
        assertTrue(organizer.isFinishing());
        assertNull(shadowOf(organizer).getResultIntent().getStringExtra("selectedLandscapeId"));
        assertFalse(HostApp.getInstance().getModel().getHostState().isUnlocked());
    }

    @Test
    public void myLandscapesRowAsksForStorageThenListsThemAndADeletedOneLeaves() throws Exception {
        BannerControllerTest.startApp();
        String cliff = Uri.fromFile(landscapeFile(PhotoLandscapeHelper.STORAGE_MY, "Cliff")).toString();
        File dune = landscapeFile(PhotoLandscapeHelper.STORAGE_MY, "Dune");
        LandscapeOrganizerActivity organizer = open();

        clickRow(organizer, "My landscapes");
        // The row asks for write storage first; the grant and the callback are then simulated as
        // if the user allowed it.
        ShadowActivity.PermissionsRequest request = shadowOf(organizer).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // the user allows it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        organizer.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ListView rows = (ListView) organizer.getFragment().getView();
        // More than two rows means the files have been read into the list, and the Dune row shows
        // it is there.
        waitFor(() -> rows.getCount() > 2 && rowIndex(rows, "My landscapes: Dune") >= 0);

        // a deleted landscape's row leaves the list
        for (LandscapeItem item : model(organizer).getCategoriesLive().getValue().get(1).items) {
            if ("Dune".equals(item.title)) organizer.getFragment().onItemLongClick(item);
        }
        clickMenu(organizer, "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dune.exists() && rowIndex(rows, "My landscapes: Dune") < 0);

        // a click on a card chooses it
        clickRow(organizer, "My landscapes: Cliff");
        assertTrue(organizer.isFinishing());
        assertEquals(cliff, shadowOf(organizer).getResultIntent().getStringExtra("selectedLandscapeId"));
    }

    private static int rowIndex(ListView rows, String title) {
        // Rows are compared to the title with equals; -1 means no row has that title.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemAtPosition(i).equals(title)) return i;
        }
        return -1;
    }

    @Test
    public void allCardsOfACategoryOpenAndOneChosenThereIsTheOrganizersChoice() throws Exception {
        BannerControllerTest.startApp();
        // An imported file lands in category 2, whose id is "recent"; the wait lasts until the
        // organizer has read it.
        landscapeFile(PhotoLandscapeHelper.STORAGE_IMPORTED_FILES, "Dune");
        LandscapeOrganizerActivity organizer = open();
        waitFor(() -> !organizer.getFragment().getViewModel().getCategoriesLive().getValue().get(2).items.isEmpty());
        CategoryViewItem recent = organizer.getCategories().get(2);
        assertEquals("recent", recent.id);
        // the category's row opens all its cards
        clickRow(organizer, recent.title + " (" + recent.items.size() + ")");

        ShadowActivity.IntentForResult itemsRequest = shadowOf(organizer).getNextStartedActivityForResult();
        CategoryItemsActivity items = Robolectric.buildActivity(CategoryItemsActivity.class, itemsRequest.intent).setup().get();
        assertEquals(recent.title, items.getTitle().toString());
        waitFor(() -> items.getViewModel().getItemsState().getValue().size() == 1);
        LandscapeItem dune = items.getViewModel().getItemsState().getValue().get(0);
        assertEquals("Dune", dune.title);
        // setContentView(list) makes the ListView the only child of the content frame.
        ListView cards = (ListView) ((android.view.ViewGroup) items.findViewById(android.R.id.content)).getChildAt(0);
        cards.performItemClick(null, 0, 0);

        ShadowActivity.IntentForResult cardRequest = shadowOf(items).getNextStartedActivityForResult();
        LandscapeCard card = Robolectric.buildActivity(LandscapeCard.class, cardRequest.intent).setup().get();
        card.select();
        // The result is passed from the card to the category screen, which finishes with the
        // chosen item; the category screen's result is then passed to the organizer.
        answer(items, card, cardRequest);
        assertTrue(items.isFinishing());
        answer(organizer, items, itemsRequest);
        assertEquals(dune.id, shadowOf(organizer).getResultIntent().getStringExtra("selectedLandscapeId"));
    }

    @Test
    public void afterARotationACardOfACategoryOpensFromTheNewScreenAlone() throws Exception {
        BannerControllerTest.startApp();
        landscapeFile(PhotoLandscapeHelper.STORAGE_IMPORTED_FILES, "Dune");
        LandscapeOrganizerActivity organizer = open();
        waitFor(() -> !organizer.getCategories().get(2).items.isEmpty());
        CategoryViewItem recent = organizer.getCategories().get(2);
        clickRow(organizer, recent.title + " (" + recent.items.size() + ")");
        ActivityController<CategoryItemsActivity> controller = Robolectric.buildActivity(CategoryItemsActivity.class,
                shadowOf(organizer).getNextStartedActivityForResult().intent).setup();
        CategoryItemsActivity before = controller.get();
        // The recreated screen gets the same view model with its items already loaded.
        waitFor(() -> before.getViewModel().getItemsState().getValue().size() == 1);
        CategoryItemsActivity after = controller.recreate().get();
        ListView cards = (ListView) ((android.view.ViewGroup) after.findViewById(android.R.id.content)).getChildAt(0);
        cards.performItemClick(null, 0, 0);
        assertEquals(LandscapeCard.class.getName(), shadowOf(after).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // A click on the new screen starts the card from it alone; the old screen started nothing
        // because it removed its listeners when it was destroyed.
        assertNull(shadowOf(before).getNextStartedActivityForResult());
    }

    @Test
    public void aLongClickSelectsARecentLandscapeAndDeleteRemovesItsFile() throws Exception {
        BannerControllerTest.startApp();
        File file = landscapeFile(PhotoLandscapeHelper.STORAGE_IMPORTED_FILES, "Marsh");
        LandscapeOrganizerActivity organizer = open();
        waitFor(() -> !organizer.getCategories().get(2).items.isEmpty());
        // The long click reports handled and selects the recent item; after Delete and the
        // confirm, both the file and the category's items are gone.
        assertTrue(organizer.getFragment().onItemLongClick(organizer.getCategories().get(2).items.get(0)));
        ShadowLooper.idleMainLooper();
        clickMenu(organizer, "Delete");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !file.exists() && organizer.getCategories().get(2).items.isEmpty());
        // With nothing left selected, selection mode is over.
        assertTrue(!model(organizer).getOrganizerStateLive().get().isSelectionMode);
    }

    @Test
    public void aLandscapeFilePickedWithBrowseIsImportedAndChosenAndOtherFilesAreRefused() throws Exception {
        BannerControllerTest.startApp();
        // Registers the picked-files provider under its authority, gives pond.yla three bytes to
        // read, and installs an app that answers the open-document intent.
        Robolectric.setupContentProvider(PickedFiles.class, "organizer.test");
        Uri pond = Uri.parse("content://organizer.test/pond.yla");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(pond, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        installApp(IntentUtils.createOpenDocumentIntent());
        LandscapeOrganizerActivity organizer = open();

        add(organizer, "Landscape file");
        ShadowActivity.IntentForResult request = shadowOf(organizer).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        shadowOf(organizer).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://organizer.test/notes.txt")));
        ShadowLooper.idleMainLooper();
        // A name with neither a .yla nor an image extension is refused with a toast, and the
        // organizer stays open.
        assertEquals("Landscape file must have an .yla or image extension?", ShadowToast.getTextOfLatestToast());
        assertTrue(!organizer.isFinishing());

        // a photo goes to the sky editor
        add(organizer, "Landscape file");
        request = shadowOf(organizer).getNextStartedActivityForResult();
        Uri lake = Uri.parse("content://organizer.test/lake.jpg");
        shadowOf(organizer).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(lake));
        Intent editor = shadowOf(organizer).getNextStartedActivityForResult().intent;
        assertEquals(DragController.EDITOR_CLASS, editor.getComponent().getClassName());
        assertEquals(lake, editor.getData());

        add(organizer, "Landscape file");
        request = shadowOf(organizer).getNextStartedActivityForResult();
        shadowOf(organizer).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(pond));
        waitFor(organizer::isFinishing);
        String id = shadowOf(organizer).getResultIntent().getStringExtra("selectedLandscapeId");
        File imported = new File(RuntimeEnvironment.getApplication().getFilesDir(), "landscapes/imported/pond.yla");
        assertEquals(Uri.fromFile(imported).toString(), id);
        assertEquals(3, imported.length());
    }

    /** ⋮ → Landscapes, from the main screen: the organizer it opens and the request that opened it. */
    private static ShadowActivity.IntentForResult openFrom(MainActivity main) {
        // Opens the organizer through the main screen's menu and returns the request, so the
        // result can be handed back to that screen.
        MainMenuTest.clickRow(main, "Landscapes");
        return shadowOf(main).getNextStartedActivityForResult();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void twoOfMyLandscapesRestoredFromTheGrantedFolderAreListedAndOneChosenIsEditedInTheSkyEditor() throws Exception {
        BundledLandscapesTest.MainScreen screen = new BundledLandscapesTest.MainScreen();
        Robolectric.setupContentProvider(FolderDocuments.class, "organizer.documents");
        // the user's two own landscapes, kept in a folder of the shared storage, and one made here before
        FolderDocuments.base = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File folder = new File(FolderDocuments.base, "Landscapes");
        folder.mkdirs();
        for (String name : new String[]{"Cliff", "Dune"}) {
            File file = landscapeFile(PhotoLandscapeHelper.STORAGE_MY, name, ",\"wasSkyAutoMasked\":true");
            assertTrue(file.renameTo(new File(folder, file.getName())));
        }
        landscapeFile(PhotoLandscapeHelper.STORAGE_MY, "Lake");
        ShadowActivity.IntentForResult request = openFrom(screen.activity);
        LandscapeOrganizerActivity organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, request.intent).setup().get();
        clickMenu(organizer, "Restore");

        // under scoped storage the folder is asked for first
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog opens the system folder picker.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult picker = shadowOf(organizer).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // A tree uri whose document id is "Landscapes", which the provider resolves to
        // base/Landscapes.
        Uri tree = DocumentsContract.buildTreeDocumentUri("organizer.documents", "Landscapes");
        shadowOf(organizer).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        // The granted tree is stored as the organizer's storage uri.
        assertEquals(tree, PreferenceStore.getUri(LandscapeItemManager.STORAGE_URI));

        ListView rows = (ListView) organizer.getFragment().getView();
        waitFor(() -> "Your landscapes restored".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> rowIndex(rows, "My landscapes: Cliff") >= 0 && rowIndex(rows, "My landscapes: Dune") >= 0);
        // all kept in the granted folder's "my" folder, also the one made before
        assertTrue(new File(folder, "my/cliff.yla").isFile());
        waitFor(() -> rowIndex(rows, "My landscapes: Lake") >= 0 && new File(folder, "my/lake.yla").isFile());

        try {
            clickRow(organizer, "My landscapes: Cliff");
            answer(screen.activity, organizer, request);
            String cliff = shadowOf(organizer).getResultIntent().getStringExtra("selectedLandscapeId");
            // Once chosen from the granted folder, the landscape's id is a content url and no
            // longer a file uri.
            assertTrue(cliff, LandscapeInfo.isContentUrl(cliff));
            // The horizon shown now is kept to compare against after editing.
            int shownHorizon = screen.waitForLandscape(cliff).getSkyHorizonLevel();

            // the organizer opens again with it selected among my landscapes, its editing in the bar
            request = openFrom(screen.activity);
            LandscapeOrganizerActivity again = Robolectric.buildActivity(LandscapeOrganizerActivity.class, request.intent).setup().get();
            waitFor(() -> shadowOf(again).getOptionsMenu() != null && shadowOf(again).getOptionsMenu().findItem(268435456) != null);
            // Reopened, the chosen landscape sits in the "author" category.
            assertEquals("author", model(again).selectedItem.get().categoryId);
            assertTrue(shadowOf(again).getOptionsMenu().findItem(268435456).isEnabled());
            clickMenu(again, "Edit");
            ShadowActivity.IntentForResult edit = shadowOf(again).getNextStartedActivityForResult();
            assertEquals(cliff, edit.intent.getStringExtra("landscapeId"));
            SkyEraserActivity editor = Robolectric.buildActivity(SkyEraserActivity.class, edit.intent).setup().get();
            waitFor(() -> editor.getController().getPhotoData() != null);
            // Pixel (32, 4) is in the sky band of image(), where the mask is black, so its alpha
            // must be black's.
            assertEquals(Color.alpha(Color.BLACK), Color.alpha(editor.getController().getPhotoData().getMask().getPixel(32, 4)));

            // the horizon put at the photo's top, saved into the document
            editor.findViewById(R.id.left_link).performClick();
            waitFor(() -> editor.currentStep() instanceof HorizonLevelFragment);
            PhotoPreviewView preview = ((HorizonLevelFragment) editor.currentStep()).getPreviewView();
            // laid out on the next frame
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            long now = SystemClock.uptimeMillis();
            // Taken as the photo fitted to the preview's width and centred: a 480 by 600 preview
            // gives 480 * 48 / 64 = 360 and (600 - 360) / 2 = 120, so the touch at 121 lands just
            // below the photo's top.
            float top = (preview.getHeight() - preview.getWidth() * 48 / 64f) / 2;
            preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, top + 1, 0));
            editor.findViewById(R.id.eraser_preview_next).performClick();
            waitFor(editor::isFinishing);
            int horizon = preview.getHorizonLevel();
            // A touch at the photo's top leaves the horizon below 3.
            assertTrue(horizon < 3);
            try (ZipFile zip = new ZipFile(new File(folder, "my/cliff.yla"))) {
                // The manifest inside the granted folder's copy must hold the same horizon as the
                // preview.
                assertEquals(horizon, LandscapeManifest.loadJson(zip.getInputStream(zip.getEntry("landscape.ywlj"))).getDefaultView().getHorizonLevel());
            }
            // Results go back up the chain: editor to organizer, organizer to main screen, and the
            // main screen then reloads the landscape.
            answer(again, editor, edit);
            again.onBackPressed();
            answer(screen.activity, again, request);
            // the main screen's landscape is laid out at the new horizon
            assertTrue(screen.waitForLandscape(cliff).getSkyHorizonLevel() < shownHorizon);
        } finally {
            screen.reset();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSkyCutAutomaticallyInMyLandscapeWithoutSkyShowsOnTheMainScreen() throws Exception {
        // The manifest is made with wantSky false, so the main screen first shows the landscape
        // without its sky.
        BundledLandscapesTest.MainScreen screen = new BundledLandscapesTest.MainScreen();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // made with the sky skipped
        String lake = Uri.fromFile(landscapeFile(PhotoLandscapeHelper.STORAGE_MY, "Lake", ",\"wantSky\":false")).toString();
        ShadowActivity.IntentForResult request = openFrom(screen.activity);
        LandscapeOrganizerActivity organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, request.intent).setup().get();
        ListView rows = (ListView) organizer.getFragment().getView();
        waitFor(() -> rowIndex(rows, "My landscapes: Lake") >= 0);
        try {
            clickRow(organizer, "My landscapes: Lake");
            answer(screen.activity, organizer, request);
            PhotoLandscapeView view = (PhotoLandscapeView) screen.waitForLandscape(lake).getView();
            screen.drawUntil(view::isContentInstalled);
            assertFalse(view.getWantSky());

            // ⋮ → Landscapes → "Cut the sky yourself" → Automatically, saved as the editor shows it
            request = openFrom(screen.activity);
            LandscapeOrganizerActivity again = Robolectric.buildActivity(LandscapeOrganizerActivity.class, request.intent).setup().get();
            waitFor(() -> shadowOf(again).getOptionsMenu() != null && shadowOf(again).getOptionsMenu().findItem(268435456) != null);
            clickMenu(again, "Cut the sky yourself");
            ShadowActivity.IntentForResult edit = shadowOf(again).getNextStartedActivityForResult();
            SkyEraserActivity editor = Robolectric.buildActivity(SkyEraserActivity.class, edit.intent).setup().get();
            // The editor first opens on the choice step; its button moves it to the preview, and
            // two presses of next pass the preview and the horizon step to finish.
            waitFor(() -> editor.currentStep() instanceof EraserChoiceFragment);
            editor.findViewById(R.id.button).performClick();
            waitFor(() -> editor.currentStep() instanceof EditorPreviewFragment);
            editor.findViewById(R.id.eraser_preview_next).performClick();
            waitFor(() -> editor.currentStep() instanceof HorizonLevelFragment);
            editor.findViewById(R.id.eraser_preview_next).performClick();
            waitFor(editor::isFinishing);
            answer(again, editor, edit);
            // Back hides the hint to make a landscape, then leaves
            again.onBackPressed();
            again.onBackPressed();
            assertTrue(again.isFinishing());
            answer(screen.activity, again, request);

            // the main screen's landscape loads again: the sky shows over its new mask
            screen.drawUntil(() -> view.isContentInstalled() && view.getWantSky());
            assertTrue(view.getWantSky());
            // Pixel (32, 4) lies in the sky band, and the new mask must be fully opaque there.
            assertEquals(255, Color.alpha(view.getMaskBitmap8().getPixel(32, 4)));
        } finally {
            screen.reset();
        }
    }

    @Test
    public void afterARotationALongClickStillSelectsARecentLandscape() throws Exception {
        BannerControllerTest.startApp();
        landscapeFile(PhotoLandscapeHelper.STORAGE_IMPORTED_FILES, "Marsh");
        ActivityController<LandscapeOrganizerActivity> controller =
                Robolectric.buildActivity(LandscapeOrganizerActivity.class, open().getIntent()).setup().recreate();
        LandscapeOrganizerActivity organizer = controller.get();
        waitFor(() -> !organizer.getCategories().get(2).items.isEmpty());
        assertTrue(organizer.getFragment().onItemLongClick(organizer.getCategories().get(2).items.get(0)));
        // The long click on the recreated screen still puts the view model into selection mode.
        assertTrue(model(organizer).getOrganizerStateLive().get().isSelectionMode);
    }
}
