/*
 * Checked exception with a message; HttpRequest throws it for malformed start lines.
 */
package app.http;

public class HttpException extends Exception {
	public HttpException(String message) {
		super(message);
	}

}
