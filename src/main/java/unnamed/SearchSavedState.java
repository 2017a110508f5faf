/*
 * Saved state that adds a search query string to the view state.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

public final class SearchSavedState extends ViewSavedState {
    public static final Parcelable.Creator<SearchSavedState> CREATOR;
    public String query;

    public SearchSavedState() {
        super(AbsSavedState.EMPTY_STATE);
    }

    public SearchSavedState(Parcel source) {
        super(source, 0);
        // The query is read after the parent's fields, matching writeToParcel, which writes the
        // parent first and the query last; changing either order corrupts restored state.
        query = source.readString();
    }

    static {
        CREATOR = new CreatorFactory(2);
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(query);
    }
}
