/*
 * Checked exception that SecureShellClient uses to report connection, login, command and
 * forwarding failures, mostly carrying only the underlying message.
 */
package com.hp.ecs.ssh;

public class SecureShellClientException extends Exception {
	private static final long serialVersionUID = -3473813371121019671L;

	public SecureShellClientException() {
	}

	public SecureShellClientException(String msg) {
		super(msg);
	}

	public SecureShellClientException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public SecureShellClientException(Throwable cause) {
		super(cause);
	}
}
