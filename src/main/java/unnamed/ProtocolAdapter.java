package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.obdalin.timelog.Protocol;
import net.obdalin.timelog.activation.R;

/**
 * The protocol list: one row layout holds a day header and an entry; rows with "date_title" show
 * the header. The list is protocol.rows itself, so loading more pages only needs
 * notifyDataSetChanged.
 */
public final class ProtocolAdapter extends SimpleAdapter {
	public final Protocol protocol;
	private ColorStateList timeColors;

	public ProtocolAdapter(Protocol protocol, Context context, ArrayList rows, String[] from, int[] to) {
		super(context, rows, R.layout.protocol_row, from, to);
		this.protocol = protocol;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !protocol.rows.get(position).containsKey("date_title");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		HashMap<String, String> row = protocol.rows.get(position);
		boolean header = row.containsKey("date_title");
		view.findViewById(R.id.linearlayout_protocol_header).setVisibility(header ? View.VISIBLE : View.GONE);
		View entry = view.findViewById(R.id.linearlayout_protocol_entry);
		entry.setVisibility(header ? View.GONE : View.VISIBLE);
		view.setBackgroundColor(Color.TRANSPARENT);
		if (header) return view;

		view.findViewById(R.id.textview_tags).setVisibility(protocol.showTags && !isEmpty(row.get("tags_text")) ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.textview_notes).setVisibility(protocol.showNotes && !isEmpty(row.get("notes")) ? View.VISIBLE : View.GONE);
		// The entry last opened or saved in Edit stays marked
		if (row.get("_id").equals(protocol.selectedProtocol)) view.setBackgroundColor(0x402196F3);
		// Entries of archived clients or projects are dimmed
		entry.setAlpha("1".equals(row.get("archive")) ? 0.5f : 1f);

		TextView startTime = view.findViewById(R.id.textview_starttime);
		TextView endTime = view.findViewById(R.id.textview_endtime);
		if (timeColors == null) timeColors = startTime.getTextColors();
		boolean overlap = protocol.markOverlaps && overlaps(row);
		startTime.setTextColor(overlap ? ColorStateList.valueOf(Color.RED) : timeColors);
		endTime.setTextColor(overlap ? ColorStateList.valueOf(Color.RED) : timeColors);
		return view;
	}

	// True when another loaded entry shares some time with this one
	private boolean overlaps(HashMap<String, String> row) {
		long start = Long.parseLong(row.get("start"));
		long end = Long.parseLong(row.get("end"));
		for (HashMap<String, String> other : protocol.rows) {
			if (other == row || other.containsKey("date_title")) continue;
			if (Long.parseLong(other.get("start")) < end && start < Long.parseLong(other.get("end"))) return true;
		}
		return false;
	}

	private static boolean isEmpty(String text) {
		return text == null || text.trim().isEmpty();
	}
}
