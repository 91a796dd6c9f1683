package vrts.vxcs.prime.cluster;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import vrts.vxcs.ipm.IpmChannel;
import vrts.vxcs.ipm.hainterface.HACmdSyntaxException;
import vrts.vxcs.prime.graphobj.ThorGraphObjectList;
import vrts.vxcs.prime.group.Group;
import vrts.vxcs.prime.heartbeat.Heartbeat;
import vrts.vxcs.util.PrimeUtil;

/**
 * One connection of a MultiIpmConnector to one cluster's HAD. Logs in over an IpmChannel, fills
 * its Cluster from the objects HAD sends and sends HAD commands.
 * States: 0 connecting, 1 logged in, 2 not connected, 3 IPM started and waiting for ipmLogin.
 */
public class MiniClusterHandler {

	public String clusterName = null;
	/**
	 * This one object is refilled in place for the handler's whole life. Logging out does not
	 * clear it.
	 */
	public Cluster cluster = new Cluster(this);
	/** Log in with the credentials given by setCredentials. */
	public boolean useReceivedCreds = false;

	/** {clusterName, host, port, user, password} */
	private String [] details = null;
	private MultiIpmConnector connector = null;
	private Locale locale = null;
	private IpmChannel channel = new IpmChannel();
	/**
	 * A new handler starts as not connected.
	 */
	private int state = 2;
	private String receivedCreds = null;
	private String lastCreds = null;
	private boolean lastLoginVSS = false;
	private String ipmError = null;
	private String lastError = null;

	/** Message ids registered for: their part of the cluster is filled again after each command. */
	private Vector registered = new Vector();
	private boolean groupSnapshotDone = false;
	private boolean hbSnapshotDone = false;

	public MiniClusterHandler(String [] details, MultiIpmConnector connector, Locale locale) {
		this.connector = connector;
		this.locale = locale;
		setData(details);
	}

	public void setData(String [] details) {
		this.details = details;
		clusterName = details[0];
	}

	public String [] getDetails() {
		return details;
	}

	/** Credentials as "user:password". */
	public void setCredentials(String creds) {
		receivedCreds = creds;
	}

	/** The credentials of the last successful login. */
	public String lastConnectedCreds() {
		return lastCreds;
	}

	public String getLastConnectedUserName() {
		if(lastCreds == null)
			return null;
		return lastCreds.substring(0, lastCreds.indexOf(':'));
	}

	/** Whether the last successful login was a secure one. */
	public boolean loggedInVSSPrev() {
		return lastLoginVSS;
	}

	public int getState() {
		return state;
	}

	private void setState(int state) {
		this.state = state;
		// Every change is reported to the connector, even a change to the state it already has.
		connector.eventOccured(this, state);
	}

	public IpmChannel getIpmChannel() {
		return channel;
	}

	/** Why the last login failed, null when it did not. */
	public String getIPMStringForMiniCluster() {
		return ipmError;
	}

	/** HAD's text for the last refused command. */
	public String getLastErrorString() {
		return lastError;
	}

	public boolean isGroupSnapshotDone() {
		return groupSnapshotDone;
	}

	public boolean isHeartbeatSnapshotDone() {
		return hbSnapshotDone;
	}

	/** Opens the channel and logs in over it. */
	public void login() {
		// Connecting is reported before the socket is opened.
		setState(0);
		if(startIpm())
			ipmLogin();
	}

	/** Opens the channel to HAD and waits in state 3 for ipmLogin. */
	public boolean startIpm() {
		ipmError = null;
		try {
			// A port that is not a number throws NumberFormatException out of startIpm.
			channel.open(details[1], Integer.parseInt(details[2]));
		} catch(IOException e) {
			// The port is passed as its string, so MessageFormat prints "15149" and not "15,149".
			ipmError = PrimeUtil.getLocalString(locale, "ipmerror.connect", new Object [] {details[1], details[2]});
			setState(2);
			return false;
		}
		setState(3);
		return true;
	}

	/**
	 * Logs in over the open channel with the received credentials, else the user and password of
	 * the details, else the connector's default ones; a secure login when the connector asks for
	 * one.
	 */
	public void ipmLogin() {
		String creds = receivedCreds;
		// Order of precedence: received credentials, then the user and password of the details,
		// then the connector's default. Details of three elements, or with a null user, fall back
		// to the default.
		if(!useReceivedCreds)
			creds = (details.length > 4 && details[3] != null) ? details[3] + ":" + details[4] : connector.credentials;
		// creds must hold a colon. It splits at the first one, so "a:b:c" logs in as user "a" with
		// password "b:c".
		int colon = creds.indexOf(':');
		boolean secure = connector.isVSSEnabled;
		try {
			String status = channel.login(creds.substring(0, colon), creds.substring(colon + 1), secure);
			if(status.equals("OK")) {
				lastCreds = creds;
				lastLoginVSS = secure;
				setState(1);
				return;
			}
			// "ERR Wrong user name or password" keeps "Wrong user name or password". A status with
			// no space is kept whole.
			ipmError = status.substring(status.indexOf(' ') + 1);
		} catch(IOException e) {
			ipmError = e.getMessage();
		}
		// The socket is closed on failure, so the next login opens a fresh one.
		channel.close();
		setState(2);
	}

	public void logout() {
		channel.close();
		// Registrations are forgotten, so after a new login registerIpm must be called again.
		registered.clear();
		groupSnapshotDone = false;
		hbSnapshotDone = false;
		setState(2);
	}

	/**
	 * Registers for the objects that the message id stands for: fills that part of the cluster
	 * now and after every accepted command, then tells the connector the snapshot is done.
	 */
	public void registerIpm(int messageId) {
		// An id is listed once, but every call fills its part again.
		Integer id = new Integer(messageId);
		if(!registered.contains(id))
			registered.add(id);
		int type = fill(messageId);
		// 2572 returns 0, so filling the cluster's attributes reports no snapshot.
		if(type != 0)
			connector.snapshotDone(type, this);
	}

	/** Fills the part of the cluster that the message id stands for; returns its snapshot type. */
	private int fill(int messageId) {
		try {
			Iterator it = null;
			String [] f = null;
			switch(messageId) {
				case 2572:
					f = ((String)get("cluster").get(0)).split("\t");
					cluster.name = f[0];
					cluster.address = f[1];
					cluster.wacPort = Integer.parseInt(f[2]);
					cluster.cteam = f[3].equals("1");
					cluster.simulator = f[4].equals("1");
					cluster.readOnly = f[5].equals("1");
					return 0;
				case 2574:
					// Cleared first, so clusters HAD no longer sends disappear.
					cluster.rclusters.clear();
					for(it = get("rclus").iterator(); it.hasNext();) {
						f = ((String)it.next()).split("\t");
						cluster.rclusters.put(f[0], new RCluster(f[1], Integer.parseInt(f[2])));
					}
					return MultiIpmConnector.RCLUS_REG_DONE;
				case 2579:
					cluster.heartbeats.clear();
					for(it = get("hb").iterator(); it.hasNext();) {
						// The limit -1 keeps a trailing empty field, so "Icmp\t" gives an empty
						// cluster list instead of failing on f[1].
						f = ((String)it.next()).split("\t", -1);
						cluster.heartbeats.put(f[0], new Heartbeat(f[0], names(f[1])));
					}
					hbSnapshotDone = true;
					return MultiIpmConnector.HB_REG_DONE;
				case 2563:
					cluster.groups.clear();
					for(it = get("grp").iterator(); it.hasNext();) {
						f = ((String)it.next()).split("\t", -1);
						// Every fill makes new Group objects. A Group fetched earlier keeps its
						// old list, and the new ones have no resources until regGroupResource runs
						// again.
						cluster.groups.put(f[0], new Group(f[0], cluster, names(f[1])));
					}
					groupSnapshotDone = true;
					return MultiIpmConnector.GROUP_REG_DONE;
				// These ids fill nothing; they only report their snapshot.
				case 2564:
					return MultiIpmConnector.SYSTEM_REG_DONE;
				case 2562:
					return MultiIpmConnector.TYPE_REG_DONE;
			}
		} catch(IOException e) {
			// A lost connection logs out and reports no snapshot.
			lost(e);
		}
		return 0;
	}

	/** Fills the resources of each group of the list, then reports GRP_RES_REG_DONE. */
	public void regGroupResource(ThorGraphObjectList list) {
		try {
			for(Iterator it = list.valueIterator(); it.hasNext();) {
				Group group = (Group)it.next();
				group.getResources().clear();
				// One "res" request per group, in the list's order.
				group.getResources().addAll(get("res\t" + group.name()));
			}
		} catch(IOException e) {
			lost(e);
			return;
		}
		// Reported only when every group was filled.
		connector.snapshotDone(MultiIpmConnector.GRP_RES_REG_DONE, this);
	}

	/**
	 * Sends an ha command and returns whether HAD accepted it; HAD's refusal text is kept for
	 * getLastErrorString.
	 */
	public boolean launchHaCmd(String command) throws HACmdSyntaxException {
		String status = null;
		try {
			status = channel.request("CMD\t" + command, null);
		} catch(IOException e) {
			lost(e);
			return false;
		}
		if(status.startsWith("SYNTAX "))
			throw new HACmdSyntaxException(status.substring(7));
		if(!status.equals("OK")) {
			// Drops "ERR ", so "ERR No cluster north" keeps "No cluster north".
			lastError = status.substring(4);
			return false;
		}
		// After each accepted command, every registered part is read again, one GET per id in
		// registration order. If a fill loses the connection, logout empties registered and the
		// loop ends.
		for(int i = 0; i < registered.size(); i++)
			fill(((Integer)registered.get(i)).intValue());
		return true;
	}

	/** Sends "haconf -makerw" when the cluster's configuration is read-only. */
	public void checkAndOpenConfig() throws HACmdSyntaxException {
		// readOnly comes from the last 2572 fill, and is true before any fill.
		if(cluster.readOnly)
			launchHaCmd("haconf -makerw");
	}

	private Vector get(String what) throws IOException {
		Vector data = new Vector();
		// The status of GET is not checked. A refused GET yields only the data lines sent before
		// it, often none.
		channel.request("GET\t" + what, data);
		return data;
	}

	/** The connection broke: keep the reason and log out. */
	private void lost(IOException e) {
		// Kept in lastError, not ipmError, so getIPMStringForMiniCluster does not show it.
		lastError = e.getMessage();
		logout();
	}

	private static Vector names(String list) {
		Vector v = new Vector();
		// Splits on whitespace. An empty string gives an empty Vector.
		for(StringTokenizer t = new StringTokenizer(list); t.hasMoreTokens();)
			v.add(t.nextToken());
		return v;
	}
}
