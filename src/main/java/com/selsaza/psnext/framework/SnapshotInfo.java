package com.selsaza.psnext.framework;

/**
 * What a snapshot fetch (SandboxSnapshotProcessor.fetchSnapshot) asked for and got back: the mask
 * of data kinds requested (-1: none, no server state is read), the mask of kinds loaded, and the
 * server's time and data generations returned with it.
 */
public class SnapshotInfo {
	public long requestedMask = -1;
	public long loadedMask;
	public long serverTime;
	public long sessionGeneration;
	public long currentGeneration;
	public long costGeneration;
	public long resourceGeneration;

	public SnapshotInfo() {
	}

	public SnapshotInfo(long requestedMask) {
		this.requestedMask = requestedMask;
	}
}
