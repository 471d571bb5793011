/*
 * Drives the making of photo landscapes as a chain of screen requests. Each public action
 * dispatches a NavigationRequest on onNavigate, the host opens the screen, and the answer comes
 * back to handleActivityResult, which starts the next step or reports the outcome. A camera shot
 * or a picked photo leads on to the editor. An editor answer carrying a landscape id records that
 * a photo landscape was made, asks for the "author" category to reload and announces the id. The
 * pending camera file, cameraUri, is the state that has to survive recreation through
 * saveInstanceState and restoreInstanceState. params decides discovery and supplies the landscape
 * for cutSky, and toasts appear only after bindMessages.
 */
package yo.host.ui.landscape.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;

import app.eraser.SkyEraserActivity;
import rs.lib.mp.ContextHolder;
import rs.lib.mp.Log2;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.locale.Localization;
import yo.host.model.options.PreferenceStore;
import yo.host.ui.landscape.OrganizerParams;
import yo.host.ui.landscape.organizer.model.NavigationRequest;
import yo.host.ui.landscape.organizer.model.PermissionRequest;
import yo.host.ui.landscape.organizer.model.ToastMessage;
import yo.host.ui.landscape.organizer.model.data.AuthorResult;
import yo.host.ui.landscape.view.LandscapeItem;

/**
 * Makes photo landscapes from the organizer: takes a photo with the camera or picks one, opens
 * the sky editor on it, and opens the editor on one of the user's landscapes again. Each step is
 * a [NavigationRequest] (its request code says what to open) whose answer comes back through
 * [handleActivityResult]; a landscape the editor saved comes out of [getAuthorResultLive].
 */
public final class DragController {
    /**
     * The request codes are also the routing keys in handleActivityResult, so the host must pass
     * them back unchanged.
     */
    public static final int RC_CAMERA = 2;
    public static final int RC_PHOTO = 3;
    public static final int RC_EDITOR = 7;
    public static final int RC_EDIT_LANDSCAPE = 9;
    /** The editor screen (extras "landscapeId", "tool", "fromCamera"). */
    public static final String EDITOR_CLASS = SkyEraserActivity.class.getName();
    /**
     * A preference flag that stays 0 until an editor answer with a landscape id arrives and is
     * then set to 1; after that isDiscoveryActive returns false.
     */
    private static final String PHOTO_MADE = "organizerPhotoLandscapeMade";

    public final EventDispatcher<NavigationRequest> onNavigate = new EventDispatcher<>();
    /** The id of a landscape the editor changed. */
    public final EventDispatcher<String> onEditResult = new EventDispatcher<>();
    /** A category must be loaded again (its id). */
    public final EventDispatcher<String> onReloadRequest = new EventDispatcher<>();
    public final EventDispatcher<Object> onRestore = new EventDispatcher<>();

    /**
     * Set only for RC_EDITOR answers, not for edits of existing landscapes.
     */
    private final MutableLiveData<AuthorResult> authorResultLive = new MutableLiveData<>();
    private MutableLiveData<PermissionRequest> permissionLive;
    private MutableLiveData<ToastMessage> messageLive;
    private OrganizerParams params;
    /**
     * The file the camera shot goes to. It is kept until the RC_CAMERA answer so that step knows
     * which photo to open.
     */
    private Uri cameraUri;

    public void bindPermissionRequests(MutableLiveData<PermissionRequest> permissionLive) {
        this.permissionLive = permissionLive;
    }

    public void bindMessages(MutableLiveData<ToastMessage> messageLive) {
        this.messageLive = messageLive;
    }

    public LiveData<AuthorResult> getAuthorResultLive() {
        return authorResultLive;
    }

    public void updateParams(OrganizerParams params) {
        this.params = params;
    }

    /**
     * The organizer leads a user who has never made a photo landscape to the camera and photo
     * buttons (not when it is opened only to choose).
     */
    public boolean isDiscoveryActive() {
        // Without params, that is before updateParams, discovery stays off.
        if (params == null || params.selectionOnly || params.readOnly) {
            return false;
        }
        // getLong is given 0 as its default, so an absent flag counts as no photo landscape made.
        return PreferenceStore.getLong(PHOTO_MADE, 0L) == 0L;
    }

    /** Opens the sky editor on a photo. */
    public void openLandscape(Uri uri, boolean fromCamera, boolean reportEvents) {
        Log2.info("DragController", "openLandscape: " + uri);
        Bundle extras = new Bundle();
        extras.putBoolean("fromCamera", fromCamera);
        extras.putBoolean("reportEvents", reportEvents);
        NavigationRequest request = new NavigationRequest(RC_EDITOR, extras);
        // The photo travels in request.uri, not in the extras.
        request.uri = uri;
        onNavigate.dispatch(request);
    }

    /** Takes a photo with the camera app into the cache, then opens the editor on it. */
    public void openCamera() {
        Context context = ContextHolder.getContext();
        // Every call points at the same cache/camera/photo.jpg.
        File dir = new File(context.getCacheDir(), "camera");
        dir.mkdirs();
        // The authority has to match a FileProvider the app declares, otherwise getUriForFile
        // throws IllegalArgumentException.
        cameraUri = FileProvider.getUriForFile(context, "yo.free.fileprovider",
                new File(dir, "photo.jpg"));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app handles ACTION_IMAGE_CAPTURE, a toast is shown instead of a request, even
        // though cameraUri is already set.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            message(Localization.get("Camera not found"));
            return;
        }
        NavigationRequest request = new NavigationRequest(RC_CAMERA, null);
        request.uri = cameraUri;
        onNavigate.dispatch(request);
    }

    /** Picks a photo from the gallery, then opens the editor on it. */
    public void browseForPhoto() {
        onNavigate.dispatch(new NavigationRequest(RC_PHOTO, null));
    }

    /** Opens the editor's choice tool on the organizer's selected landscape, to cut its sky by hand. */
    public void cutSky() {
        // No params or no selected landscape means no request is sent.
        editLandscape(params == null ? null : params.getLandscapeId(), "choice");
    }

    public void editLandscape(LandscapeItem item) {
        editLandscape(item.id, "props");
    }

    public void openSkyEditor(LandscapeItem item) {
        editLandscape(item.id, "editor");
    }

    public void retouchSky(LandscapeItem item) {
        editLandscape(item.id, "outline");
    }

    /**
     * A null id drops the request. The tool string picks the editor's starting tool; for example
     * retouchSky sends "outline" and cutSky sends "choice".
     */
    private void editLandscape(String landscapeId, String tool) {
        if (landscapeId == null) {
            return;
        }
        Bundle extras = new Bundle();
        extras.putString("landscapeId", landscapeId);
        extras.putString("tool", tool);
        onNavigate.dispatch(new NavigationRequest(RC_EDIT_LANDSCAPE, extras));
    }

    /** Result codes: Activity.RESULT_OK or the organizer's 10 mean done. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code, including RESULT_CANCELED, ends here with no further step.
        boolean ok = resultCode == Activity.RESULT_OK || resultCode == 10;
        Log2.info("DragController", "handleActivityResult: " + requestCode + ", ok=" + ok);
        if (!ok) {
            return;
        }
        switch (requestCode) {
            case RC_CAMERA:
                if (cameraUri != null) {
                    // The photo comes from the saved cameraUri, not from the answer's data, and is
                    // opened with reportEvents false.
                    openLandscape(cameraUri, true, false);
                }
                break;
            case RC_PHOTO:
                // A picked photo must come back as the answer's data Uri, otherwise nothing opens.
                if (data != null && data.getData() != null) {
                    openLandscape(data.getData(), false, false);
                }
                break;
            case RC_EDITOR:
            case RC_EDIT_LANDSCAPE: {
                // Both editor paths need a "landscapeId" extra, and without it nothing is
                // recorded.
                String landscapeId = data == null ? null : data.getStringExtra("landscapeId");
                if (landscapeId == null) {
                    return;
                }
                // The flag is set first, then the "author" reload is dispatched, then the id, so
                // onEditResult listeners run after the reload request.
                PreferenceStore.putLong(PHOTO_MADE, 1L);
                onReloadRequest.dispatch("author");
                onEditResult.dispatch(landscapeId);
                // Only a new landscape from a photo publishes an AuthorResult with its title. data
                // can't be null here, because landscapeId came from it.
                if (requestCode == RC_EDITOR) {
                    authorResultLive.setValue(new AuthorResult(landscapeId, data.getStringExtra("title")));
                }
                break;
            }
            default:
                break;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        handleActivityResult(requestCode, resultCode, data);
    }

    public void saveInstanceState(Bundle outState) {
        // Only cameraUri is saved; params and the bound LiveData are not kept here.
        outState.putParcelable("dragCameraUri", cameraUri);
    }

    public void restoreInstanceState(Bundle state) {
        // Brings back the pending camera file, so an RC_CAMERA answer after recreation can still
        // open it.
        cameraUri = state.getParcelable("dragCameraUri");
    }

    public void dispose() {
        // Clears the four dispatchers; authorResultLive and the bound LiveData are left as they
        // are.
        onNavigate.removeAll();
        onEditResult.removeAll();
        onReloadRequest.removeAll();
        onRestore.removeAll();
    }

    private void message(String text) {
        // Before bindMessages, messages are dropped.
        if (messageLive != null) {
            messageLive.setValue(new ToastMessage(text, false));
        }
    }
}
