package com.valdador.pwfl.security;

import javax.servlet.http.HttpServletRequest;

/** Stand-in for the platform's authenticator. */
public interface Authenticator {

	String getName();

	AuthenticationResult authenticate(HttpServletRequest request);

	AuthenticationButton authenticationButtonDefinition();
}
