package unnamed;

import android.view.View;
import android.widget.AdapterView;

import net.obdalin.timelog.Protocol;

// A tap on an entry of the protocol list opens it in Edit
public final class ItemClickListener implements AdapterView.OnItemClickListener {
	public final Protocol protocol;
	public final int mode;

	public ItemClickListener(Protocol protocol, int mode) {
		this.protocol = protocol;
		this.mode = mode;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The "loading more" footer sits after the last row
		if (position < protocol.rows.size())
			protocol.openEdit(position);
	}
}
