package com.google.firebase.storage;

import java.io.File;

/**
 * Stand-in for Firebase Storage: the bucket is a local folder, named by the system property
 * storage.folder (stubs/storage when unset).
 */
public class FirebaseStorage {
    public static final String FOLDER_PROPERTY = "storage.folder";
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty(FOLDER_PROPERTY, "stubs/storage")), "");
    }
}
