package com.valdador.pwfl.translation;

/** Stand-in for the platform's translator of a plug-in's messages. */
public interface Translator {

	String getMessage(String key, Object... args);
}
