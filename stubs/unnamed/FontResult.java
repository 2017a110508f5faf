// Stand-in for core's FontResourcesParserCompat.FamilyResourceEntry: a parsed font family.
package unnamed;

public interface FontResult {
}
