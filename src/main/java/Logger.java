/** Writes a failure with the place it happened to the console. */
final class Logger {
	static void log(Exception e, String where) {
		System.out.println("[" + where + "] " + e);
	}
}
