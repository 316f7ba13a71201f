/*
 * Licence-key helpers for MainActivity.verifyKeyInternal: RFC 4648 base32 without padding, and
 * Ed25519 signature verification through BouncyCastle.
 */
package com.galnorel.smartfriend;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

import java.io.ByteArrayOutputStream;

public final class Ed25519Verifier {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private Ed25519Verifier() {}

    /** Decodes base32 text without padding; a character outside the alphabet throws. */
    public static byte[] decodeBase32NoPad(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (char c : text.trim().toUpperCase(java.util.Locale.US).toCharArray()) {
            int v = ALPHABET.indexOf(c);
            if (v < 0) throw new IllegalArgumentException("Invalid base32 character: " + c);
            buffer = (buffer << 5) | v;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out.write((buffer >> bits) & 0xFF);
            }
        }
        return out.toByteArray();
    }

    /** True only when sig is a valid Ed25519 signature of msg under the 32-byte key pub. */
    public static boolean verify(byte[] pub, byte[] msg, byte[] sig) {
        if (pub == null || pub.length != 32 || msg == null || sig == null || sig.length != 64) return false;
        try {
            Ed25519Signer signer = new Ed25519Signer();
            signer.init(false, new Ed25519PublicKeyParameters(pub, 0));
            signer.update(msg, 0, msg.length);
            return signer.verifySignature(sig);
        } catch (Exception e) {
            return false;
        }
    }
}
