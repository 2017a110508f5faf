// Stand-in for protobuf-lite's ByteString: an immutable byte sequence.
package unnamed;

import java.nio.charset.StandardCharsets;

public abstract class ByteSequence {
    public static final ByteSequence EMPTY = new ArrayByteString(new byte[0]);

    public abstract int size();

    public abstract byte byteAt(int index);

    public static ByteSequence copyFromUtf8(String text) {
        return new ArrayByteString(text.getBytes(StandardCharsets.UTF_8));
    }
}
