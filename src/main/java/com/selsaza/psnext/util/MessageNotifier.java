/*
 * Keeps MessageListener objects and delivers each fired source and code to them in list order.
 * addListener ignores null and already-present listeners; NotifyMeFirst ones go through addFirst2
 * and the rest through addLast2. A fire arriving while dispatching is true, whether during a
 * delivery or between beginDispatch and endDispatch, is queued in pending and delivered
 * afterwards. endDispatch starts that replay from the first queued entry.
 */
package com.selsaza.psnext.util;

/**
 * 
 * List of message listeners that are notified when a message is fired.
 * 
 */

public class MessageNotifier extends LinkedNodeList {

  public static final long serialVersionUID = 8606141126852384599l;

	public boolean dispatching = false;

	public LinkedNodeList pending = new LinkedNodeList<Notification>();

	public MessageNotifier() {
	}

	public void addListener(MessageListener listener) {
		if (null == listener || contains(listener))
			return;
		if (listener instanceof MessageListener.NotifyMeFirst)
		    addFirst2(listener);
		else
		    addLast2(listener);
	}

	public void removeListener(MessageListener listener) {
		remove(listener);
	}

	private void notifyListeners(Object from, int message) {
		dispatching = true;
		ExtListIterator iter = extListIterator();
		iter.reset();
		while (iter.hasNext()) {
		    MessageListener l = (MessageListener) iter.current();
		    try {
				l.onMessage(from, message);
			} catch (RuntimeException e) {
				// Reported and skipped, so the listeners after a failing one still receive the
				// message.
				ErrorProcessing.reportWithContext(e, "Error during message notify");
			}
			iter.next();
		}
		dispatching = false;
	}

	public void fire(Object from, int message) {
		// Code -1 is never delivered.
		if (message == -1)
			return;

		if (dispatching)
			pending.add(new Notification(from, message));
		else {
			notifyListeners(from, message);
			ExtIterator iter = pending.extIterator();
			iter.reset();
			while (iter.hasNext()) {
				Notification n = (Notification) iter.next();
				notifyListeners(n.source, n.code);
				iter.remove();
			}
		}
	}

	public void beginDispatch() {
		dispatching = true;
	}

	public void endDispatch() {
		dispatching = false;
		if (pending.size() > 0) {
			Notification n = (Notification) pending.getFirst();
			if (n != null) {
				pending.removeFirst();
				fire(n.source, n.code);
			}
		}
	}

	class Notification {

		public Object source;

		public int code;

		public Notification(Object src, int c) {
			source = src;
			code = c;
		}
	}
}
