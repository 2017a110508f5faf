package unnamed;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Lets directories through, and files whose name ends with one of the extensions (case counts, as
 * Filemanager's own checks compare); no extensions lets every file through.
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
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
