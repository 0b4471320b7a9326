/*
 * An IOException subtype carrying just a message, so transfer failures can be caught apart from
 * other I/O errors.
 */
package app.net3;

import java.io.IOException;

public class TransferException extends IOException {
	public TransferException(String msg) {
		super(msg);
	}
}
