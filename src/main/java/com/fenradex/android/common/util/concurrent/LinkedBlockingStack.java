package com.fenradex.android.common.util.concurrent;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * A blocking queue that hands out the newest element first: every insert goes to the head, where
 * take and poll read.
 */
public class LinkedBlockingStack<E> extends LinkedBlockingDeque<E> {
	@Override
	public boolean add(E e) {
		addFirst(e);
		return true;
	}

	@Override
	public boolean offer(E e) {
		return offerFirst(e);
	}

	@Override
	public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
		return offerFirst(e, timeout, unit);
	}

	@Override
	public void put(E e) throws InterruptedException {
		putFirst(e);
	}
}
