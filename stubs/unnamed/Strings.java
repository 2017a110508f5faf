// Stand-in for the compiler's string concatenation helper.
package unnamed;

public final class Strings {

    public static String concat(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts)
            builder.append(part);
        return builder.toString();
    }
}
