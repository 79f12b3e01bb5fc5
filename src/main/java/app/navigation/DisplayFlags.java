/*
 * Maps mode names to integer flags and turns a flag word back into a list of names. Bits outside
 * the 0x00FF0000 byte are independent flags that can be combined. That byte holds one exclusive
 * value: either a named integration or a cluster code from clusterFlag. describeFlags and
 * isAllowed both isolate that byte with the same mask.
 */
package app.navigation;

import java.util.Hashtable;
import java.util.Map;

public abstract class DisplayFlags
{
    /**
     * Raw Hashtable from name to boxed Integer; its iteration order is not insertion order, so
     * describeFlags lists names in no fixed order.
     */
    static private final Hashtable modes = new Hashtable();

    static {
        modes.put("main",                 0x1F);
        modes.put("main_with_soft_keyboard", 0x1F & ~0x10);
        modes.put("imap",                 0x4);
        modes.put("keyboard_navigation",  0x20);
        modes.put("keys",                 0x2);
        modes.put("touches",              0x1);
        modes.put("debugging",            0x40);
        modes.put("debugging_counter",    0x80);
        modes.put("dock",                 0x8);

        modes.put("bosch",                0x10000);
        modes.put("bosch2w",              0x90000);
        modes.put("car_portrait",         0xB0000);
        modes.put("carplay",              0xA0000);
        modes.put("carplay_dashboard",    0xC0000);
        modes.put("giulia_simple",        0x80000);
        modes.put("harman",               0x40000);
        modes.put("harman_osprey",        0x70000);
        modes.put("mclaren_p22",          0xD0000);
        modes.put("mclaren_p23",          0xE0000);
        modes.put("mirrorlink",           0x30000);
        modes.put("native_kbd",           0x10);
        modes.put("pioneer",              0x50000);
        modes.put("sconnect",             0x60000);
        modes.put("weblink",              0x20000);

        // Cluster codes start at 0x200000, above every named integration value, so the two never
        // collide within the exclusive byte.
        modes.put("cluster_1",            clusterFlag(1));
        modes.put("cluster_2",            clusterFlag(2));
        modes.put("cluster_3",            clusterFlag(3));
        modes.put("cluster_4",            clusterFlag(4));
        modes.put("cluster_5",            clusterFlag(5));
        modes.put("cluster_6",            clusterFlag(6));
        modes.put("cluster_7",            clusterFlag(7));
    }

    public static int clusterFlag(int cluster) {
        // Example: cluster 3 gives (3 + 31) << 16 = 34 << 16 = 0x220000.
        return ((cluster + 31) << 16);
    }

    public static String describeFlags(int flags)
    {
        int clusterFlag = (flags & 0x00FF0000);

        StringBuilder sb = new StringBuilder();
        for (Object objectEntry : modes.entrySet()) {
            Map.Entry entry = (Map.Entry) objectEntry;
            // The int is compared with an unboxed Integer, so this is a numeric match; for flags
            // 0xA0003, carplay is named here.
            if (clusterFlag == (Integer)entry.getValue())
            {
                sb.append((String)entry.getKey());
                sb.append(",");

                continue;
            }

            // Any other entry is named if it shares a bit outside the exclusive byte, so 0xA0003
            // also yields main, main_with_soft_keyboard, keys and touches, each followed by a
            // comma.
            if (((Integer)entry.getValue() & flags & ~0x00FF0000) == 0)
                continue;

            sb.append((String)entry.getKey());
            sb.append(",");
        }

        return sb.toString();
    }

    public static boolean isAllowed(long routeId) {
        // Only the exclusive byte counts; zero and the mclaren_p22, mclaren_p23 and mirrorlink
        // values pass.
        final long errorType = routeId & 0x00FF0000L;
        if (errorType == 0) {
            return true;
        }

        // mclaren_p22
        if(errorType == 0xD0000L) {
            return true;
        }

        // mclaren_p23
        if(errorType == 0xE0000L) {
            return true;
        }

        // mirrorlink
        if(errorType == 0x30000L) {
            return true;
        }

        return false;
    }
}
