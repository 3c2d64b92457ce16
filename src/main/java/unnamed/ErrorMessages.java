/*
 * Holds static helpers: one turns a caught exception into a user-facing disconnect message, one
 * creates a new Transport2, and a pair keeps one shared clipboard string. describeError logs the
 * exception first, then picks a message by exception type and falls back to the exception's own
 * text.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Static class of descriptive disconnect messages.
 * 
 */
public final class ErrorMessages {

	/**
	 * Returns the given text unchanged.
	 */
	public static String text(String s) {
		return s;
	}

	/**
	 * Create a descriptive error message out of an exception.
	 * 
	 * @param e
	 *            exception to create message from
	 * 
	 * @return descriptive error message created from the exception
	 */
	public static String describeError(Exception e) {
		Log.logException(e);
		// EOFException and InterruptedIOException are subclasses of IOException, so they must be
		// tested before the general IOException branch or they would get its generic message.
		if (e instanceof EOFException) {
			return "The server has closed the connection!";
		}
		if (e instanceof SecurityException) {
			return "You must allow this network connection to be created!";
		}
		if (e instanceof InterruptedIOException) {
			return "The connection was cancelled!";
		}
		if (e instanceof IOException) {
			 // Symbian texts are matched case-insensitively against the exception's string form;
			 // the first matching code wins, and codes not listed fall through to the generic
			 // Symbian branch below.
			 if (e.toString().toLowerCase().indexOf("symbianos error = -36") >= 0) {
				return "The server has closed the connection!";
		      }
			 if (e.toString().toLowerCase().indexOf("symbianos error = -5120") >= 0) {
			 	return "The host could not be found!";
			 }
			 if (e.toString().toLowerCase().indexOf("symbianos error = -34") >= 0) {
				return "The could not connect to server!";
			 }
			 if (e.toString().toLowerCase().indexOf("symbianos error = -33") >= 0) {
				return "The connection timed out!";
			 }


			 if (e.toString().toLowerCase().indexOf("symbianos error = -4161") >= 0) {
				return "Service not subscribed. Contact cellular network operator.";
			 }

			 // Builds the message from the text after the last colon, with the text that follows
			 // the word error up to the next colon shown in parentheses.
			 if (e.toString().toLowerCase().indexOf("symbianos error") >= 0) {
				int start = e.toString().indexOf("error") + 7;
				String ss = e.toString().substring(start);
				int i = ss.indexOf(":");

				String msg = e.toString().substring(e.toString().lastIndexOf(':') + 1);
               			return "Disconnected: " + msg
                    			+ " (" + ss.substring(0, i) + ")";
			 }
			return "Disconnected: " + e.toString();
		}
		if (e instanceof ArrayIndexOutOfBoundsException) {
			return "An unhandled exception has occured in Mobile Desktop, please contact support@vendor.example to resolve this problem.";
		}
		return "Disconnected: " + e.toString();
	}
	
	public static Transport2 createConnection() {	
	
		return new Transport2();

	}
	/**
	 * One process-wide value, null until setClipboardText is called; the last write wins.
	 */
	private static String clipboardText = null;
	public static String getClipboardText() {
		return clipboardText;
	}
	public static void setClipboardText(String text) {
		clipboardText=text;
	}
	
}
