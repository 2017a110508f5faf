// Stand-in for protobuf-lite's Internal.FloatList: a protobuf list copied with a new capacity.
package unnamed;

public interface ResizableList extends ListCopy {
    ListCopy withCapacity(int capacity);
}
