package unnamed;

import java.io.File;
import java.util.Comparator;

/**
 * Sorts a directory listing: ".." first, then the directories, then the files, each by name
 * ignoring case.
 */
public final class FileComparator implements Comparator<File> {

    public final int mode;

    public FileComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(File a, File b) {
        if (a.getName().equals("..") || b.getName().equals("..")) {
            return Boolean.compare(b.getName().equals(".."), a.getName().equals(".."));
        }
        if (a.isDirectory() != b.isDirectory()) {
            return a.isDirectory() ? -1 : 1;
        }
        return a.getName().compareToIgnoreCase(b.getName());
    }
}
