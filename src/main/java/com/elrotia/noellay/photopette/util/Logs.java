/*
 * Writes values to the Android info log under a caller-given tag, joining list or array elements
 * with commas on one line.
 */
package com.elrotia.noellay.photopette.util;

import android.util.Log;

import java.util.List;

public class Logs {
    /**
     * Only sizes 1 through 5 are printed; an empty list or one with six or more elements logs
     * nothing, and a null list throws. For example, [3, 7] logs "3,7".
     */
    public static final void showInfoLog(String tag_name, List<?> arrayList) {
        if (arrayList.size() == 5) {
            Log.i(tag_name, arrayList.get(0) + "," + arrayList.get(1) + "," + arrayList.get(2) + "," + arrayList.get(3) + "," + arrayList.get(4));
        } else if (arrayList.size() == 4) {
            Log.i(tag_name, arrayList.get(0) + "," + arrayList.get(1) + "," + arrayList.get(2) + "," + arrayList.get(3));
        } else if (arrayList.size() == 3) {
            Log.i(tag_name, arrayList.get(0) + "," + arrayList.get(1) + "," + arrayList.get(2));
        } else if (arrayList.size() == 2) {
            Log.i(tag_name, arrayList.get(0) + "," + arrayList.get(1));
        } else if(arrayList.size() == 1) {
            Log.i(tag_name, arrayList.get(0) + "");
        }
    }

    /**
     * Follows the same size rule as the list overload; doubles print through string concatenation,
     * so {1.0, 2.5} logs "1.0,2.5".
     */
    public static final void showInfoLog(String tag_name, double[] doubleArray) {
        if (doubleArray.length == 5) {
            Log.i(tag_name, doubleArray[0] + "," + doubleArray[1] + "," + doubleArray[2] + "," + doubleArray[3] + "," + doubleArray[4]);
        } else if (doubleArray.length == 4) {
            Log.i(tag_name, doubleArray[0] + "," + doubleArray[1] + "," + doubleArray[2] + "," + doubleArray[3]);
        } else if (doubleArray.length == 3) {
            Log.i(tag_name, doubleArray[0] + "," + doubleArray[1] + "," + doubleArray[2]);
        } else if (doubleArray.length == 2) {
            Log.i(tag_name, doubleArray[0] + "," + doubleArray[1]);
        } else if(doubleArray.length == 1) {
            Log.i(tag_name, doubleArray[0] + "");
        }
    }

    public static final void showInfoLog(String tag_name, String str) {
        Log.i(tag_name, str);
    }

    /**
     * Concatenating with an empty string turns the number into its decimal text, so 42 logs "42".
     */
    public static final void showInfoLog(String tag_name, int integerValue) {
        Log.i(tag_name,  integerValue + "");
    }

    public static final void showInfoLog(String tag_name, double doubleValue) {
        Log.i(tag_name,  doubleValue + "");
    }

}
