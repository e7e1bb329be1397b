// Stand-in for Firebase Cloud Storage (not served here): files in the app's files folder, no network.
package com.google.firebase.storage;

/** Entry point to the storage bucket, here the folder &lt;filesDir&gt;/storage of the default app. */
public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
