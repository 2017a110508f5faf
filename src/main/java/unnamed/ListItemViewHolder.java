/*
 * Looks up a list row's two text views, two icons and the edit_query view once, so adapters can
 * reuse the references instead of searching the row each time it is bound; any view missing from
 * the row layout stays null.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.obdalin.timelog.activation.R;

public final class ListItemViewHolder {
    public final TextView titleView;
    public final TextView subtitleView;
    public final ImageView iconView;
    public final ImageView secondIconView;
    public final ImageView editQueryView;

    public ListItemViewHolder(View rowView) {
        this.titleView = rowView.findViewById(android.R.id.text1);
        this.subtitleView = rowView.findViewById(android.R.id.text2);
        this.iconView = rowView.findViewById(android.R.id.icon1);
        this.secondIconView = rowView.findViewById(android.R.id.icon2);
        this.editQueryView = rowView.findViewById(R.id.edit_query);
    }
}
