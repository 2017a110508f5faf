/*
 * Shows the settings screen. Theme and language are applied first, then the layout is set and a
 * new SettingsFragment is added to its R.id.settings container through a transaction that is
 * committed right away. The options menu finishes the activity on up-navigation and opens Help
 * with the "settings" site extra.
 */
package net.obdalin.timelog;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import net.obdalin.timelog.activation.R;

import unnamed.ActivityBase;
import unnamed.AppUtils;
import unnamed.BackStackRecord;
import unnamed.SettingsFragment;

public class Settings extends ActivityBase {

    @Override
    public final void onCreate(final Bundle savedInstanceState) {

        // Theme and language are applied before super.onCreate and setContentView, so the views
        // inflated afterwards pick them up.
        AppUtils.applyTheme(this);
        AppUtils.applyLanguage(this);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // Put the settings fragment into its container
        FragmentManager fm = fragments.host.fragmentManager;
        BackStackRecord ft = new BackStackRecord(fm);
        ft.doAddOp(R.id.settings, new SettingsFragment(), null, 2);
        ft.commitInternal(false);
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_settings, menu);

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {

        if (item.getItemId() == android.R.id.home)
            finish();
        else if (item.getItemId() == R.id.item_help) {

            Intent intent = new Intent(this, Help.class);
            intent.putExtra("site", "settings");
            startActivity(intent);
        }

        // Every item, including ones not matched above, is reported as handled by returning true.
        return true;
    }
    
}
