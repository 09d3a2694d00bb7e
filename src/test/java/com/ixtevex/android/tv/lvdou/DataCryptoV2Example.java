/*
 * Runs the helper end to end: derives today's key, round-trips JSON through the V2 token format
 * with that key and with a derived one, then through the V1 format.
 */
package com.ixtevex.android.tv.lvdou;

/**
 * A short example of the helper's calls, run with `mvn -q test-compile exec:java`.
 */
public class DataCryptoV2Example {
    public static void main(String[] args) {
        String dailyKey = DataCryptoV2.deriveDailyKey(null);
        System.out.println("Today's key: " + dailyKey);

        String withKey = DataCryptoV2.encryptV2("{\"user\":\"alice\",\"level\":3}", dailyKey);
        System.out.println("V2 token (given key): " + withKey);
        System.out.println("Decrypted: " + DataCryptoV2.decrypt(withKey, dailyKey));

        // Passing null makes encryptV2 derive the key itself, so decrypt is also given null.
        String derived = DataCryptoV2.encryptV2("{\"channel\":42}", null);
        System.out.println("V2 token (derived key): " + derived);
        System.out.println("Decrypted: " + DataCryptoV2.decrypt(derived, null));

        // V1 takes a 16-character IV instead of a key, and its output decrypts with a null key.
        String v1 = DataCryptoV2.encryptV1("{\"legacy\":true}", "0123456789abcdef");
        System.out.println("V1 text: " + v1);
        System.out.println("Decrypted: " + DataCryptoV2.decrypt(v1, null));
    }
}
