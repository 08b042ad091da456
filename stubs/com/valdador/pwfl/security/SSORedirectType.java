package com.valdador.pwfl.security;

/** Stand-in for the platform's redirect type. */
public enum SSORedirectType {
	GET
}
