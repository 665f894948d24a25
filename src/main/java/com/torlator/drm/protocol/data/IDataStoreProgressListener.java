/*
 * Callback for storage progress in whole percent; FilesBundle sends values clamped to 0 through
 * 100.
 */
package com.torlator.drm.protocol.data;

public interface IDataStoreProgressListener {
    void onDataStoreProgress(int percent);
}
