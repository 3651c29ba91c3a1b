/*
 * Stores lists of DataTov as JSON files in the app cache directory using Gson, so a large list can
 * be handed around by file name. saveToCache builds the name from a key, writes the file and
 * returns the name. loadFromCache and clearCache take that same name and resolve it against the
 * cache directory. generateCacheKey gives a key from an id and the current time. Failures are
 * logged and reported as null or false, not thrown.
 */
package ru.galrevex.poinvent;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class FileCacheHelper {

    private static final String TAG = "FileCache";
    private static final String CACHE_PREFIX = "tovs_";
    private static final String EXTENSION = ".json";

    // Сохранить список товаров в кэш
    public static String saveToCache(Context context, String cacheKey, ArrayList<DataTov> tovs) {
        try {
            // Создаем имя файла из ключа
            String filename = CACHE_PREFIX + cacheKey + EXTENSION;
            File cacheFile = new File(context.getCacheDir(), filename);

            // Преобразуем ArrayList в JSON строку
            Gson gson = new Gson();
            String json = gson.toJson(tovs);

            // Записываем в файл
            try (FileWriter writer = new FileWriter(cacheFile)) {
                writer.write(json);
            }

            Log.d(TAG, "Saved to cache: " + cacheFile.getName() + ", size: " + tovs.size());
            // Only the bare file name is returned. The other methods rebuild the full path with
            // getCacheDir, so the name must be passed back unchanged.
            return cacheFile.getName();  // Возвращаем имя файла

        } catch (IOException e) {
            Log.e(TAG, "Failed to save to cache", e);
            // A null result means nothing usable was written, and callers must check for it before
            // loading.
            return null;
        }
    }

    // Загрузить список товаров из кэша
    public static ArrayList<DataTov> loadFromCache(Context context, String filename) {
        try {
            File cacheFile = new File(context.getCacheDir(), filename);

            // A missing file returns null, the same result as a read error, so callers cannot tell
            // the two apart.
            if (!cacheFile.exists()) {
                Log.e(TAG, "Cache file not found: " + filename);
                return null;
            }

            Gson gson = new Gson();

            // Чтение JSON из файла
            try (FileReader reader = new FileReader(cacheFile)) {
                Type type = new TypeToken<ArrayList<DataTov>>(){}.getType();
                // Gson returns null for an empty file, which is why the log line below counts null
                // as size 0.
                ArrayList<DataTov> tovs = gson.fromJson(reader, type);

                Log.d(TAG, "Loaded from cache: " + filename + ", size: " +
                        (tovs != null ? tovs.size() : 0));
                return tovs;
            }

        } catch (IOException e) {
            Log.e(TAG, "Failed to load from cache", e);
            return null;
        }
    }

    // Удалить файл кэша
    public static boolean clearCache(Context context, String filename) {
        try {
            File cacheFile = new File(context.getCacheDir(), filename);
            // delete returns false when the file does not exist, so a second clear of the same
            // name reports false.
            boolean deleted = cacheFile.delete();
            Log.d(TAG, "Cache cleared: " + filename + ", deleted: " + deleted);
            return deleted;
        } catch (Exception e) {
            Log.e(TAG, "Failed to clear cache", e);
            return false;
        }
    }

    // Генерация уникального ключа для кэша
    public static String generateCacheKey(String idt) {
        // The key is unique only per millisecond: two calls with the same idt in the same
        // millisecond give the same key and so the same file.
        return idt + "_" + System.currentTimeMillis();
    }
}
