package unnamed;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

/**
 * Lets directories through, and files whose name ends with one of the extensions (ignoring case);
 * no extensions lets every file through.
 */
public final class ExtensionFilenameFilter implements FilenameFilter {

    public final String[] extensions;

    public ExtensionFilenameFilter(String[] extensions) {
        this.extensions = extensions;
    }

    @Override
    public final boolean accept(File dir, String name) {
        if (new File(dir, name).isDirectory() || extensions.length == 0) {
            return true;
        }
        for (String extension : extensions) {
            if (name.toLowerCase(Locale.ROOT).endsWith(extension.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}
