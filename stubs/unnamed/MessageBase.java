// Stand-in for protobuf-lite's MessageLiteOrBuilder: a message's default instance.
package unnamed;

public interface MessageBase {
    Object getDefaultInstanceForType();
}
