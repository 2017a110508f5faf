package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import net.obdalin.timelog.Transfer;

/**
 * Watches Transfer's inputs. Type 1 is the port: a new value clears its error and updates the
 * URL. Type 0 is the password, which changes nothing on screen.
 */
public final class TransferTextWatcher implements TextWatcher {

    public final Transfer transfer;
    public final int type;

    public TransferTextWatcher(final Transfer transfer, final int type) {
        this.transfer = transfer;
        this.type = type;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}

    @Override
    public void afterTextChanged(final Editable s) {
        if (type == 1) {
            transfer.portInput.setError(null);
            Transfer.updateUrl(transfer);
        }
    }
}
