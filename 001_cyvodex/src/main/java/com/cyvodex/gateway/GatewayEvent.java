package com.cyvodex.gateway;

import java.util.Stack;

public class GatewayEvent {
	/// Register a method to be called on process exit.
	///
	///    @param handler The exit handler.
	public static void registerHandler(GatewayProcessExitHandler handler) {
		// Lazily created and not synchronized, so concurrent first registrations from two threads
		// can race.
		if (process_exit_handlers == null) {
			process_exit_handlers = new Stack<GatewayProcessExitHandler>();
		}
		process_exit_handlers.push(handler);
	}

	/// Register a method to be called on thread exit.
	///
	///    @param handler The exit handler.
	public static void registerHandler(GatewayThreadExitHandler handler) {
		if (thread_exit_handlers.get() == null) {
			thread_exit_handlers.set(new Stack<GatewayThreadExitHandler>());
		}
		thread_exit_handlers.get().push(handler);
	}

	/**
	 * Handlers run in reverse registration order and are removed as they run, so a second call
	 * only runs handlers registered since.
	 */
	static void invokeGatewayProcessExitHandlers() {
		if (process_exit_handlers != null) {
			while (!process_exit_handlers.isEmpty()) {
				try {
					GatewayProcessExitHandler handler = process_exit_handlers.pop();
					handler.onProcessExit();
				}
				catch (Exception e) {
					// ignore a failing handler so the remaining handlers still run
				}
			}
		}
	}

	static void invokeGatewayThreadExitHandlers() {
		// Only the calling thread's handlers are run; other threads' stacks are untouched.
		Stack<GatewayThreadExitHandler> this_thread_exit_handlers = thread_exit_handlers.get();
		if (this_thread_exit_handlers != null) {
			while (!this_thread_exit_handlers.isEmpty()) {
				try {
					GatewayThreadExitHandler handler = this_thread_exit_handlers.pop();
					handler.onThreadExit();
				}
				catch (Exception e) {
					// ignore a failing handler so the remaining handlers still run
				}
			}
		}
	}

	private static Stack<GatewayProcessExitHandler> process_exit_handlers = null;
	/**
	 * Each thread gets its own stack, created on first registration.
	 */
	private static ThreadLocal<Stack<GatewayThreadExitHandler>> thread_exit_handlers = new ThreadLocal<Stack<GatewayThreadExitHandler>>() {
		@Override
		protected Stack<GatewayThreadExitHandler> initialValue() {
			return null;
		}
	};
}
