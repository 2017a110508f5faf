// Stand-in for androidx.security's MasterKeys: names the master key; no key store is used here.
package unnamed;

import java.io.IOException;
import java.security.GeneralSecurityException;

public final class KeyStoreHolder {
    public static final String SPEC = "master_key";

    public static String getOrCreate(String spec) throws GeneralSecurityException, IOException {
        return spec;
    }
}
