/*
 * Builds and copies intents for document picking, storage tree access and speech recognition, and
 * checks whether an activity can resolve an intent.
 */
package app.platform;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.speech.RecognizerIntent;

public class IntentUtils {
    public static void copyIntent(Intent intent, Intent newIntent) {
        if (intent.getAction() != null) {
            newIntent.setAction(intent.getAction());
        }
        if (intent.getExtras() != null) {
            // putExtras(Intent) copies all extras of the source intent into the new one.
            newIntent.putExtras(intent);
        }
        if (intent.getCategories() != null) {
            for (String category : intent.getCategories()) {
                newIntent.addCategory(category);
            }
        }
        if (intent.getType() != null) {
            newIntent.setType(intent.getType());
        }
        if (intent.getData() != null) {
            // Runs after setType because setDataAndType writes data and type together; setting
            // data alone would clear the type set above.
            newIntent.setDataAndType(intent.getData(), intent.getType());
        }
    }

    public static Intent createOpenDocumentIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        String category = Intent.CATEGORY_OPENABLE;
        intent.addCategory(category);
        String mime = "*/*";
        intent.setType(mime);
        String[] mimeTypes = {"application/*", "image/*"};
        Bundle extras = new Bundle();
        extras.putStringArray(Intent.EXTRA_MIME_TYPES, mimeTypes);
        intent.putExtras(extras);
        return intent;
    }

    public static Intent createOpenDocumentTreeIntent2() {
        Uri primaryStorageUri = Uri.parse("content://com.android.externalstorage.documents/root/primary");
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // EXTRA_INITIAL_URI exists from O on, so older systems open the tree picker at their
        // default location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, primaryStorageUri);
        }
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Persistable grants exist from KitKat on and let the granted tree URI be kept later
            // through takeUriPermission.
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }
        return intent;
    }

    public static Uri getPrimaryStorageUri(Context context) {
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/root/primary");
        // From Q, the primary volume's own tree intent supplies the initial URI; the fixed URI is
        // kept when that extra is absent or on older systems.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            StorageVolume sv = sm.getPrimaryStorageVolume();
            Intent intent2 = sv.createOpenDocumentTreeIntent();
            String key = DocumentsContract.EXTRA_INITIAL_URI;
            if (intent2.hasExtra(key)) {
                uri = intent2.getParcelableExtra(key);
            }
        }
        return uri;
    }

    public static Intent createSpeechRecognitionIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // The free-form model asks the recognizer for general dictation rather than short search
        // queries.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        return intent;
    }

    public static boolean isSpeechRecognitionAvailable(Context context) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // resolveActivity returns null when no installed activity handles speech recognition, so
        // the result is false.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        return info != null;
    }

    /** Some app on the device can be started with this intent. */
    public static boolean canHandle(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
