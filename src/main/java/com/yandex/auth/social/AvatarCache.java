package com.yandex.auth.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;

import com.yandex.auth.util.AuthUtils;
import com.yandex.auth.util.IoUtils;

/**
 * Cache for social avatars {@link Bitmap}. <br/>
 * <br/>
 * Stores the avatars under the application's files directory, having filenames as
 * {@link SocialAccount#code}.png. <br/>
 * <br/>
 */
public class AvatarCache {
    static {
        AuthUtils.getClassName(AvatarCache.class);
    }

    private String primaryKey;
    private String secondaryKey;

    private Collection<SocialAccount> accounts;
    private String cacheRoot;

    public AvatarCache(Context context, Collection<SocialAccount> accounts, String secondaryKey,
            String primaryKey) {
        super();
        this.accounts = accounts;
        // The constructor arguments are swapped into the opposite fields; the concatenated key,
        // and so the folder, depends on that order.
        this.primaryKey = secondaryKey;
        this.secondaryKey = primaryKey;
        this.cacheRoot = context.getFilesDir().getAbsolutePath();
    }

    /**
     * Delivers directory for storing image files, named by the hash of both keys.
     * 
     * @return the cache directory
     */
    private File getCacheDir() {
        // One folder per key pair, e.g. the hashCode of primaryKey+secondaryKey; different pairs
        // can share a folder when hashes collide.
        File cacheFolder = new File(cacheRoot 
                    + "/"
                    + "account_manager/social/images/cache/"
                    + String.valueOf((primaryKey + secondaryKey).hashCode())
                );
        return cacheFolder;
    }

    private static File getImageFile(File cacheDir, SocialAccount account) {
        // File name is the account code; two accounts with the same code overwrite each other.
        return new File(cacheDir, account.code + ".png");
    }

    /**
     * Writes the icon of every account into a freshly created cache folder as PNG.
     * 
     * @return true if all images were saved
     */
    public final boolean saveImages() {
        FileOutputStream stream = null;
        try {
            File cacheFolder = getCacheDir();
            // Any old folder is removed first so images of accounts no longer listed do not
            // remain.
            if (cacheFolder.exists()) {
                deleteRecursively(cacheFolder);
            }
            // mkdirs false, e.g. on a deletion left behind, makes the whole save fail.
            if (cacheFolder.mkdirs()) {

            	for (SocialAccount account: accounts) {
            		File file = getImageFile(cacheFolder, account);
            		stream = new FileOutputStream(file);
            		// PNG is lossless, so the quality 85 has no effect. A null icon throws
            		// NullPointerException, which is not caught here.
            		account.icon.compress(Bitmap.CompressFormat.PNG, 85, stream);
            		stream.flush();
            		stream.close();
            	}
            } else {
                return false;
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            // Closes the last stream when an exception skipped its close; closing twice is
            // harmless.
            IoUtils.closeQuietly(stream);
        }
    }

    /**
     * @param file to delete
     */

    private void deleteRecursively(File file) {
        if (file.isDirectory()) {
            // listFiles returns null on I/O error, which would throw here.
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }

        // A failed delete is ignored; the formatted message is not logged.
        if (!file.delete()) {
            String.format("Could not clean up file %s", file);        		
        }
    }

    /**
     * Loads the cached images into the icons of the accounts.
     * 
     * @return true if an image was found for every account
     */
    public final boolean loadImages() {

        File cacheFolder = getCacheDir();
        // A missing folder means nothing was saved yet, so the caller must fetch images.
        if (!cacheFolder.exists() || !cacheFolder.isDirectory()) {
            return false;
        }

    	for (SocialAccount account: accounts) {
    		File file = getImageFile(cacheFolder, account);
    		// Stops at the first missing file; icons of earlier accounts are already replaced.
    		// decodeFile may give null for an unreadable file and still counts as found.
    		if (file.exists()) {
            	account.icon = BitmapFactory.decodeFile(file.getPath());
        	} else {
        		return false;
        	}
    	}
    	return true;
    }
}
