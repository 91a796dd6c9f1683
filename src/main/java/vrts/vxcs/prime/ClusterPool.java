/*
 * Hands out one ClusterUpdateHandler per Cluster from a single static pool, keyed by the Cluster
 * object, so repeated calls for one cluster return the same handler.
 */
package vrts.vxcs.prime;

import java.util.HashMap;

import vrts.vxcs.prime.cluster.Cluster;
import vrts.vxcs.prime.cluster.ClusterUpdateHandler;

/** Keeps one ClusterUpdateHandler per Cluster, made on first use. */
public class ClusterPool {

	private static ClusterPool pool = new ClusterPool();
	private HashMap updaters = new HashMap();

	public static ClusterPool getPool() {
		return pool;
	}

	/**
	 * Synchronized so two threads asking for a new cluster at once cannot each make a handler.
	 */
	public synchronized ClusterUpdateHandler getClusterUpdaterFor(Cluster cluster) {
		ClusterUpdateHandler cu = (ClusterUpdateHandler)updaters.get(cluster);
		if(cu == null) {
			cu = new ClusterUpdateHandler(cluster);
			updaters.put(cluster, cu);
		}
		return cu;
	}
}
