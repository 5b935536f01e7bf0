/*
 * Fixed-capacity LIFO stack guarded by a ReentrantLock, so push and pop may be called from
 * different threads. Instead of growing, a full stack discards its oldest entries at the bottom to
 * make room.
 */
package com.calrilix.util;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;

import java.util.concurrent.locks.ReentrantLock;

public class ObjectStack<E> {

	/**
	 * Slots at index size and above are kept null; push and pop log when that does not hold.
	 */
	protected final Object elements[];
	private Logger log = LogManager.getLogger(ObjectStack.class);
	protected int size;
	private float reduceRatio = 0.3f;
	private ReentrantLock lock = new ReentrantLock();

	public ObjectStack(int capacity) {
		this(capacity, 0.3f);
	}

	public ObjectStack(int capacity, float reduceRatio) {
		this.elements = new Object[capacity];
		this.reduceRatio = reduceRatio;
	}

	public int getSize() {
		return size;
	}

	public void push(E obj) {
		try {
			lock.lock();
			if (size >= elements.length) {
				// when full, drop the oldest part of the stack by shifting the rest down
				long time = System.nanoTime();
				// At least one entry goes, even when the capacity times the ratio is below 1.
				int needRemove = Math.max(1, (int) (elements.length * reduceRatio));
				// Shifts survivors down by needRemove and nulls the freed top slots. With capacity
				// 10 and ratio 0.3, needRemove is 3: entries 3..9 move to 0..6, slots 7..9 are
				// cleared, and size drops to 7 before the new push.
				for (int i = 0; i < size; i++) {
					if (i < size - needRemove) {
						elements[i] = elements[i + needRemove];
					} else {
						elements[i] = null;
					}
				}
				size -= needRemove;
				time = (System.nanoTime() - time) / 1000000;
				log.debug("reduce use time:" + time + "ms " + this);
			}
			int index = size++;
			if (elements[index] != null) {
				log.debug("push index is wrong:" + index);
			}
			elements[index] = obj;
		} finally {
			lock.unlock();
		}
	}

	@SuppressWarnings({ "SuspiciousSystemArraycopy", "unchecked" })
	public E pop() {
		try {
			lock.lock();
			// Returns null when empty, so callers cannot tell an empty stack from a stored null.
			if (size == 0) {
				return null;
			}
			int index = --size;
			Object element = elements[index];
			// Clearing the slot drops the stack's reference to the popped object.
			elements[index] = null;
			if (element == null) {
				log.debug("pop index is wrong:" + (index));
			}
			return (E) element;

		} finally {
			lock.unlock();
		}

	}
}
