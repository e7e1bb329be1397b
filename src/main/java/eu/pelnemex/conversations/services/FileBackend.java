package eu.pelnemex.conversations.services;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Names the files the app writes: where the camera puts a new picture.
 */
public class FileBackend {

    private final Context context;

    public FileBackend(Context context) {
        this.context = context;
    }

    /** A new file in the app's pictures folder (or its files folder when there is no external storage). */
    public Uri getTakePictureUri() {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return Uri.fromFile(new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg"));
    }
}
