/*
 * Tells whether the external storage is mounted for reading and writing; the read-only state,
 * MEDIA_MOUNTED_READ_ONLY, counts as unavailable.
 */
package com.lanrimex.kpopmp3offline;

import android.os.Environment;

/**
 * Checks on the external storage that holds the audio cache.
 */
final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * True when the external storage is mounted for reading and writing.
     */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
