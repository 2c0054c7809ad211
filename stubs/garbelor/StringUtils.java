/* Stand-in for the pay SDK's string helper. */
package garbelor;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
