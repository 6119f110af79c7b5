/*
 * Wraps an HttpURLConnection so that, for HTTPS, the TLS handshake adds an OCSP revocation check
 * of the server chain on top of the platform's normal chain validation, and optionally certificate
 * pinning through the hostname verifier. connect installs a socket factory whose trust manager
 * first delegates to the system default trust manager and then calls OcspUtil.verifyCert, failing
 * the handshake on a non-zero result. Socket factories and the hostname verifier are built lazily,
 * cached in static fields and shared by all instances. OcspUtil must be initialized before
 * connect, and setUseCache affects only later connects.
 */
package com.ixvano.android.ocsplib;

import android.os.Build;

import com.ixvano.android.ocsplib.exception.OcspLibraryException;
import com.ixvano.android.ocsplib.exception.OcspParameterException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A wrapper class for HttpURLConnection.
 * This class verifies certificate status by OCSP if necessary before calling connect().
 *
 * @package com.ixvano.android.ocsplib
 */
public class OcspURLConnection {

    /**
     * Flags are compared with ==, not as bits, so passing both together (3) behaves like the
     * default: OCSP runs and its errors fail the connection.
     */
    public static final int FLAG_NO_OCSP_CHECK = 1;
    /**
     * With this flag an OCSP lookup error counts as a pass, but a certificate reported as not
     * valid still fails.
     */
    public static final int FLAG_IGNORE_OCSP_ERROR = 2;

    private static final int FLAG_DEFAULT = 0;

    /**
     * There is one factory per combination of cache use and error handling, since each trust
     * manager captures both values when built. Any flag other than FLAG_IGNORE_OCSP_ERROR maps to
     * a non-ignoring factory.
     */
    private static SSLSocketFactory sSocketFactory_withCache = null;
    private static SSLSocketFactory sSocketFactory_withCache_ignoreError = null;
    private static SSLSocketFactory sSocketFactory_withoutCache = null;
    private static SSLSocketFactory sSocketFactory_withoutCache_ignoreError = null;
    private static final Object getSSLSocketFactory_lock = new Object();

    /**
     * A single verifier is shared by all connections; it holds no per-connection state.
     */
    private static HostnameVerifier sHostnameVerifier = null;
    private static final Object getHostnameVerifier_lock = new Object();

    private final HttpURLConnection mUrlConnection;

    /**
     * Defaults to true. connect reads it to pick the factory, and the trust manager passes it on
     * to OcspUtil.verifyCert.
     */
    private boolean mIsUseCache = true;

    /**
     * Constructor.
     *
     * @param connection HttpURLConnection to check OCSP and connect to server.
     */
    public OcspURLConnection(HttpURLConnection connection) {
        // Kept as given; connect sets its TLS socket factory and hostname verifier and then opens
        // it.
        mUrlConnection = connection;
    }

    // For API level below 24
    private static final class X509TrustManagerUtil {
        private static X509TrustManager createDefaultTrustManager() throws GeneralSecurityException {
            TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted certificates.
            tmFactory.init((KeyStore) null);
            TrustManager[] tms = tmFactory.getTrustManagers();
            for (TrustManager tm: tms) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager)tm;
                }
            }
            // Reached only if the factory returns no X509TrustManager; the
            // GeneralSecurityException propagates to connect.
            throw new GeneralSecurityException(
                    "X509TrustManager is not found in " + Arrays.toString(tms));
        }

        /**
         * Returns a trust manager that passes client checks and accepted issuers through unchanged
         * and adds OCSP to server checks. isUseCache and flag are captured here, which ties the
         * result to one factory slot.
         */
        private static X509TrustManager createTrustManager(
                final boolean isUseCache, final int flag) throws GeneralSecurityException {
            final X509TrustManager defaultTm = createDefaultTrustManager();
            return new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    defaultTm.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    // will throw exception if chain is not valid.
                    defaultTm.checkServerTrusted(chain, authType);

                    int ret;
                    // perform OCSP.
                    try {
                        // The null second argument is passed as is. A result of 0 lets the
                        // handshake continue, and any other value rejects the chain below.
                        ret = OcspUtil.verifyCert(chain, null, isUseCache);
                    } catch (OcspLibraryException e) {
                        LogUtil.d("Failed to verify server certificate. " + e.getMessage());
                        // An OCSP failure counts as a good result only with the ignore flag. Any
                        // other flag, including 0 and 3, rethrows it as a CertificateException,
                        // which aborts the handshake.
                        if (flag != FLAG_IGNORE_OCSP_ERROR) {
                            throw new CertificateException(
                                    "Failed to verify server certificate. (" + e.getMessage() + ")", e);
                        } else {
                            LogUtil.d("FLAG_IGNORE_OCSP_ERROR is set. Ignore error.");
                            ret = 0;
                        }
                    }
                    if (ret != 0) {
                        LogUtil.d("Certificate is not valid.");
                        throw new CertificateException("Certificate is not valid.");
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return defaultTm.getAcceptedIssuers();
                }
            };
        }
    }

    // For API level 24 and after
    private static final class X509ExtendedTrustManagerUtil {
        /**
         * Same lookup as the pre-24 variant, but it requires an X509ExtendedTrustManager so that
         * the socket- and engine-aware overloads can be delegated.
         */
        private static X509ExtendedTrustManager createDefaultTrustManager() throws GeneralSecurityException {
            TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmFactory.init((KeyStore) null);
            TrustManager[] tms = tmFactory.getTrustManagers();
            for (TrustManager tm: tms) {
                if (tm instanceof X509ExtendedTrustManager) {
                    return (X509ExtendedTrustManager)tm;
                }
            }
            throw new GeneralSecurityException(
                    "X509TrustManager is not found in " + Arrays.toString(tms));
        }

        /**
         * On API 24 and later the extended interface is implemented. Only the Socket overload of
         * checkServerTrusted adds the OCSP step, while the two-argument and SSLEngine overloads
         * delegate unchanged.
         */
        private static X509ExtendedTrustManager createTrustManager(
            final boolean isUseCache, final int flag) throws GeneralSecurityException {
            final X509ExtendedTrustManager defaultTm = createDefaultTrustManager();
            return new X509ExtendedTrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    defaultTm.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
                        throws CertificateException {
                    defaultTm.checkClientTrusted(chain, authType, socket);
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
                        throws CertificateException {
                    defaultTm.checkClientTrusted(chain, authType, engine);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    defaultTm.checkServerTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
                        throws CertificateException {
                    // The default socket-aware check runs first and throws if it rejects the
                    // chain, so OCSP runs only on chains the platform already accepted.
                    defaultTm.checkServerTrusted(chain, authType, socket);

                    int ret;
                    // perform OCSP.
                    try {
                        // Same handling as the pre-24 manager: lookup errors fail unless ignored,
                        // and any non-zero status fails.
                        ret = OcspUtil.verifyCert(chain, null, isUseCache);
                    } catch (OcspLibraryException e) {
                        LogUtil.d("Failed to verify server certificate. " + e.getMessage());
                        if (flag != FLAG_IGNORE_OCSP_ERROR) {
                            throw new CertificateException(
                                    "Failed to verify server certificate. (" + e.getMessage() + ")", e);
                        } else {
                            LogUtil.d("FLAG_IGNORE_OCSP_ERROR is set. Ignore error.");
                            ret = 0;
                        }
                    }
                    if (ret != 0) {
                        LogUtil.d("Certificate is not valid.");
                        throw new CertificateException("Certificate is not valid.");
                    }
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
                        throws CertificateException {
                    defaultTm.checkServerTrusted(chain, authType, engine);
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return defaultTm.getAcceptedIssuers();
                }
            };
        }
    }

    /**
     * Builds a TLS context with a single OCSP-checking trust manager chosen by API level. It reads
     * no instance state, so the static caches can share its result.
     */
    private SSLSocketFactory createSSLSocketFactory(final boolean isUseCache, final int flag) throws GeneralSecurityException {

        SSLContext sslCon = SSLContext.getInstance("TLS");
        TrustManager[] tm;
        if (Build.VERSION.SDK_INT < 24) {
            tm = new TrustManager[]{X509TrustManagerUtil.createTrustManager(isUseCache, flag)};
        } else {
            tm = new TrustManager[]{X509ExtendedTrustManagerUtil.createTrustManager(isUseCache, flag)};
        }
        // Null key managers mean no client certificate is offered.
        sslCon.init(null, tm, new SecureRandom());
        return sslCon.getSocketFactory();
    }

    /**
     * Creates the shared verifier lazily under its own lock, so concurrent connects get the same
     * instance.
     */
    private HostnameVerifier getHostNameVerifier() {
        synchronized (getHostnameVerifier_lock) {
            if (sHostnameVerifier == null) {
                sHostnameVerifier = new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession sslSession) {

                        // Default verification.
                        boolean isValid = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);

                        // The standard hostname check must pass first; pinning can only narrow
                        // what it accepts.
                        if (!isValid) {
                            return false;
                        }

                        // Pinning verify.
                        try {
                            // Builds the trusted chain from the peer's certificates and checks
                            // this hostname's pins against it. A null chain, unavailable peer
                            // certificates or a parameter error all reject the host.
                            List<X509Certificate> certificateChain = OcspUtil.getTrustedChain(sslSession.getPeerCertificates());
                            if (certificateChain == null) {
                                LogUtil.d("Failed to generate certificate chain.");
                                isValid = false;
                            } else {
                                isValid = OcspUtil.checkPins(certificateChain, hostname);
                            }
                        } catch (SSLPeerUnverifiedException e) {
                            LogUtil.d("Failed to get certificates from server.");
                            isValid = false;
                        } catch (OcspParameterException e) {
                            LogUtil.d("Failed to check pinning certificates.");
                            isValid = false;
                        }
                        return isValid;
                    }
                };
            }
            return sHostnameVerifier;
        }
    }

    /**
     * Returns the cached factory for the (isUseCache, ignore-error) pair and creates it on first
     * use under the lock. A creation failure leaves the slot null, so the next call tries again.
     */
    private SSLSocketFactory getSSLSocketFactory(final boolean isUseCache, final int flag)
            throws GeneralSecurityException {

        synchronized (getSSLSocketFactory_lock) {
            SSLSocketFactory sslSocketFactory;
            if (isUseCache) {
                if (flag == FLAG_IGNORE_OCSP_ERROR) {
                    if (sSocketFactory_withCache_ignoreError == null) {
                        sSocketFactory_withCache_ignoreError = createSSLSocketFactory(isUseCache, flag);
                    }
                    sslSocketFactory = sSocketFactory_withCache_ignoreError;
                } else {
                    if (sSocketFactory_withCache == null) {
                        sSocketFactory_withCache = createSSLSocketFactory(isUseCache, flag);
                    }
                    sslSocketFactory = sSocketFactory_withCache;
                }
            } else {
                if (flag == FLAG_IGNORE_OCSP_ERROR) {
                    if (sSocketFactory_withoutCache_ignoreError == null) {
                        sSocketFactory_withoutCache_ignoreError = createSSLSocketFactory(isUseCache, flag);
                    }
                    sslSocketFactory = sSocketFactory_withoutCache_ignoreError;
                } else {
                    if (sSocketFactory_withoutCache == null) {
                        sSocketFactory_withoutCache = createSSLSocketFactory(isUseCache, flag);
                    }
                    sslSocketFactory = sSocketFactory_withoutCache;
                }
            }
            return sslSocketFactory;
        }
    }

    /**
     * Connect to server after OCSP check.
     *
     * @throws IOException When failed to connect to server or failed to verify server's certificate.
     */
    public void connect() throws IOException {
        connect(FLAG_DEFAULT);
    }

    /**
     * Connect to server after OCSP check.
     *
     * @param flag int certificate status check flag.
     * {@link #FLAG_NO_OCSP_CHECK}
     * {@link #FLAG_IGNORE_OCSP_ERROR}
     * @throws IOException IOException When failed to connect to server or failed to verify server's certificate.
     */
    public void connect(final int flag) throws IOException {
        LogUtil.d("connect() start");
        LogUtil.d("flag : " + flag);
        // SSLPeerUnverifiedException is an IOException, so callers see this through the same
        // throws clause as connection failures.
        if (!OcspUtil.isInitialized()) {
            LogUtil.d("OcspUtil has not been initialized.");
            throw new SSLPeerUnverifiedException("OcspUtil has not been initialized.");
        }

        // With FLAG_NO_OCSP_CHECK the connection keeps its own socket factory and verifier, so
        // only the platform's normal checks apply.
        if (flag == FLAG_NO_OCSP_CHECK) {
            LogUtil.d("FLAG_NO_OCSP_CHECK found. Skip OCSP check.");
        } else {
            // Only HttpsURLConnection is configured; plain HTTP gets no certificate checks at all.
            if (mUrlConnection instanceof HttpsURLConnection) {
                try {
                    ((HttpsURLConnection) mUrlConnection).setSSLSocketFactory(getSSLSocketFactory(mIsUseCache, flag));
                    // Whether pinning is on comes from OcspUtil; on API 24 and later no verifier
                    // is installed here.
                    if (OcspUtil.isPinningCertificatesEnabled() && Build.VERSION.SDK_INT < 24) {
                        // Below API level 24, pinning is checked by the hostname verifier.
                        ((HttpsURLConnection) mUrlConnection).setHostnameVerifier(getHostNameVerifier());
                    }
                } catch (GeneralSecurityException e) {
                    LogUtil.d("Failed to create socket factory. " + e.getMessage());
                    // If the factory cannot be built, the ignore flag lets the connection proceed
                    // without OCSP, using whatever factory it already had. Otherwise connect fails
                    // before any network I/O.
                    if (flag != FLAG_IGNORE_OCSP_ERROR) {
                        throw new SSLPeerUnverifiedException("Failed to create socket factory. " + e.getMessage());
                    } else {
                        LogUtil.d("FLAG_IGNORE_OCSP_ERROR is set. Ignore error.");
                    }
                }
            } else {
                LogUtil.d("Connection is HTTP.");
            }
        }

        LogUtil.d("Connect to server...");
        // Rejections from the trust manager surface here as an IOException from the handshake, and
        // a hostname rejection likewise makes this call fail.
        mUrlConnection.connect(); // thrown IOException when failed to verify certificate.
        LogUtil.d("connect() end");
    }

    /**
     * Enable/disable using OCSP cache.
     *
     * @param useCache boolean True - use cache.
     */
    public void setUseCache(boolean useCache) {
        LogUtil.d("setUseCache() start");
        LogUtil.d("useCache : " + useCache);
        // Takes effect at the next connect, which picks the cached or uncached factory from this
        // value.
        mIsUseCache = useCache;
        LogUtil.d("setUseCache() end");
    }
}
