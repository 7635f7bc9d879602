package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a Firebase Storage download into a file: it copies the object from the storage
 * folder on its own thread and reports progress, then success or failure, on the main thread.
 * cancel() stops the copy, which then fails.
 */
public class FileDownloadTask {

    public static class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super TaskSnapshot>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new ArrayList<>();
    private volatile boolean cancelled = false;

    FileDownloadTask(final StorageReference reference, final java.io.File destination) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!reference.getLocalFile().isFile()) {
                        // A missing object fails with FileNotFoundException here; Firebase Storage
                        // reports a StorageException instead.
                        throw new FileNotFoundException("Object does not exist at location: " + reference.getPath());
                    }
                    long total = reference.getLocalFile().length();
                    long done = 0;
                    InputStream in = new FileInputStream(reference.getLocalFile());
                    OutputStream out = new FileOutputStream(destination);
                    try {
                        byte[] buffer = new byte[64 * 1024];
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            if (cancelled) {
                                throw new IOException("The operation was cancelled.");
                            }
                            out.write(buffer, 0, read);
                            done += read;
                            final TaskSnapshot progress = new TaskSnapshot(done, total);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    for (OnProgressListener<? super TaskSnapshot> listener : progressListeners) {
                                        listener.onProgress(progress);
                                    }
                                }
                            });
                        }
                    } finally {
                        in.close();
                        out.close();
                    }
                    final TaskSnapshot result = new TaskSnapshot(done, total);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (OnSuccessListener<? super TaskSnapshot> listener : successListeners) {
                                listener.onSuccess(result);
                            }
                        }
                    });
                } catch (final Exception err) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (OnFailureListener listener : failureListeners) {
                                listener.onFailure(err);
                            }
                        }
                    });
                }
            }
        }, "FileDownloadTask").start();
    }

    /**
     * A listener runs only if it is added before the posted result runs on the main thread. A
     * Firebase task also calls listeners added after it completes.
     */
    public FileDownloadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        successListeners.add(listener);
        return this;
    }

    public FileDownloadTask addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        return this;
    }

    public FileDownloadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    /**
     * Always returns true, even after the copy has ended, and a cancelled copy reaches the failure
     * listeners as an IOException. Firebase's cancel returns false for a task that is already
     * complete.
     */
    public boolean cancel() {
        cancelled = true;
        return true;
    }
}
