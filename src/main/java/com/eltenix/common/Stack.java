package com.eltenix.common;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A last-in first-out list; iteration starts at the top.
 */
public class Stack<T> implements Iterable<T> {
	private LinkedList<T> mList = new LinkedList<T>();

	public void push(T item) {
		// The top is the list's head, so the list iterator runs from top to bottom.
		mList.addFirst(item);
	}

	public T pop() {
		// pop and peek give null on an empty stack instead of throwing.
		return mList.pollFirst();
	}

	public T peek() {
		return mList.peekFirst();
	}

	@Override
	public Iterator<T> iterator() {
		return mList.iterator();
	}

	/**
	 * Removes the element the iterator returned last.
	 */
	public void remove(Iterator<T> iterator) {
		iterator.remove();
	}
}
