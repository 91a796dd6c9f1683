/*
 * Keeps a set of cluster connections, each a MiniClusterHandler cached in clusterMap under its
 * cluster name, and sends cluster administration command strings through them. Callers add
 * connection details and then connect, which logs each chosen handler out if it is in state 1 and
 * then logs it in. A register method then asks every handler in state 1 for message registrations
 * and polls every 100 ms until each has reported back through snapshotDone. The wizard methods
 * then build hagrp, haclus and hahb commands and send them to remote handlers through fireCommand
 * or to the local cluster through fireLocalCommand. Both record the commands and any failures and
 * mark what changed, so dumpConfigurations can issue one haconf -dump per changed cluster.
 * Instances are cached per wizard name by getInstance.
 */
package vrts.vxcs.prime.cluster;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Vector;

import vrts.vxcs.ipm.hainterface.HACmdSyntaxException;
import vrts.vxcs.prime.ClusterPool;
import vrts.vxcs.prime.ThorList;
import vrts.vxcs.prime.graphobj.ThorGraphObjectList;
import vrts.vxcs.prime.group.Group;
import vrts.vxcs.prime.heartbeat.Heartbeat;
import vrts.vxcs.util.PrimeUtil;

/** 
 * MultiIpmConnector class is the class used to interact with the MiniClusterHandler
 * class, to form a connection to the cluster. This class acts as an abstraction
 * over the MiniClusterHandler objects of the clusters it connects to.
 */
public class MultiIpmConnector {

	// Maps cluster names to their MiniClusterHandler objects.
	private HashMap clusterMap = new HashMap();

	/**
	 * Holds the instance most recently created by either getInstance overload; lookups of existing
	 * instances go through connectorMap, not this field.
	 */
	private static MultiIpmConnector mic = null;

	/**
	 * Event codes; snapshotDone acts only on the six *_REG_DONE codes, each adding the reporting
	 * cluster's name to its own vector.
	 */
	public final static int CONNECTIONS_DONE = 1;
	public final static int REGISTRATIONS_DONE = 2;
	public final static int COMMANDS_DONE = 3;
	public final static int RCLUS_REG_DONE = 4;
	public final static int GROUP_REG_DONE = 5;
	public final static int HB_REG_DONE = 6;
	public final static int SYSTEM_REG_DONE = 7;
	public final static int GRP_RES_REG_DONE = 8;
	public final static int TYPE_REG_DONE = 9;

	public final static String DEFAULT_HAD_PORT = "14141";
	public final static String DEFAULT_SIM_PORT = "14153";


	//Vectors to keep track of which clusters have responded for register done messages.
	private Vector rClusRegClus = new Vector();
	/**
	 * Filled by snapshotDone on GROUP_REG_DONE; registerForGlobalWizard and registerForRGAWizard
	 * wait until every handler in state 1 is listed here.
	 */
	private Vector grpRegClus = new Vector();
	private Vector clusRegClus = new Vector();
	/**
	 * Filled on HB_REG_DONE; registerForCteamWizard waits on this vector.
	 */
	private Vector hbRegClus = new Vector();
	/**
	 * Cleared by registerRes and then polled until the last connected cluster appears in it.
	 */
	private Vector grpResRegClus = new Vector();
	private Vector sysRegClus = new Vector();
	private Vector typeRegClus = new Vector();


	//Used to keep track of errors and commands issued for each cluster
	private HashMap errorMap = new HashMap();
	/**
	 * Maps a cluster name to a Vector of command strings in firing order; commands are added
	 * whether they succeed or fail, and only clearCommands empties it.
	 */
	private HashMap cmdMap = new HashMap();

	/**
	 * Set true when a connect starts; checkStates recomputes it on every handler event from the
	 * states of the clusters in connectObject.
	 */
	boolean connecting = false;
	boolean commandsDone = false;
	/**
	 * Set by addToErrorMap and getClusterIPMErrorString and reset only by clearErrors; hasErrors
	 * reports it.
	 */
	boolean errorOccured = false;
	/**
	 * Compared with each target cluster's simulator mode in registerAndFireAddCommandsforCteam.
	 */
	boolean isLocalClusVCSSim = false;
	Locale locale = null;
    boolean isVSSEnabled = false;


	/** Default name of the new cluster. */
	public static String NEWCLUSDEFNAME = "1";

	/**
	 * Names of the clusters in the latest connect request. It is the same Vector object passed to
	 * connectAll, so replaceClusterName edits that caller's vector. lastConnectedCluster takes its
	 * last element; checkStates and getClusterIPMErrorStrings iterate it and fall back to all
	 * cached names when it is null.
	 */
	private Vector connectObject = null;

	/**
	 * getClusterIPMErrorString returns the raw error, without the localized cluster prefix, for a
	 * handler with this name.
	 */
	public final static String DUMMYCLUSTERNAME="New_Cluster";
	/**
	 * Heartbeat name used by every hahb command built here.
	 */
	public final static String ICMP = "Icmp";

	/**
	 * Handlers on which at least one fireCommand succeeded since the last dumpConfigurations; a
	 * set, so each handler gets one dump however many commands it ran.
	 */
	private HashSet changedClusters = new HashSet();
	/**
	 * Set by a successful fireLocalCommand and reset by dumpConfigurations, which dumps the local
	 * configuration only while it is true.
	 */
	private boolean localClusterModified=false;
	private String clusname = null;

	/**
	 * Private, so instances come only from getInstance; the locale is handed to each
	 * MiniClusterHandler and used for localized error texts.
	 */
	private MultiIpmConnector(Locale locale) {
		this.locale = locale;
	}

	/**
	* Adds a set of connection details to find the cluster.
	*/
	public void addConnectionDetails(String [] details) {
		// details[0] is the cache key, so a second call with the same first element replaces the
		// earlier handler.
		MiniClusterHandler  cluster = new MiniClusterHandler(details, this, locale);
		clusterMap.put(details[0], cluster);
		// Left false because no credentials are set on this handler, unlike the overload that
		// takes creds.
		cluster.useReceivedCreds = false;
	}

	/**
	* Use this function when using a global login to provide credentials.
	*/
	public void addConnectionDetails(String [] details, String creds) {
		MiniClusterHandler  cluster = new MiniClusterHandler(details, this, locale);
		clusterMap.put(details[0], cluster);
		// Credentials are set on the new handler before any login, and useReceivedCreds marks them
		// as supplied.
		cluster.setCredentials(creds);
		cluster.useReceivedCreds = true;
	}

	/**
	 * With useGlobalCreds, reuses the handler already cached under details[0] instead of creating
	 * one, reapplies its last connected credentials and swaps in the new details; when no handler
	 * is cached it only logs and returns. Without the flag it behaves like the one-argument
	 * overload.
	 */
	public void addConnectionDetails(String [] details, boolean useGlobalCreds) {
		MiniClusterHandler cluster = null;
		if(useGlobalCreds) {
			cluster = (MiniClusterHandler)clusterMap.get(details[0]);
			if(cluster == null) {
				System.err.println("No minihandler in addconnection details");
				return;
			}
			cluster.setCredentials(cluster.lastConnectedCreds());
			cluster.setData(details);
			cluster.useReceivedCreds = true;
		} else {
			addConnectionDetails(details);
		}
	}


	/** Connect to all the clusters configured. */
	public boolean connectAll() {
		// A null name excludes no cluster, so every cached handler is connected.
		return connectAllExcept(null);
	}

	/**
	* Connect to all the clusters specified.
	*/
	public boolean connectAll(Vector clusters) {

		// Returns false only when nothing is cached; names with no cached handler are skipped with
		// a log line, and the method still returns true.
		if(clusterMap.size() == 0)
			return false;
		MiniClusterHandler  cluster = null;
		connecting = true;
		// Remembered so checkStates, the error listing and lastConnectedCluster work on this
		// request's clusters.
		connectObject = clusters;
		for(int i = 0; i < clusters.size(); i++) {
			cluster = (MiniClusterHandler)clusterMap.get(clusters.elementAt(i));
			if( cluster == null) {
				System.err.println("Cached miniHandler for " + clusters.elementAt(i) + " not found");
				continue;
			}
			// If this miniclustersession is already logged in, then log it out before
			//logging in again
			if( cluster.getState() == 1 ) {
				cluster.logout();
			}
			// Each cached handler is logged in here, after a logout if it was in state 1, so a
			// repeated connect starts a fresh login.
			cluster.login();
		}
		return true;
	}


	/** Launches the IPM for the given cluster. */
	public boolean startIpm(String clusname) {

		// Takes the same single-name path as connect, but the loop returns the result of the first
		// cached handler's startIpm; with the one name given, the result is that call, or false
		// when the name is not cached.
		Vector clusters = new Vector(1);
		clusters.add(clusname);
		
		if(clusterMap.size() == 0)
			return false;
		MiniClusterHandler  cluster = null;
		connecting = true;
		// Stored so lastConnectedCluster reports this cluster afterwards.
		connectObject = clusters;
		for(int i = 0; i < clusters.size(); i++) {
			cluster = (MiniClusterHandler) clusterMap.get(clusters.elementAt(i));
			if( cluster == null) {
				System.err.println("Cached miniHandler for " + clusters.elementAt(i) + " not found");
				continue;
			}
			// If this miniclustersession is already logged in, then log it out before
			//logging in again
			if( cluster.getState() == 1 ) {
				cluster.logout();
			}
            return cluster.startIpm();
		}
		return false;
	}

	/** Sets the domain type on the cluster's IPM channel. */
	public void setDomainType(String clusname, String dtype) {
		// Returns without effect when no handler is cached; otherwise passes the value to the
		// named handler's IPM channel, so the name must be cached.
		if(clusterMap.size() == 0)
			return;
		((MiniClusterHandler)clusterMap.get(clusname)).getIpmChannel().setDomainType(dtype);
	}

	/**
	 * Same pattern as setDomainType, passing the broker to the named handler's IPM channel.
	 */
	public void setBroker(String clusname, String broker) {
		if(clusterMap.size() == 0)
			return;
		((MiniClusterHandler)clusterMap.get(clusname)).getIpmChannel().setBroker(broker);
	}

	/**
	 * Same pattern, asking the named handler to do its IPM login.
	 */
	public void ipmLogin(String clusname) {
		if(clusterMap.size() == 0)
			return;
		((MiniClusterHandler)clusterMap.get(clusname)).ipmLogin();
	}

	/**
	* Connect to all the cached clusters except the one given.
	*/
	public boolean connectAllExcept(String clustername) {
		// Collects every cached name except clustername into a new Vector, which connectAll then
		// stores as connectObject. The order follows HashMap iteration, so which name ends up
		// last, and so lastConnectedCluster, is not fixed.
		if(clusterMap.size() == 0) {
			return false;
		}
		connecting = true;
		Vector clusters = new Vector();
		Iterator it = clusterMap.keySet().iterator();
		String clus = null;
		while( it.hasNext() ) {
			clus = (String)it.next();
			if(clustername != null && (clus.equals(clustername))) {
				continue;
			}
			clusters.add(clus);
		}
		return connectAll(clusters);
	}

	/** Connect to the cluster specified. */
	public boolean connect(String clusname) {
		// Wraps the single name in a one-element Vector so the connect runs through connectAll and
		// connectObject holds just this name.
		if(clusterMap.size() == 0) {
			return false;
		}
		Vector clusters = new Vector(1);
		clusters.add(clusname);

		return connectAll(clusters);
	}

	/**
	 * Returns null when the cluster is not cached; otherwise the handler's own details.
	 */
	public String [] getDetails(String clustername) {
		MiniClusterHandler cluster = (MiniClusterHandler)clusterMap.get(clustername);
		if(cluster != null)
			return cluster.getDetails();
		return null;
	}

	/**
	 * One connector per wizard name; both getInstance overloads return the cached one and ignore
	 * the locale and VSS flag passed on later calls.
	 */
	static HashMap connectorMap = new HashMap();

	/**
	 * A new connector takes the current locale from PrimeUtil; the VSS flag is set only when the
	 * connector is created.
	 */
	public static MultiIpmConnector getInstance(String wizardName, boolean isVSSEnabled) {
		if(connectorMap.containsKey(wizardName))
			return (MultiIpmConnector)connectorMap.get(wizardName);
		mic = new MultiIpmConnector(PrimeUtil.m_curr_locale);
		mic.isVSSEnabled = isVSSEnabled;
		connectorMap.put(wizardName, mic);
		return mic;
	}

	String credentials = null;
	public void setDefaultCredentials(String creds) {
		this.credentials = creds;
	}

	/**
	 * Same as the other overload but with an explicit locale for a newly created connector.
	 */
	public static MultiIpmConnector getInstance(String wizardName, Locale locale, boolean isVSSEnabled) {
		if(connectorMap.containsKey(wizardName))
			return (MultiIpmConnector)connectorMap.get(wizardName);
		mic = new MultiIpmConnector(locale);
		mic.isVSSEnabled = isVSSEnabled;
		connectorMap.put(wizardName, mic);
		return mic;
	}

	public void setLocalClusVCSSimulator(boolean mode) {
		this.isLocalClusVCSSim = mode;
	}

	public boolean isLocalClusVCSSimulator() {
		return this.isLocalClusVCSSim;
	}

	public boolean isConnecting() {
		return connecting;
	}

	/**
	* Sets the connecting variable to true while at least one of the clusters
	* being connected is still in state 0 or 3, and to false otherwise.
	*/
	private void checkStates() {
		Iterator it = null;
		// Uses the same selection as getClusterIPMErrorStrings: the latest connect request, or
		// else all cached names.
		if(connectObject != null) {
			it = connectObject.iterator();
		} else {
			it = clusterMap.keySet().iterator();
		}
		String clus = null;
		boolean flag = false;
		while(it.hasNext()) {
			clus = (String)it.next();
			MiniClusterHandler  cluster = (MiniClusterHandler)clusterMap.get(clus);
			if( cluster == null) {
				System.err.println("No details found for " + clus);
				continue;
			}
			// Any one cluster in state 0 or 3 keeps connecting true; for example states {1, 3}
			// give true and states {1, 2} give false.
			if( (cluster.getState() == 0 ) || (cluster.getState() == 3) ) {
				flag = true;
			}
		}
		if(flag) {
			connecting = true;
		}
		else {
			connecting = false;
		}
	}

	/** Recieved by a miniclustersession when a property on it changes. */
	public void eventOccured(MiniClusterHandler mini, int changed) {
		// Both arguments are ignored; every event recomputes connecting from all relevant states.
		checkStates();
	}

	/** To register with a particular cluster. */
	public void registerMsgToCluster(int messageId, String clustername) {
		// Does nothing for a name that is not cached or a handler not in state 1.
		MiniClusterHandler  cluster = (MiniClusterHandler)clusterMap.get(clustername);
		if(cluster == null)
			return;
		if( cluster.getState() == 1) {
			cluster.registerIpm(messageId);
		}
	}

	/** To register with all clusters involved. */
	public void registerMsgToAllClusters(int messageId) {
		MiniClusterHandler  cluster = null;
		// Sends the registration only to cached handlers in state 1; others are skipped without
		// any record.
		Iterator it = clusterMap.values().iterator();
		while(it.hasNext()) {
			cluster = (MiniClusterHandler)it.next();
			if( cluster.getState() == 1) {
				cluster.registerIpm(messageId);
			}
		}
	}


	/** To register message for all the clusters in the vector passed */
	public void registerMsgToAllClusters(Vector clusters, int messageId) {
		// Every name in clusters must have a cached handler, since the lookup result is used
		// directly.
		MiniClusterHandler  cluster = null;
		for(int i = 0; i < clusters.size(); i++) {
			cluster = (MiniClusterHandler) clusterMap.get(clusters.get(i));
			if( cluster.getState() == 1) {
				cluster.registerIpm(messageId);
			}
		}
	}


	public void registerAndFireClusListCommands(Group group, HashMap map) throws HACmdSyntaxException {
		// Uses the group's default cluster failover policy.
		registerAndFireClusListCommands(group, map, Group.getDefaultClusterFailoverPolicy());
	}

	public void registerAndFireClusListCommands(Group group, HashMap map, String clusterFailoverPolicy) throws HACmdSyntaxException {

		// map holds the wanted ClusterList as cluster name to Integer priority. For example, with
		// a current list {A, B} and map {B=0, C=1}, A goes to toDelete, B to toUpdate and C to
		// toAdd.
		Vector curr = group.getClusterList();
		Vector toDelete = new Vector();
		Vector toAdd = new Vector();
		Vector toUpdate = new Vector();

		for(int i = 0; i < curr.size(); i++) {
			if(!map.containsKey(curr.get(i)))
				toDelete.add(curr.get(i));
			else
				toUpdate.add(curr.get(i));
		}
		
		Iterator it = map.keySet().iterator();
		String key = null;
		while(it.hasNext()) {
			key = (String)it.next();
			if(!curr.contains(key))
				toAdd.add(key);
		}

		// Waits for group snapshots first, because the remote fire methods skip any cluster whose
		// group snapshot is not done.
		registerForGlobalWizard();

		for(int i = 0; i < toDelete.size(); i++)
			fireIndividualRemoveAllClusList((String)toDelete.get(i), group.name());
		// Added and updated clusters get the same commands: the full map plus the local cluster,
		// so every member ends up with the same list.
		for(int i = 0; i < toAdd.size(); i++)
			fireIndividualAddClusList((String)toAdd.get(i), group, getMapforAddedList(map, group), clusterFailoverPolicy);
		for(int i = 0; i < toUpdate.size(); i++)
			fireIndividualAddClusList((String)toUpdate.get(i), group, getMapforAddedList(map, group), clusterFailoverPolicy);
		// The local cluster is changed last, and one dump then covers it and every remote cluster
		// changed above.
		fireLocalClusList(group, map, clusterFailoverPolicy);
		dumpConfigurations(group.myCluster());
	}

	/**
	 * Returns one more than the largest priority, or 0 for an empty map since max starts at -1;
	 * for example {A=0, B=2} gives 3. Values must be Integer objects.
	 */
	private int getMaxPriority(HashMap map) {
		int max = -1;
		Iterator ite = map.values().iterator();
		while(ite.hasNext()) {
			Integer value = (Integer)ite.next();
			if(value.intValue() > max) {
				max = value.intValue();
			}
		}
		return max + 1;
	}
	/**
	 * Copies the map so the caller's map is not changed, and adds the local cluster at the next
	 * free priority when it is missing; for example {B=0, C=1} with local cluster A gives {B=0,
	 * C=1, A=2}. An empty map is returned as is, so no local entry is added.
	 */
	private HashMap getMapforAddedList(HashMap map, Group group) {
		if(map.isEmpty())
			return map;

		HashMap newMap = new HashMap(map);

		if(newMap.containsKey(group.myCluster().getClusterName())) {
			return newMap;
		} else {
			// add the local cluster with the next free priority
			newMap.put(group.myCluster().getClusterName(), new Integer(getMaxPriority(map)));
			return newMap;
		}
	}


	/**
	 * Builds space-led name and priority pairs to follow the attribute name: {B=0, C=1} gives " B
	 * 0 C 1" in HashMap order. An empty map yields the -delete -keys suffix, so the command clears
	 * the list.
	 */
	private String getStringforMap(HashMap map) {
		if(map.isEmpty()) {
			return " -delete -keys";
		}
		StringBuffer buf = new StringBuffer("");
		Iterator ite = map.keySet().iterator();
		String key = null;
		Integer value = null;
		while(ite.hasNext()) {
			key = (String)ite.next();
			value = (Integer)map.get(key);
			buf.append(" " + key + " " + value.toString());
		}
		return buf.toString();
	}


	private void fireLocalClusList(Group group, HashMap map, String failoverPolicy) throws HACmdSyntaxException {
		// Three commands run in order through the local cluster's ClusterUpdateHandler: clear
		// ClusterList, set the full list including the local cluster, then set the failover
		// policy. A failure is recorded but does not stop the next command.
		String delcmd = "hagrp -modify " + group + " " + "ClusterList" + " -delete -keys";
		String addcmd = "hagrp -modify " + group + " " + "ClusterList" + getStringforMap(getMapforAddedList(map, group));
		String failCmd = "hagrp -modify " + group + " " + "ClusterFailOverPolicy" + " " + failoverPolicy;

		Cluster localCluster = group.myCluster();
		ClusterUpdateHandler cu = ClusterPool.getPool().getClusterUpdaterFor(localCluster);

		fireLocalCommand(cu, delcmd);
		fireLocalCommand(cu, addcmd);
		fireLocalCommand(cu, failCmd);
	}

	/** Replaces the cluster list and failover policy of the group on the given remote cluster. */
	private void fireIndividualAddClusList(String cluster, Group group, HashMap map, String failoverPolicy) throws HACmdSyntaxException {

		// map already includes the local cluster, since every caller passes the result of
		// getMapforAddedList.
		String groupname = group.name();
		String delcmd = "hagrp -modify " + group + " " + "ClusterList" + " -delete -keys";
		String addcmd = "hagrp -modify " + group + " " + "ClusterList" + getStringforMap(map);
		String failCmd = "hagrp -modify " + group + " " + "ClusterFailOverPolicy" + " " + failoverPolicy;

		MiniClusterHandler  mini = (MiniClusterHandler)clusterMap.get(cluster);
		// Skipped with no record unless the handler is cached, in state 1 and has its group
		// snapshot; a cluster that lacks the group gets an error entry instead.
		if( (mini != null) && (mini.getState() == 1) && mini.isGroupSnapshotDone()) {
			//If there is no group on the remote cluster do not issue the command on it
			if(mini.cluster.getGroup(groupname) == null) {
				addToErrorMap(mini.clusterName, PrimeUtil.getLocalString(locale, "multiipmconnector.nogroup.error", new Object [] {groupname, mini.clusterName}));
				return;
			}
			// Called before the first command on this cluster; the three commands then run in
			// order, and each failure is recorded without stopping the rest.
			mini.checkAndOpenConfig();
			fireCommand(mini, delcmd);
			fireCommand(mini, addcmd);
			fireCommand(mini, failCmd);
		}
	}

	/** Clears the cluster list of the group on the given remote cluster. */
	private void fireIndividualRemoveAllClusList(String cluster, String groupname) throws HACmdSyntaxException {

		// Uses the same skip and missing-group rules as fireIndividualAddClusList but sends only
		// the clearing command.
		String delcmd = "hagrp -modify " + groupname + " " + "ClusterList" + " -delete -keys";

		MiniClusterHandler  mini = (MiniClusterHandler)clusterMap.get(cluster);
		if( (mini != null) && (mini.getState() == 1) && mini.isGroupSnapshotDone()) {
			//If there is no group on the remote cluster do not issue the command on it
			if(mini.cluster.getGroup(groupname) == null) {
				addToErrorMap(mini.clusterName, PrimeUtil.getLocalString(locale, "multiipmconnector.nogroup.error", new Object [] {groupname, mini.clusterName}));
				return;
			}
			mini.checkAndOpenConfig();
			fireCommand(mini, delcmd);
		}
	}


	/**
	 * Waits for heartbeat snapshots, then records an error under clustername and stops if the
	 * target is not a cteam cluster, or if only one of the local cluster and the target is a
	 * simulator. Otherwise it links the new cluster with the local cluster and with each remote
	 * cluster known locally, adds ICMP heartbeats the same way, and dumps each changed
	 * configuration.
	 */
	public void registerAndFireAddCommandsforCteam(String clustername, Cluster cluster) throws HACmdSyntaxException {

		registerForCteamWizard();
		if(!isClusCteamEnabled(clustername)) {
			addToErrorMap(clustername, PrimeUtil.getLocalString(locale, "multiipmconnector.cteamdisabled.error"));
			return;
		}
		boolean isSimClus = isVCSSimulator(clustername);
		boolean isLocalSim = isLocalClusVCSSimulator();
		// Both sides must be simulators or both real: a local simulator with a real target, or a
		// real local cluster with a simulator target, is rejected.
		if(isLocalSim && !isSimClus) {
			addToErrorMap(clustername, PrimeUtil.getLocalString(locale, "multiipmconnector.simconnectingtovcs.error"));
			return;
		}
		if(!isLocalSim && isSimClus) {
			addToErrorMap(clustername, PrimeUtil.getLocalString(locale, "multiipmconnector.vcsconnectingtosim.error"));
			return;
		}
	
		fireRClusAddCommand(clustername, cluster);
		fireHeartbeatCommands(clustername, cluster);
		dumpConfigurations(cluster);
	}

	/**
	 * An uncached name counts as not enabled, which makes the add fail with an error entry.
	 */
	private boolean isClusCteamEnabled(String clustername) {
		MiniClusterHandler  cluster = (MiniClusterHandler)clusterMap.get(clustername);
		if(cluster != null)
			return cluster.cluster.isCteamCluster();
		return false;
	}

	private boolean isVCSSimulator(String clustername) {
		MiniClusterHandler  cluster = (MiniClusterHandler)clusterMap.get(clustername);
		if(cluster != null)
			return cluster.cluster.isVCSSimulatorMode();
		return false;
	}	


	/**
	 * The handler is dropped from clusterMap after the delete commands and before the dump; the
	 * dump still reaches it because changedClusters holds the handler object itself, not its name.
	 */
	public void registerAndFireDelCommandsforCteam(String clustername, Cluster cluster) throws HACmdSyntaxException {

		registerForCteamWizard();
		fireRClusDelCommand(clustername, cluster);
		clusterMap.remove(clustername);
		//Dump the configurations after the cluster has been deleted
		// from all other clusters in the cteam.
		dumpConfigurations(cluster);
	}


	/**
	 * Other codes pass through with no effect; a name can appear more than once in a vector, since
	 * add does no check.
	 */
	public void snapshotDone(int type, MiniClusterHandler mini) {
		switch(type) {
			case RCLUS_REG_DONE:
				rClusRegClus.add(mini.clusterName);
				break;
			case GROUP_REG_DONE:
				grpRegClus.add(mini.clusterName);
				break;
			case HB_REG_DONE:
				hbRegClus.add(mini.clusterName);
				break;
			case SYSTEM_REG_DONE:
				sysRegClus.add(mini.clusterName);
				break;
			case TYPE_REG_DONE:
				typeRegClus.add(mini.clusterName);
				break;
			case GRP_RES_REG_DONE:
				grpResRegClus.add(mini.clusterName);
				break;
		}
	}


	/**
	 * The name argument is ignored; all cached clusters are registered.
	 */
	public void registerForCteamWizard(String clusname) {
		registerForCteamWizard();
	}

	/**
	* multi-cluster config creation wizard related function.
	* This function is used to register and wait for all the cluster
	* snapshots to be done.
	*/
	public void registerForCteamWizard() {

		// Registers three message ids with every handler in state 1, then checks every 100 ms
		// until each handler still in state 1 is in hbRegClus. A handler that leaves state 1 is no
		// longer waited for. The calling thread is blocked until the loop ends.
		registerMsgToAllClusters(2572);
		registerMsgToAllClusters(2574);
		registerMsgToAllClusters(2579);

		Iterator ite = null;
		// waiting is reset on each pass, so a pass in which every cluster has reported or left
		// state 1 ends the loop.
		boolean waiting = true;
		String clusname  = null;
		while(true) {
			ite = clusterMap.keySet().iterator();
			waiting = false;
			while(ite.hasNext()) {
				clusname = (String)ite.next();
				if( (((MiniClusterHandler)clusterMap.get(clusname)).getState() == 1)
					&& !hbRegClus.contains(clusname) ) {
					waiting = true;
					break;
				}
			}
			if(!waiting)
				break;
			try {
				// Any exception from the sleep, an interrupt included, is ignored and polling goes
				// on.
				Thread.currentThread().sleep(100);
			} catch (Exception exp) {}
		}

	}		


	/** Registers with all logged-in clusters and waits for their group snapshots. */	
	public void registerForGlobalWizard() {

		// Differs from registerForCteamWizard in the third message id and in waiting on
		// grpRegClus; that vector is not cleared first, so clusters that reported earlier count as
		// done at once.
		registerMsgToAllClusters(2572);
		registerMsgToAllClusters(2574);
		registerMsgToAllClusters(2563);

		Iterator ite = null;
		boolean waiting = true;
		String clusname  = null;
		while(true) {
			ite = clusterMap.keySet().iterator();
			waiting = false;
			while(ite.hasNext()) {
				clusname = (String)ite.next();
				if( (((MiniClusterHandler)clusterMap.get(clusname)).getState() == 1)
					&& !grpRegClus.contains(clusname) ) {
					waiting = true;
					break;
				}
			}
			if(!waiting)
				break;
			try {
				Thread.currentThread().sleep(100);
			} catch (Exception exp) {}
		}

	}	


	/** To register with the clusters and then register the group resources.*/
	public void registerForRGAWizard() {

		// Both vectors are emptied first, so only reports to this call's registrations end the
		// wait.
		grpRegClus.clear();
		sysRegClus.clear();
		registerMsgToAllClusters(2562);
		registerMsgToAllClusters(2564);
		registerMsgToAllClusters(2563);

		Iterator ite = null;
		boolean waiting = true;
		String clusname  = null;
		while(true) {
			ite = clusterMap.keySet().iterator();
			waiting = false;
			while(ite.hasNext()) {
				clusname = (String)ite.next();
				if( (((MiniClusterHandler)clusterMap.get(clusname)).getState() == 1)
					&& !grpRegClus.contains(clusname) ) {
					waiting = true;
					break;
				}
			}
			if(!waiting)
				break;
			try {
				Thread.currentThread().sleep(100);
			} catch (Exception exp) {}
		}
		// Resource registration starts only after every handler in state 1 has reported its
		// groups.
		registerRes();
	}

	private void registerRes() {

		// Works on the last connected cluster only, which must be cached. It clears the vector,
		// asks that handler to register resources for all its groups, and polls until it reports
		// GRP_RES_REG_DONE or leaves state 1. A null group list returns before any registration.
		grpResRegClus.clear();
		boolean waiting = false;
		String clusname  = lastConnectedCluster();
		MiniClusterHandler mini = (MiniClusterHandler)clusterMap.get(clusname);
		ThorGraphObjectList grplist = mini.cluster.allGrpsList();
		if(grplist == null) return;
		mini.regGroupResource(grplist);
		while(true) {
			waiting = false;
			if( (mini.getState() == 1)
				&& !grpResRegClus.contains(clusname) ) {
				waiting = true;
			}
			if(!waiting)
				break;
			try {
				Thread.currentThread().sleep(100);
			} catch (Exception exp) {}
		}
	}


	public void fireRClusAddCommand(String clustername, Cluster cluster) throws HACmdSyntaxException {

		// Builds a full mesh. The new cluster learns of the local one; then each remote cluster
		// known locally learns of the new one and the new one learns of it; last, the local
		// cluster learns of the new one. For example, adding N to local L with remote R1 gives: N
		// gets L, R1 gets N, N gets R1, L gets N.
		ThorList rcllist = cluster.allRemoteClustersList();
		String localname = cluster.getClusterName();
		String localaddr = cluster.getClusterAddress();
		int localport = cluster.getWACPort();
		MiniClusterHandler mini = (MiniClusterHandler)clusterMap.get(clustername);

		// The new cluster's address and WAC port come from its own handler's snapshot, so that
		// handler must be cached.
		String addclsaddr = mini.cluster.getClusterAddress();
		int wacport = mini.cluster.getWACPort();

		fireIndividualClusAddCmd(clustername, localname, localaddr, localport);

		String rclus = null;
		RCluster obj = null;
		for(Iterator ite = rcllist.keyIterator(); ite.hasNext();) {
			rclus = (String)ite.next();
			// Remote names without an RCluster object are skipped.
			if( (obj = cluster.getRCluster(rclus)) == null )
				continue;	
			fireIndividualClusAddCmd(rclus, clustername, addclsaddr, wacport);
			fireIndividualClusAddCmd(clustername, rclus, obj.getClusterAddress(), obj.getWACPort());
		}
		//fire the local add command.
		fireLocalClusAddCmd(cluster, clustername, addclsaddr, wacport);
	}
	

	/**
	 * Mirror of the add: the target forgets the local cluster, each other remote and the target
	 * forget each other, and the local cluster forgets the target last; the target's own name is
	 * skipped in the loop.
	 */
	public void fireRClusDelCommand(String clustername, Cluster cluster) throws HACmdSyntaxException {

		ThorList rcllist = cluster.allRemoteClustersList();
		String localname = cluster.getClusterName();

		fireIndividualClusDelCmd(clustername, localname);

		String rclus = null;
		for(Iterator ite = rcllist.keyIterator(); ite.hasNext();) {
			rclus = (String)ite.next();
			if(clustername.equals(rclus))
				continue;
			if(cluster.getRCluster(rclus) == null)
				continue;
			fireIndividualClusDelCmd(rclus, clustername);
			fireIndividualClusDelCmd(clustername, rclus);
		}
		fireLocalClusDelCmd(cluster, clustername);
	}


	/**
	 * Records an error under the local cluster's name and sends nothing when the address is null
	 * or empty.
	 */
	private void fireLocalClusAddCmd(Cluster cluster, String clus, String address, int port) throws HACmdSyntaxException {
		if(address == null || address.equals(""))  {
			addToErrorMap(cluster.getClusterName(), PrimeUtil.getLocalString(locale, "multiipmconnector.wrongclusteraddress.txt"));
			return;
		}
		String addcmd = "haclus -add " + clus + " " + address;
		String wacportcmd = null;

		// The WAC port command is built only for a port other than -1 and 14155 and sent only
		// after a successful add; for example port 14160 adds a second command, 14155 does not.
		if( (port != -1) && (port != 14155) )
			wacportcmd = "haclus -modify " + "WACPort" + " " + port + " -clus " + clus;
	
		ClusterUpdateHandler cu = ClusterPool.getPool().getClusterUpdaterFor(cluster);
		boolean success = fireLocalCommand(cu, addcmd);
		if(success && (wacportcmd != null) )
			fireLocalCommand(cu, wacportcmd);
	}

	private void fireLocalClusDelCmd(Cluster cluster, String clus) throws HACmdSyntaxException {
		String delcmd = "haclus -delete " + clus;
		ClusterUpdateHandler cu = ClusterPool.getPool().getClusterUpdaterFor(cluster);
		//Remove the cluster from the clusterlist of every heartbeat before deleting 
		removeClusFromClusListLocal(cu, clus);
		// The delete runs whatever removeClusFromClusListLocal returned.
		fireLocalCommand(cu, delcmd);
	}

	/**
	 * Sends one hahb ClusterList -delete for each local heartbeat that lists clusname and stops at
	 * the first failure with false; returns true when all succeed or none lists it.
	 */
	private boolean removeClusFromClusListLocal(ClusterUpdateHandler cu, String clusname) throws HACmdSyntaxException {
		Cluster cluster = cu.getCluster();
		Iterator ite = cluster.allHeartbeatList().valueIterator(); 
		Heartbeat hb = null;
		while(ite.hasNext()) {
			hb = (Heartbeat)ite.next();
			if(!hb.getClusterList().contains(clusname))
				continue;
			String hbCmd = "hahb -modify " +hb.name() + " " + "ClusterList"
								+ " -delete " + clusname;
			if(!fireLocalCommand(cu, hbCmd))
				return false;
		}
		return true;
	}


	/**
	 * Remote form of removeClusFromClusListLocal; fireIndividualClusDelCmd stops before the delete
	 * when this returns false.
	 */
	private boolean removeClusFromClusList(MiniClusterHandler mini, String clusname) throws HACmdSyntaxException {
		Cluster cluster = mini.cluster;
		Iterator ite = cluster.allHeartbeatList().valueIterator(); 
		Heartbeat hb = null;
		while(ite.hasNext()) {
			hb = (Heartbeat)ite.next();
			if(!hb.getClusterList().contains(clusname))
				continue;
			String hbCmd = "hahb -modify " +hb.name() + " " + "ClusterList"
								+ " -delete " + clusname;
			if(!fireCommand(mini, hbCmd))
				return false;
		}
		return true;
	}


	/**
	 * Tells remoteclus about clustername. Does nothing when the two names match, when remoteclus
	 * is not cached, not in state 1 or lacks its heartbeat snapshot, or when it already has an
	 * RCluster of that name, so a repeated run adds nothing twice.
	 */
	private void fireIndividualClusAddCmd(String remoteclus, String clustername, String address, int port) throws
							HACmdSyntaxException {
		if(remoteclus.equals(clustername))
			return;
		String addcmd = "haclus -add " + clustername + " " + address;
		String wacportcmd = null;
		if( (port != -1) && (port != 14155) )
			wacportcmd = "haclus -modify " + "WACPort" + " " + port + " -clus " + clustername;

		MiniClusterHandler mini = (MiniClusterHandler)clusterMap.get(remoteclus);
		if(mini == null) return;
		if( (mini.getState() == 1) && mini.isHeartbeatSnapshotDone()
				&& (mini.cluster.getRCluster(clustername) == null)) {
			mini.checkAndOpenConfig();
			boolean success = fireCommand(mini, addcmd);
			if(success && (wacportcmd != null) )
				fireCommand(mini, wacportcmd);
		}
	}


	/**
	 * Same pairing as fireRClusAddCommand but adds ICMP heartbeat entries, each pointing at the
	 * other side's cluster address; ports play no part here.
	 */
	public void fireHeartbeatCommands(String clustername, Cluster cluster) throws HACmdSyntaxException {

		ThorList rcllist = cluster.allRemoteClustersList();
		String localaddr = cluster.getClusterAddress();
		MiniClusterHandler mini = (MiniClusterHandler)clusterMap.get(clustername);
		String addclsaddr = mini.cluster.getClusterAddress();

		fireIndividualHBCmd(clustername, cluster.getClusterName(), localaddr);

		String rclus = null;
		RCluster obj = null;
		for(Iterator ite = rcllist.keyIterator(); ite.hasNext();) {
			rclus = (String)ite.next();
			if((obj = cluster.getRCluster(rclus)) == null)
				continue;	
			fireIndividualHBCmd(rclus, clustername, addclsaddr);
			fireIndividualHBCmd(clustername, rclus, obj.getClusterAddress());
		}
		fireLocalHBCmd(cluster, clustername, addclsaddr);
	}


	/** Used to add the ICMP heartbeat for the given cluster on the local cluster. */
	private void fireLocalHBCmd(Cluster cluster, String clusname, String address) throws
							HACmdSyntaxException {

		// Creates the ICMP heartbeat only if it is missing, then adds clusname to its ClusterList
		// and the address as that cluster's argument; each step runs only if the one before
		// succeeded.
		String hb = "hahb -add " + ICMP;
		String clstlist = "hahb -modify " + ICMP + " " + "ClusterList" +
			" -add " + clusname;
		String args = "hahb -modify " + ICMP + " " + "Arguments" + " -add " + 
			address + " -clus " + clusname;

		ClusterUpdateHandler cu = ClusterPool.getPool().getClusterUpdaterFor(cluster);
		boolean success = true;
		if(cluster.getHeartbeat(ICMP) == null) {
			success = fireLocalCommand(cu, hb);
			if(!success)
				return;
		}
		success = fireLocalCommand(cu, clstlist);
		if(!success)
			return;
		success = fireLocalCommand(cu, args);
		if(!success)
			return;
	}

	/** Adds the ICMP heartbeat for the given cluster on the remote cluster. */
	private void fireIndividualHBCmd(String remoteclus, String clustername, String address) throws
							HACmdSyntaxException {

		// Same steps as fireLocalHBCmd on a remote handler, skipped unless it is cached, in state
		// 1 and has its heartbeat snapshot.
		if(remoteclus.equals(clustername))
			return;

		String hb = "hahb -add " + ICMP;
		String clstlist = "hahb -modify " + ICMP + " " + "ClusterList" +
			" -add " + clustername;
		String args = "hahb -modify " + ICMP + " " + "Arguments" + " -add " + 
			address + " -clus " + clustername;

		MiniClusterHandler mini = (MiniClusterHandler)clusterMap.get(remoteclus);
		if( (mini != null) && (mini.getState() == 1) && mini.isHeartbeatSnapshotDone()) {
			boolean success = true;
			if(mini.cluster.getHeartbeat(ICMP) == null) {
				success = fireCommand(mini, hb);
				if(!success)
					return;
			}
			success = fireCommand(mini, clstlist);
			if(!success)
				return;
			success = fireCommand(mini, args);
			if(!success)
				return;
		}
	}




	/**
	* Local command variant. Fires the command on the local cluster and
	* records the command and any failure under the local cluster's name.
	*/
	private boolean fireLocalCommand(ClusterUpdateHandler cu, String command) throws HACmdSyntaxException {
		// The command is recorded before it runs, so cmdMap lists failed commands too. The
		// blocking call's result decides both the error entry, a localized prefix plus the command
		// text, and whether localClusterModified is set.
		Cluster cluster = cu.getCluster();
		addToCommandMap(cluster.getClusterName(), command);
		boolean success = cu.launchHaCmdBlocking(command);
		if(!success) {
			addToErrorMap(cluster.getClusterName(), PrimeUtil.getLocalString(locale, "multiipmconnector.commandfailed.txt") + command);
		} else {
			localClusterModified = true;
		}
		return success;
	}


	/** Common function to fire the ipm commands.*/
	private boolean fireCommand(MiniClusterHandler mini, String command) throws HACmdSyntaxException {
		// The error text comes from the handler's last error string; a success adds the handler to
		// changedClusters so dumpConfigurations dumps it.
		addToCommandMap(mini.clusterName, command);
		boolean success = mini.launchHaCmd(command);
		if(!success) {
			addToErrorMap(mini.clusterName, mini.getLastErrorString());
		} else {
			changedClusters.add(mini);
		}
		return success;
	}


	/**
	 * Returns true, with nothing sent, when the handler is unusable or does not know the cluster;
	 * false only when a heartbeat edit or the delete itself fails. Heartbeat lists are cleaned
	 * first, so no heartbeat names the cluster when it is deleted.
	 */
	private boolean fireIndividualClusDelCmd(String remoteclus, String clustername) throws HACmdSyntaxException {
		String delcmd = "haclus -delete " + clustername;
		MiniClusterHandler mini = (MiniClusterHandler)clusterMap.get(remoteclus);
		if( (mini == null) || (mini.getState() != 1) || !mini.isHeartbeatSnapshotDone())
			return true;
		if(mini.cluster.getRCluster(clustername) == null) {
			System.err.println("Remote cluster " + clustername + " does not exist on " + remoteclus);
			return true; 
		}
		
		mini.checkAndOpenConfig();
		boolean success = removeClusFromClusList(mini, clustername);
		if(!success)
			return false;

		return fireCommand(mini, delcmd);
	}


	/* Related to error retrieval and storage */

	/** Get the error string for a particular cluster. */
	public String getClusterIPMErrorString(String clustername) {
		// Returns null when the cluster is not cached or has no error; any returned text also sets
		// errorOccured. A null locale uses the overload of getLocalString without one.
		MiniClusterHandler  cluster = (MiniClusterHandler)clusterMap.get(clustername);
		if(cluster == null) {
			return null;
		}
		String error = cluster.getIPMStringForMiniCluster();
		if(error == null)
			return null;
		String ret = null;
		if(cluster.clusterName.equals(DUMMYCLUSTERNAME))
			ret = error;
		else if(locale == null) 
			ret = PrimeUtil.getLocalString("ipmerror.cluster", new Object [] {cluster.clusterName}) + error ;
		else
			ret = PrimeUtil.getLocalString(locale, "ipmerror.cluster", new Object [] {cluster.clusterName}) + error ;
		errorOccured = true;
		return ret;
	}

	/** Get all the IPM error strings of the clusters being connected. */
	public Vector getClusterIPMErrorStrings() {
		// Unlike getClusterIPMErrorString, this uses a fixed English prefix and does not set
		// errorOccured.
		MiniClusterHandler  cluster = null;

		Vector errStrings = new Vector();
		Iterator it = null;
		if(connectObject != null) {
			it = connectObject.iterator();
		} else {
			it = clusterMap.keySet().iterator();
		}
		String clustername = null;
		while(it.hasNext()) {
			clustername = (String)it.next();
			cluster = (MiniClusterHandler)clusterMap.get(clustername);
			if( cluster == null) {
				System.err.println("Cached cluster null for " + clustername);
				continue;
			}
			String error = cluster.getIPMStringForMiniCluster();
			if(error == null)
				continue;
			errStrings.add("Cluster " + cluster.clusterName + ": " + error);
		}
		return errStrings;
	}

	/** Clears the errors currently stored. */
	public void clearErrors() {
		// Only errors are reset; recorded commands stay until clearCommands.
		errorOccured = false;
		errorMap.clear();
	}

	public void clearCommands() {
		cmdMap.clear();
	}

	/** Any errors have occured in this set of operatons. */
	public boolean hasErrors() {
		return errorOccured;
	}

	/** Error information of ipm errors as a hashmap. Keys are mapped to cluster names. */
	public HashMap getErrorMap() {
		// Returns the live map; each value is a LinkedHashSet, so repeated messages for a cluster
		// appear once, in first-seen order.
		return errorMap;
	}

	public HashMap getCommandMap() {
		return cmdMap;
	}

	/** Adds a new error to the error hashmap.*/
	public void addToErrorMap(String key, String error) {
		// Creates the cluster's set on its first error and sets errorOccured for every entry.
		errorOccured = true;
		if(!errorMap.containsKey(key)) {
			errorMap.put(key, new LinkedHashSet());
		}
		((LinkedHashSet)errorMap.get(key)).add(error);
	}

	/** Adds to command map. */
	public void addToCommandMap(String key, String command) {
		if(!cmdMap.containsKey(key)) {
			cmdMap.put(key, new Vector());
		}
		((Vector)cmdMap.get(key)).add(command);
	}

	/** Logout from any cluster which was logged into previously. */
	public void logoutAll() {
		// Logs out every cached handler whatever its state and clears every registration vector,
		// so the next register call waits for fresh reports; clusterMap and connectObject are
		// kept.
		Iterator ite = clusterMap.values().iterator();
		MiniClusterHandler mini = null;
		while(ite.hasNext()) {
			mini = (MiniClusterHandler)ite.next();
			mini.logout();
		}
		rClusRegClus.clear();
		clusRegClus.clear();
		grpRegClus.clear();
		hbRegClus.clear();
		sysRegClus.clear();
		grpResRegClus.clear();
		typeRegClus.clear();
		connecting = false;
	}


	/** Re-keys the cached handler and the connect object from the old cluster name to the new one.*/
	public void replaceClusterName(String old, String newname) {
		// The same handler object moves to the new key. In connectObject the new name goes to the
		// end, so the renamed cluster becomes lastConnectedCluster.
		if(!clusterMap.containsKey(old)) {
			System.err.println(old + " not a part of cached clusters.");
			return;
		}
		Object obj = clusterMap.remove(old);
		clusterMap.put(newname, obj);


		if(connectObject == null)
			return;
		if(connectObject.contains(old)) {
			connectObject.remove(old);
			connectObject.add(newname);
		}
	}

	public void removeConnectionDetails(String clus) {
		// Only drops the cache entry; the handler is not logged out.
		clusterMap.remove(clus);
	}

	/** The last cluster we have connected to ( or currently connecting to ). */
	public String lastConnectedCluster() {
		// Returns the last name of the latest connect request, or null when there is none.
		if ( ( connectObject == null ) || connectObject.isEmpty() )
			return null; 
		return (String) connectObject.lastElement();
	}

	/** Gets the Cluster object of the last connected cluster. 
	*  @return null, if we have no cluster, otherwise the Cluster object.
	*/
	public Cluster getLastConnectedCluster() {
		// The last connected name must have a cached handler, since the lookup result is used
		// directly.
		if ( ( connectObject == null ) || connectObject.isEmpty() )
			return null; 
		return ( (MiniClusterHandler) clusterMap.get( lastConnectedCluster() ) ).cluster;

	}

	private boolean dumpRemoteConfiguration(MiniClusterHandler mini) throws HACmdSyntaxException {
		return fireCommand(mini, "haconf -dump");
	}

	private boolean dumpLocalConfiguration(ClusterUpdateHandler cu) throws HACmdSyntaxException {
		return fireLocalCommand(cu, "haconf -dump");
	}

	/** Dumps configurations on the changed clusters and the local vcs. **/
	private boolean dumpConfigurations(Cluster cluster) throws HACmdSyntaxException {
		// Dumps every handler in changedClusters, then the local cluster if any local command
		// succeeded; a failed dump makes the result false but does not stop the rest. The dump
		// commands themselves go through fireCommand and fireLocalCommand and mark their clusters
		// again, so the set is cleared and the flag reset after each phase, failed dumps included.
		MiniClusterHandler mini = null;
		boolean success = true;
		for(Iterator ite = changedClusters.iterator(); ite.hasNext();) {
			mini = (MiniClusterHandler)ite.next();
			if(!dumpRemoteConfiguration(mini)) {
				System.err.println("Dumping configuration failed for " + mini.clusterName);
				success = false;
			} else {
				System.out.println("Dumping configuration succeeded for " + mini.clusterName);
			}
		}
		changedClusters.clear();
		if(localClusterModified) {
			ClusterUpdateHandler cu = ClusterPool.getPool().getClusterUpdaterFor(cluster);
			if(!dumpLocalConfiguration(cu)) {
				success = false;
				System.err.println("Local dump failed");
			} else {
				System.out.println("Local configuration dumped");
			}
		}
		localClusterModified = false;
		return success;
	}

	/** Returns the user name last used to connect to this cluster, null if the cluster is not cached */
	public String getUsnmForExistingCreds(String clustername) {
		// Returns the user name the cached handler last connected with, or null when the cluster
		// is not cached.
		MiniClusterHandler mini = (MiniClusterHandler)clusterMap.get(clustername);
		if(mini == null) return null;
		return mini.getLastConnectedUserName();
	}

	/** Used to check if the cluster used to have credentials which are derived as a result of a VSS login.*/
	public boolean credsExistForClus(String clustername) {
		// Returns false when the cluster is not cached; otherwise the handler's own record of an
		// earlier VSS login.
		MiniClusterHandler mini = (MiniClusterHandler)clusterMap.get(clustername);
		if(mini == null) return false;
		return mini.loggedInVSSPrev();
	}

	/** Sets whether VSS is enabled for this particular cluster connection.*/
	public void setVSSEnabled(boolean val) {
		// Overrides the VSS flag set when getInstance created this connector.
		this.isVSSEnabled = val;	
	}
	
	/* Logs out from the last connected cluster. */
	public void disconnetLastConnection() {
		// Does nothing when no cluster is cached or no connect request is stored; the handler is
		// logged out only when it is in state 1.
		if(clusterMap.size() == 0)
			return;
		if (lastConnectedCluster() == null || lastConnectedCluster().compareTo("") == 0)
			return;
		MiniClusterHandler  cluster = (MiniClusterHandler)clusterMap.
											get(lastConnectedCluster());
		if( cluster == null) {
			System.err.println("Cached miniHandler for " + 
						lastConnectedCluster() + " not found");
			return;
		}
		if( cluster.getState() == 1 ) {
			cluster.logout();
		}
	}
}
