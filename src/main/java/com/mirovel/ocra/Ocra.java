/*
 * Computes an OCRA response from a suite such as "OCRA-1:HOTP-SHA1-6:QN08": the second part picks
 * the HMAC and digit count, the third lists the data inputs. The message is the suite's ASCII
 * bytes, a zero byte, then each input as fixed-width hex; it is MACed with the hex key and
 * returned whole as hex when digits is 0, otherwise truncated to a decimal code.
 */
package com.mirovel.ocra;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import unnamed.CryptoUtils;

/**
 * OCRA, the challenge-response algorithm of RFC 6287. The suite names the HMAC function, the
 * number of digits and which data inputs (counter C, question Q, password P, session S,
 * timestamp T) go into the message; the key and those inputs are given in hex, the question in
 * the suite's format (N numeric, A alphanumeric, H hex).
 */
public final class Ocra {

    private Ocra() {
    }

    public static String generateOCRA(final String ocraSuite, final String key, final String counter,
                                      final String question, final String password,
                                      final String sessionInformation, final String timeStamp) {
        final String[] parts = ocraSuite.split(":");
        final String[] function = parts[1].split("-");
        final String algorithm = "Hmac" + function[1];
        final int digits = Integer.parseInt(function[2]);
        final StringBuilder message = new StringBuilder(CryptoUtils.toHex(ocraSuite.getBytes(StandardCharsets.US_ASCII))).append("00");
        for (final String input : parts[2].split("-")) {
            final char type = input.charAt(0);
            if (type == 'C') {
                // The counter is 8 bytes, so 16 hex digits, zero-padded on the left.
                message.append(padLeft(counter, 16));
            } else if (type == 'Q') {
                // The question is right-padded with zeros to 128 bytes (256 hex digits); a numeric
                // question is first turned into hex, so "123" becomes "7B" followed by 254 zeros.
                message.append(padRight(questionHex(input.charAt(1), question), 256));
            } else if (type == 'P') {
                // Password hash width in hex digits: 64 for SHA256, 128 for SHA512, and 40 for
                // anything else, which covers PSHA1.
                final int length = "SHA256".equals(input.substring(1)) ? 64 : "SHA512".equals(input.substring(1)) ? 128 : 40;
                message.append(padLeft(password, length));
            } else if (type == 'S') {
                // The suite gives the session length in bytes, so S064 pads to 128 hex digits.
                message.append(padLeft(sessionInformation, 2 * Integer.parseInt(input.substring(1))));
            } else if (type == 'T') {
                message.append(padLeft(timeStamp, 16));
            }
        }
        final byte[] hash;
        try {
            final Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(CryptoUtils.fromHex(key), algorithm));
            hash = mac.doFinal(CryptoUtils.fromHex(message.toString()));
        } catch (final GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
        if (digits == 0) {
            return CryptoUtils.toHex(hash);
        }
        // Dynamic truncation: the low nibble of the last byte picks four bytes, the top bit is
        // masked so the value stays positive, and the result is reduced mod 10^digits then
        // left-padded, so 12345 with 6 digits returns "012345".
        final int offset = hash[hash.length - 1] & 0xf;
        final int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        return padLeft(Integer.toString(binary % (int) Math.pow(10, digits)), digits);
    }

    private static String questionHex(final char format, final String question) {
        if (format == 'N') {
            return new BigInteger(question).toString(16).toUpperCase();
        }
        if (format == 'A') {
            return CryptoUtils.toHex(question.getBytes(StandardCharsets.US_ASCII));
        }
        return question;
    }

    private static String padLeft(final String value, final int length) {
        // A null input counts as empty, so an unused or missing value becomes all zeros.
        final StringBuilder builder = new StringBuilder(value == null ? "" : value);
        while (builder.length() < length) {
            builder.insert(0, '0');
        }
        return builder.toString();
    }

    private static String padRight(final String value, final int length) {
        final StringBuilder builder = new StringBuilder(value);
        while (builder.length() < length) {
            builder.append('0');
        }
        return builder.toString();
    }
}
