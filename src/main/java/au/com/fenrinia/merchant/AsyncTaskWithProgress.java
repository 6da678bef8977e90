/*
 * AsyncTask base that shows a non-cancelable progress dialog before the work starts, then runs the
 * subclass's doInBackgroundSafe on the worker thread. The dialog is dismissed before the result
 * reaches onPostExecuteAfterDismiss. When the work throws, the result is null and the exception is
 * kept for getError, so subclasses check it in the after-dismiss hook.
 */
package au.com.fenrinia.merchant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * An AsyncTask that shows a progress dialog while it runs and keeps what the background work threw.
 */
public abstract class AsyncTaskWithProgress<P, G, R> extends AsyncTask<P, G, R> {
	/**
	 * Held weakly so a running task does not keep a closed activity in memory.
	 */
	private final WeakReference<Context> context;
	private final int msgResId;
	private ProgressDialog progress;
	private Throwable error;

	public AsyncTaskWithProgress(Context context, int msgResId) {
		this.context = new WeakReference<Context>(context);
		this.msgResId = msgResId;
	}

	public AsyncTaskWithProgress(Context context) {
		this(context, 0);
	}

	@Override
	protected void onPreExecute() {
		Context c = getContext();
		if (c != null) {
			progress = new ProgressDialog(c);
			// A resource id of 0, which the one-argument constructor passes, means the dialog has
			// no message.
			if (msgResId != 0) progress.setMessage(c.getString(msgResId));
			progress.setCancelable(false);
			progress.show();
		}
	}

	@Override
	protected final R doInBackground(P... params) {
		try {
			return doInBackgroundSafe(params);
		}
		catch (Exception e) {
			// Any exception, not only IOException, is kept here, and null is returned in place of
			// a result.
			error = e;
			return null;
		}
	}

	protected abstract R doInBackgroundSafe(P... params) throws IOException;

	@Override
	protected final void onPostExecute(R result) {
		// progress stays null if the context was already gone when the task started, and it may no
		// longer be showing, so both are checked before dismissing.
		if (progress != null && progress.isShowing()) progress.dismiss();

		onPostExecuteAfterDismiss(result);
	}

	protected abstract void onPostExecuteAfterDismiss(R result);

	public Throwable getError() {
		return error;
	}

	// The activity, or null once it is gone
	public Context getContext() {
		Context c = context.get();
		if (c instanceof Activity && ((Activity)c).isFinishing()) return null;
		return c;
	}
}
