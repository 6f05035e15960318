/*
 * Hands out ints that rise from 0; synchronized so concurrent callers never get the same value.
 */
package com.garsavex.network;

class IdSequencer {
	private int sequence = 0;

	public synchronized int next() {
		return sequence++;
	}
}
