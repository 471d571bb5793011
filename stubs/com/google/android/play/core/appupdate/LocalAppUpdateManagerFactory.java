// Stands in for the Play Store behind Play Core in-app updates: AppUpdateManagerFactory.create
// binds to the store, which is not here. This gives the library's own FakeAppUpdateManager, which
// answers "no update available" until a test calls its setUpdateAvailable(...).
package com.google.android.play.core.appupdate;

import android.content.Context;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

public final class LocalAppUpdateManagerFactory {
    private LocalAppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new FakeAppUpdateManager(context);
    }
}
