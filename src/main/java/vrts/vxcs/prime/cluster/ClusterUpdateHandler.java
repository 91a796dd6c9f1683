package vrts.vxcs.prime.cluster;

import vrts.vxcs.ipm.hainterface.HACmdSyntaxException;

/**
 * Sends commands to the cluster the console is logged into, through the handler that filled
 * that Cluster.
 */
public class ClusterUpdateHandler {

	private Cluster cluster;

	public ClusterUpdateHandler(Cluster cluster) {
		this.cluster = cluster;
	}

	public Cluster getCluster() {
		return cluster;
	}

	/** Sends the command and waits for HAD's answer; returns whether HAD accepted it. */
	public boolean launchHaCmdBlocking(String command) throws HACmdSyntaxException {
		// Goes through whichever handler filled the Cluster, so the command reaches that
		// connection's HAD. Returns false when the command is refused or the connection is lost,
		// and throws on a syntax error.
		return cluster.handler.launchHaCmd(command);
	}
}
