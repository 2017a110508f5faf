/*
 * Shows the statistics for one year under the saved filters and rounding. onCreate binds the views
 * and fills the numbered view and divider arrays. It loads both preference stores, calls refresh
 * and wires the plus and minus year buttons. refresh updates the filter summary, writes the
 * rounding interval and filter clause into public fields, shows the progress bar and starts
 * loadRunnable on a new thread. The StatisticsUpdater and YearClickListener objects are given this
 * activity, and the state they can reach is held in public fields.
 */
package net.obdalin.timelog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Calendar;

import net.obdalin.timelog.activation.R;

import unnamed.ActivityBase;
import unnamed.AppUtils;
import unnamed.StatisticsUpdater;
import unnamed.YearClickListener;

public class Statistics extends ActivityBase {

    public ProgressBar progressBar;
    public ScrollView contentScroll;
    public LinearLayout filterLayout;
    public LinearLayout clientLayout;
    public LinearLayout projectLayout;
    public LinearLayout activityLayout;
    public LinearLayout tagsLayout;
    public TextView filterText;
    public TextView clientText;
    public TextView projectText;
    public TextView activityText;
    public TextView tagsText;
    public boolean loaded = true;
    /**
     * Zero means no year chosen yet: the first refresh sets the current calendar year, and later
     * refreshes keep whatever year is already stored.
     */
    public int year = 0;
    public String filterClause = "";
    /**
     * Kept as text. refresh writes "60000" when rounding is off; with 15 minutes stored, 15.0f
     * times 60000.0 gives the double 900000.0, stored as "900000.0".
     */
    public String intervalMillis = "";
    public String duration;
    /**
     * Each figure has three computed values. The duration row has three text views, while the
     * pause, net and turnover rows each have four text views and two dividers.
     */
    public final String[] durationValues = new String[3];
    public final String[] pauseValues = new String[3];
    public final String[] netValues = new String[3];
    public final String[] turnoverValues = new String[3];
    public final TextView[] durationViews = new TextView[3];
    public final TextView[] pauseViews = new TextView[4];
    public final TextView[] netViews = new TextView[4];
    public final TextView[] turnoverViews = new TextView[4];
    public final View[] pauseDividers = new View[2];
    public final View[] netDividers = new View[2];
    public final View[] turnoverDividers = new View[2];
    public TextView yearText;
    public DecimalFormat amountFormat;
    public Calendar calendar;
    public Calendar tempCalendar;
    public SharedPreferences prefs;
    public SharedPreferences defaultPrefs;
    /**
     * Two updaters over this same activity that differ only in their mode argument; refresh starts
     * loadRunnable.
     */
    public final StatisticsUpdater loadRunnable = new StatisticsUpdater(this, 0);
    public final StatisticsUpdater updateRunnable = new StatisticsUpdater(this, 1);

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the one used to launch Filter, so a confirmed filter change reloads
        // the figures and also reports RESULT_OK to whichever activity started this one.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

            setResult(Activity.RESULT_OK);
            refresh();
        }
    }

    @Override
    public final void onConfigurationChanged(final Configuration newConfig) {

        AppUtils.applyLanguage(this);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {

        AppUtils.applyTheme(this);
        AppUtils.applyLanguage(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.statistics);
        setTitle(R.string.activity_statistics);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = findViewById(R.id.progressbar);
        contentScroll = findViewById(R.id.scrollview_content);
        filterLayout = findViewById(R.id.linearlayout_filter_rounded);
        clientLayout = findViewById(R.id.linearlayout_client);
        projectLayout = findViewById(R.id.linearlayout_project);
        activityLayout = findViewById(R.id.linearlayout_activity);
        tagsLayout = findViewById(R.id.linearlayout_tags);
        filterText = findViewById(R.id.textview_filter_rounded);
        clientText = findViewById(R.id.textview_client);
        projectText = findViewById(R.id.textview_project);
        activityText = findViewById(R.id.textview_activity);
        tagsText = findViewById(R.id.textview_tags);

        // Ids are looked up by name, so the layout must define textview_duration1 to 3,
        // textview_pause, textview_net and textview_turnover 1 to 4, and view_pause, view_net and
        // view_turnover 1 and 2; array index i - 1 holds the id with suffix i.
        for (int i = 1; i <= 3; i++)
            durationViews[i - 1] = findViewById(getResources().getIdentifier("textview_duration" + i, "id", getPackageName()));

        for (int i = 1; i <= 4; i++) {

            pauseViews[i - 1] = findViewById(getResources().getIdentifier("textview_pause" + i, "id", getPackageName()));
            netViews[i - 1] = findViewById(getResources().getIdentifier("textview_net" + i, "id", getPackageName()));
            turnoverViews[i - 1] = findViewById(getResources().getIdentifier("textview_turnover" + i, "id", getPackageName()));
        }

        for (int i = 1; i <= 2; i++) {

            pauseDividers[i - 1] = findViewById(getResources().getIdentifier("view_pause" + i, "id", getPackageName()));
            netDividers[i - 1] = findViewById(getResources().getIdentifier("view_net" + i, "id", getPackageName()));
            turnoverDividers[i - 1] = findViewById(getResources().getIdentifier("view_turnover" + i, "id", getPackageName()));
        }

        yearText = findViewById(R.id.textview_year);

        // Filters and rounding come from the private "prefs" file, while the duration setting
        // comes from the default shared preferences.
        prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        refresh();

        findViewById(R.id.button_plus).setOnClickListener(new YearClickListener(this, 0));
        findViewById(R.id.button_minus).setOnClickListener(new YearClickListener(this, 1));
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_statistics, menu);

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {

        if (item.getItemId() == android.R.id.home)
            finish();
        else if (item.getItemId() == R.id.item_filter) {

            Intent intent = new Intent(this, Filter.class);
            startActivityForResult(intent, 1);
        }
        else if (item.getItemId() == R.id.item_help) {

            Intent intent = new Intent(this, Help.class);
            intent.putExtra("site", "statistics");
            startActivity(intent);
        }

        return true;
    }

    public final void refresh() {

        // Each filter id preference is turned into display names, and an empty result is treated
        // as that filter being unset. Tags stay as the raw preference here and are only resolved
        // to names when their row is shown.
        String clientName = AppUtils.getFilterNames(this, "client", "Client", AppUtils.getStringPref(this, prefs, "filter_client_id", -1), 0);
        String projectName = AppUtils.getFilterNames(this, "project", "Project", AppUtils.getStringPref(this, prefs, "filter_project_id", -1), 0);
        String activityName = AppUtils.getFilterNames(this, "activity", "Activity", AppUtils.getStringPref(this, prefs, "filter_activity_id", -1), 0);
        String tags = AppUtils.getStringPref(this, prefs, "filter_tags_id", -1);
        String rounded = prefs.getString("rounded", getString(R.string.default_rounded));
        // A null or empty setting counts as no rounding. Any other value is parsed as minutes, and
        // text that is not a number makes parseFloat throw.
        float roundedValue = (rounded == null || rounded.isEmpty()) ? 0 : Float.parseFloat(rounded);

        // The summary box is hidden only when no filter is set and rounding is off.
        if (clientName.isEmpty() && projectName.isEmpty() && activityName.isEmpty() && tags.isEmpty() && roundedValue == 0)
            filterLayout.setVisibility(View.GONE);
        else {

            filterLayout.setVisibility(View.VISIBLE);

            // Filters with rounding show textview_filter_rounded, filters alone show
            // textview_filter, and rounding alone shows textview_rounded.
            if (!(clientName.isEmpty() && projectName.isEmpty() && activityName.isEmpty() && tags.isEmpty())) {

                if (roundedValue == 0)
                    filterText.setText(R.string.textview_filter);
                else
                    filterText.setText(R.string.textview_filter_rounded);
            }
            else if (roundedValue != 0)
                filterText.setText(R.string.textview_rounded);
        }

        // Each of the four detail rows is shown with its text only when its filter is set and
        // hidden otherwise, so rows left from an earlier refresh disappear.
        if (!clientName.isEmpty()) {

            clientLayout.setVisibility(View.VISIBLE);
            clientText.setText(clientName);
        }
        else
            clientLayout.setVisibility(View.GONE);

        if (!projectName.isEmpty()) {

            projectLayout.setVisibility(View.VISIBLE);
            projectText.setText(projectName);
        }
        else
            projectLayout.setVisibility(View.GONE);

        if (!activityName.isEmpty()) {

            activityLayout.setVisibility(View.VISIBLE);
            activityText.setText(activityName);
        }
        else
            activityLayout.setVisibility(View.GONE);

        if (!tags.isEmpty()) {

            tagsLayout.setVisibility(View.VISIBLE);
            tagsText.setText(AppUtils.getFilterNames(this, "tag", "Tag", tags, 0));
        }
        else
            tagsLayout.setVisibility(View.GONE);

        // Amounts get two fixed decimals and grouping by three, using the app's separator symbols;
        // with comma grouping and dot decimals, 1234.5 prints as 1,234.50.
        amountFormat = new DecimalFormat("#,###,##0.00", AppUtils.getDecimalFormatSymbols(this));
        duration = defaultPrefs.getString("duration", getString(R.string.default_duration));
        calendar = Calendar.getInstance();
        tempCalendar = Calendar.getInstance();

        if (year == 0)
            year = calendar.get(Calendar.YEAR);

        yearText.setText(String.valueOf(year));

        // Rounding interval in milliseconds, one minute when rounding is off
        if (roundedValue == 0)
            intervalMillis = "60000";
        else
            intervalMillis = String.valueOf(roundedValue * 60000.0);

        // The clause is rebuilt from the current filter settings on every refresh and kept in the
        // public filterClause field.
        filterClause = AppUtils.buildFilterClause(this, false, true, true);

        // The progress bar replaces the content before the thread starts. The new thread runs
        // loadRunnable, and its null group argument places it in the current thread's group.
        progressBar.setVisibility(View.VISIBLE);
        contentScroll.setVisibility(View.GONE);

        new Thread(null, loadRunnable).start();
    }

}
