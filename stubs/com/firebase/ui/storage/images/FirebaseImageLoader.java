package com.firebase.ui.storage.images;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.google.firebase.storage.StorageReference;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for FirebaseUI's Glide loader: Glide reads a StorageReference's object from the
 * storage folder.
 */
public class FirebaseImageLoader implements StreamModelLoader<StorageReference> {

    @Override
    public DataFetcher<InputStream> getResourceFetcher(final StorageReference reference, int width, int height) {
        return new DataFetcher<InputStream>() {
            private InputStream stream;

            @Override
            public InputStream loadData(Priority priority) throws Exception {
                // Opens the object's local file, where FirebaseUI streams the object from Firebase
                // Storage.
                stream = new FileInputStream(reference.getLocalFile());
                return stream;
            }

            @Override
            public void cleanup() {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException err) {
                    // Nothing left to release
                }
            }

            @Override
            public String getId() {
                return reference.getPath();
            }

            // Does nothing, unlike FirebaseUI's fetcher, which cancels its stream download.
            @Override
            public void cancel() {
            }
        };
    }
}
