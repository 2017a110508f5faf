package unnamed;

import android.view.View;

import net.obdalin.timelog.Statistics;

/**
 * Statistics' year buttons: type 0 shows the next year, type 1 the previous one. Clicks while the
 * figures load are ignored, so a load always fills the year it was started for.
 */
public final class YearClickListener implements View.OnClickListener {

    public final Statistics statistics;
    public final int type;

    public YearClickListener(final Statistics statistics, final int type) {
        this.statistics = statistics;
        this.type = type;
    }

    @Override
    public void onClick(final View view) {
        if (!statistics.loaded)
            return;

        statistics.year += type == 0 ? 1 : -1;
        statistics.refresh();
    }
}
