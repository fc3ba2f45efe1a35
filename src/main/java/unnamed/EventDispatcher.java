/*
 * Runs one worker thread that takes entries from an unbounded BoundedQueue and passes each one to
 * listeners, which are stored as name and target pairs in two parallel Vectors. Entries of type 1
 * match a listener by name. Other entries match by a numeric name that selects classes of the
 * first HttpRequest's kind. The entry id then picks the ServiceCallback or ResponseHandler method
 * to call. lock guards the listener Vectors, so delivery and registration changes never
 * interleave. start begins delivery, and stop ends the loop and drops all entries and listeners.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class EventDispatcher implements Runnable {

	/**
	 * Capacity 0, so posting never blocks.
	 */
	public BoundedQueue queue;
	/**
	 * Given to take as the object to match; take uses code 0, so it searches from the front of the
	 * whole buffer.
	 */
	public Object filter;
	private boolean running = false;
	private Thread worker;
	private final Object lock = new Object();
	/**
	 * Element i is the name for element i of targets; both Vectors change together under lock.
	 */
	private Vector names;
	private Vector targets;
	private int nextIndex = 0;

	public EventDispatcher() {
		names = new Vector(5);
		targets = new Vector(5);

		queue = new BoundedQueue(0);
	}

	public final void start() {
		try {
			// A second call while running returns early, so only one worker thread is started.
			if (running) {
				return;
			}
			running = true;
			// reopens the queue if stop() stopped it
			queue.init();
			worker = new Thread(this);
			worker.start();
		}
		catch (Exception e) {
		}
	}

	/**
	 * A target that is already registered gets the new pair just before its first entry, so one
	 * target can hold several names. A null target is rejected.
	 */
	public final boolean addListener(String s, Object obj) {
		if (obj == null) {
			return false;
		}
		else {
			synchronized (lock) {
				int i = targets.indexOf(obj);
				if (i >= 0) {
					names.insertElementAt(s, i);
					targets.insertElementAt(obj, i);
				}
				else {
					names.addElement(s);
					targets.addElement(obj);
				}
			}
			return true;
		}
	}

	/**
	 * Removes only the first pair for the target.
	 */
	public final boolean removeListener(Object obj) {
		boolean flag = false;
		if (obj == null) {
			return false;
		}
		else {
			synchronized (lock) {
				int i = targets.indexOf(obj);
				if (i >= 0) {
					names.removeElementAt(i);
					targets.removeElementAt(i);
					flag = true;
				}
			}
			return flag;
		}
	}

	/**
	 * put never blocks and its result is ignored, so this always returns true.
	 */
	public final boolean post(Object obj, int i) {
		queue.put(obj, i);
		return true;
	}

	public final void run() {

		while (running) {

			// Any Throwable is swallowed, so one bad entry does not end the loop.
			try {
				// No time limit; after stop resets the queue, this returns null and the loop ends.
				Object obj = queue.take(0, filter, 0L);
				if (obj != null) {
					synchronized (lock) {
						dispatch(obj);
					}
				}
			}
			catch (Throwable t) {
			}
		}
	}

	/**
	 * Tries each listener in order. A failure for one listener, such as a bad cast, a non-numeric
	 * name or a missing item, is caught for that listener only, and the rest still get the entry.
	 * Returns false only if the outer loop itself throws.
	 */
	private boolean dispatch(Object peek) {
		boolean flag = true;

		try {

			for (int i = 0; i < targets.size(); i++) {
				String s = (String) names.elementAt(i);
				Object target = targets.elementAt(i);
				if (target != null && peek != null) {

					try {
						BrokerEntry evt = (BrokerEntry) peek;
						boolean matched = false;
						// commands match an empty or equal listener name; requests match by code class 1, 2 or 3
						if (evt.type == 1) {
							String nm = evt.name;
							if (s == null || s.equals("")) {
								matched = true;
							}
							else if (s.equals(nm)) {
								matched = true;
							}
						}
						else {
							HttpRequest req = (HttpRequest) evt.items.elementAt(0);
							int code = req.kind;
							// A non-numeric name, empty ones included, throws here, and that
							// listener is skipped. Name "2" matches kind 100, "3" matches kind 56,
							// and "1" matches any other kind.
							switch (Integer.parseInt(s)) {
							case 1:
								matched = code != 100 && code != 56;
								break;

							case 2:
								matched = code == 100;
								break;

							case 3:
								matched = code == 56;
								break;

							default:
								matched = false;
								break;
							}
						}
						if (matched) {
							if (evt.type == 1) {
								ServiceCallback callback = (ServiceCallback) target;
								BrokerEntry bs = evt;

								int id = bs.id;
								Vector items = bs.items;
								switch (id) {
								case 1000: {
									String first = (String) items.elementAt(0);
									String second = (String) items.elementAt(1);
									callback.onTimer(bs.name, first, second);
								}
								break;

								case 1003: {
									String text = (String) items.elementAt(0);
									callback.onText(text);
								}
								break;

								case 1004: {
									String first = (String) items.elementAt(0);
									String second = (String) items.elementAt(1);
									String third = (String) items.elementAt(2);
									String referer = (String) items.elementAt(3);
									// Referer is added only when the fourth item is non-null.
									Hashtable headers = new Hashtable();
									if (referer != null) {
										headers.put("Referer", referer);
									}
									callback.onFileOffered(second, first, third, headers);
								}
								break;

								case 1005: {
									// Notices are dropped while AppConfig.suppressed is set.
									if (!AppConfig.suppressed) {
										String first = (String) items.elementAt(0);
										String second = (String) items.elementAt(1);
										callback.onNotice(first, second);
									}
								}
								break;

								case 1006: {
									callback.onItems(items);
								}
								break;

								default:
									// The first item becomes head and the rest are copied in
									// order: items [a, b, c] give head a and vector [b, c].
									if (id >= 0 && id < 500) {
										Object head = items.elementAt(0);
										Vector vector = new Vector(1);
										for (int j = 1; j < items.size(); j++) {
											Object element = items.elementAt(j);
											vector.addElement(element);
										}

										callback.onEvent(bs.id, bs.value, head, vector);
									}
									else if (id >= 500 && id < 1000) {
										callback.onStatus(bs.id, bs.items);
									}
									else if (id >= 5000) {
										callback.onFailure(bs.id, bs.value, bs.tag);
									}
									break;
								}
							}
							else {
								ResponseHandler handler = (ResponseHandler) target;
								BrokerEntry bs = evt;
								// Ids 1000, 5000 to 5004 and 6009 have a Vector as their second
								// item; every other id expects text there.
								switch (bs.id) {
								case 1000: {
									HttpRequest req = (HttpRequest) bs.items.elementAt(0);
									handler.onResponse(req);
								}
								break;

								case 5000:
								case 5001:
								case 5002:
								case 5003:
								case 5004: {
									HttpRequest req = (HttpRequest) bs.items.elementAt(0);
									Vector vector = (Vector) bs.items.elementAt(1);
									handler.onEvent(bs.id, req, vector);
								}
								break;

								case 6009: {
									HttpRequest req = (HttpRequest) bs.items.elementAt(0);
									Vector vector = (Vector) bs.items.elementAt(1);
									handler.onEvent(bs.id, req, vector);
								}
								break;

								default: {
									HttpRequest req = (HttpRequest) bs.items.elementAt(0);
									String text = (String) bs.items.elementAt(1);
									handler.onEventText(bs.id, req, text);
								}
								break;
								}
							}
						}
					}
					catch (Throwable t) {
					}
				}
			}

		}
		catch (Exception e) {
			flag = false;
		}
		return flag;
	}

	public final void stop() {
		// Cleared before the reset, so the worker that the reset wakes sees running false and
		// leaves its loop.
		running = false;
		queue.reset();
		synchronized (lock) {
			names.removeAllElements();
			targets.removeAllElements();
		}
	}

	/**
	 * Code 5 puts the command at the end of the queue's second segment: after entries posted with
	 * code 10, before any appended with other codes.
	 */
	public final void sendCommand(int id, String name, String value, Vector items, int pixels) {
		BrokerEntry evt = new BrokerEntry((byte) 1, id, name, value, items);
		post(evt, 5);
	}

	public final void sendCommandBatch(int id, String name, String value, Vector items, int pixels) {
		BrokerEntry evt = new BrokerEntry((byte) 1, id, name, value, items);
		post(evt, 5);
	}

	/**
	 * The referer goes in tag, and the entry has no items.
	 */
	public final void sendCommandWithReferer(int id, String name, String value, String referer, int pixels) {
		BrokerEntry evt = new BrokerEntry((byte) 1, id, name, value, null);
		evt.tag = referer;
		post(evt, 5);
	}
}
