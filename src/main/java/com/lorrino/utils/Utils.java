/*
 * Static helpers for the SDK, grouped by concern rather than by a shared flow. One group checks
 * dynamic-object values: isValueMatchDObjType tests a value against a LorrinoDObjType,
 * isPrimitiveArray spots primitive arrays, and convertToDOType turns loosely typed defaults
 * (Double numbers, ArrayLists) into the boxed types that isValueMatchDObjType accepts. The rest
 * touch the Android environment: a file probe over fixed system directories, a JPEG screenshot of
 * an Activity's window, permission logging, a main-thread test and the app label lookup. No state
 * is shared apart from the log tag.
 */
package com.lorrino.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.lorrino.model.LorrinoDObjType;
import com.lorrino.model.LorrinoDynamicObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Utils {

    /**
     * Log tag used by every error message in this class.
     */
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Returns true as soon as a file named binaryName exists in one of eight fixed directories,
     * and false if none has it. Each entry ends in a slash, so binaryName is expected to be a bare
     * file name.
     */
    public static boolean findBinary(String binaryName) {
        boolean found = false;
        String[] places = {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
                "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};
        for (String where : places) {
            if (new File(where + binaryName).exists()) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Matches exact boxed classes only. For example, Integer 5 against DOUBLE gives false, and an
     * int[] against ARRAY_OF_INTEGER gives false because Integer[] is required. A null value, or a
     * type with no case here, also gives false.
     */
    public static boolean isValueMatchDObjType(Object value, LorrinoDObjType type) {
        boolean isValid = false;
        if (value == null) {
            return false;
        }
        switch (type) {
            case BOOLEAN:
                isValid = (value instanceof Boolean);
                break;
            case INTEGER:
                isValid = (value instanceof Integer);
                break;
            case DOUBLE:
                isValid = (value instanceof Double);
                break;
            case STRING:
                isValid = (value instanceof String);
                break;
            case ARRAY_OF_BOOLEAN:
                isValid = (value instanceof Boolean[]);
                break;
            case ARRAY_OF_INTEGER:
                isValid = (value instanceof Integer[]);
                break;
            case ARRAY_OF_DOUBLE:
                isValid = (value instanceof Double[]);
                break;
            case ARRAY_OF_STRING:
                isValid = (value instanceof String[]);
                break;
        }
        return isValid;
    }

    /**
     * Detects the int[], double[] and boolean[] arrays that isValueMatchDObjType rejects, since it
     * only accepts boxed arrays.
     */
    public static boolean isPrimitiveArray(Object value) {
        return (value instanceof int[]) || (value instanceof double[]) || (value instanceof boolean[]);
    }

    /**
     * Casts the _default value of a dynamic object to the Java type matching
     * the LorrinoDynamicObject#type field.
     *
     * @param dObj  : the dynamic object being submitted.
     * @param value : non-typecasted _default value for dObj
     * @return the converted value, or the given value when no conversion applies
     */
    public static Object convertToDOType(LorrinoDynamicObject dObj, Object value) {
        // Null here means no conversion applied, so the last line hands back the original value.
        Object finalVal = null;
        switch (dObj.getType()) {
            case INTEGER:
                // Numbers that arrive as Double are truncated toward zero, so 3.7 becomes Integer
                // 3.
                if (value instanceof Double) {
                    finalVal = (Integer) ((Double) value).intValue();
                }
                break;
            case ARRAY_OF_BOOLEAN:
                // Only the first element's type is checked. A later element of another type makes
                // toArray throw ArrayStoreException, which is logged, and the raw list is
                // returned. An empty list skips conversion and is returned as is.
                if (value instanceof ArrayList<?>
                        && !((ArrayList) value).isEmpty()
                        && ((ArrayList) value).get(0) instanceof Boolean) {
                    try {
                        final Boolean[] template = new Boolean[((ArrayList) value).size()];
                        finalVal = ((ArrayList<Boolean>) value).toArray(template);
                    } catch (ClassCastException | ArrayStoreException cce) {
                        Log.e(TAG, "Cannot convert default value to Boolean[] for DO: "
                                + dObj.getName());
                    }
                }
                break;
            case ARRAY_OF_INTEGER:
                if (value instanceof ArrayList<?>
                        && !((ArrayList) value).isEmpty()
                        && ((ArrayList) value).get(0) instanceof Double) {
                    try {
                        final Integer[] intArray = new Integer[((ArrayList) value).size()];
                        for (int i = 0; i < intArray.length; i++) {
                            // Each element is cast to Double and truncated, so [1.0, 2.9] becomes
                            // [1, 2]. A non-Double element after the first throws
                            // ClassCastException, which leaves finalVal null.
                            intArray[i] = ((Double) ((ArrayList) value).get(i)).intValue();
                        }
                        finalVal = intArray;
                    } catch (ClassCastException cce) {
                        Log.e(TAG, "Cannot convert default value to Integer[] for DO: "
                                + dObj.getName());
                    }
                }
                break;
            case ARRAY_OF_DOUBLE:
                if (value instanceof ArrayList<?>
                        && !((ArrayList) value).isEmpty()
                        && ((ArrayList) value).get(0) instanceof Double) {
                    try {
                        final Double[] template = new Double[((ArrayList) value).size()];
                        // Same rule as the Boolean case: the first element's type decides, and a
                        // mismatch later on falls back to the unconverted list.
                        finalVal = ((ArrayList<Double>) value).toArray(template);
                    } catch (ClassCastException | ArrayStoreException cce) {
                        Log.e(TAG, "Cannot convert default value to Double[] for DO: "
                                + dObj.getName());
                    }
                }
                break;
            case ARRAY_OF_STRING:
                if (value instanceof ArrayList<?>
                        && !((ArrayList) value).isEmpty()
                        && ((ArrayList) value).get(0) instanceof String) {
                    try {
                        final String[] template = new String[((ArrayList) value).size()];
                        finalVal = ((ArrayList<String>) value).toArray(template);
                    } catch (ClassCastException | ArrayStoreException cce) {
                        Log.e(TAG, "Cannot convert default value to String[] for DO: "
                                + dObj.getName());
                    }
                }
                break;
            default:
                break;
        }
        return finalVal != null ? finalVal : value;
    }

    /**
     * Renders the Activity's decor view to a JPEG and returns the written file. The stream is
     * closed in finally even when rendering or writing throws, and IOException propagates to the
     * caller.
     */
    public static File takeScreenshot(@NonNull Activity activity) throws IOException {
        FileOutputStream fos = null;
        try {
            String path = null;
            File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (dir != null) {
                path = dir.getPath();
            }
            // Falls back to internal storage whenever no external dir is available.
            if (path == null) {
                path = activity.getFilesDir().getPath();
            }
            // The name is fixed, so each call overwrites the previous screenshot in the same
            // directory.
            path = path + File.separatorChar + "image" + ".jpg";
            fos = new FileOutputStream(path);

            View view = activity.getWindow().getDecorView();
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache(true);
            // The copy must be taken before the drawing cache is disabled on the next line,
            // because disabling it discards the cached bitmap. RGB_565 stores 2 bytes per pixel
            // and drops alpha, which JPEG cannot keep anyway.
            Bitmap snapshot = view.getDrawingCache().copy(Bitmap.Config.RGB_565, false);
            view.setDrawingCacheEnabled(false);
            // Quality 60 on JPEG's 0–100 scale trades image detail for a smaller file.
            snapshot.compress(Bitmap.CompressFormat.JPEG, 60, fos);
            return new File(path);
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    // some basic check on permission
    public static void checkPermissions(Activity activity) {
        // Only logs a missing permission. It neither requests the permission nor stops the caller.
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "INTERNET permission is not set. Please declare this permission" +
                    "in the application's AndroidManifest");
        }
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "ACCESS_NETWORK_STATE permission is not set. Please declare this permission" +
                    "in the application");
        }
    }

    public static boolean isMainThread() {
        // Compares the current thread with the main looper's thread, so it is true only when
        // called on the UI thread.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static String getAppName(Activity activity) {
        String appName = null;
        try {
            // The label comes from the application's own package. When that lookup throws
            // NameNotFoundException, the method logs it and returns null, so callers must handle
            // null.
            PackageManager pkManager = activity.getApplicationContext().getPackageManager();
            ApplicationInfo inf = pkManager.getApplicationInfo(activity.getPackageName(), 0);
            appName = pkManager.getApplicationLabel(inf).toString();
        } catch (PackageManager.NameNotFoundException nnfe) {
            Log.e(TAG, "Package name not found when trying to get app name");
        }
        return appName;
    }

}
