package com.valdador.pwfl;

/** Stand-in for the platform's context: its base URL is the system property baseUrl. */
public class SystemContext {

	public static SystemContext get() {
		return new SystemContext();
	}

	public String getBaseUrl() {
		return System.getProperty("baseUrl", "http://localhost:8080");
	}
}
