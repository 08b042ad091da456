package com.valdador.pwfl;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;

import com.sun.net.httpserver.HttpServer;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.security.Authenticator;
import com.valdador.vwsso.authenticator.VWAuthenticator;

import crl.CrlServer;

/** Stand-in for the platform hosting the plug-in. */
public class ExampleHost {

	public static void main(String[] args) throws Exception {
		HttpServer crlServer = CrlServer.start(Path.of(args[0]));
		AnnotationConfigApplicationContext context = platform(args[1]);
		Authenticator authenticator = context.getBean(Authenticator.class);
		for (int i = 2; i < args.length; i++) {
			System.out.println(args[i] + ": " + authenticator.authenticate(
					request((X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(new FileInputStream(args[i])))));
		}
		System.out.println(authenticator.getName() + ": " + authenticator.authenticationButtonDefinition());
		context.close();
		crlServer.stop(0);
	}

	public static AnnotationConfigApplicationContext platform(String users) {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(UserFinder.class, VWAuthenticator.class);
		for (String user : users.split(",")) {
			String[] nameAndNumber = user.split("=");
			context.getBean(UserFinder.class).add(new User(nameAndNumber[0], nameAndNumber[1]));
		}
		return context;
	}

	public static MockHttpServletRequest request(X509Certificate... certificates) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setAttribute("javax.servlet.request.X509Certificate", certificates);
		return request;
	}
}
