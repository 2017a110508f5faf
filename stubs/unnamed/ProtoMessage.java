// Stand-in for protobuf-lite's GeneratedMessageLite: its unknown fields and reflective getter call.
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class ProtoMessage {
    public UnknownFields unknownFields;

    public static Object invokeOrDie(Method method, Object object) {
        try {
            return method.invoke(object);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }
}
