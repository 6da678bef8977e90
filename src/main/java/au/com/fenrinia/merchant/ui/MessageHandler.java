package au.com.fenrinia.merchant.ui;

/**
 * A fragment that takes the messages its activity posts (BaseActivity.postMessage).
 */
public interface MessageHandler {
	public interface Message {
	}

	public void onMessage(Message m);
}
