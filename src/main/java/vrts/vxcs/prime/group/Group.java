package vrts.vxcs.prime.group;

import java.util.Vector;

import vrts.vxcs.prime.cluster.Cluster;

/** A service group of a cluster. */
public class Group {

	private String name;
	private Cluster cluster;
	private Vector clusterList;
	/**
	 * Empty until regGroupResource fills it.
	 */
	private Vector resources = new Vector();

	public Group(String name, Cluster cluster, Vector clusterList) {
		this.name = name;
		this.cluster = cluster;
		// Kept as given, so changes to the returned Vector change the group's list.
		this.clusterList = clusterList;
	}

	/** ClusterFailOverPolicy of a group that sets none. */
	public static String getDefaultClusterFailoverPolicy() {
		// Used when a group sets no ClusterFailOverPolicy.
		return "Manual";
	}

	public String name() {
		return name;
	}

	/** The name, so that commands can be built by concatenating the group. */
	public String toString() {
		// E.g. "hagrp -modify " + group gives "hagrp -modify websg".
		return name;
	}

	/** Names of the clusters in the group's ClusterList. */
	public Vector getClusterList() {
		return clusterList;
	}

	public Cluster myCluster() {
		return cluster;
	}

	/** Names of the group's resources, once they are registered. */
	public Vector getResources() {
		return resources;
	}
}
