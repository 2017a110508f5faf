// Stand-in for the library callback that TaskRunnable's default kind hands its payload to.
package unnamed;

public interface Dispatcher {

    void dispatch(Object payload);
}
