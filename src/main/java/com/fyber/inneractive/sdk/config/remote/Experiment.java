/*
 * Names an experiment by id; toString returns that id, possibly null.
 */
package com.fyber.inneractive.sdk.config.remote;

public final class Experiment {
	public final String id;

	public Experiment(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return this.id;
	}
}
