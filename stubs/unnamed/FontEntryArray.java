// Stand-in for core's FontResourcesParserCompat.FontFamilyFilesResourceEntry: a family of font files.
package unnamed;

public final class FontEntryArray implements FontResult {
    public final FontEntry[] entries;

    public FontEntryArray(FontEntry[] entries) {
        this.entries = entries;
    }
}
