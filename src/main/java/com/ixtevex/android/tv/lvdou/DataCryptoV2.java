/*
 * Encrypts and decrypts JSON object strings in two token formats. V2 uses deriveDailyKey, which
 * calls pbkdf2Block, to build a 32-byte key for each UTC day from a fixed seed with
 * PBKDF2-HMAC-SHA256. It wraps the data with a timestamp and a random nonce, encrypts that payload
 * with AES-GCM, and signs the Base64 ciphertext with HMAC-SHA256 under the same key. decryptV2
 * reverses this and checks the signature, the token's age and the embedded fields. V1 uses
 * AES-128-CBC with a fixed key and a 16-character IV prefix, and decrypt picks a path by looking
 * for the "v2::" marker. All methods are static and share no mutable state, and every failure is
 * logged and returned as null.
 */
package com.ixtevex.android.tv.lvdou;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * DataCrypto V2 - encryption module
 * 
 * Features:
 * 1. Daily derived key (region + device ID + UTC date)
 * 2. HMAC-SHA256 signature against tampering
 * 3. Random nonce against replay
 * 4. Timestamp expiry check
 * 5. Backward compatible V1 format
 */
public class DataCryptoV2 {
    private static final String TAG = "DataCryptoV2";

    // Master key (Base64), the seed from which the daily keys are derived.
    private static final String MASTER_KEY_B64 = "aHYguaZpH98sz3Jcag1yPGkznhSaSvDfAM9ySFR3evL=";
    
    // V1 key (Base64); only the first 16 bytes are used as the AES-128 key.
    private static final String V1_KEY = "eTBzRllTdzFabEFXUzdiSVpYc3preUhjRzVxRG9JYmg=";
    
    // Default region used for key derivation.
    private static final String DEFAULT_REGION = "default";
    
    // Default device identifier used for key derivation.
    private static final String DEFAULT_DEVICE = "default";
    
    /**
     * Computes one PBKDF2-HMAC-SHA256 block F(P, S, i).
     */
    public static byte[] pbkdf2Block(Mac mac, byte[] S, int i) {
        // The mac must already be initialised with the password as its key. Each doFinal resets
        // it, so the same instance is reused for every iteration. Returns null if any MAC call
        // throws.
        try {
            // Salt || INT(i)
            byte[] saltWithBlock = new byte[S.length + 4];
            System.arraycopy(S, 0, saltWithBlock, 0, S.length);
            // The block index is appended as a 4-byte big-endian integer, so for i = 1 the last
            // four bytes are 00 00 00 01.
            saltWithBlock[S.length] = (byte) (i >>> 24);
            saltWithBlock[S.length + 1] = (byte) (i >>> 16);
            saltWithBlock[S.length + 2] = (byte) (i >>> 8);
            saltWithBlock[S.length + 3] = (byte) i;

            // U1 = PRF(P, Salt || INT(i))
            byte[] U_prev = mac.doFinal(saltWithBlock);
            // result starts as U1 and every later U is XORed into it, so after 10000 iterations it
            // holds U1 ^ U2 ^ ... ^ U10000. The clone matters because result is changed in place
            // while U_prev is still fed to the next doFinal.
            byte[] result = U_prev.clone();

            // 10000 iterations
            for (int c = 1; c < 10000; c++) {
                // Each round MACs the previous output, not the salt.
                U_prev = mac.doFinal(U_prev);
                for (int k = 0; k < result.length; k++) {
                    result[k] ^= U_prev[k];
                }
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "PBKDF2 block calculation failed", e);
            return null;
        }
    }

    /**
     * Derives the daily key with PBKDF2.
     * @param timestamp timestamp in seconds, or null for now
     * @return Base64 encoded daily key
     */
    public static String deriveDailyKey(Long timestamp) {
        try {
            byte[] masterSeed = Base64.decode(MASTER_KEY_B64, Base64.NO_WRAP);
            // Null means the current time in whole seconds.
            if (timestamp == null) {
                timestamp = System.currentTimeMillis() / 1000;
            }
            
            // UTC date, so that time zones do not matter
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The timestamp is in seconds and is scaled to milliseconds for Date. Every timestamp
            // within one UTC day gives the same date string and therefore the same key, while one
            // second past UTC midnight gives a new key.
            String dateStr = sdf.format(new Date(timestamp * 1000));

            // Salt S = "session_" + DEFAULT_REGION + "_" + DEFAULT_DEVICE + "_" + dateStr
            String SStr = "session_" + DEFAULT_REGION + "_" + DEFAULT_DEVICE + "_" + dateStr;
            byte[] S = SStr.getBytes(StandardCharsets.UTF_8);
            
            byte[] dailyKey = new byte[32]; // 256 bits
            try {
                // PBKDF2WithHmacSHA256(master key, S, 10000, 32 bytes)
                Mac mac = Mac.getInstance("HmacSHA256");
                SecretKeySpec pbkdf2Key = new SecretKeySpec(masterSeed, "HmacSHA256");
                mac.init(pbkdf2Key);
                
                int digestLen = mac.getMacLength();
                // With HmacSHA256, digestLen is 32, so l = ceil(32 / 32) = 1 and a single block
                // fills the whole key.
                int l = (int) Math.ceil((double) 32 / digestLen);

                for (int i = 1; i <= l; i++) {
                    byte[] T_i = pbkdf2Block(mac, S, i);
                    // copyLen trims the last block so the copy never runs past 32 bytes; for block
                    // 1 with digestLen 32 it is min(32, 32 - 0) = 32.
                    int copyLen = Math.min(digestLen, 32 - ((i - 1) * digestLen));
                    System.arraycopy(T_i, 0, dailyKey, (i - 1) * digestLen, copyLen);
                }
            } catch (Exception e) {
                Log.e(TAG, "PBKDF2 implementation failed", e);
                dailyKey = null;
            }
            
            return Base64.encodeToString(dailyKey, Base64.NO_WRAP);
            
        } catch (Exception e) {
            Log.e(TAG, "Key derivation failed", e);
            return null;
        }
    }
    
    /**
     * V2 encryption with signature and replay protection
     * @param data data to encrypt (JSON string)
     * @param dailyKey daily key (Base64); derived when null or empty
     * @return encrypted string "v2::encryptedData|signature|timestamp|nonce"
     */
    public static String encryptV2(String data, String dailyKey) {
        // Any failure is caught and yields null, including data that is not a JSON object or a key
        // of the wrong size.
        try {
            // 1. Replay protection data
            long timestamp = System.currentTimeMillis() / 1000;
            SecureRandom random = new SecureRandom();
            byte[] nonceBytes = new byte[16];
            random.nextBytes(nonceBytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : nonceBytes) {
                // %02x on a byte prints its two-digit unsigned hex value, so 16 random bytes
                // always give a 32-character lowercase nonce.
                sb.append(String.format("%02x", b));
            }
            String nonce = sb.toString();
            
            // 2. Key
            String key = dailyKey;
            if (key == null || key.isEmpty()) {
                // The key is derived from the same timestamp that goes into the token, which lets
                // decryptV2 rebuild it from the token alone.
                key = deriveDailyKey(timestamp);
            }
            byte[] keyBytes = Base64.decode(key, Base64.NO_WRAP);
            
            // The decoded key must be exactly 32 bytes, because the same bytes serve as the
            // AES-256 key and the HMAC key.
            if (keyBytes.length != 32) {
                throw new IllegalArgumentException("Key must be 32 bytes for AES-256");
            }
            
            // 3. Payload with nonce and timestamp
            JSONObject payload = new JSONObject();
            payload.put("timestamp", timestamp);
            payload.put("nonce", nonce);
            // data is parsed as a JSON object and nested, which lets decryptV2 return it through
            // getJSONObject; arrays or plain strings throw here.
            payload.put("data", new JSONObject(data));
            String payloadStr = payload.toString();
            
            // 4. IV
            byte[] iv = new byte[12];
            // A fresh 12-byte IV is drawn per call, because GCM must not reuse an IV with the same
            // key.
            new SecureRandom().nextBytes(iv);
            
            // 5. AES-GCM encryption
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec);
            // GCM appends the 128-bit (16-byte) tag to the ciphertext, so encryptedBytes is the
            // payload length plus 16.
            byte[] encryptedBytes = cipher.doFinal(payloadStr.getBytes(StandardCharsets.UTF_8));
            
            // 6. IV + ciphertext
            byte[] combined = new byte[iv.length + encryptedBytes.length];
            System.arraycopy(iv, 0, combined, 0, iv.length);
            System.arraycopy(encryptedBytes, 0, combined, iv.length, encryptedBytes.length);
            // The layout is 12 IV bytes followed by the ciphertext and tag, and decryptV2 splits
            // the decoded bytes at offset 12.
            String base64Data = Base64.encodeToString(combined, Base64.NO_WRAP);
            
            // 7. Signature
            String signature = hmacSha256Base64(base64Data, keyBytes);
            
            // 8. Final result
            return "v2::" + base64Data + "|" + signature + "|" + timestamp + "|" + nonce;
            
        } catch (Exception e) {
            Log.e(TAG, "V2 encryption failed", e);
            return null;
        }
    }
    
    /**
     * V2 decryption, verifying signature and replay protection
     * @param encryptedToken encrypted token
     * @param dailyKey daily key (Base64); derived when null or empty
     * @return decrypted JSON string, or null if verification fails
     */
    public static String decryptV2(String encryptedToken, String dailyKey) {
         // Returns null for any malformed, unsigned, expired or inconsistent token; a null
         // encryptedToken throws inside the try and also yields null.
         try {
             // Skip anything before the "v2::" marker
             int v2Idx = encryptedToken.indexOf("v2::");
             // Text before the marker is dropped, and without a marker the whole string is parsed,
             // so a bare four-field token also works.
             String v2Part = v2Idx >= 0 ? encryptedToken.substring(v2Idx + 4) : encryptedToken;
             // Base64 never contains '|', so exactly four fields are expected: data, signature,
             // timestamp and nonce. split drops trailing empty fields, so a token ending in '|'
             // fails this count.
             String[] parts = v2Part.split("\\|");
             if (parts.length != 4) {
                 return null;
             }
            
            String base64Data = parts[0];
            String signature = parts[1];
            // A non-numeric timestamp throws NumberFormatException, which is caught below and
            // gives null.
            long timestamp = Long.parseLong(parts[2]);
            String nonce = parts[3];

            // Unescape "\/" in case the token came through escaped JSON
             String normalizedBase64Data = base64Data.replace("\\/", "/");
             // Replacing \/ restores the original Base64, so the HMAC is computed over the same
             // text that encryptV2 signed.
             String normalizedSignature = signature.replace("\\/", "/");
            
            // Key
            String key = dailyKey;
            if (key == null || key.isEmpty()) {
                // The key comes from the token's own timestamp, so a token stamped just before UTC
                // midnight still decrypts after midnight within the 120 s window.
                key = deriveDailyKey(timestamp);
            }
            byte[] keyBytes = Base64.decode(key, Base64.NO_WRAP);
            
            if (keyBytes.length != 32) {
                return null;
            }
            
            // Verify signature
            String expectedSignature = hmacSha256Base64(normalizedBase64Data, keyBytes);
            // The signature covers only the Base64 data, and it is checked before decryption so
            // that altered data is rejected without running the cipher.
            if (!expectedSignature.equals(normalizedSignature)) {
                Log.e(TAG, "Signature verification failed");
                return null;
            }
            
            // Verify timestamp (valid within 2 minutes)
            long now = System.currentTimeMillis() / 1000;
            // The difference is absolute, so tokens stamped up to 120 s in the past or the future
            // pass, and one stamped 121 s ago returns null.
            if (Math.abs(now - timestamp) > 120) {
                return null;
            }
            
            // Decrypt
            byte[] decoded = Base64.decode(normalizedBase64Data, Base64.NO_WRAP);
            // Anything shorter than the 12-byte IV cannot be split into IV and ciphertext.
            if (decoded.length < 12) {
                return null;
            }
            
            byte[] iv = Arrays.copyOfRange(decoded, 0, 12);
            byte[] cipherText = Arrays.copyOfRange(decoded, 12, decoded.length);
            
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec);
            
            // GCM verifies the tag here, and a wrong key or altered ciphertext throws and is
            // caught as null.
            byte[] plainBytes = cipher.doFinal(cipherText);
            String payloadStr = new String(plainBytes, StandardCharsets.UTF_8);
            
            // Verify timestamp and nonce inside the payload
            JSONObject payload = new JSONObject(payloadStr);
            if (!payload.has("data")) {
                return null;
            }
            // The outer nonce and timestamp are not covered by the HMAC, so they are matched
            // against the copies sealed inside the payload. A token whose outer fields were edited
            // fails at this point.
            if (!payload.has("nonce") || !payload.getString("nonce").equals(nonce)) {
                Log.e(TAG, "Nonce verification failed");
                return null;
            }
            
            if (!payload.has("timestamp") || payload.getLong("timestamp") != timestamp) {
                Log.e(TAG, "Timestamp consistency check failed");
                return null;
            }
            
            // Only the inner data object is returned, without the wrapper's nonce and timestamp.
            return payload.getJSONObject("data").toString();
            
        } catch (Exception e) {
            Log.e(TAG, "V2 decryption failed", e);
            return null;
        }
    }
    
    /**
     * Computes HMAC-SHA256 and returns it as Base64
     */
    public static String hmacSha256Base64(String data, byte[] key) {
        // Signs the UTF-8 bytes of the string exactly as given, so both sides must sign identical
        // Base64 text. The 32-byte MAC encodes to 44 characters.
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(keySpec);
            byte[] hmac = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hmac, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "HMAC generation failed", e);
            return null;
        }
    }
    
    /**
     * V1 encryption (backward compatible)
     * @param data data to encrypt (JSON string)
     * @param iv 16 byte IV; a random one is generated when null or empty
     * @return encrypted string (IV + Base64 ciphertext)
     */
    public static String encryptV1(String data, String iv) {
        // Any exception yields null, including a data string that is not a JSON object or an IV
        // that is not 16 bytes long.
        try {
            // Key
            byte[] keyBytes = Base64.decode(V1_KEY, Base64.DEFAULT);
            // Only the first 16 decoded bytes are kept, which makes this AES-128.
            keyBytes = Arrays.copyOfRange(keyBytes, 0, 16);
            
            // Generate a 16 byte IV if none was given
            byte[] ivBytes;
            if (iv != null && !iv.isEmpty()) {
                // A supplied IV is used as its UTF-8 bytes, and CBC init only accepts exactly 16
                // bytes.
                ivBytes = iv.getBytes(StandardCharsets.UTF_8);
            } else {
                ivBytes = new byte[16];
                new SecureRandom().nextBytes(ivBytes);
            }

            // Add the Unix timestamp to the payload
            long currentTs = System.currentTimeMillis() / 1000;
            JSONObject payloadV1 = new JSONObject(data);
            // put adds the timestamp to the caller's object, overwriting any existing timestamp
            // key, so that decryptV1 can reject old payloads.
            payloadV1.put("timestamp", currentTs);
            String dataToEncrypt = payloadV1.toString();
            
            // AES setup
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            
            // Encrypt and encode as Base64 without line breaks
            byte[] encryptedBytes = cipher.doFinal(dataToEncrypt.getBytes(StandardCharsets.UTF_8));
            String encryptedBase64 = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
            
            // IV prefix + ciphertext
            return new String(ivBytes, StandardCharsets.ISO_8859_1) + encryptedBase64;
            
        } catch (Exception e) {
            Log.e(TAG, "V1 encryption failed", e);
            return null;
        }
    }

    /**
     * Decrypts, choosing V1 or V2 by the token format
     * @param encryptedData encrypted data
     * @param dailyKey daily key (used by V2)
     * @return decrypted JSON string
     */
    public static String decrypt(String encryptedData, String dailyKey) {
        // Check for V2 format
        if (encryptedData.contains("v2::")) {
            // contains matches the marker anywhere in the string, in line with decryptV2, which
            // skips any prefix before it.
            return decryptV2(encryptedData, dailyKey);
        } else {
            // Everything else is treated as V1, so a V2 token that has lost its marker fails V1
            // decryption and returns null.
            return decryptV1(encryptedData);
        }
    }
    
    /**
     * V1 decryption
     * @param encryptedData IV + Base64 ciphertext
     * @return decrypted JSON string
     */
    public static String decryptV1(String encryptedData) {
        try {
             byte[] keyBytes = Base64.decode(V1_KEY, Base64.DEFAULT);
             keyBytes = Arrays.copyOfRange(keyBytes, 0, 16);
            
            // Split the 16 character IV from the ciphertext
             if (encryptedData.length() <= 16) {
                 return null;
             }
            String ivStr = encryptedData.substring(0, 16);
            String cipherBase64 = encryptedData.substring(16);
            // Mirrors encryptV1, where each of the 16 characters becomes one IV byte.
            byte[] ivBytes = ivStr.getBytes(StandardCharsets.ISO_8859_1);
            
            // AES decryption
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            
            byte[] decodedBytes = Base64.decode(cipherBase64, Base64.NO_WRAP);
            // Damaged ciphertext or a wrong key typically fails PKCS5 unpadding and throws, which
            // gives null.
            byte[] decryptedBytes = cipher.doFinal(decodedBytes);
            String decryptedStr = new String(decryptedBytes, StandardCharsets.UTF_8);
            
            JSONObject jsonResponse = new JSONObject(decryptedStr);
            if (jsonResponse.has("timestamp")) {
                 long ts = jsonResponse.getLong("timestamp");
                 long now = System.currentTimeMillis() / 1000;
                 // Only age is checked, against a 600 s limit: a payload stamped 600 s ago passes
                 // and one stamped 601 s ago returns null. Payloads without a timestamp skip the
                 // check.
                 if (now - ts > 600) {
                     Log.e(TAG, "V1 timestamp validation failed");
                     return null;
                 }
            }
            // Unlike decryptV2, the whole decrypted object is returned, including the timestamp
            // added by encryptV1.
            return decryptedStr;
            
        } catch (Exception e) {
            Log.e(TAG, "V1 decryption failed", e);
            return null;
        }
    }
    
}
