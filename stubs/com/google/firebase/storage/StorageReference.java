// Stand-in for Firebase Storage's StorageReference: a path in the bucket directory; putFile stores the
// bytes of a file: or content: Uri there, getDownloadUrl gives the stored file's file: Uri.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    @NonNull
    public StorageReference child(@NonNull String pathString) {
        StringBuilder p = new StringBuilder(path);
        for (String s : pathString.split("/")) if (!s.isEmpty()) p.append(p.length() > 0 ? "/" : "").append(s);
        return new StorageReference(p.toString());
    }

    File file() {
        return new File(FirebaseStorage.bucket(), path);
    }

    /** Uploads the Uri's bytes; progress and the result are reported on the main looper. */
    @NonNull
    public UploadTask putFile(@NonNull Uri uri) {
        UploadTask task = new UploadTask();
        new Handler(Looper.getMainLooper()).post(() -> task.run(uri, file()));
        return task;
    }

    /** A file: Uri of the stored object; fails when nothing was stored at this path. */
    @NonNull
    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> t = new TaskCompletionSource<>();
        File f = file();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (path.isEmpty() || !f.isFile()) t.setException(new FileNotFoundException("Object does not exist at location."));
            else t.setResult(Uri.fromFile(f));
        });
        return t.getTask();
    }
}
