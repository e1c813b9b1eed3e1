package com.cyvodex.gateway;

/// GatewayProcessExitHandler interface.<br>
/// The GatewayProcessExitHandler interface defines a method called when
/// the process exits.
/// To provide a handler for process exit, implement this interface and
/// then register it using {@link GatewayEvent#registerHandler}.
public interface GatewayProcessExitHandler {
	/// onProcessExit Implement this method to run code when
	/// the process exits.
	/// An exception thrown here will be caught and ignored.
	public void onProcessExit();  // called when process exits
}
