package vrts.vxcs.prime.cluster;

/** A remote cluster that a cluster knows. */
public class RCluster {

	private String address;
	private int wacPort;

	/**
	 * Only the handler makes these, from HAD's rclus lines.
	 */
	RCluster(String address, int wacPort) {
		this.address = address;
		this.wacPort = wacPort;
	}

	public String getClusterAddress() {
		return address;
	}

	public int getWACPort() {
		return wacPort;
	}
}
