package com.privilix.privilix.customView.matisse.internal.entity;

/**
 * Where a camera capture is stored: the public Pictures folder (isPublic) or the app's own one,
 * in the sub-folder directory, shared through the FileProvider with the given authority.
 */
public class CaptureStrategy {

    public final boolean isPublic;
    public final String authority;
    public final String directory;

    public CaptureStrategy(boolean isPublic, String authority, String directory) {
        this.isPublic = isPublic;
        this.authority = authority;
        this.directory = directory;
    }
}
