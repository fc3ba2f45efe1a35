/*
 * Holds queued objects in one GrowableBuffer split into three segments: a head segment [0,
 * headCount), a second segment [headCount, headCount + tailCount) and the rest up to the buffer's
 * size. offer and put place an item by its code, and take waits for an item in the segment its
 * code selects, preferring one that a PairComparator matches against a given object. Producers and
 * consumers share pendingNotify and consumerWaiting to decide when to call notifyAll. init must
 * run before the queue waits for anything, and reset stops the queue and empties it.
 */
package unnamed;

/**
 * Queue with an optional capacity (0 means unbounded). Items can be put at the
 * front segment (10), right after the front segment (5) or at the end (other values).
 */
public final class BoundedQueue {

	/**
	 * Zero or less means no bound; the bound is checked only in offer, and only when its flag is
	 * true.
	 */
	private int capacity;
	/**
	 * Items inserted with code 10; the head and second segments always fit inside storage, so
	 * headCount + tailCount never exceeds storage.size().
	 */
	private int headCount;
	/**
	 * Items inserted with code 5, kept right after the head segment.
	 */
	private int tailCount;
	private GrowableBuffer storage;
	/**
	 * True until init runs and again after reset; take waits for items only while this is false.
	 */
	private boolean stopped;
	private boolean consumerWaiting;
	private boolean pendingNotify;

	public BoundedQueue() {
		stopped = true;
		init();
	}

	public BoundedQueue(int i) {
		stopped = true;
		capacity = i;
		init();
	}

	/**
	 * Code 10 inserts at index headCount, so head items stay in arrival order. Code 5 inserts at
	 * the end of the second segment: with headCount 2 and tailCount 1 it inserts at 3. Code 1 and
	 * any other code append.
	 */
	private void insert(Object obj, int i) {
		switch (i) {

		case 1:
		default:
			storage.add(obj);
			break;

		case 10:
			storage.insert(headCount, obj);
			headCount++;
			break;

		case 5:
			int newpos = headCount + tailCount;
			storage.insert(newpos, obj);
			tailCount++;
			break;
		}
	}

	/**
	 * flag turns on the capacity check. When the queue is full, a negative ms fails at once, 0
	 * waits with no time limit and a positive ms waits at most ms. After one wait it checks for
	 * room again. If there is still none and ms was 0, it calls itself again while the queue is
	 * running.
	 */
	public boolean offer(Object obj, int i, boolean flag, long ms) {
		boolean ok = true;
		synchronized (this) {
			// when bounded and full, wait for room
			if (flag && capacity > 0 && storage.size() >= capacity) {

				if (ms < 0L) {
					return false;
				}

				// Cleared so that a take finishing during the wait sets consumerWaiting instead of
				// only using up a producer notice.
				pendingNotify = false;
				try {
					if (ms > 0L)
						wait(ms);
					else
						wait();
				}
				catch (InterruptedException e) {
					// keeps the interrupt and stops waiting for room
					Thread.currentThread().interrupt();
					return false;
				}

				// The wait can end through a timeout, reset or a wakeup while the queue is still
				// full, so room is checked again.
				if (storage.size() >= capacity) {
					ok = false;

				}
				else {
					insert(obj, i);
					// If a take has already set consumerWaiting, the flag is cleared and no
					// notifyAll is sent.
					if (consumerWaiting) {
						consumerWaiting = false;
					}
					else {
						pendingNotify = true;
						notifyAll();
					}
				}
			}
			else {
				// Unbounded, unchecked or not full: insert at once and wake any waiting take.
				insert(obj, i);
				pendingNotify = true;
				notifyAll();
			}
		}

		if (stopped) {
			return ok;
		}

		// Retries only after an unlimited wait that found no room; timed or immediate failures
		// return false.
		if (!ok && ms == 0L) {
			return offer(obj, i, flag, ms);
		}
		else {
			return ok;
		}
	}

	/**
	 * The capacity check is off, so this never blocks and returns true.
	 */
	public final boolean put(Object obj, int i) {
		return offer(obj, i, false, -1L);
	}

	/**
	 * After removal, the segment that held index i loses one count, so the segment bounds stay
	 * right. Any exception from the buffer is caught and gives null.
	 */
	private Object removeAt(int i) {
		Object obj = null;
		try {
			obj = storage.removeAt(i);
			if (obj != null) {
				if (i >= 0 && i < headCount) {
					headCount--;
				}
				else if (i >= headCount && i < headCount + tailCount) {
					tailCount--;
				}
			}
		}
		catch (Exception e) {
		}
		return obj;
	}

	/**
	 * Code 1 counts only the third segment, 10 the head, 5 the second segment, and any other code
	 * the whole buffer.
	 */
	private int countFor(int i) {
		int count;
		switch (i) {

		case 1:
			count = storage.size() - headCount - tailCount;
			break;

		case 10:
			count = headCount;
			break;

		case 5:
			count = tailCount;
			break;

		default:
			count = storage.size();
			break;
		}
		return count;
	}

	/**
	 * A negative ms also waits with no time limit. An interrupt is swallowed and waiting goes on.
	 */
	public final synchronized Object take(int i, Object obj, long ms) {
		// A positive ms ends the wait after that time; 0 waits until an item arrives.
		long deadline = System.currentTimeMillis() + ms;
		while (!stopped) {
			int count;
			if ((count = countFor(i)) <= 0) {
				// Cleared before waiting, so only the flag set at the end of a completed take
				// counts.
				consumerWaiting = false;
				try {
					long left = deadline - System.currentTimeMillis();
					if (ms <= 0L)
						wait();
					else if (left > 0L)
						wait(left);
					else
						break;
				}
				catch (InterruptedException e) {
				}
			}
			// Leaves the loop once the chosen segment holds an item; otherwise it goes back to
			// wait.
			if (countFor(i) > 0) {
				break;
			}
		}

		// This runs even after a timeout or a stop. If the chosen segment is empty but the buffer
		// is not, the fallback below still removes the buffer's first item. For example, code 10
		// with headCount 0 and two items in the third segment returns the first of those two.
		Object result = null;
		if (storage.size() > 0) {
			int start, end;
			Object pc = null;

			switch (i) {
				case 1 :
					start = headCount + tailCount;
					end = storage.size();
					break;

				case 10 :
					start = 0;
					end = headCount;
					break;

				case 5 :
					start = headCount;
					end = headCount + tailCount;
					break;

				default :
					start = 0;
					end = storage.size();
					break;
			}

			// Scans the segment only while items are PairComparators; the first item that is not
			// one ends the scan. A match is an item whose compare with obj returns 0.
			if (obj != null) {
				for (int k = start; k < end; k++) {
					Object candidate = storage.get(k);
					if (candidate instanceof PairComparator) {
						PairComparator c = (PairComparator) candidate;
						if (c.compare(candidate, obj) == 0) {
							pc = removeAt(k);
							break;
						}
					}
					else {
						break;
					}
				}
			}

			// With no match, the segment's first item is taken.
			if (pc == null && end > start) {
				pc = removeAt(start);
			}

			result = pc;
			if (pc == null) {
				result = removeAt(0);
			}
		}

		// A producer notice is used up here. Otherwise consumerWaiting is set and notifyAll wakes
		// producers waiting for room.
		if (pendingNotify) {
			pendingNotify = false;
		}
		else {
			consumerWaiting = true;
			notifyAll();
		}

		return result;
	}

	/**
	 * Removes every item whose compareValues with obj returns 0, stopping at the first item that
	 * is not a PairComparator.
	 */
	public final synchronized void remove(Object obj) {

		if (obj == null) {
			return;
		}
		for (int i = 0; i < storage.size(); i++) {
			Object candidate = storage.get(i);
			if (candidate instanceof PairComparator) {
				PairComparator c = (PairComparator) candidate;
				if (c.compareValues(candidate, obj) == 0) {
					removeAt(i);
					// Removal shifts later items down, so the same index is checked again.
					i--;
				}
			}
			else {
				break;
			}
		}

	}

	/**
	 * Zeroes both segment counts so they keep matching the emptied buffer.
	 */
	private synchronized void clear() {
		headCount = 0;
		tailCount = 0;
		storage.reset();
		notifyAll();
	}

	/**
	 * Does nothing while the queue is running. The buffer is created only once, with initial size
	 * capacity or 8, and the same buffer is kept after a reset.
	 */
	synchronized void init() {
		if (!stopped) {
			return;
		}

		stopped = false;
		pendingNotify = false;
		consumerWaiting = false;

		if (storage == null) {
			if (capacity > 0) {
				storage = new GrowableBuffer((byte) 8, capacity);
			}
			else {
				storage = new GrowableBuffer((byte) 8, 8);
			}
		}
	}

	/**
	 * Stops the queue and drops all items; init is not called again here, so the queue stays
	 * stopped until init reopens it.
	 */
	public final synchronized void reset() {
		stopped = true;
		pendingNotify = false;
		consumerWaiting = false;
		clear();
		notifyAll();
	}
}
