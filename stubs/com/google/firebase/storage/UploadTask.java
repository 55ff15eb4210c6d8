// Stand-in for Firebase Storage's UploadTask: a Task of TaskSnapshot (bytes transferred and total)
// whose listener methods return the UploadTask itself, so chains can add a progress listener after
// a success listener. The copy runs on the main looper in 64 KB steps, each reported as progress.
package com.google.firebase.storage;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.*;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Reads the whole Uri into memory and copies it to the bucket file on the main looper, reporting
 * progress after each 64 KB write (an empty source gives one report of 0 of 0), unlike Firebase,
 * which uploads to Cloud Storage in the background; this stub has no pause, resume or cancel, and
 * isCanceled is always false; TaskSnapshot carries only the two byte counts, without Firebase's
 * storage reference or metadata.
 */
public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
    private final Task<TaskSnapshot> task = source.getTask();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new ArrayList<>();

    public static class TaskSnapshot {
        private final long transferred, total;

        TaskSnapshot(long transferred, long total) {
            this.transferred = transferred;
            this.total = total;
        }

        public long getBytesTransferred() {
            return transferred;
        }

        public long getTotalByteCount() {
            return total;
        }
    }

    UploadTask() {
    }

    void run(Uri uri, File target) {
        try {
            byte[] data;
            Context app = FirebaseStorage.application();
            try (InputStream in = "file".equals(uri.getScheme()) || uri.getScheme() == null || app == null
                    ? new FileInputStream(uri.getPath()) : app.getContentResolver().openInputStream(uri)) {
                if (in == null) throw new FileNotFoundException("Can't read " + uri);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; ) buffer.write(b, 0, n);
                data = buffer.toByteArray();
            }
            File dir = target.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("Can't create " + dir);
            try (OutputStream out = new FileOutputStream(target)) {
                int done = 0;
                do {
                    int n = Math.min(65536, data.length - done);
                    out.write(data, done, n);
                    done += n;
                    TaskSnapshot s = new TaskSnapshot(done, data.length);
                    for (OnProgressListener<? super TaskSnapshot> l : new ArrayList<>(progressListeners)) l.onProgress(s);
                } while (done < data.length);
            }
            source.setResult(new TaskSnapshot(data.length, data.length));
        } catch (IOException | RuntimeException e) {
            source.setException(e);
        }
    }

    @NonNull
    public UploadTask addOnProgressListener(@NonNull OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    @NonNull
    @Override
    public UploadTask addOnSuccessListener(@NonNull OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @NonNull
    @Override
    public UploadTask addOnSuccessListener(@NonNull Activity activity, @NonNull OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(activity, listener);
        return this;
    }

    @NonNull
    @Override
    public UploadTask addOnSuccessListener(@NonNull Executor executor, @NonNull OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(executor, listener);
        return this;
    }

    @NonNull
    @Override
    public UploadTask addOnFailureListener(@NonNull OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    @NonNull
    @Override
    public UploadTask addOnFailureListener(@NonNull Activity activity, @NonNull OnFailureListener listener) {
        task.addOnFailureListener(activity, listener);
        return this;
    }

    @NonNull
    @Override
    public UploadTask addOnFailureListener(@NonNull Executor executor, @NonNull OnFailureListener listener) {
        task.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public Exception getException() {
        return task.getException();
    }

    @Override
    public TaskSnapshot getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(@NonNull Class<X> type) throws X {
        return task.getResult(type);
    }

    @Override
    public boolean isCanceled() {
        return task.isCanceled();
    }

    @Override
    public boolean isComplete() {
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }
}
