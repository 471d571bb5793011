/*
 * Makes sure a client id is stored under the "client_id" preference, then finishes the task. If
 * one is already stored, the task finishes at once. Otherwise it asks Firebase Installations for
 * its id, unless the store is Huawei or Firebase is disabled, and encodes that id with
 * StringCodec. When that request fails, or Firebase is not used, a random UUID encoded the same
 * way is used instead. Storing always goes through saveClientId, which writes the preference and
 * then calls done().
 */
package yo.host;

import com.google.firebase.installations.FirebaseInstallations;

import java.util.UUID;

import rs.lib.android.system.PlatformSupport;
import app.util.StringCodec;

import rs.lib.mp.task.Task;

import yo.host.model.AppStore;
import yo.host.model.PlatformInfo;
import yo.host.model.options.PreferenceStore;

public final class ClientIdFetchTask extends Task {
    /**
     * Returns a fresh random UUID string passed through the same StringCodec encoding that is
     * applied to Firebase ids.
     */
    private final String generateClientId() {
        UUID randomUuid = UUID.randomUUID();
        String uuid = randomUuid.toString();
        return StringCodec.INSTANCE.encode(uuid);
    }

    @Override
    protected void doStart() {
        final ClientIdFetchTask self = this;
        if (PreferenceStore.getString("client_id") != null) {
            done();
        } else if (PlatformInfo.appStore != AppStore.HUAWEI && !PlatformSupport.isFirebaseDisabled()) {
            FirebaseInstallations.getInstance().getId().addOnCompleteListener(completedTask -> onInstallationIdReady(self, completedTask));
        } else {
            saveClientId(generateClientId());
        }
    }

    private static final void onInstallationIdReady(ClientIdFetchTask self, com.google.android.gms.tasks.Task<String> task) {
        // The Firebase listener can fire after this task has already finished; nothing is stored
        // in that case.
        if (self.isFinished()) {
            return;
        }
        String clientId;
        // A failed Firebase request falls back to a random id, so the task still completes.
        if (!task.isSuccessful()) {
            String value = self.generateClientId();
            self.saveClientId(value);
            return;
        }
        String value = task.getResult();
        if (value == null) {
            throw new IllegalStateException("Required value was null.");
        }
        clientId = StringCodec.INSTANCE.encode(value);
        self.saveClientId(clientId);

    }

    /**
     * Writes the preference before done(), so anything reacting to completion can already read the
     * id.
     */
    private final void saveClientId(String clientId) {
        PreferenceStore.putString("client_id", clientId);
        done();
    }

}
