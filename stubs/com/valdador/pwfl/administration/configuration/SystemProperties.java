package com.valdador.pwfl.administration.configuration;

/** Stand-in for the platform's system parameters: here they are JVM system properties. */
public class SystemProperties {

	public static Long getLong(String name) {
		return Long.getLong(name);
	}
}
