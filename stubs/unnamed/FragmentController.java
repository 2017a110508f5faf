// Stand-in for the fragment library's FragmentController: the activity's link to its host callbacks.
package unnamed;

public class FragmentController {

    public final FragmentHostCallback host;

    public FragmentController(FragmentHostCallback host) {
        this.host = host;
    }
}
