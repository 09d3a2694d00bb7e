/*
 * Pins DataCryptoV2's behaviour under Robolectric: daily key derivation from a seconds timestamp,
 * HMAC output, V2 tokens shaped as v2::data|signature|timestamp|nonce, V1 text that begins with
 * its IV, and how decrypt picks a format. Refusals come back as null rather than as exceptions, so
 * most negative cases use assertNull. The two expiry tests move Robolectric's shadow clock, which
 * reaches the helper only because its package is instrumented.
 */
package com.ixtevex.android.tv.lvdou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class DataCryptoV2Test {
    private static final String DATA = "{\"user\":\"alice\",\"level\":3}";
    /**
     * Deriving from a fixed second keeps KEY, and every token built from it, independent of when
     * the tests run.
     */
    private static final String KEY = DataCryptoV2.deriveDailyKey(1700000000L);
    private static final String IV = "0123456789abcdef";

    @Test
    public void deriveDailyKeyIsPbkdf2OfTheUtcDay() {
        assertEquals("d7D/YsoIApnbGKyLk6S1T6TXuE3DcP6PvOL1epou6M4=", KEY);
        // Seconds 1700000000 and 1700006399 share a key, while 1700006400, which is 19676 × 86400,
        // gives a new one, so the key turns over on an 86400-second boundary.
        assertEquals(KEY, DataCryptoV2.deriveDailyKey(1700006399L));
        assertEquals("i0RppNyD6izuFBGQ0I4oF9a/irEo3W2YXDsu1qZtc0k=", DataCryptoV2.deriveDailyKey(1700006400L));
        // A null argument must give the same key as the current time in whole seconds.
        assertEquals(DataCryptoV2.deriveDailyKey(System.currentTimeMillis() / 1000), DataCryptoV2.deriveDailyKey(null));
    }

    @Test
    public void hmacSha256Base64MatchesRfc4231() {
        assertEquals("W9zBRr9gdU5qBCQmCJV1x1oAPwidJzmDnexYuWTsOEM=",
                DataCryptoV2.hmacSha256Base64("what do ya want for nothing?", "Jefe".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void encryptV2RoundTripsWithGivenAndDerivedKey() throws Exception {
        String token = DataCryptoV2.encryptV2(DATA, KEY);
        assertTrue(token.startsWith("v2::"));
        // After the four-character prefix is dropped, the body splits into exactly four fields;
        // the bar is escaped because split takes a regex.
        assertEquals(4, token.substring(4).split("\\|").length);
        // The expected value is the JSON as re-serialized by JSONObject, not the raw input string.
        assertEquals(new JSONObject(DATA).toString(), DataCryptoV2.decryptV2(token, KEY));

        String derived = DataCryptoV2.encryptV2(DATA, null);
        // A token made with a derived key must still decrypt when decryptV2 is given an empty key.
        assertEquals(new JSONObject(DATA).toString(), DataCryptoV2.decryptV2(derived, ""));
    }

    @Test
    public void decryptV2RefusesTamperedTokens() {
        String token = DataCryptoV2.encryptV2(DATA, KEY);
        String[] parts = token.substring(4).split("\\|");
        String otherKey = DataCryptoV2.deriveDailyKey(1700006400L);
        String shortKey = "MDEyMzQ1Njc4OWFiY2RlZg==";

        assertNull(DataCryptoV2.decryptV2(token, otherKey));
        assertNull(DataCryptoV2.decryptV2(token, shortKey));
        assertNull(DataCryptoV2.encryptV2(DATA, shortKey));
        // Each case rebuilds the token with one field changed: a signature of unrelated input, a
        // nonce whose first two characters are replaced, a timestamp one second earlier, and
        // finally a token with no nonce field.
        assertNull(DataCryptoV2.decryptV2(join(parts[0], DataCryptoV2.hmacSha256Base64("x", new byte[32]), parts[2], parts[3]), KEY));
        assertNull(DataCryptoV2.decryptV2(join(parts[0], parts[1], parts[2], "00" + parts[3].substring(2)), KEY));
        assertNull(DataCryptoV2.decryptV2(join(parts[0], parts[1], String.valueOf(Long.parseLong(parts[2]) - 1), parts[3]), KEY));
        assertNull(DataCryptoV2.decryptV2("v2::" + parts[0] + "|" + parts[1] + "|" + parts[2], KEY));
    }

    @Test
    public void decryptV2AcceptsPrefixAndEscapedSlashes() throws Exception {
        String token = DataCryptoV2.encryptV2(DATA, KEY);
        // Base64 text only sometimes contains a slash, so the token is regenerated, up to 100
        // times, until one does.
        for (int i = 0; i < 100 && !token.contains("/"); i++) {
            token = DataCryptoV2.encryptV2(DATA, KEY);
        }
        assertTrue(token.contains("/"));
        // Mimics a token copied out of escaped JSON behind a "token=" prefix; decryptV2 must still
        // recover the data.
        String escaped = "token=" + token.replace("/", "\\/");
        assertEquals(new JSONObject(DATA).toString(), DataCryptoV2.decryptV2(escaped, KEY));
    }

    @Test
    public void encryptV1RoundTripsWithGivenAndRandomIv() throws Exception {
        String text = DataCryptoV2.encryptV1(DATA, IV);
        // The IV leads the V1 text, and decryptV1 takes no key or IV argument.
        assertTrue(text.startsWith(IV));
        JSONObject result = new JSONObject(DataCryptoV2.decryptV1(text));
        assertEquals("alice", result.getString("user"));
        assertEquals(3, result.getInt("level"));
        // Decryption adds a timestamp field that the input did not have.
        assertTrue(result.has("timestamp"));

        String random = DataCryptoV2.encryptV1(DATA, null);
        // With a null or empty IV, encryptV1 supplies its own, so the two results differ.
        assertNotEquals(random, DataCryptoV2.encryptV1(DATA, ""));
        assertEquals("alice", new JSONObject(DataCryptoV2.decryptV1(random)).getString("user"));
    }

    @Test
    public void v1RefusesBadIvAndShortText() {
        assertNull(DataCryptoV2.encryptV1(DATA, "short"));
        // Text made of the IV alone carries nothing after it and yields null.
        assertNull(DataCryptoV2.decryptV1(IV));
    }

    @Test
    public void decryptChoosesFormatByMarker() throws Exception {
        assertEquals(new JSONObject(DATA).toString(), DataCryptoV2.decrypt(DataCryptoV2.encryptV2(DATA, KEY), KEY));
        // V1 text is decrypted even though a V2 key is passed, so the marker, not the key, picks
        // the path.
        assertEquals("alice", new JSONObject(DataCryptoV2.decrypt(DataCryptoV2.encryptV1(DATA, IV), KEY)).getString("user"));
    }

    @Test
    @Config(instrumentedPackages = "com.ixtevex.android.tv.lvdou")
    public void v2TokensExpireAfter120Seconds() {
        String token = DataCryptoV2.encryptV2(DATA, null);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(100));
        // Still valid 100 seconds after creation and refused at 121, so the V2 limit lies between
        // them.
        assertNotNull(DataCryptoV2.decryptV2(token, null));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
        assertNull(DataCryptoV2.decryptV2(token, null));
    }

    @Test
    @Config(instrumentedPackages = "com.ixtevex.android.tv.lvdou")
    public void v1TextExpiresAfter600Seconds() {
        String text = DataCryptoV2.encryptV1(DATA, IV);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(121));
        // V1 text outlives the V2 limit: valid at 121 seconds, refused at 601.
        assertNotNull(DataCryptoV2.decryptV1(text));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(480));
        assertNull(DataCryptoV2.decryptV1(text));
    }

    /**
     * Builds a V2 token from four fields in the order the helper emits them.
     */
    private static String join(String data, String signature, String timestamp, String nonce) {
        return "v2::" + data + "|" + signature + "|" + timestamp + "|" + nonce;
    }
}
