package org.braretro.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

public final class TextUtils {

	/**
	 * Reads the whole stream as text in the given charset. The stream is closed afterwards, since
	 * its callers open it inline and keep no reference to it.
	 */
	public String inputStreamToString(InputStream inputStream, String charsetName) throws IOException {
		try (InputStream in = inputStream) {
			return new String(in.readAllBytes(), charsetName);
		}
	}

	/**
	 * Splits the text at any of the delimiter characters, which are taken literally (not as a
	 * regular expression), and drops the empty tokens.
	 */
	public String[] tokenizeText(String text, String delimiters) {
		StringTokenizer tokenizer = new StringTokenizer(text, delimiters);
		String[] tokens = new String[tokenizer.countTokens()];
		for (int i = 0; i < tokens.length; i++) {
			tokens[i] = tokenizer.nextToken();
		}
		return tokens;
	}
}
