package unnamed;

/**
 * The application log: every entry is one line in buffer, which the Debug form shows and a new VNC
 * connection renews.
 */
public final class Log {
	public static StringBuffer buffer = new StringBuffer();

	public static void write(String text) {
		buffer.append(text).append('\n');
	}

	public static void log(String text) {
		write(text);
	}

	public static void log(Exception e) {
		write(String.valueOf(e));
	}

	public static void logException(Exception e) {
		log(e);
	}

	public static void debug(String text) {
		write(text);
	}

	public static void info(String text) {
		write(text);
	}

	public static void error(Exception e) {
		log(e);
	}
}
