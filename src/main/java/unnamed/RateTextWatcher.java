package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import net.obdalin.timelog.Select;

/**
 * Keeps the project rate a number Float.valueOf can read once a comma becomes a dot: digits, one
 * separator and at most two decimals. A leading separator gets a 0 in front.
 */
public final class RateTextWatcher implements TextWatcher {
    public final Select select;

    public RateTextWatcher(Select select) {
        this.select = select;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit below calls this watcher again until the text fits.
        if (s.length() > 0 && (s.charAt(0) == '.' || s.charAt(0) == ',')) {
            s.insert(0, "0");
        } else if (!s.toString().matches("\\d*([.,]\\d{0,2})?")) {
            s.delete(s.length() - 1, s.length());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
