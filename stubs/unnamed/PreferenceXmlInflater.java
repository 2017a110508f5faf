// Stand-in for androidx.preference.PreferenceInflater: builds the preference hierarchy of an XML
// resource from its tags and android: attributes.
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayDeque;

public class PreferenceXmlInflater {

    private static final String NS = "http://schemas.android.com/apk/res/android";

    public final Context context;
    public final PreferenceHost host;

    public PreferenceXmlInflater(Context context, PreferenceHost host) {
        this.context = context;
        this.host = host;
    }

    public PreferenceGroup inflate(XmlResourceParser parser) {
        try {
            PreferenceGroup root = null;
            ArrayDeque<Preference> stack = new ArrayDeque<>();
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    Preference preference = create(parser.getName());
                    read(parser, preference);
                    if (stack.isEmpty())
                        root = (PreferenceGroup) preference;
                    else
                        ((PreferenceGroup) stack.peek()).addPreference(preference);
                    stack.push(preference);
                } else if (type == XmlPullParser.END_TAG) {
                    stack.pop();
                }
            }
            return root;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(parser.getPositionDescription() + ": " + e, e);
        }
    }

    private Preference create(String tag) {
        String name = tag.substring(tag.lastIndexOf('.') + 1);
        // Only these four classes are known; PreferenceInflater also builds other Preference
        // classes by name through reflection, while this stub throws.
        switch (name) {
            case "PreferenceScreen":
                return new PreferenceScreen(context);
            case "ListPreference":
                return new ListPreference(context);
            case "CheckBoxPreference":
                return new CheckBoxPreference(context);
            case "Preference":
                return new Preference(context);
            default:
                throw new IllegalStateException("Unknown preference tag " + tag);
        }
    }

    /**
     * Only the android: key, title, summary, persistent, defaultValue, entries and entryValues are
     * read; PreferenceInflater reads every attribute of a preference's styleable, including the
     * app: ones.
     */
    private void read(XmlResourceParser parser, Preference preference) {
        Resources resources = context.getResources();
        preference.key = parser.getAttributeValue(NS, "key");
        preference.title = text(parser, "title");
        preference.summary = text(parser, "summary");
        preference.persistent = parser.getAttributeBooleanValue(NS, "persistent", true);
        int id = parser.getAttributeResourceValue(NS, "defaultValue", 0);
        if (id != 0)
            preference.defaultValue = "bool".equals(resources.getResourceTypeName(id)) ? (Object) resources.getBoolean(id) : resources.getString(id);
        else if (parser.getAttributeValue(NS, "defaultValue") != null)
            preference.defaultValue = preference instanceof CheckBoxPreference
                    ? (Object) Boolean.valueOf(parser.getAttributeValue(NS, "defaultValue"))
                    : parser.getAttributeValue(NS, "defaultValue");
        if (preference instanceof ListPreference) {
            ListPreference list = (ListPreference) preference;
            // String arrays, so that the entries can be rewritten as Strings.
            id = parser.getAttributeResourceValue(NS, "entries", 0);
            if (id != 0)
                list.entries = resources.getStringArray(id);
            id = parser.getAttributeResourceValue(NS, "entryValues", 0);
            if (id != 0)
                list.entryValues = resources.getStringArray(id);
        }
    }

    private CharSequence text(XmlResourceParser parser, String name) {
        int id = parser.getAttributeResourceValue(NS, name, 0);
        return id != 0 ? context.getText(id) : parser.getAttributeValue(NS, name);
    }
}
