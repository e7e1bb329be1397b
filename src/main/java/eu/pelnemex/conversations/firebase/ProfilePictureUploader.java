package eu.pelnemex.conversations.firebase;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

import java.io.File;

import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.firebase.model.FirebaseProfilePics;
import eu.pelnemex.conversations.services.XmppConnectionService;

/**
 * Puts the signed-in user's profile pictures into storage at profiles/ar&lt;USER_ID&gt;/&lt;file name&gt;,
 * lists each upload under profilesinfo/ar&lt;USER_ID&gt;/pc in the database, and deletes stored pictures.
 */
public class ProfilePictureUploader {

    /** Outcome of {@link #upload(Message)}, delivered on the main thread. */
    public interface UploadCallback {
        void onUploadSuccess(String downloadUrl);

        void onUploadError(Exception exception);
    }

    private final Context context;
    private final XmppConnectionService service;
    private final UploadCallback callback;
    private boolean cancelled;

    public ProfilePictureUploader(Context context, XmppConnectionService service, UploadCallback callback) {
        this.context = context;
        this.service = service;
        this.callback = callback;
    }

    private String owner() {
        return "ar" + PreferenceManager.getDefaultSharedPreferences(context).getString("USER_ID", null);
    }

    /**
     * Stores the message's file. Unless cancelled meanwhile, the picture is then listed in the
     * profile; the callback gets the download URL either way (the caller decides what a cancelled
     * upload still shows).
     */
    public void upload(Message message) {
        final String owner = owner();
        File file = new File(message.getFilePath());
        FirebaseStorage.getInstance().getReference().child("profiles/" + owner + "/" + file.getName())
                .putFile(Uri.fromFile(file))
                .addOnCompleteListener(new OnCompleteListener<Uri>() {
                    @Override
                    public void onComplete(Task<Uri> task) {
                        if (!task.isSuccessful()) {
                            callback.onUploadError(task.getException());
                            return;
                        }
                        String downloadUrl = task.getResult().toString();
                        if (!cancelled) {
                            DatabaseReference pics = FirebaseDatabase.getInstance(service.getFirebaseApp())
                                    .getReference("profilesinfo").child(owner).child("pc");
                            String key = pics.push().getKey();
                            pics.child(key).setValue(new FirebaseProfilePics(key, downloadUrl, null));
                        }
                        callback.onUploadSuccess(downloadUrl);
                    }
                });
    }

    public void cancel() {
        cancelled = true;
    }

    /** Deletes the stored picture named after the last "/" or "%2F" of the path. */
    public void delete(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int encoded = name.lastIndexOf("%2F");
        if (encoded >= 0) {
            name = name.substring(encoded + 3);
        }
        FirebaseStorage.getInstance().getReference().child("profiles/" + owner() + "/" + name).delete();
    }
}
