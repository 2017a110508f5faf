package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import net.obdalin.timelog.Select;

/**
 * Tap on a Select row (mode 2). Tags and filter lists toggle the row's check; otherwise mode 1
 * stores the pick in "prefs" and mode 2 returns it as {id, name} or, for a project,
 * {id, name, raw rate}.
 */
public final class ListItemClickListener implements AdapterView.OnItemClickListener {
    public final Select select;
    public final int mode;

    public ListItemClickListener(Select select, int mode) {
        this.select = select;
        this.mode = mode;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int rowType = Integer.parseInt(select.rowArgs[0]);
        int rowMode = Integer.parseInt(select.rowArgs[1]);
        String rowId = select.getRowValue("_id", position);
        if (rowType == 4 || rowMode == 3) {
            if (!select.checkedIds.remove(rowId)) {
                select.checkedIds.add(rowId);
            }
            select.listAdapter.notifyDataSetChanged();
            select.updateSelectionMenu();
            return;
        }
        String name = select.getRowValue(rowType == 1 ? "client" : rowType == 2 ? "project" : "activity", position);
        String rate = rowType == 2 ? select.getRowValue("rate_value", position) : "";
        if (rowMode == 1) {
            select.saveSelection(rowType, rowId, name, rate);
            select.setResult(Activity.RESULT_OK);
        } else if (rowMode == 2) {
            select.setResult(Activity.RESULT_OK, new Intent().putExtra("row", rowType == 2 ? new String[]{rowId, name, rate} : new String[]{rowId, name}));
        }
        select.finish();
    }
}
