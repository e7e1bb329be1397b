// Stand-in for Firebase Cloud Storage (not served here): files in the app's files folder, no network.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A path in the bucket; the object lives at &lt;filesDir&gt;/storage/&lt;path&gt;. */
public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder out = new StringBuilder();
        for (String part : (path + "/" + pathString).split("/")) {
            if (part.isEmpty()) continue;
            if (out.length() > 0) out.append('/');
            out.append(part);
        }
        return new StorageReference(out.toString());
    }

    /** "/a/b" */
    public String getPath() {
        return "/" + path;
    }

    /** Copies the file into the bucket; the result is its download Uri (file://...). */
    public Task<Uri> putFile(Uri file) {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        File target = file(context);
        target.getParentFile().mkdirs();
        try (InputStream in = context.getContentResolver().openInputStream(file);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(Uri.parse("file://" + target.getAbsolutePath()));
    }

    /** Deletes the object; fails when there is none. */
    public Task<Void> delete() {
        File target = file(FirebaseApp.getInstance().getApplicationContext());
        if (!target.delete()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + getPath()));
        }
        return Tasks.forResult(null);
    }

    private File file(Context context) {
        return new File(new File(context.getFilesDir(), "storage"), path);
    }
}
