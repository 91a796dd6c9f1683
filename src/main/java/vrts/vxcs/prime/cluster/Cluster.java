package vrts.vxcs.prime.cluster;

import vrts.vxcs.prime.ThorList;
import vrts.vxcs.prime.graphobj.ThorGraphObjectList;
import vrts.vxcs.prime.group.Group;
import vrts.vxcs.prime.heartbeat.Heartbeat;

/** A handler's copy of one cluster's configuration, filled from what HAD sends. */
public class Cluster {

	/** The handler that fills this cluster and sends its commands. */
	MiniClusterHandler handler;

	/**
	 * Stays null until a 2572 registration fills it, for example after a failed login.
	 */
	String name = null;
	String address = null;
	/**
	 * -1 until a 2572 registration fills it.
	 */
	int wacPort = -1;
	boolean cteam = false;
	boolean simulator = false;
	/**
	 * True until filled, so checkAndOpenConfig sends "haconf -makerw" on a cluster that has not
	 * been read yet.
	 */
	boolean readOnly = true;
	ThorList rclusters = new ThorList();
	ThorList heartbeats = new ThorList();
	ThorGraphObjectList groups = new ThorGraphObjectList();

	/**
	 * Package-private: only a MiniClusterHandler makes a Cluster.
	 */
	Cluster(MiniClusterHandler handler) {
		this.handler = handler;
	}

	public String getClusterName() {
		return name;
	}

	public String getClusterAddress() {
		return address;
	}

	public int getWACPort() {
		return wacPort;
	}

	/** Whether the cluster may join a cluster team. */
	public boolean isCteamCluster() {
		return cteam;
	}

	public boolean isVCSSimulatorMode() {
		return simulator;
	}

	/** The remote clusters this cluster knows, keyed by name. */
	public ThorList allRemoteClustersList() {
		return rclusters;
	}

	/**
	 * Null for a name the cluster does not know.
	 */
	public RCluster getRCluster(String name) {
		return (RCluster)rclusters.get(name);
	}

	public ThorList allHeartbeatList() {
		return heartbeats;
	}

	public Heartbeat getHeartbeat(String name) {
		return (Heartbeat)heartbeats.get(name);
	}

	public Group getGroup(String name) {
		return (Group)groups.get(name);
	}

	public ThorGraphObjectList allGrpsList() {
		return groups;
	}
}
