/*
 * Authenticates a login from the client TLS certificate: it takes the first certificate the
 * servlet container attached to the request and uses the last space-separated token of its subject
 * CN as a card number. It then checks the certificate's serial number against a revocation list,
 * downloaded over HTTP and cached in a temp file, and looks up a user whose number matches.
 * Success requires a certificate that is not revoked and a matching user with a non-blank user
 * name. Every other path logs and returns a failed result with a translated message. The time of
 * the last download is a static field, and the refresh interval in minutes comes from a system
 * property. The class also describes the SSO login button that starts this flow.
 */
package com.valdador.vwsso.authenticator;

import com.valdador.pwfl.SystemContext;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.security.AuthenticationButton;
import com.valdador.pwfl.security.AuthenticationResult;
import com.valdador.pwfl.security.Authenticator;
import com.valdador.pwfl.security.SSORedirectType;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.Translators;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class VWAuthenticator implements Authenticator {

	private static final Logger log = LoggerFactory.getLogger(VWAuthenticator.class);

	private static final String VW_NAME = "PKI";
	private static final String CRL_URL = "http://crl.pki-provider.example/CA-OTHR-10.CRL";
	private static final String CRL_REFRESH_INTERVAL_PARAM = "CRLRefreshInterval";

	private static final Translator translator = Translators.get(VWAuthenticator.class);

	/**
	 * Static, so every instance shares it. It stays null until the first download finishes, which
	 * forces the first call to download.
	 */
	private static Date lastRefreshTime;

	/**
	 * Overwritten on each refresh and read again on every revocation check.
	 */
	private static final String crlFilePath = System.getProperty("java.io.tmpdir") + "/VWCRLFile.crl";
	
	@Autowired
	private UserFinder userFinder;

	@Override
	public String getName() {
		return VW_NAME;
	}

	@Override
	public AuthenticationResult authenticate(HttpServletRequest request) {
		// Null when there is no client certificate chain, when the chain is empty, or when reading
		// it throws.
		X509Certificate certificate = getCertificate(request);
		if (certificate != null) {
			String cn = getCardNumberFromX509Cert(certificate);
			if (StringUtils.isNotBlank(cn)) {
				try {
					// The revocation check runs before the user lookup. Download or parse errors
					// from it are caught below and lead to the failure result.
					if (!checkCertificateIsValid(certificate)) {
						log.warn("Certificate invalid for CN " + cn);
					} else {
						User user = findUserByCN(cn);
						if (user == null) {
							log.warn("User with number " + cn + " not exists. Cannot be authorized");
						} else if (StringUtils.isNotBlank(user.getUserName())) {
							return new AuthenticationResult(true, user.getUserName());
						}
					}
				} catch (Exception e) {
					log.error("Could not authenticate with PKI.");
					log.error(e.getMessage(), e);
				}
			} else {
				log.warn("No CN parameter in the request");
			}
		} else {
			log.warn("No certificate in the request");
		}
		return new AuthenticationResult(false, null,
				translator.getMessage("authentication.failure.message"));
	}

	private X509Certificate getCertificate(HttpServletRequest request) {
		try {
			// The container stores the client chain under this attribute as an X509Certificate
			// array. Element 0 is the client's own certificate.
			Object certChain = request.getAttribute("javax.servlet.request.X509Certificate");
			if (certChain == null) {
				return null;
			}
			X509Certificate[] certs = (X509Certificate[]) certChain;
			if (certs.length > 0) {
				return certs[0];
			}
			return null;
		} catch (Exception e) {
			log.error("Could not get certificate X509 from request.");
			log.error(e.getMessage(), e);
			return null;
		}
	}

	private String getCardNumberFromX509Cert(X509Certificate certificate) {
		String dn = certificate.getSubjectDN().getName();
		LdapName ln;
		try {
			ln = new LdapName(dn);
			// Returns at the first CN that getRdns yields, which lists RDNs right to left relative
			// to the DN string.
			for (Rdn rdn : ln.getRdns()) {
				if (rdn.getType().equalsIgnoreCase("CN")) {
					// the card number is the last space-separated part of the CN
					String cn = (String) rdn.getValue();
					// Example: CN "DOE JOHN 12345" gives "12345". A CN with no spaces is returned
					// whole.
					String[] cnParts = cn.split(" ");
					return cnParts[cnParts.length - 1];
				}
			}
		} catch (InvalidNameException e) {
			log.error(e.getMessage(), e);
		}
		return null;
	}

	private User findUserByCN(String CN) {
		DetachedCriteria dc = DetachedCriteria.forClass(User.class);
		dc.add(Restrictions.eq("number", CN));
		List<User> users = userFinder.findByCriteria(dc);
		// If several users share the number, the first result is used.
		return (users.size()>0 ? users.get(0) : null);
	}

	private boolean checkCertificateIsValid(X509Certificate certificate)
			throws IOException,  CertificateException, CRLException {
		X509CRL crl = getCRL();
		if (crl==null) {
			log.error("Can not read crl file from path " + crlFilePath);
			return false;
		}
		Optional<X509CRLEntry> revokedCertificate = Optional
				.ofNullable(crl.getRevokedCertificate(certificate.getSerialNumber()));
		// A certificate passes this check when its serial number is not on the list.
		return !revokedCertificate.isPresent();
	}

	private synchronized X509CRL getCRL() throws IOException, CertificateException, CRLException {
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
        Date now = new Date();
        int refreshInterval = getRefreshInterval();
        // Example: with an interval of 60 and now at 12:00, a refresh happens if the last one was
        // before 11:00. With 0, nearly every call downloads again.
        if (lastRefreshTime == null || lastRefreshTime.before(DateUtils.addMinutes(now, -refreshInterval))) {
	        URL crlUrl = new URL(CRL_URL);
	        URLConnection connection = crlUrl.openConnection();
	        try (DataInputStream inStream = new DataInputStream(connection.getInputStream())) {
				File crlFile = new File(crlFilePath);
				FileUtils.copyInputStreamToFile(inStream, crlFile);
				// Set only after the copy succeeds, so a failed download leaves the old time and
				// the next call tries again.
				lastRefreshTime = now;
	        }
        }
        // Within the interval no download happens, and the file written by the last refresh is
        // parsed instead.
        try(InputStream is = new FileInputStream(new File(crlFilePath))) {
        	return (X509CRL) certificateFactory.generateCRL(is);
        }
	}

	private int getRefreshInterval() {
		// Read as minutes, since the value is passed to DateUtils.addMinutes.
		Long interval = SystemProperties.getLong(CRL_REFRESH_INTERVAL_PARAM);
		if (interval == null) {
			log.warn("System parameter " + CRL_REFRESH_INTERVAL_PARAM + " not set. "
					+ "The crl file will be updated on every login attempt.");
			return 0;
		} else {
			return interval.intValue();
		}
	}

	@Override
	public AuthenticationButton authenticationButtonDefinition() {
		// The browser is sent by GET to the SSO login endpoint with the provider set to vw-pki.
		String redirectPage = SystemContext.get().getBaseUrl() + "/api/authentication/sso/login?provider=vw-pki";
		String buttonName = translator.getMessage("vw.authenticator.buttonName", VW_NAME);
		return AuthenticationButton.builder()
				.name(buttonName)
				.redirectType(SSORedirectType.GET)
				.url(redirectPage)
				.styles(buttonStyles())
				.build();
	}

    /**
     * Builds a new map on each call.
     */
    private Map<String, String> buttonStyles() {
        Map<String, String> styles = new HashMap<>();
        styles.put("color", "white");
        styles.put("background", "linear-gradient(#007dc1,#0073b2)");
        styles.put("border-color", "#004b75");
        return styles;
    }
}
