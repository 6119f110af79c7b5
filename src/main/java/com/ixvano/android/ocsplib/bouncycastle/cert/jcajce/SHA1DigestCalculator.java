/*
 * Bouncy Castle DigestCalculator that buffers the bytes written to it and hashes them with the
 * MessageDigest it is given, while always reporting SHA-1 as its algorithm. A caller writes
 * through getOutputStream and then calls getDigest.
 */
package com.ixvano.android.ocsplib.bouncycastle.cert.jcajce;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DigestCalculator;

/**
 * The SHA-1 digest calculator of an OCSP CertID, over the given MessageDigest (Bouncy Castle keeps
 * its own one private).
 */
public class SHA1DigestCalculator implements DigestCalculator {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final MessageDigest digest;

    public SHA1DigestCalculator(MessageDigest digest) {
        this.digest = digest;
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1);
    }

    @Override
    public OutputStream getOutputStream() {
        return bytes;
    }

    @Override
    public byte[] getDigest() {
        // Hashes all bytes written since the last call and then empties the buffer, so the next
        // CertID starts fresh. The digest passed to the constructor must be SHA-1, or it will not
        // match the identifier this calculator reports.
        byte[] result = digest.digest(bytes.toByteArray());
        bytes.reset();
        return result;
    }
}
