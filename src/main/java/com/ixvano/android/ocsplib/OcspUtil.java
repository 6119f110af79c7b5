/*
 * Checks X.509 certificates for revocation over OCSP on Android and, optionally, checks them
 * against pinned certificates. A caller first runs init to prepare the cache. verifyUrl then
 * fetches a server's chain over HTTPS, and verifyCert(chain) anchors that chain to a root in the
 * device CA store. Each certificate is then checked against its issuer by the two-certificate
 * verifyCert, which consults the cache, reads the responder URL, builds and posts a request, and
 * has analyseResponse validate the signed answer and cache GOOD or REVOKED results. Timeouts, the
 * lazily built root-name map and the pinning instance are static state shared by all calls.
 */
package com.ixvano.android.ocsplib;

import android.content.Context;
import android.os.Build;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import com.ixvano.android.ocsplib.bouncycastle.cert.jcajce.SHA1DigestCalculator;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import com.ixvano.android.ocsplib.exception.OcspParameterException;
import com.ixvano.android.ocsplib.exception.OcspRequestException;
import com.ixvano.android.ocsplib.exception.OcspResponseException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * OcspUtil is the class all OCSP features are generated.
 * 
 */
public class OcspUtil {

	/** Valid OCSP status - GOOD. */
	public static final int STATUS_GOOD = 0;
	/** Invalid OCSP status - REVOKED. */
	public static final int STATUS_REVOKED = 1;
	/** Invalid OCSP status - UNKNOWN. */
	public static final int STATUS_UNKNOWN = 2;
	/** Certificate pinning failed. */
	public static final int STATUS_PIN_VERIFICATION_FAILED = 3;

	/**
	 * Provider name passed to JcaContentVerifierProviderBuilder when verifying the response
	 * signature, so that provider must be registered for the build to succeed.
	 */
	private static final String PROVIDER_NAME = "BC";

	/**
	 * Regex applied both to keystore subject names and to certificate issuer names, so both sides
	 * of the root lookup are normalized the same way before they are compared as map keys.
	 */
	private static final String DN_REPLACE_FROM = "[^\\\\], +";
	private static final String DN_REPLACE_TO = ",";
	/**
	 * Digest used for the CertificateID, which identifies the issuer by hashes of its name and
	 * key.
	 */
	private static final String MESSAGE_DIGEST_NAME = "SHA1";

	/**
	 * Keystore type for devices below API 14, loaded from a BKS file rather than from the platform
	 * CA store.
	 */
	private static final String CA_PROVIDER_NAME_BEFORE_HONEYCOMB = "BKS";
	private static final String CA_PROVIDER_NAME_AFTER_ICS = "AndroidCAStore";

	/**
	 * Below API 14 the BKS trust store path is read from this system property, with the default
	 * path used when the property is unset.
	 */
	private static final String KEYSTORE_PATH_PROPERTY_NAME = "javax.net.ssl.trustStore";
	private static final String KEYSTORE_PATH_DEFAULT = "/system/etc/security/cacerts.bks";

	/**
	 * Chunk size for reading the response body; bodies of any length are accumulated across
	 * chunks.
	 */
	private static final int RESPONSE_BUFFER_SIZE = 4096;

	/**
	 * Extended key usage that a responder certificate, other than the issuer itself, must list to
	 * be accepted by isAuthorizedResponder.
	 */
	private static final String OCSP_SIGNING_KEY_PURPOSE = "1.3.6.1.5.5.7.3.9";

	/**
	 * Default timeouts in milliseconds, shared by OCSP requests and server-certificate fetches;
	 * the setters change them only for connections opened afterwards.
	 */
	private static int sConnectTimeout = 5000;
	private static int sReadTimeout = 5000;

	/**
	 * Maps a normalized subject DN to its keystore alias. It is null until first built, and it is
	 * reset to null after a failed load so that the next lookup retries.
	 */
	private static HashMap<String, String> sCertNameMap = null;

	/**
	 * CA keystore loaded together with sCertNameMap and used to fetch a root certificate by alias.
	 */
	private static KeyStore sKeyStore = null;

	/**
	 * Non-null only after a successful init with a pinning setting; its presence alone is what
	 * enables pin checks.
	 */
	private static PinningCertificates sPinningCertificates = null;

	// lock objects to initialize sCertNameMap and sPinningCertificates
	private static final Object sLockCert = new Object();
	private static final Object sLockPinning = new Object();

	/**
	 * <p>
	 * Initialize OcspUtil.
	 * </p>
	 * 
	 * <p>
	 * You have to call this method before your first OCSP verification
	 * execution.
	 * </p>
	 * 
	 * @param context
	 *            context Set the application's context here.
	 * @throws OcspParameterException
	 *             the context is null.
	 */
	public static void init(Context context) throws OcspParameterException {
		LogUtil.d("init() start");
		// Init is idempotent: once the cache is initialized, later calls return without error,
		// even with a null context.
		if (isInitialized()) {
			LogUtil.d("Already initialized.");
		} else if (context == null) {
			String message = "Failed to initialize library.";
			LogUtil.d(message);
			throw new OcspParameterException(message);
		} else {
			// The cache is placed under the app's cache directory, and this call is what makes
			// isInitialized return true.
			CacheUtil.init(context.getCacheDir());
		}
		LogUtil.d("init() end");
	}

	/**
	 * <p>
	 * Initialize OcspUtil.
	 * </p>
	 * 
	 * <p>
	 * You have to call this method before your first OCSP verification
	 * execution.
	 * </p>
	 * 
	 * @param context
	 *            context Set the application's context here.
	 * @param pinningSetting
	 *            setting passed to the pinning certificates initialization.
	 * @throws OcspParameterException
	 *             the context is null, or the pinning certificates could not
	 *             be initialized.
	 */
	public static void init(Context context, int pinningSetting) throws OcspParameterException {
		LogUtil.d("init() with PinningCertificates start");
		// Base init runs first, so a null context fails before any pinning setup is attempted.
		OcspUtil.init(context);
		synchronized (sLockPinning) {
			// Pinning is set up only once; a later call with a different pinningSetting is
			// ignored.
			if (sPinningCertificates == null) {
				// initialize cert pinning param only when library is
				// initialized.
				sPinningCertificates = new PinningCertificates();
				try {
					sPinningCertificates.init(context, pinningSetting);
				} catch (RuntimeException e) {
					// Resetting to null keeps a half-initialized instance out of the field, so
					// pinning stays disabled and a later init can retry.
					sPinningCertificates = null;
					String message = "PinningCertificates initialization" + " failed. " + e.getMessage();
					LogUtil.d(message);
					throw new OcspParameterException(message);
				}
			} else {
				LogUtil.d("PinningCertificates instance already initialized.");
			}
		}
		LogUtil.d("init() with PinningCertificates end");
	}

	/**
	 * Initialization state lives entirely in CacheUtil; this class keeps no separate flag.
	 */
	static boolean isInitialized() {
		return CacheUtil.isInitialized();
	}

	static boolean isPinningCertificatesEnabled() {
		return (sPinningCertificates != null);
	}

	/**
	 * STATUS_GOOD<br>
	 * STATUS_REVOKED<br>
	 * STATUS_UNKNOWN<br>
	 *
	 */
	@Deprecated
	public static int verifyCert(X509Certificate targetCertificate, X509Certificate issuerCertificate,
			boolean enableCache) throws OcspParameterException, OcspRequestException, OcspResponseException {
		LogUtil.d("verifyCert() start");
		LogUtil.d("Issuer : " + issuerCertificate.getSubjectX500Principal().getName());
		LogUtil.d("Target : " + targetCertificate.getSubjectX500Principal().getName());
		LogUtil.d("Target serial : " + targetCertificate.getSerialNumber().toString(16));
		LogUtil.d("useCache : " + enableCache);
		int status = STATUS_UNKNOWN;

		if (!isInitialized()) {
			String message = "OcspUtil has not been initialized.";
			LogUtil.d(message);
			throw new OcspParameterException(message);
		}

		// The key is computed even when caching is off, because analyseResponse writes the fresh
		// result under it.
		String certKey = CacheUtil.generateCacheKey(targetCertificate);
		// Only a cached GOOD or REVOKED short-circuits the network query; any other cache result
		// falls through to a live OCSP request.
		if (enableCache && certKey != null) {
			int checkCacheResult = CacheUtil.verifyCertFromCache(certKey);
			switch (checkCacheResult) {
			case STATUS_GOOD:
				status = STATUS_GOOD;
				LogUtil.d("verifyCert() end");
				return status;

			case STATUS_REVOKED:
				status = STATUS_REVOKED;
				LogUtil.d("verifyCert() end");
				return status;

			default:
				LogUtil.d("No valid cache found.");
				break;
			}
		}

		String ocspServerUrl = getOcspServerUrl(targetCertificate);
		if (ocspServerUrl == null) {
			// target certificate does not support OCSP
			status = STATUS_GOOD;
			LogUtil.d("No OCSP responder URL. Skip verify.");
			LogUtil.d("verifyCert() end");
			return status;
		}
		LogUtil.d("OCSP responder URL : " + ocspServerUrl);

		OCSPReq ocspRequest = generateOCSPRequest(targetCertificate, issuerCertificate);
		OCSPResp ocspResponse = sendOCSPRequest(ocspRequest, ocspServerUrl);

		// The serial is passed as lower-case hex, e.g. 255 becomes "ff", and analyseResponse
		// compares it with the response serial in the same form.
		status = analyseResponse(ocspResponse, issuerCertificate.getPublicKey(),
				targetCertificate.getSerialNumber().toString(16), certKey);
		LogUtil.d("verifyCert() end");
		return status;
	}

	/**
	 * STATUS_GOOD<br>
	 * STATUS_REVOKED<br>
	 * STATUS_UNKNOWN<br>
	 * STATUS_PIN_VERIFICATION_FAILED<br>
	 *
	 */
	public static int verifyCert(Certificate[] chain, String hostName, boolean enableCache)
			throws OcspParameterException, OcspRequestException, OcspResponseException {
		LogUtil.d("verifyCert(chain) start");
		LogUtil.d("useCache : " + enableCache);
		// Status starts as GOOD so that the loop below runs; the loop stops at the first pair that
		// is not GOOD.
		int status = STATUS_GOOD;

		if (!isInitialized()) {
			String message = "OcspUtil has not been initialized.";
			LogUtil.d(message);
			throw new OcspParameterException(message);
		}
		if (chain == null || chain.length == 0) {
			String message = "Certificate chain is null or length 0.";
			LogUtil.d(message);
			throw new OcspParameterException(message);
		}

		// Null here means that no certificate's issuer was found in the device CA store.
		List<X509Certificate> trustChain = getTrustedChain(chain);
		if (trustChain == null) {
			// root not found
			status = STATUS_UNKNOWN;
			LogUtil.d("Failed to generate certificate chain.");
		} else {
			// Each certificate is checked against the next one. For example, [leaf, intermediate,
			// root] gives two OCSP checks: the leaf against the intermediate, then the
			// intermediate against the root. The root itself is never queried.
			for (int i = 0; i < trustChain.size() - 1 && status == STATUS_GOOD; i++) {
				X509Certificate targetCert = trustChain.get(i);
				X509Certificate issuerCert = trustChain.get(i + 1);
				status = verifyCert(targetCert, issuerCert, enableCache);
			}

			// check pinning only below Android N
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				// Pins are checked only when every OCSP check was GOOD, a host is known, pinning
				// is enabled and the SDK is below N; otherwise the OCSP result stands alone.
				if (hostName != null && isPinningCertificatesEnabled() && status == STATUS_GOOD) {
					// certificate pinning check
					if (!checkPins(trustChain, hostName)) {
						// pin verification failed
						status = STATUS_PIN_VERIFICATION_FAILED;
						LogUtil.d("Pin verification failed");
					}
				}
			}

			LogUtil.d("verifyCert(chain) end");
		}
		return status;
	}

	/**
	 * STATUS_GOOD<br>
	 * STATUS_REVOKED<br>
	 * STATUS_UNKNOWN<br>
	 * STATUS_PIN_VERIFICATION_FAILED<br>
	 *
	 */
	public static int verifyUrl(String urlString, boolean enableCache)
			throws OcspParameterException, OcspRequestException, OcspResponseException {
		LogUtil.d("verifyUrl() start");
		LogUtil.d("Target URL : " + urlString);
		LogUtil.d("useCache : " + enableCache);

		if (!isInitialized()) {
			String message = "OcspUtil has not been initialized.";
			LogUtil.d(message);
			throw new OcspParameterException(message);
		}

		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			String message = "URL is malformed.";
			LogUtil.d(message + " " + e.getMessage());
			throw new OcspParameterException(message, e);
		}

		int status = STATUS_GOOD;
		// Non-HTTPS URLs return GOOD without any network access.
		if (!url.getProtocol().equals("https")) {
			// skip verify
			LogUtil.d("Target protocol is " + url.getProtocol() + ". Skip verify.");
			return status;
		}

		// The host name is passed on so that verifyCert(chain) can look up pins for it.
		Certificate[] chain = getServerCertificates(url);
		if (chain != null && chain.length != 0) {
			status = verifyCert(chain, url.getHost(), enableCache);
		} else {
			String message = "Failed to get server certificates.";
			message += " (chain is null or length 0)";
			LogUtil.d(message);
			throw new OcspRequestException(message);
		}
		LogUtil.d("verifyUrl() end");
		return status;
	}

	/**
	 * Walks the server chain in order, adding each certificate until one has an issuer DN that
	 * names a root in the CA store. That root is appended and the list returned, so any later
	 * server certificates are dropped. For example, [leaf, intermediate, extra], where the
	 * intermediate's issuer is a store root, yields [leaf, intermediate, root]. Each entry is cast
	 * to X509Certificate.
	 */
	static List<X509Certificate> getTrustedChain(Certificate[] chain) {
		List<X509Certificate> result = new ArrayList<>();
		X509Certificate root = null;

		for (Certificate certificate : chain) {
			X509Certificate x509Certificate = (X509Certificate) certificate;

			result.add(x509Certificate);
			root = getRootCertificate(x509Certificate);
			if (root != null) {
				// root cert found
				LogUtil.d("Root certificate found. DN : " + root.getSubjectX500Principal().getName());
				result.add(root);
				return result;
			}
		}

		// root not found
		result = null;
		return result;
	}

	/**
	 * Checks the chain against the pinned certificates for the host name.
	 *
	 */
	static boolean checkPins(List<X509Certificate> chain, String hostname) throws OcspParameterException {
		LogUtil.d("checkPins start.");
		boolean ret = true;
		// A disabled pinning setup or a missing host name counts as a pass.
		if (null == hostname || !isPinningCertificatesEnabled()) {
			LogUtil.d("Pinning certificates is disabled or " + "no hostname found. Skip checkPins.");
			return ret;
		}
		try {
			if (!sPinningCertificates.checkPins(chain, hostname)) {
				ret = false;
			}
		} catch (RuntimeException e) {
			// Runtime failures inside the pin check surface as the library's checked parameter
			// exception.
			throw new OcspParameterException(e.getMessage());
		}

		LogUtil.d("checkPins end. ret : " + ret);
		return ret;
	}

	/**
	 * Validates a parsed response in a fixed order: responder status, then signature, then the
	 * matching single response, then freshness, then certificate status. Every failure before the
	 * final status mapping throws OcspResponseException rather than returning UNKNOWN.
	 */
	private static int analyseResponse(OCSPResp ocspResponse, PublicKey issuerPublicKey, String targetSerialNumber,
			String certKey) throws OcspResponseException {
		int status = STATUS_UNKNOWN;

		// 0 : successful
		if (ocspResponse.getStatus() != 0) {
			String message = "OCSP response exception found.";
			message += " Status : " + ocspResponse.getStatus();
			LogUtil.d(message);
			throw new OcspResponseException(message);
		}

		try {
			BasicOCSPResp basicResponse = (BasicOCSPResp) ocspResponse.getResponseObject();

			X509CertificateHolder[] xchs = basicResponse.getCerts();
			boolean flg = false;
			// Embedded responder certificates are tried first; one is accepted only if it is
			// authorized for this issuer and its key verifies the response signature.
			if (xchs != null) {
				for (X509CertificateHolder xch : xchs) {
					if (isAuthorizedResponder(xch, issuerPublicKey) && basicResponse.isSignatureValid(
							new JcaContentVerifierProviderBuilder().setProvider(PROVIDER_NAME).build(xch))) {
						flg = true;
						break;
					}
				}
			}
			// Fallback for a response signed directly with the issuer's key, including the case
			// where no certificates are embedded.
			if (!flg) {
				if (basicResponse.isSignatureValid(
						new JcaContentVerifierProviderBuilder().setProvider(PROVIDER_NAME).build(issuerPublicKey))) {
					flg = true;
				}
			}

			if (!flg) {
				String message = "OCSP response signature is incorrect.";
				LogUtil.d(message);
				throw new OcspResponseException(message);
			}

			SingleResp[] singleResponseArray = basicResponse.getResponses();
			SingleResp singleResponse = null;
			if (singleResponseArray == null || singleResponseArray.length == 0) {
				String message = "No OCSP response found.";
				LogUtil.d(message);
				throw new OcspResponseException(message);
			} else if (singleResponseArray.length != 1) {
				// For safe guard only. Won't occur in normal case.
				LogUtil.d("Number of OCSP responses : " + singleResponseArray.length);
				for (SingleResp response : singleResponseArray) {
					if (targetSerialNumber.equals(response.getCertID().getSerialNumber().toString(16))) {
						// matches the target certificate serial number.
						singleResponse = response;
						break;
					}
				}
				if (singleResponse == null) {
					// no valid response found.
					String message = "No valid OCSP response found.";
					LogUtil.d(message);
					throw new OcspResponseException(message);
				}
			} else {
				singleResponse = singleResponseArray[0];
				// A lone response must also carry the target serial, or it is rejected.
				if (!targetSerialNumber.equals(singleResponse.getCertID().getSerialNumber().toString(16))) {
					// if only 1 response but serial is not matched.
					String message = "No valid OCSP response found.";
					LogUtil.d(message);
					throw new OcspResponseException(message);
				}
			}
			LogUtil.d("OCSP response target certificate serial number : "
					+ singleResponse.getCertID().getSerialNumber().toString(16));

			Date thisUpdate = singleResponse.getThisUpdate();
			LogUtil.d("thisUpdate : " + thisUpdate.toString());
			Date nextUpdate = singleResponse.getNextUpdate();
			if (nextUpdate != null) {
				LogUtil.d("nextUpdate : " + nextUpdate.toString());
			} else {
				LogUtil.d("nextUpdate : not set");
			}
			// A nextUpdate in the past marks the answer as stale and throws; a response without
			// nextUpdate is never treated as expired here.
			if (nextUpdate != null && nextUpdate.before(new Date())) {
				String message = "OCSP response is expired.";
				LogUtil.d(message);
				throw new OcspResponseException(message);
			}

			if (singleResponse.getCertStatus() == CertificateStatus.GOOD) {
				status = STATUS_GOOD;
				LogUtil.d("OCSP status : GOOD");
				// GOOD and REVOKED are cached with their thisUpdate/nextUpdate window; UNKNOWN is
				// not cached, so the next call queries the responder again.
				CacheUtil.createCache(certKey, STATUS_GOOD, thisUpdate, nextUpdate);
			} else if (singleResponse.getCertStatus() instanceof RevokedStatus) {
				status = STATUS_REVOKED;
				LogUtil.d("OCSP status : Revoked");
				CacheUtil.createCache(certKey, STATUS_REVOKED, thisUpdate, nextUpdate);
			} else {
				status = STATUS_UNKNOWN;
				LogUtil.d("OCSP status : " + singleResponse.getCertStatus());
			}
		} catch (OCSPException e) {
			String message = "OCSP response is not valid" + " or signature validation failed.";
			LogUtil.d(message + " " + e.getMessage());
			throw new OcspResponseException(message, e);
		} catch (CertificateException e) {
			String message = "Failed to validate OCSP response signature.";
			LogUtil.d(message + " " + e.getMessage());
			throw new OcspResponseException(message, e);
		} catch (OperatorCreationException e) {
			String message = "Failed to validate OCSP response signature.";
			LogUtil.d(message + " " + e.getMessage());
			throw new OcspResponseException(message, e);
		}
		return status;
	}

	/**
	 * Accepts an embedded responder certificate when its public key matches the issuer's key byte
	 * for byte, or when the issuer signed it and its extended key usage lists OCSP signing.
	 * Parsing or verification failures return false, so analyseResponse moves on to the next
	 * certificate.
	 */
	private static boolean isAuthorizedResponder(X509CertificateHolder holder, PublicKey issuerPublicKey) {
		try {
			// The holder is re-encoded and parsed by the platform X.509 factory so that the
			// X509Certificate API can be used.
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			X509Certificate responderCert = (X509Certificate) factory
					.generateCertificate(new ByteArrayInputStream(holder.getEncoded()));
			if (Arrays.equals(responderCert.getPublicKey().getEncoded(), issuerPublicKey.getEncoded())) {
				return true;
			}
			// verify throws when the issuer did not sign this certificate; the throw is caught
			// below as a GeneralSecurityException and returns false.
			responderCert.verify(issuerPublicKey);
			List<String> keyUsage = responderCert.getExtendedKeyUsage();
			return keyUsage != null && keyUsage.contains(OCSP_SIGNING_KEY_PURPOSE);
		} catch (GeneralSecurityException e) {
			LogUtil.d("OCSP responder certificate is not authorized. " + e.getMessage());
			return false;
		} catch (IOException e) {
			LogUtil.d("OCSP responder certificate is not readable. " + e.getMessage());
			return false;
		}
	}

	/**
	 * Posts the DER-encoded request and parses the whole response body as an OCSPResp. A non-200
	 * status throws, I/O failures are wrapped in OcspRequestException, and the connection is
	 * disconnected on every path through the finally block.
	 */
	private static OCSPResp sendOCSPRequest(OCSPReq ocspRequest, String ocspUrl) throws OcspRequestException {
		HttpURLConnection conn = null;
		OCSPResp ocspResponse = null;
		try {
			URL tmpOcspUrl = new URL(ocspUrl);
			conn = (HttpURLConnection) tmpOcspUrl.openConnection();
			conn.setRequestProperty("Content-Type", "application/ocsp-request");
			conn.setRequestProperty("Accept", "application/ocsp-response");
			// Enabling output and writing a body makes HttpURLConnection send the request as a
			// POST.
			conn.setDoOutput(true);
			conn.setConnectTimeout(sConnectTimeout);
			LogUtil.d("OCSP request connect timeout : " + conn.getConnectTimeout());
			conn.setReadTimeout(sReadTimeout);
			LogUtil.d("OCSP request read timeout : " + conn.getReadTimeout());

			LogUtil.d("Send OCSP request.");
			DataOutputStream dataOut = new DataOutputStream(new BufferedOutputStream(conn.getOutputStream()));
			dataOut.write(ocspRequest.getEncoded());
			dataOut.flush();
			// The stream is closed before the response code is read, so the full request body has
			// been sent first.
			dataOut.close();

			LogUtil.d("OCSP response responseCode : " + conn.getResponseCode());
			LogUtil.d("OCSP response Content-Length : " + conn.getContentLength());
			LogUtil.d("OCSP response Content-Type : " + conn.getContentType());
			if (conn.getResponseCode() != 200) {
				String message = "Failed to send OCSP request.";
				message += " response code : " + conn.getResponseCode();
				LogUtil.d(message);
				throw new OcspRequestException(message);
			}

			InputStream inputStream = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int readSize;
			while (true) {
				// Reads until read returns -1, copying only the bytes read from each chunk.
				byte[] buf = new byte[RESPONSE_BUFFER_SIZE];
				readSize = inputStream.read(buf);
				if (readSize < 0) {
					break;
				} else {
					out.write(buf, 0, readSize);
				}
			}

			inputStream.close();
			ocspResponse = new OCSPResp(out.toByteArray());
			LogUtil.d("OCSP response status : " + ocspResponse.getStatus());

		} catch (IOException e) {
			String message = "Failed to send OCSP request.";
			LogUtil.d(message + " " + e.getMessage());
			throw new OcspRequestException(message, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return ocspResponse;

	}

	/**
	 * Builds a request for one certificate, identified by the target serial plus the SHA-1 hashes
	 * of the issuer's name and key. Any failure is wrapped in OcspRequestException.
	 */
	private static OCSPReq generateOCSPRequest(X509Certificate certificate, X509Certificate issuerCertificate)
			throws OcspRequestException {
		try {
			OCSPReqBuilder ocspRequestBuilder = new OCSPReqBuilder();
			ocspRequestBuilder.addRequest(new CertificateID(
					new SHA1DigestCalculator(MessageDigest.getInstance(MESSAGE_DIGEST_NAME)),
					new X509CertificateHolder(issuerCertificate.getEncoded()), certificate.getSerialNumber()));

			return ocspRequestBuilder.build();
		} catch (Exception e) {
			String message = "Failed to generate OCSP request. ";
			LogUtil.d(message + e.getMessage());
			throw new OcspRequestException(message, e);
		}
	}

	/**
	 * getExtensionValue returns the extension still wrapped in a DER OCTET STRING, so it is
	 * unwrapped once here and the inner bytes are parsed as AuthorityInformationAccess. The first
	 * access description with the OCSP method and a URI location wins. The method returns null
	 * when that entry is absent or unreadable, and verifyCert treats null as GOOD.
	 */
	private static String getOcspServerUrl(X509Certificate certificate) {
		byte[] octs = certificate.getExtensionValue(Extension.authorityInfoAccess.getId());
		if (octs == null) {
			LogUtil.d("Certificate doesn't have authority information access points.");
			return null;
		}

		try {
			ASN1InputStream ai1 = new ASN1InputStream(octs);

			DEROctetString oct = (DEROctetString) ai1.readObject();

			AuthorityInformationAccess aia = AuthorityInformationAccess
					.getInstance(ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(oct.getOctets())));

			AccessDescription[] ad = aia.getAccessDescriptions();

			for (int j = 0; j < ad.length; j++) {
				GeneralName accessLocation = ad[j].getAccessLocation();
				if (accessLocation.getTagNo() == GeneralName.uniformResourceIdentifier
						&& X509ObjectIdentifiers.ocspAccessMethod.getId().equals(ad[j].getAccessMethod().getId())) {

					return DERIA5String.getInstance(accessLocation.getName()).getString();
				}
			}
		} catch (IOException e) {
			LogUtil.d("Cannot read authority information access points.");
			return null;
		}

		LogUtil.d("Cannot find OCSP responder URL from certificate.");
		return null;
	}

	/**
	 * Opens an HTTPS connection only to collect the peer chain. Redirects are disabled so that the
	 * certificates belong to the requested host, and the chain is taken before the finally block
	 * disconnects.
	 */
	private static Certificate[] getServerCertificates(URL url) throws OcspRequestException {
		Certificate[] certChain = null;
		HttpsURLConnection urlConn = null;
		try {
			urlConn = (HttpsURLConnection) url.openConnection();
			urlConn.setInstanceFollowRedirects(false);
			urlConn.setConnectTimeout(sConnectTimeout);
			LogUtil.d("Get server certificates connect timeout : " + urlConn.getConnectTimeout());
			urlConn.setReadTimeout(sReadTimeout);
			LogUtil.d("Get server certificates read timeout : " + urlConn.getReadTimeout());
			LogUtil.d("Connect to server to get certificates. (HttpsURLConnection)");
			urlConn.connect();
			if (Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15) {
				// on API 14/15 the response is read before taking the
				// server certificates.
				urlConn.getResponseCode();
			}
			certChain = urlConn.getServerCertificates();
		} catch (IOException e) {
			String message = "Failed to get server certificates.";
			LogUtil.d(message + " " + e.getMessage());
			throw new OcspRequestException(message, e);
		} finally {
			if (urlConn != null) {
				urlConn.disconnect();
			}
		}

		return certChain;
	}

	/**
	 * Normalizes the issuer DN and looks it up in the root-name map. The result is null when no
	 * alias matches, when the store failed to load, or when the keystore throws.
	 */
	private static X509Certificate getRootCertificate(X509Certificate certificate) {
		X509Certificate result = null;

		String issuerDN = certificate.getIssuerX500Principal().getName().replaceAll(DN_REPLACE_FROM, DN_REPLACE_TO);

		ensureCertNameMapGenerated();

		// After a failed load sKeyStore can be non-null while the map is null, so both are
		// required.
		if (sCertNameMap != null && sKeyStore != null) {
			try {
				String alias = sCertNameMap.get(issuerDN);

				if (alias != null) {
					result = (X509Certificate) sKeyStore.getCertificate(alias);
				}
			} catch (KeyStoreException e) {
				LogUtil.d("Failed to get root certificate." + " KeyStoreException : " + e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Builds sCertNameMap once under sLockCert, so concurrent callers wait for the first build. On
	 * any load failure the map is set back to null, and the next call rebuilds it from scratch.
	 */
	private static void ensureCertNameMapGenerated() {
		synchronized (sLockCert) {
			if (sCertNameMap == null) {
				sCertNameMap = new HashMap<String, String>();

				try {
					// On API 14 and above, the platform CA store is loaded without a stream or
					// password; older devices read the BKS file instead.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						sKeyStore = KeyStore.getInstance(CA_PROVIDER_NAME_AFTER_ICS);
						sKeyStore.load(null, null);
					} else {
						sKeyStore = KeyStore.getInstance(CA_PROVIDER_NAME_BEFORE_HONEYCOMB);
						String keyStorePath = System.getProperty(KEYSTORE_PATH_PROPERTY_NAME);
						if (keyStorePath == null) {
							LogUtil.d("TrustStore path not found. set default.");
							keyStorePath = KEYSTORE_PATH_DEFAULT;
						}
						LogUtil.d("TrustStore path : " + keyStorePath);
						FileInputStream keyStoreStream = new FileInputStream(keyStorePath);
						try {
							sKeyStore.load(keyStoreStream, null);
						} finally {
							keyStoreStream.close();
						}
					}

					Enumeration<String> aliases = sKeyStore.aliases();
					String alias = null;
					X509Certificate x509Certificate = null;
					String dn = null;
					LogUtil.d("Load root certificate list ...");
					while (aliases.hasMoreElements()) {
						alias = aliases.nextElement();
						x509Certificate = (X509Certificate) sKeyStore.getCertificate(alias);
						dn = x509Certificate.getSubjectX500Principal().getName().replaceAll(DN_REPLACE_FROM,
								DN_REPLACE_TO);
						// If two aliases share a subject DN, the one enumerated later overwrites
						// the earlier entry.
						sCertNameMap.put(dn, alias);
						LogUtil.d("  " + dn);
					}
				} catch (KeyStoreException e) {
					LogUtil.d("Failed to get root certificate." + " KeyStoreException : " + e.getMessage());
					sCertNameMap = null;
				} catch (CertificateException e) {
					LogUtil.d("Failed to get root certificate." + " CertificateException : " + e.getMessage());
					sCertNameMap = null;
				} catch (NoSuchAlgorithmException e) {
					LogUtil.d("Failed to get root certificate." + " NoSuchAlgorithmException : " + e.getMessage());
					sCertNameMap = null;
				} catch (IOException e) {
					LogUtil.d("Failed to get root certificate." + " IOException : " + e.getMessage());
					sCertNameMap = null;
				}
			}
		}
	}

	/**
	 * 
	 * Set timeout value in milliseconds for opening a connection
	 * (connectivity timeout).
	 * 
	 * @param timeout
	 *            An {@code int} that specifies the connect timeout value in
	 *            milliseconds.
	 * @throws OcspParameterException
	 *             if the timeout is negative.
	 * 
	 */
	public static void setConnectTimeout(int timeout) throws OcspParameterException {
		LogUtil.d("setConnectTimeout() start");
		LogUtil.d("Timeout : " + timeout);

		// Zero is accepted; for URLConnection, a zero timeout means no timeout at all.
		if (timeout < 0) {
			String message = "Connect timeout must be zero or higher.";
			LogUtil.d(message);
			throw new OcspParameterException(message);
		}

		sConnectTimeout = timeout;
		LogUtil.d("setConnectTimeout() end");
	}

	/**
	 * 
	 * Set timeout value in milliseconds to read from an open connection
	 * (response timeout).
	 * 
	 * @param timeout
	 *            An {@code int} that specifies the read timeout value in
	 *            milliseconds.
	 * @throws OcspParameterException
	 *             if the timeout is negative.
	 * 
	 */
	public static void setReadTimeout(int timeout) throws OcspParameterException {
		LogUtil.d("setReadTimeout() start");
		LogUtil.d("Timeout : " + timeout);

		if (timeout < 0) {
			String message = "Read timeout must be zero or higher.";
			LogUtil.d(message);
			throw new OcspParameterException(message);
		}

		sReadTimeout = timeout;
		LogUtil.d("setReadTimeout() end");
	}

	/**
	 * Does nothing beyond logging when the library was never initialized.
	 */
	public static void deleteCache() {
		LogUtil.d("deleteCache() start");
		if (isInitialized()) {
			CacheUtil.deleteCache();
			LogUtil.d("deleteCache() end");
		} else {
			LogUtil.d("OcspUtil has not been initialized." + " No cache file deleted.");
		}
	}
}
