package com.valdador.pwfl.security;

/** Stand-in for the platform's login result. */
public record AuthenticationResult(boolean success, String userName, String message) {

	public AuthenticationResult(boolean success, String userName) {
		this(success, userName, null);
	}
}
