// Stand-in for androidx.security's EncryptedSharedPreferences.PrefKeyEncryptionScheme.
package unnamed;

public enum EncryptionSpec {
    DEFAULT
}
