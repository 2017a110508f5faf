package unnamed;

import java.io.IOException;

/** Thrown when writing to a flat byte array runs out of space. */
public final class OutOfSpaceException extends IOException {
    /**
     * The message is appended after the fixed prefix; a null message makes concat throw.
     */
    public OutOfSpaceException(String message, IndexOutOfBoundsException cause) {
        super("CodedOutputStream was writing to a flat byte array and ran out of space.: ".concat(message), cause);
    }

    public OutOfSpaceException(IndexOutOfBoundsException cause) {
        super("CodedOutputStream was writing to a flat byte array and ran out of space.", cause);
    }
}
