/*
 * A process-wide static switch, false until set.
 */
package ly.count.android.api;

public class GlobalFlags {
    public static boolean enabled = false;
}
