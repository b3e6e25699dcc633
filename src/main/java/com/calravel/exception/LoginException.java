/*
 * Checked login-failure type that adds no state of its own and passes an optional message up to
 * AuthenticationException.
 */
package com.calravel.exception;

import com.calravel.rbm.AuthenticationException;

public class LoginException extends AuthenticationException {

	private static final long serialVersionUID = -5236579890363595973L;

	public LoginException() {
		super();
	}

	public LoginException(String details) {
		super(details);
	}

}
