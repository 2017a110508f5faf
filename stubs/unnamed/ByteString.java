// Stand-in for protobuf-lite's ByteString.LeafByteString: the base of ArrayByteString.
package unnamed;

public abstract class ByteString extends ByteSequence implements Iterable {
    public int hash;

    public abstract void copyTo(byte[] target, int numberToCopy);
}
