// Stand-in for the fragment library's FragmentController: the activity's link to its host callbacks.
package unnamed;

public class FragmentController {

    public final Object a;

    public FragmentController(h7 host) {
        a = host;
    }
}
