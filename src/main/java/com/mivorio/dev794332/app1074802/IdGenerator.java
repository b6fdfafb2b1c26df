package com.mivorio.dev794332.app1074802;

import java.util.concurrent.atomic.AtomicInteger;

// Hands out a new number on each call, e.g. a PendingIntent request code of its own
public class IdGenerator {

	private static final AtomicInteger last = new AtomicInteger();

	public static int next() {
		return last.incrementAndGet();
	}

}
