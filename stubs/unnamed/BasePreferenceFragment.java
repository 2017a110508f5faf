// Stand-in for androidx.preference.PreferenceFragmentCompat: shows the preferences of its
// PreferenceHost's screen as a list (title and summary per row); a row click runs the
// preference's click.
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

public abstract class BasePreferenceFragment extends Fragment {

    public PreferenceHost preferenceHost;
    public boolean hasPreferences;
    public boolean initialized;
    // Message 1 binds the screen to the list.
    public final Handler handler = new Handler(Looper.getMainLooper(), message -> {
        if (message.what == 1)
            bindPreferences();
        return true;
    });
    public ListView list;

    public abstract void onCreatePreferences(String rootKey);

    public Preference findPreference(CharSequence key) {
        PreferenceScreen screen = preferenceHost == null ? null : preferenceHost.preferenceScreen;
        return screen == null ? null : screen.findPreference(key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceHost = new PreferenceHost(getContext());
        // Always passes a null root key, while the library passes the root key from the fragment's
        // arguments along with the saved state.
        onCreatePreferences(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A ListView built in code stands in for the library's RecyclerView and layout.
        list = new ListView(getContext());
        list.setId(android.R.id.list);
        list.setOnItemClickListener((parent, view, position, id) -> ((Preference) parent.getItemAtPosition(position)).performClick());
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (hasPreferences)
            bindPreferences();
        initialized = true;
    }

    @Override
    public void onDestroyView() {
        handler.removeMessages(1);
        if (preferenceHost != null)
            preferenceHost.adapter = null;
        list = null;
        initialized = false;
        super.onDestroyView();
    }

    public void bindPreferences() {
        final PreferenceScreen screen = preferenceHost.preferenceScreen;
        if (screen == null || list == null)
            return;
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // Only the screen's direct children become rows, while the library also lists the
                // children of nested categories.
                return screen.children.size();
            }

            @Override
            public Object getItem(int position) {
                return screen.children.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return row(screen.children.get(position));
            }
        };
        preferenceHost.adapter = adapter;
        list.setAdapter(adapter);
    }

    private View row(Preference preference) {
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        LinearLayout row = new LinearLayout(getContext());
        row.setPadding(padding, padding / 2, padding, padding / 2);
        LinearLayout texts = new LinearLayout(getContext());
        texts.setOrientation(LinearLayout.VERTICAL);
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView title = new TextView(getContext());
        title.setTextAppearance(android.R.style.TextAppearance_Material_Subhead);
        title.setText(preference.title);
        texts.addView(title);
        if (preference.summary != null && preference.summary.length() > 0) {
            TextView summary = new TextView(getContext());
            summary.setTextAppearance(android.R.style.TextAppearance_Material_Body1);
            summary.setText(preference.summary);
            texts.addView(summary);
        }
        if (preference instanceof CheckBoxPreference) {
            CheckBox checkBox = new CheckBox(getContext());
            checkBox.setChecked(((CheckBoxPreference) preference).checked);
            // The row takes the click.
            checkBox.setFocusable(false);
            checkBox.setClickable(false);
            row.addView(checkBox);
        }
        return row;
    }
}
