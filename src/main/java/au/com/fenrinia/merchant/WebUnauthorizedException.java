package au.com.fenrinia.merchant;

import java.io.IOException;

/**
 * The server answered 401: the session is gone.
 */
public class WebUnauthorizedException extends IOException {
	private static final long serialVersionUID = 1L;
}
