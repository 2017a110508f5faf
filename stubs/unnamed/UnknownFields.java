// Stand-in for protobuf-lite's UnknownFieldSetLite: the tags and values of unknown fields.
package unnamed;

public final class UnknownFields {
    public int count;
    public int[] tags;
    public Object[] values;
}
