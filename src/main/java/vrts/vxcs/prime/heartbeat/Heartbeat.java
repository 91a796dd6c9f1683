/*
 * Keeps a heartbeat's name and the Vector of watched cluster names as passed in, without copying,
 * so changes to that Vector show through.
 */
package vrts.vxcs.prime.heartbeat;

import java.util.Vector;

/** A heartbeat and the clusters it watches. */
public class Heartbeat {

	private String name;
	private Vector clusterList;

	public Heartbeat(String name, Vector clusterList) {
		this.name = name;
		this.clusterList = clusterList;
	}

	public String name() {
		return name;
	}

	public Vector getClusterList() {
		return clusterList;
	}
}
