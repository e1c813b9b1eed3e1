package com.cyvodex.gateway;

/// GatewayThreadExitHandler interface.<br>
/// The GatewayThreadExitHandler interface defines a method called when
/// a thread exits.
/// To provide a handler for thread exit, implement this interface and
/// then register it using {@link GatewayEvent#registerHandler}.
public interface GatewayThreadExitHandler {
	/// onThreadExit Implement this method to run code when
	/// a thread exits.
	public void onThreadExit();
}
