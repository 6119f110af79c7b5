package com.ixvano.android.ocsplib;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pinned public keys per host, from the string-array resource given to init: items
 * "host=Base64 of the SHA-256 of the certificate's public key (SubjectPublicKeyInfo)".
 */
class PinningCertificates {

    private final Map<String, Set<String>> pins = new HashMap<String, Set<String>>();

    void init(Context context, int pinsResourceId) {
        for (String item : context.getResources().getStringArray(pinsResourceId)) {
            int eq = item.indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("Not host=pin: " + item);
            }
            String host = item.substring(0, eq).trim();
            if (!pins.containsKey(host)) {
                pins.put(host, new HashSet<String>());
            }
            pins.get(host).add(item.substring(eq + 1).trim());
        }
    }

    /**
     * True when the host has no pins or a certificate of the chain has a pinned key.
     */
    boolean checkPins(List<X509Certificate> chain, String hostname) {
        Set<String> hostPins = pins.get(hostname);
        if (hostPins == null) {
            return true;
        }
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            for (X509Certificate certificate : chain) {
                String pin = Base64.encodeToString(sha256.digest(certificate.getPublicKey().getEncoded()), Base64.NO_WRAP);
                if (hostPins.contains(pin)) {
                    return true;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return false;
    }
}
