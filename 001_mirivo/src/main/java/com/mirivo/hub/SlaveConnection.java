package com.mirivo.hub;

/**
 * Listener for slaves that are plugged into or out of the hub.
 */
public interface SlaveConnection {

	void onSlaveConnected(int slaveID);

	void onSlaveDisconnected(int slaveID, boolean overcurrent);
}
