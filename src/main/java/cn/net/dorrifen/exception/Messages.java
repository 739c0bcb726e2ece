/*
 * Looks up exception text by code in the ExceptionDef bundle for the China locale, falling back to
 * the code wrapped in exclamation marks.
 */
package cn.net.dorrifen.exception;

import java.util.Locale;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "ExceptionDef"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME, Locale.CHINA);

	private Messages() {
	}

	public static String getString(String expCode) {
		try {
			// Each char is turned back into one ISO-8859-1 byte and those bytes are decoded as
			// UTF-8, which recovers multi-byte text that was read as single-byte characters.
			return new String(RESOURCE_BUNDLE.getString(expCode).getBytes(
					"ISO-8859-1"), "UTF-8");
		} catch (Exception e) {
			return '!' + expCode + '!';
		}
	}
	
	public static void main(String[] args){
	}
}
