// Stand-in for protobuf-lite's AbstractProtobufList: a list that can be made immutable.
package unnamed;

import java.util.AbstractList;

public abstract class ListBase extends AbstractList {
    public boolean mutable = true;

    public void ensureMutable() {
        if (!mutable) {
            throw new UnsupportedOperationException();
        }
    }
}
