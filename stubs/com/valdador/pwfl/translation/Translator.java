package com.valdador.pwfl.translation;

/** Stand-in for the platform's translator. */
public interface Translator {

	String getMessage(String key, Object... args);
}
