// Stand-in for the library's no-argument marker object kept as AppUtils.MARKER.
package unnamed;

public final class Marker {
}
