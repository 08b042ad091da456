/*
 * Tests the plug-in authenticator end to end. One EC key pair self-signs each test certificate and
 * also signs the CRL. The CRL file is served by CrlServer, which acts as this JVM's HTTP proxy,
 * and the authenticator comes from a Spring context holding a single user, alice, with number
 * 1001. All tests share static state: the authenticator, the CRL file and the JVM system
 * properties. A test that rewrites the CRL or sets a property therefore affects the tests that run
 * after it.
 */
package com.valdador.vwsso.authenticator;

import static java.util.Collections.nCopies;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valdador.pwfl.ExampleHost;
import com.valdador.pwfl.security.AuthenticationButton;
import com.valdador.pwfl.security.AuthenticationResult;
import com.valdador.pwfl.security.Authenticator;
import com.valdador.pwfl.security.SSORedirectType;

import crl.CrlServer;

public class VWAuthenticatorTest {

	/**
	 * The one result expected for every rejected login. Records compare component by component, so
	 * the message text must match exactly.
	 */
	private static final AuthenticationResult FAILURE = new AuthenticationResult(false, null, "PKI card login failed.");

	private static Authenticator authenticator;
	private static Path crlFile;
	private static ContentSigner signer;
	private static KeyPair keys;

	@BeforeClass
	public static void startPlatform() throws Exception {
		keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
		signer = new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate());
		crlFile = Files.createTempFile("test", ".crl");
		// The CRL file is written before the server starts, so every request it serves gets a
		// signed CRL that revokes serial 2.
		serveCrlRevoking(2);
		CrlServer.start(crlFile);
		// The user number 1001 matches the trailing number in the "Alice Smith 1001" common names
		// used below.
		authenticator = ExampleHost.platform("alice=1001").getBean(Authenticator.class);
	}

	/**
	 * Overwrites the shared CRL file with issuer CN=CA, signed with the same key as the
	 * certificates. Each given serial is listed as revoked for key compromise, and an empty
	 * argument list writes a CRL with no entries.
	 */
	private static void serveCrlRevoking(long... serials) throws Exception {
		X509v2CRLBuilder crl = new X509v2CRLBuilder(new X500Name("CN=CA"), new Date());
		for (long serial : serials) {
			crl.addCRLEntry(BigInteger.valueOf(serial), new Date(), CRLReason.keyCompromise);
		}
		Files.write(crlFile, crl.build(signer).getEncoded());
	}

	/**
	 * Builds a self-signed certificate whose subject and issuer are both CN=cn, with the given
	 * serial. Its notBefore and notAfter are both the current time.
	 */
	private static AuthenticationResult login(String cn, long serial) throws Exception {
		X500Name subject = new X500Name("CN=" + cn);
		X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
				BigInteger.valueOf(serial), new Date(), new Date(), subject, keys.getPublic()).build(signer));
		return authenticator.authenticate(ExampleHost.request(certificate));
	}

	@Test
	public void cardOfKnownUserLogsIn() throws Exception {
		// Sends 99 logins with the same card through a cached thread pool, so the authenticator is
		// called from many threads at once. Every one of them must succeed as alice.
		for (Future<?> result : Executors.newCachedThreadPool().invokeAll(nCopies(99, () -> login("Alice Smith 1001", 1)))) {
			assertEquals(new AuthenticationResult(true, "alice"), result.get());
		}
	}

	@Test
	public void revokedCardUnknownNumberAndMissingCertificateFail() throws Exception {
		// Serial 2 is revoked in the initial CRL, number 1002 belongs to no registered user, and
		// the last request carries no certificate at all.
		assertEquals(FAILURE, login("Alice Smith 1001", 2));
		assertEquals(FAILURE, login("Bob Jones 1002", 3));
		assertEquals(FAILURE, authenticator.authenticate(ExampleHost.request()));
	}

	@Test
	public void downloadedCrlIsKeptForTheRefreshInterval() throws Exception {
		// This first login fetches the CRL while it still revokes only serial 2. The property is
		// then set, and the CRL is rewritten to revoke serial 4. The second login must still
		// succeed, which shows that the CRL fetched earlier is still in use rather than the new
		// one.
		login("Alice Smith 1001", 4);
		System.setProperty("CRLRefreshInterval", "60");
		serveCrlRevoking(2, 4);
		assertEquals(new AuthenticationResult(true, "alice"), login("Alice Smith 1001", 4));
		System.clearProperty("CRLRefreshInterval");
	}

	@Test
	public void loginButtonLeadsToThePlatformsPkiLogin() {
		// The expected button URL is built from this base URL.
		System.setProperty("baseUrl", "https://platform.test");
		assertEquals("PKI", authenticator.getName());
		assertEquals(new AuthenticationButton("Log in with PKI", SSORedirectType.GET,
				"https://platform.test/api/authentication/sso/login?provider=vw-pki",
				Map.of("color", "white", "background", "linear-gradient(#007dc1,#0073b2)", "border-color", "#004b75")),
				authenticator.authenticationButtonDefinition());
	}
}
