// Stand-in for the lifecycle-callback interface (onStart/onStop) that AppUtils implements.
package unnamed;

public interface ActivityHelper {
    void onStart();

    void onStop();
}
