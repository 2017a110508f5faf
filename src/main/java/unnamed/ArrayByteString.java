/*
 * Holds a byte string backed directly by a whole byte array, starting at offset 0 and spanning the
 * array's full length. Reads, copying and iteration go straight to the array, and equals compares
 * against other array-backed strings byte by byte, using the cached hash field as a quick reject.
 */
package unnamed;

import java.util.Iterator;

public class ArrayByteString extends ByteString {
    public final byte[] bytes;

    public ArrayByteString(byte[] bytes) {
        // Zero here means no hash has been cached yet; equals treats zero as unknown rather than
        // as a mismatch.
        hash = 0;
        this.bytes = bytes;
    }

    @Override
    public void copyTo(byte[] destination, int finalDestinationIndex) {
        // Copies the first finalDestinationIndex bytes into destination starting at index 0, so
        // the count must not exceed either array's length or arraycopy throws.
        System.arraycopy(bytes, 0, destination, 0, finalDestinationIndex);
    }

    @Override
    public byte byteAt(int index) {
        return bytes[index];
    }

    @Override
    public int size() {
        return bytes.length;
    }

    @Override
    public final Iterator iterator() {
        return new ByteIterator(this);
    }

    public int getOffset() {
        return 0;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof ByteString)) {
            return false;
        }
        if (size() != ((ByteString) other).size()) {
            return false;
        }
        if (size() == 0) {
            return true;
        }
        if (other instanceof ArrayByteString) {
            ArrayByteString host = (ArrayByteString) other;
            // A nonzero hash on both sides that differs proves the contents differ; if either is
            // zero, the bytes are compared anyway. For example, hashes 17 and 0 fall through to
            // the loop, while 17 and 23 return false.
            int thisHash = hash;
            int thatHash = host.hash;
            if (thisHash == 0 || thatHash == 0 || thisHash == thatHash) {
                int size = size();
                if (size <= host.size()) {
                    if (size > host.size()) {
                        throw new IllegalArgumentException(
                                "Ran off end of other: 0, " + size + ", " + host.size());
                    } else {
                        byte[] localBytes = bytes;

                        byte[] oldBytes = host.bytes;

                        int thisOffset = getOffset();

                        int size2 = size() + thisOffset;

                        int j = host.getOffset();

                        while (thisOffset < size2) {

                            if (localBytes[thisOffset] != oldBytes[j]) {
                                return false;
                            }

                            thisOffset++;
                            j++;
                        }
                        return true;
                    }
                } else {
                    throw new IllegalArgumentException("Length too large: " + size + size());
                }
            }
            return false;
        }
        // For a ByteString of another kind with the same size, the other object's equals decides.
        return other.equals(this);
    }

}
