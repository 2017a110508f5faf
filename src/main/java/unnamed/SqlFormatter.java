package unnamed;

/**
 * Joins the parts of an SQL fragment.
 */
public final class SqlFormatter {

    public static String join(String first, String value, String last) {
        return first + value + last;
    }
}
