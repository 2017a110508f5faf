// Stand-in for collection's ArraySet of weak references to the active delegates.
package unnamed;

import java.util.LinkedHashSet;

public final class ObserverSet extends LinkedHashSet {
}
