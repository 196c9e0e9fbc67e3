package com.dratevan.map.manager;

import com.dratevan.map.DrateVanApplication;

import java.io.File;

/** Files in the app's own cache, under a folder for each type, then the given folders. */
public class FileCacheManager {
    private static final FileCacheManager sInstance = new FileCacheManager();

    public static FileCacheManager instance() {
        return sInstance;
    }

    public File getFile(String name, int type, String... dirs) {
        return new File(getDir(type, dirs), name);
    }

    /** Makes the folder; true when it exists. */
    public boolean prepareForDir(int type, String... dirs) {
        File dir = getDir(type, dirs);
        // mkdirs returns false when the folder already exists, so isDirectory keeps that case
        // true. A plain file at the path still gives false.
        return dir.mkdirs() || dir.isDirectory();
    }

    /** Deletes the folder and all it holds; true when it is gone. */
    public boolean cleanCache(int type, String... dirs) {
        File dir = getDir(type, dirs);
        delete(dir);
        return !dir.exists();
    }

    private File getDir(int type, String... dirs) {
        // For example, type 3 with dirs "a" and "b" gives <cacheDir>/3/a/b.
        File dir = new File(DrateVanApplication.getInstance().getCacheDir(), String.valueOf(type));
        for (String name : dirs) {
            dir = new File(dir, name);
        }
        return dir;
    }

    private void delete(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        // Children are deleted first because deleting a non-empty folder fails.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
