/*
 * Keeps a process-wide string-to-string map mirrored in a text file in the app's internal files
 * directory, one "key,value" line per entry. getInstance returns the single shared object, and
 * load reads the file into the map once. put and remove change the map and then rewrite the whole
 * file, while get reads only memory. A value saved in an earlier run is therefore visible to get
 * only after load has been called.
 */
package com.pelrorel.social_core_lib.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PersistentCache {
    /**
     * A name relative to Context.getFilesDir(); load and save build the same path, so they read
     * and write one file.
     */
    private final String cacheFileName = "d_cache";

    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully
     * constructed object.
     */
    private static volatile PersistentCache instance = null;

    private ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();

    /**
     * Once this is set, later load calls do nothing, even with a different Context.
     */
    private boolean loaded = false;

    private PersistentCache() {

    }

    public static PersistentCache getInstance() {
        if (instance == null) {
            synchronized (PersistentCache.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (instance == null)
                    instance = new PersistentCache();
            }
        }

        return instance;
    }

    public void load(Context context) {
        if (!loaded) {
            loadFromFile(context);
            loaded = true;
        }
    }

    private void loadFromFile(Context context) {
        File cacheFile = new File(context.getFilesDir(), cacheFileName);

        // With no file yet, the map is left empty.
        if (cacheFile.exists() == false) {
            return;
        }

        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new FileReader(cacheFile));
            String line;

            while ((line = br.readLine()) != null)
            {
                // A limit of -1 keeps trailing empty strings, so the line "k," splits to ["k", ""]
                // and stores an empty value rather than leaving row[1] out of range.
                String[] row = line.split(",", -1);
                // Entries read from the file overwrite in-memory entries with the same key.
                cache.put(row[0], row[1]);
            }
        }
        catch (FileNotFoundException e) { e.printStackTrace();}
        catch (IOException e) { e.printStackTrace();}
        finally
        {
            if (br != null)
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    public void put(Context context, String key, String value) {
        cache.put(key, value);
        save(context);
    }

    public void remove(Context context, String key) {
        cache.remove(key);
        save(context);
    }

    public void save(Context context) {
        File cacheFile = new File(context.getFilesDir(), cacheFileName);

        try
        {
            String contents = "";
            // ConcurrentHashMap iteration order is unspecified, so line order in the file can
            // change between saves; load does not depend on it.
            for (Map.Entry<String, String> entry : cache.entrySet())
            {
                contents += entry.getKey() + "," + entry.getValue() + "\n";
            }

            // An append flag of false truncates the file, so each save replaces its contents with
            // the current map.
            FileWriter fw = new FileWriter(cacheFile, false);
            fw.append(contents);
            fw.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public String get(String key) {
        return cache.get(key);
    }
}
