// Stand-in for androidx.security's EncryptedSharedPreferences.PrefValueEncryptionScheme.
package unnamed;

public enum KeyGenSpec {
    DEFAULT
}
