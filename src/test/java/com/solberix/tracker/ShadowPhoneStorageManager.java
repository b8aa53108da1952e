package com.solberix.tracker;

import android.os.Build;
import android.os.storage.StorageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

import java.util.UUID;

/**
 * Part of the test host (the phone): Robolectric's storage service answers 0 allocatable bytes, where a
 * phone has free space. The app checks that space before it writes its backup and report files to the
 * cache (AppStorageHelper).
 */
@Implements(StorageManager.class)
public class ShadowPhoneStorageManager extends ShadowStorageManager {
    @Implementation(minSdk = Build.VERSION_CODES.O)
    protected long getAllocatableBytes(UUID storageUuid) {
        return 64L * 1024 * 1024;
    }
}
