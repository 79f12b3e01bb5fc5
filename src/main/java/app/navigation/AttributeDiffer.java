/*
 * Turns two JSON integer arrays into a list of flag pairs, with one pair for each index of the
 * first array where either side maps to a nonzero flag set. buildAttributeChanges first asks
 * isUnchanged whether it can return an empty list. It then indexes the second array's packed
 * entries by position through toSparseArray, and toFlags maps each raw value to a three-bit flag
 * set.
 */
package app.navigation;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public abstract class AttributeDiffer {
    /**
     * Compares every element with element 0 through optInt, so non-numeric entries count as 0; an
     * array of length 0 or 1 counts as all equal.
     */
    private static boolean allEqual(JSONArray jSONArray) {
        int optInt = jSONArray.optInt(0);
        for (int i = 1; i < jSONArray.length(); i++) {
            if (jSONArray.optInt(i) != optInt) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the first array is null or empty, or when both arrays have the same length and
     * every element of the first array is equal; only the second array's length is compared.
     */
    private static boolean isUnchanged(JSONArray jSONArray, JSONArray jSONArray2) {
        return jSONArray == null || jSONArray.length() == 0 || (jSONArray2 != null && jSONArray.length() == jSONArray2.length() && allEqual(jSONArray));
    }

    // Each packed entry holds the index in its upper bits and the value in its lower nine bits.
    private static SparseIntArray toSparseArray(JSONArray jSONArray) {
        SparseIntArray sparseIntArray = new SparseIntArray();
        if (jSONArray == null) {
            return sparseIntArray;
        }
        for (int i = 0; i < jSONArray.length(); i++) {
            // Example: 1027 packs index 2 and value 3; zeros are skipped, and a repeated index
            // keeps the last value put.
            int optInt = jSONArray.optInt(i, 0);
            if (optInt != 0) {
                sparseIntArray.put(optInt >> 9, optInt & 511);
            }
        }
        return sparseIntArray;
    }

    /**
     * Maps bit 0 to 2, any of bits 1 to 3 or bit 8 to 1, and any of bits 4 to 7 to 4; e.g. 0x11
     * gives 2 | 4 = 6, and null counts as 0.
     */
    private static int toFlags(Integer num) {
        if (num == null) {
            num = 0;
        }
        int value = num.intValue();
        int flags = 0;
        if ((value & 1) != 0) {
            flags = 2;
        }
        if ((value & 0x10e) != 0) {
            flags |= 1;
        }
        return (value & 0xf0) != 0 ? flags | 4 : flags;
    }

    public static List buildAttributeChanges(JSONArray jSONArray, JSONArray jSONArray2) {
        ArrayList arrayList = new ArrayList();
        if (isUnchanged(jSONArray, jSONArray2)) {
            return arrayList;
        }
        SparseIntArray sparseArray = toSparseArray(jSONArray2);
        // Walks indices from last to first, so the list comes out in descending index order; an
        // index absent from the sparse array reads as 0 and gives no flags from that side.
        for (int length = jSONArray.length() - 1; length >= 0; length--) {
            Integer valueOf = Integer.valueOf(sparseArray.get(length));
            int flags = toFlags(valueOf);
            int flags2 = toFlags(Integer.valueOf(jSONArray.optInt(length)));
            if (flags != 0 || flags2 != 0) {
                arrayList.add(IntPair.create(flags, flags2));
            }
        }
        return arrayList;
    }
}
