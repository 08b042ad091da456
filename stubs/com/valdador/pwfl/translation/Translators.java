package com.valdador.pwfl.translation;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/** Stand-in for the platform's translators: a type's messages are messages.properties beside it. */
public class Translators {

	public static Translator get(Class<?> type) {
		ResourceBundle bundle = ResourceBundle.getBundle(type.getPackageName() + ".messages");
		return (key, args) -> MessageFormat.format(bundle.getString(key), args);
	}
}
