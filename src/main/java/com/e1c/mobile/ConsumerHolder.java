package com.e1c.mobile;

import java.util.function.Consumer;

/**
 * Immutable holder that exposes its value, timestamp and consumer through TimedSource as priority,
 * timestamp and sink. Every getter returns the same field for kind 0 and for any other kind, so
 * kind does not change any result.
 */
public final class ConsumerHolder implements TimedSource {
	
	public final int kind;
	
	public final int value;
	public final long timestamp;
	public final BooleanResultConsumer consumer;
	
	public ConsumerHolder(int value, long timestamp, BooleanResultConsumer consumer, int kind) {
		this.kind = kind;
		this.value = value;
		this.timestamp = timestamp;
		this.consumer = consumer;
	}

	@Override
	public long getTimestamp() {
		switch(kind) {
		case 0:
		default:
			return timestamp;
		}
	}

	@Override
	public Consumer getSink() {
		switch(kind) {
		case 0:
		default:
			return consumer;
		}
	}

	@Override
	public int getPriority() {
		switch(kind) {
		case 0:
		default:
			return value;
		}
	}

}
