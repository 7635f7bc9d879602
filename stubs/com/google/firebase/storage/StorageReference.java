package com.google.firebase.storage;

import java.io.File;

/**
 * Stand-in for a Firebase Storage object reference: a path inside the storage folder.
 */
public class StorageReference {
    private final File root;
    private final String path;

    StorageReference(File root, String path) {
        this.root = root;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(root, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public String getPath() {
        return "/" + path;
    }

    /** Copies the object into destination on a thread of its own. */
    public FileDownloadTask getFile(File destination) {
        return new FileDownloadTask(this, destination);
    }

    /** Where the object lies in the storage folder. */
    public File getLocalFile() {
        return new File(root, path);
    }
}
