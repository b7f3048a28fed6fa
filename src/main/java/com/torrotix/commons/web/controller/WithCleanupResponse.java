/*
 * Wraps another DynamicResponse and, after it responds or fails, runs the registered cleanup
 * callbacks in reverse order of registration.
 */
package com.torrotix.commons.web.controller;

import java.util.Stack;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WithCleanupResponse implements DynamicResponse {

	private final DynamicResponse delegate;
	private final Stack<Runnable> cleanupCallbacks = new Stack<Runnable>();
		
	public WithCleanupResponse(DynamicResponse delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public void respond(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			delegate.respond(request, response);
		}
		finally {
			try {
				while(!cleanupCallbacks.isEmpty()) {
					// Popping removes each callback, so a second respond() runs none of them. A
					// failing callback is swallowed and the rest still run, so the delegate's own
					// exception still propagates.
					Runnable callback = cleanupCallbacks.pop();
					try {
						callback.run();
					}
					catch (Throwable e) {
						// swallow all errors and exceptions
					}
				}
			}
			catch (Throwable e1) {
				// swallow all errors and exceptions
			}
		}
	}
	
	public void addCleanup(Runnable callback) {
		if (callback == null) {
			throw new NullPointerException("callback");
		}
		
		cleanupCallbacks.add(callback);
	}
}
