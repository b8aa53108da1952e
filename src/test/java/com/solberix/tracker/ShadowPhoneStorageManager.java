package com.solberix.tracker;

import android.os.Build;
import android.os.storage.StorageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

import java.util.UUID;

/**
 * Part of the test host (the phone): Robolectric's storage service answers a cache quota of 0 bytes,
 * where a phone grants an app tens of megabytes of cache. The app checks that quota before it writes
 * its backup and report files to the cache (AppStorageHelper).
 */
@Implements(StorageManager.class)
public class ShadowPhoneStorageManager extends ShadowStorageManager {
    @Implementation(minSdk = Build.VERSION_CODES.O)
    protected long getCacheQuotaBytes(UUID storageUuid) {
        return 64L * 1024 * 1024;
    }
}
