// Stand-in for appcompat's AppCompatActivity: the ActivityBase that most screens extend.
package unnamed;

public class BaseActivity extends ActivityBase {

    // Read as Edit.state by ParentTouchListener.
    public static int state;
}
