/*
 * Extends the Popinfo application with two in-memory flags, debug and running, both false on each
 * process start; GeopopUtil reads running when checking whether the service is up.
 */
package com.zalrotix.geopop.sdk;

import jp.quavalor.popinfo.sdk.PopinfoApplication;

public class GeopopApplication extends PopinfoApplication {
	private boolean debug = false;
	private boolean running = false;

	public boolean isDebug() {
		return this.debug;
	}

	public boolean isRunning() {
		return this.running;
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}
}
