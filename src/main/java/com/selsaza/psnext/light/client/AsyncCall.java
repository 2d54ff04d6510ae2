package com.selsaza.psnext.light.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.RootPanel;

/**
 * An asynchronous call which can automatically retry and hide a message panel.
 * @param <T> the type of the result returned by the call
 */
public abstract class AsyncCall<T> implements AsyncCallback<T>
{
	/**
	 * Looks up the panel with the "message" ID when the call is created. hideMessage hides it
	 * after the final success or failure.
	 */
	private RootPanel messagePanel = RootPanel.get("message");
	
	/**
	 * Executes the remote procedure call.
	 * @param callback the {@link AsyncCallback} instance that will receive the result
	 */
	public abstract void execute(AsyncCallback<T> callback);
	
	/**
	 * Executes the call with retry.
	 * @param retries maximum number of retries
	 */
	protected void callWithRetries(final int retries)
	{
		execute(new AsyncCallback<T>()
		{
			public void onFailure(Throwable cause)
			{
				GWT.log(cause.toString(), cause);
				// A retry re-runs execute with one fewer retry left. For example, retries of 2
				// allows three attempts in total.
				if (retries > 0)
				{
					callWithRetries(retries - 1);
				}
				else
				{
					hideMessage();
					AsyncCall.this.onFailure(cause);
				}
			}
			
			public void onSuccess(T result)
			{
				hideMessage();
				AsyncCall.this.onSuccess(result);
			}
		});
	}
	
	/**
	 * Called when the call fails and all allowed retries have been exhausted.
	 * @param cause the exception that caused the failure
	 */
	public void onFailure(Throwable cause)
	{
	}
	
	/**
	 * Called when the call succeeds.
	 * @param result the result returned by this call
	 */
	public abstract void onSuccess(T result);
	
	private void hideMessage()
	{
		messagePanel.setVisible(false);
	}
}
