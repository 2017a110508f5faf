// Stand-in for appcompat's MenuPresenter.
package unnamed;

import android.content.Context;

public interface MenuPresenter {
    void initMenu(Context context, MenuBuilder menu);
}
