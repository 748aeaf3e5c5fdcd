/*
 * Keeps the library's black, white and trust pin lists in one JSON file inside the app folder,
 * with one file per update URL. The three containers share one FilePinStorage and are kept apart
 * by their type key. The storage loads the file into memory once at construction, then serves
 * reads from memory and rewrites the whole file after each change.
 */
package com.yandex.sslpinning.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's pin lists for one update URL, kept in a file of the app's folder so that they
 * outlive the process.
 */
class CustomPinsContainer implements PinsContainer {

    private final StorageCertificateContainer mBlackContainer;
    private final StorageCertificateContainer mWhiteContainer;
    private final StorageCertificateContainer mTrustContainer;

    CustomPinsContainer(TrustContext trustContext, String updatePinsUrl) throws IOException {
        File file = new File(trustContext.getAppFolderPath(),
                TrustUtil.LIB_FILE_STORAGE_NAME + "-" + Integer.toHexString(updatePinsUrl.hashCode()));
        FilePinStorage storage = new FilePinStorage(file);
        mBlackContainer = new StorageCertificateContainer(storage, TrustUtil.LIB_BLACK_TYPE);
        mWhiteContainer = new StorageCertificateContainer(storage, TrustUtil.WHITE_TYPE);
        mTrustContainer = new StorageCertificateContainer(storage, TrustUtil.LIB_TRUST_TYPE);
    }

    @Override
    public StorageCertificateContainer getBlackContainer() {
        return mBlackContainer;
    }

    @Override
    public StorageCertificateContainer getWhiteContainer() {
        return mWhiteContainer;
    }

    @Override
    public StorageCertificateContainer getTrustContainer() {
        return mTrustContainer;
    }

    /**
     * Memory storage written through to a JSON file: {"modified": time, "types": {type: [pins]}}.
     */
    private static class FilePinStorage extends MemoryPinStorage {
        private final File mFile;
        /**
         * Timestamp read from the file; getLastModified reports the later of this value and the
         * memory store's own value.
         */
        private long mLoadedModified;

        FilePinStorage(File file) throws IOException {
            mFile = file;
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    // The whole file is read into one buffer before parsing, because JSONObject
                    // needs the complete text.
                    byte[] data = new byte[(int) file.length()];
                    int read = 0;
                    while (read < data.length) {
                        read += in.read(data, read, data.length - read);
                    }
                    JSONObject json = new JSONObject(new String(data, "UTF-8"));
                    JSONObject types = json.getJSONObject("types");
                    Map<String, Set<String>> map = new HashMap<>();
                    for (Iterator<String> it = types.keys(); it.hasNext(); ) {
                        String type = it.next();
                        JSONArray pins = types.getJSONArray(type);
                        Set<String> set = new HashSet<>();
                        for (int i = 0; i < pins.length(); i++) {
                            set.add(pins.getString(i));
                        }
                        map.put(type, set);
                    }
                    // The parent's save is used so that loading doesn't go through this class's
                    // save, which would write the file straight back.
                    super.save(map);
                    mLoadedModified = json.getLong("modified");
                } catch (JSONException e) {
                    // A malformed file becomes an IOException, so the constructor fails in the
                    // same way as for other file errors.
                    throw new IOException(e);
                }
            } else if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
                throw new IOException("cannot create " + file.getParent());
            }
        }

        @Override
        public long getLastModified() {
            // Taking the maximum keeps the file's timestamp until a newer update in this process
            // supersedes it.
            return Math.max(mLoadedModified, super.getLastModified());
        }

        @Override
        public void save(Map<String, Set<String>> typesMap) {
            // Every mutator updates memory first and then rewrites the file, so each successful
            // write holds the full current lists.
            super.save(typesMap);
            write();
        }

        @Override
        public boolean addItem(String type, String item) {
            boolean added = super.addItem(type, item);
            write();
            return added;
        }

        @Override
        public boolean removeItem(String type, String item) {
            boolean removed = super.removeItem(type, item);
            write();
            return removed;
        }

        @Override
        public void setItems(String type, Set<String> items) {
            super.setItems(type, items);
            write();
        }

        @Override
        public void updateLastModified() {
            super.updateLastModified();
            write();
        }

        /**
         * Synchronized so that two writers don't interleave on the file. FileOutputStream
         * truncates the file first, and a failure is only logged, which leaves memory ahead of the
         * file.
         */
        private synchronized void write() {
            try (OutputStream out = new FileOutputStream(mFile)) {
                JSONObject types = new JSONObject();
                for (Map.Entry<String, Set<String>> entry : readAll().entrySet()) {
                    types.put(entry.getKey(), new JSONArray(entry.getValue()));
                }
                // Uses the same layout the constructor reads: "modified" as a long and "types"
                // mapping each type to an array of pins.
                out.write(new JSONObject().put("modified", getLastModified()).put("types", types)
                        .toString().getBytes("UTF-8"));
            } catch (IOException | JSONException e) {
                android.util.Log.w("CustomPinsContainer", "cannot save pins", e);
            }
        }
    }
}
