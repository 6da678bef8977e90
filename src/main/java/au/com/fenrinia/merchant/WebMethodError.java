package au.com.fenrinia.merchant;

/**
 * A web method that the server refused, with the server's reason as the message.
 */
public class WebMethodError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public WebMethodError(String msg) {
		super(msg);
	}
}
