// Stand-in for core's FontResourcesParserCompat.ProviderResourceEntry: a provider-based family.
package unnamed;

public final class FontFamilyResult implements FontResult {
    public final FontFamilyRequest request;
    public final int strategy;
    public final int timeoutMs;

    public FontFamilyResult(FontFamilyRequest request, int strategy, int timeoutMs) {
        this.request = request;
        this.strategy = strategy;
        this.timeoutMs = timeoutMs;
    }
}
