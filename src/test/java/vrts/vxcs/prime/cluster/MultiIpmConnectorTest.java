/*
 * Tests MultiIpmConnector against a HAD process that is started afresh for each test. The process
 * is ready once it prints "ready", and its later output is gathered into hadOut. Each test builds
 * connectors under new names through wizard, since getInstance returns one connector per name.
 * Cluster names map to ports by their place in CLUSTERS. The tests cover logins, message
 * registration, team add and delete commands, ClusterList commands and the error and command maps.
 */
package vrts.vxcs.prime.cluster;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import vrts.vxcs.ipm.hainterface.HACmdSyntaxException;
import vrts.vxcs.prime.ClusterPool;
import vrts.vxcs.util.PrimeUtil;

/** Runs the connector against the HAD stand-in, started afresh for each test with stubs/clusters.conf. */
public class MultiIpmConnectorTest {

	/**
	 * Order matters: the index is the port offset, east 15141, west 15142, through vault 15146.
	 */
	private static final String [] CLUSTERS = {"east", "west", "north", "solo", "simclus", "vault"};
	/**
	 * Static counter giving each wizard a new name, so no test reuses a connector made by an
	 * earlier one.
	 */
	private static int wizards = 0;
	private Process had;
	/**
	 * A StringBuffer, since the reader thread appends while the test thread searches it.
	 */
	private final StringBuffer hadOut = new StringBuffer();

	@Before
	public void startHad() throws Exception {
		// Standard error is merged in, so both streams reach hadOut.
		had = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/HadStandIn.java",
			"stubs/clusters.conf").redirectErrorStream(true).start();
		final BufferedReader r = new BufferedReader(new InputStreamReader(had.getInputStream()));
		while(!r.readLine().equals("ready"));
		// Drains the rest of the output so HAD never stalls on a full pipe and tests can search
		// what it printed.
		new Thread() {
			public void run() {
				try {
					for(String line; (line = r.readLine()) != null;)
						hadOut.append(line).append('\n');
				} catch(Exception e) {}
			}
		}.start();
	}

	@After
	public void stopHad() throws Exception {
		had.destroy();
		// Waits until the process has ended before the next test starts another.
		had.waitFor();
	}

	static String [] details(String name, String password) {
		// For example, north is index 2, giving port 15143; a name not in the list gets indexOf
		// -1, giving 15140.
		int port = 15141 + Arrays.asList(CLUSTERS).indexOf(name);
		return new String [] {name, "localhost", "" + port, "admin", password};
	}

	/** A new wizard's connector with the clusters added and logged in, the last one last. */
	static MultiIpmConnector wizard(String [] clusters) {
		MultiIpmConnector m = MultiIpmConnector.getInstance("wizard" + (++wizards), false);
		for(int i = 0; i < clusters.length; i++)
			m.addConnectionDetails(details(clusters[i], "password"));
		m.connectAll(new Vector(Arrays.asList(clusters)));
		return m;
	}

	/** The cluster as a fresh login and registration reads it from HAD, as the console has it. */
	static Cluster fresh(String name) {
		MultiIpmConnector m = wizard(new String [] {name});
		// Per MiniClusterHandler.fill: 2572 cluster attributes, 2574 remote clusters, 2579
		// heartbeats, 2563 groups.
		int [] ids = {2572, 2574, 2579, 2563};
		for(int i = 0; i < ids.length; i++)
			m.registerMsgToCluster(ids[i], name);
		return m.getLastConnectedCluster();
	}

	private void assertHadPrinted(String text) throws Exception {
		// Polls up to 50 times at 100 ms, about 5 seconds, because the output arrives through the
		// reader thread.
		for(int i = 0; i < 50 && hadOut.indexOf(text) < 0; i++)
			Thread.sleep(100);
		assertTrue(hadOut.toString(), hadOut.indexOf(text) >= 0);
	}

	@Test
	public void oneConnectorPerWizardName() {
		MultiIpmConnector m = MultiIpmConnector.getInstance("job6", Locale.GERMAN, true);
		// A second getInstance for the same name returns the first connector, keeping its German
		// locale and secure flag.
		assertSame(m, MultiIpmConnector.getInstance("job6", false));
		assertEquals(Locale.GERMAN, m.locale);
		assertTrue(m.isVSSEnabled);
		MultiIpmConnector other = MultiIpmConnector.getInstance("job6b", false);
		assertNotSame(m, other);
		// A connector made without a locale takes PrimeUtil.m_curr_locale.
		assertEquals(PrimeUtil.m_curr_locale, other.locale);
	}

	@Test
	public void keepsConnectionDetails() {
		MultiIpmConnector m = wizard(new String [0]);
		// With null user and password in the details, ipmLogin falls back to the connector's
		// default credentials.
		m.addConnectionDetails(new String [] {"east", "localhost", "15141", null, null});
		m.setDefaultCredentials("admin:password");
		m.connect("east");
		assertNull(m.getClusterIPMErrorString("east"));
		assertEquals("admin", m.getUsnmForExistingCreds("east"));
		// the last credentials are reused over new defaults
		m.addConnectionDetails(new String [] {"east", "localhost", "15141"}, true);
		m.setDefaultCredentials("admin:wrong");
		m.connect("east");
		assertNull(m.getClusterIPMErrorString("east"));
		// Credentials passed beside the details replace the right password in them, so this login
		// fails.
		m.addConnectionDetails(details("west", "password"), "admin:wrong");
		m.connect("west");
		assertNotNull(m.getClusterIPMErrorString("west"));
		m.addConnectionDetails(new String [] {"north"}, true);
		// Details holding only a name are not kept.
		assertNull(m.getDetails("north"));

		m.replaceClusterName("west", "w2");
		assertNull(m.getDetails("west"));
		assertEquals("15142", m.getDetails("w2")[2]);
		// Renaming moves the details and also renames the last connected cluster.
		assertEquals("w2", m.lastConnectedCluster());
		m.removeConnectionDetails("w2");
		assertNull(m.getDetails("w2"));
		assertNull(m.getUsnmForExistingCreds("w2"));
	}

	@Test
	public void logsIn() {
		MultiIpmConnector m = wizard(new String [] {"east", "west"});
		assertFalse(m.isConnecting());
		assertEquals("west", m.lastConnectedCluster());
		m.addConnectionDetails(details("north", "password"));
		assertTrue(m.connect("north"));
		m.registerMsgToCluster(2572, "north");
		assertEquals("north", m.getLastConnectedCluster().getClusterName());
		assertTrue(m.connectAllExcept("north"));
		// connectAllExcept leaves north out, so another cluster ends up last connected.
		assertNotEquals("north", m.lastConnectedCluster());
		assertTrue(m.connectAll());
		assertFalse(m.isConnecting());
		assertTrue(m.getClusterIPMErrorStrings().isEmpty());
		assertFalse(m.hasErrors());
	}

	@Test
	public void wrongPasswordOrNoHadIsAnError() {
		MultiIpmConnector m = wizard(new String [0]);
		m.addConnectionDetails(details("east", "nope"));
		m.addConnectionDetails(new String [] {"gone", "localhost", "15149", "admin", "password"});
		m.connectAll();
		assertFalse(m.isConnecting());
		assertEquals(2, m.getClusterIPMErrorStrings().size());
		// hasErrors stays false until an error string has been read through
		// getClusterIPMErrorString, as the next asserts show.
		assertFalse(m.hasErrors());
		assertEquals("Cluster east: Wrong user name or password", m.getClusterIPMErrorString("east"));
		assertTrue(m.hasErrors());
		assertEquals("Cluster gone: Cannot connect to localhost on port 15149", m.getClusterIPMErrorString("gone"));
		m.connect("east");
		m.registerMsgToCluster(2572, "east");
		// The failed login left the channel closed, so registering fills nothing and the name
		// stays null.
		assertNull(m.getLastConnectedCluster().getClusterName());
	}

	@Test
	public void secureLoginInSteps() {
		MultiIpmConnector m = wizard(new String [] {"vault"});
		assertEquals("Cluster vault: Cluster vault accepts secure logins only", m.getClusterIPMErrorString("vault"));
		m.setVSSEnabled(true);
		// A secure login done in steps: startIpm leaves the connection waiting, so isConnecting is
		// true until ipmLogin.
		assertTrue(m.startIpm("vault"));
		assertTrue(m.isConnecting());
		m.setDomainType("vault", "unixpwd");
		m.setBroker("vault", "localhost:2821");
		m.ipmLogin("vault");
		assertFalse(m.isConnecting());
		assertNull(m.getClusterIPMErrorString("vault"));
		assertTrue(m.credsExistForClus("vault"));
		// west was never added to this connector, so it has no credentials.
		assertFalse(m.credsExistForClus("west"));
	}

	@Test(timeout = 60000)
	public void registersForMessages() {
		MultiIpmConnector m = wizard(new String [] {"west", "east"});
		Cluster east = m.getLastConnectedCluster();
		m.registerMsgToCluster(2563, "east");
		// The group's ClusterList keeps the order HAD sends.
		assertEquals(Arrays.asList("east", "west"), east.getGroup("websg").getClusterList());
		m.registerMsgToAllClusters(2579);
		assertEquals(Arrays.asList("west"), east.getHeartbeat("Icmp").getClusterList());
		m.registerMsgToAllClusters(new Vector(Arrays.asList("east")), 2574);
		assertEquals("127.0.1.2", east.getRCluster("west").getClusterAddress());
		// waits for every logged-in cluster's snapshotDone
		m.registerForGlobalWizard();
		// Like registerForGlobalWizard, this must return; the 60-second timeout fails the test if
		// it hangs.
		m.registerForCteamWizard();
	}

	@Test(timeout = 60000)
	public void addsClusterToTeam() throws Exception {
		Cluster local = fresh("east");
		MultiIpmConnector m = wizard(new String [] {"west", "north"});
		// The add commands go to the local cluster and are recorded under its name, east.
		m.registerAndFireAddCommandsforCteam("north", local);
		assertEquals(new HashMap(), m.getErrorMap());
		assertEquals(Arrays.asList("haclus -add north 127.0.1.3", "haclus -modify WACPort 14255 -clus north",
			"hahb -modify Icmp ClusterList -add north", "hahb -modify Icmp Arguments -add 127.0.1.3 -clus north",
			"haconf -dump"), m.getCommandMap().get("east"));

		Cluster north = fresh("north");
		// After the wizard, a fresh login shows north knowing east and west and watching both by
		// heartbeat.
		assertEquals(new HashSet(Arrays.asList("east", "west")), north.allRemoteClustersList().keySet());
		assertEquals(Arrays.asList("east", "west"), north.getHeartbeat("Icmp").getClusterList());
		Cluster west = fresh("west");
		assertEquals(14255, west.getRCluster("north").getWACPort());
		// west also gained north as a remote cluster with WACPort 14255, and its heartbeat now
		// watches east and north.
		assertEquals(Arrays.asList("east", "north"), west.getHeartbeat("Icmp").getClusterList());
		assertEquals(14255, fresh("east").getRCluster("north").getWACPort());
		assertHadPrinted("heartbeat Icmp ClusterList=[east, west] Arguments={east=127.0.1.1, west=127.0.1.2}");
		assertHadPrinted("dump of east:\ncluster east ClusterAddress=127.0.1.1 WACPort=14155\n"
			+ "remotecluster west ClusterAddress=127.0.1.2 WACPort=14155\n"
			+ "remotecluster north ClusterAddress=127.0.1.3 WACPort=14255\n");
	}

	@Test(timeout = 60000)
	public void refusesClustersThatCannotJoin() throws Exception {
		Cluster local = fresh("east");
		MultiIpmConnector m = wizard(new String [] {"solo", "simclus", "north"});
		// solo is not enabled for a team, and simclus is simulated while the local cluster is
		// real.
		m.registerAndFireAddCommandsforCteam("solo", local);
		m.registerAndFireAddCommandsforCteam("simclus", local);
		m.setLocalClusVCSSimulator(true);
		// With the local cluster marked as simulated, the real north is refused in turn.
		m.registerAndFireAddCommandsforCteam("north", local);
		assertEquals("[The cluster is not enabled for a cluster team]", m.getErrorMap().get("solo").toString());
		assertEquals("[A real cluster cannot join a team with a simulated cluster]", m.getErrorMap().get("simclus").toString());
		assertEquals("[A simulated cluster cannot join a team with a real cluster]", m.getErrorMap().get("north").toString());
		// No refused join sends any command.
		assertTrue(m.getCommandMap().isEmpty());
		assertNull(fresh("east").getRCluster("north"));
	}

	@Test(timeout = 60000)
	public void removesClusterFromTeam() throws Exception {
		Cluster local = fresh("east");
		MultiIpmConnector m = wizard(new String [] {"west"});
		m.registerAndFireDelCommandsforCteam("west", local);
		assertEquals(new HashMap(), m.getErrorMap());
		// Each side drops the other from the heartbeat first, then deletes the remote cluster,
		// then dumps.
		assertEquals(Arrays.asList("hahb -modify Icmp ClusterList -delete east", "haclus -delete east", "haconf -dump"),
			m.getCommandMap().get("west"));
		assertEquals(Arrays.asList("hahb -modify Icmp ClusterList -delete west", "haclus -delete west", "haconf -dump"),
			m.getCommandMap().get("east"));
		Cluster east = fresh("east");
		assertTrue(east.allRemoteClustersList().isEmpty());
		assertTrue(east.getHeartbeat("Icmp").getClusterList().isEmpty());
		assertTrue(fresh("west").allRemoteClustersList().isEmpty());
	}

	@Test(timeout = 60000)
	public void setsGlobalGroupClusterList() throws Exception {
		Cluster local = fresh("east");
		MultiIpmConnector m = wizard(new String [] {"west"});
		HashMap map = new HashMap();
		map.put("west", new Integer(0));
		map.put("east", new Integer(1));
		// The priorities give west 0 and east 1; "Auto" is sent as the ClusterFailOverPolicy.
		m.registerAndFireClusListCommands(local.getGroup("websg"), map, "Auto");
		assertEquals(new HashMap(), m.getErrorMap());
		assertHadPrinted("dump of west:");
		// Counts matches as pieces minus one: 2 means both dumps show the policy.
		assertEquals(2, hadOut.toString().split("ClusterFailOverPolicy=Auto").length - 1);
		// The regex accepts either order, since the map's order is not fixed.
		assertEquals(2, hadOut.toString().split("websg ClusterList=\\{(west=0, east=1|east=1, west=0)\\}").length - 1);

		// a cluster left out of the map loses its list; one without the group is an error
		map.remove("west");
		m.registerAndFireClusListCommands(local.getGroup("websg"), map);
		assertTrue(fresh("west").getGroup("websg").getClusterList().isEmpty());
		assertEquals(Arrays.asList("east"), fresh("east").getGroup("websg").getClusterList());
		map.put("west", new Integer(0));
		m.registerAndFireClusListCommands(local.getGroup("dbsg"), map);
		// dbsg is missing on west, so west gets an error while east still takes the list.
		assertEquals("[Group dbsg does not exist on cluster west]", m.getErrorMap().get("west").toString());
		assertEquals(new HashSet(Arrays.asList("east", "west")), new HashSet(fresh("east").getGroup("dbsg").getClusterList()));
	}

	@Test(timeout = 60000)
	public void keepsRefusalsAndThrowsOnBadSyntax() throws Exception {
		Cluster local = fresh("east");
		MultiIpmConnector m = wizard(new String [] {"west"});
		HashMap map = new HashMap();
		map.put("north", new Integer(0));
		map.put("west", new Integer(1));
		m.registerAndFireClusListCommands(local.getGroup("websg"), map);
		// north is not known to west, so west refuses; east's refusal keeps the command text.
		assertEquals("[No cluster north]", m.getErrorMap().get("west").toString());
		assertTrue(m.getErrorMap().get("east").toString().startsWith("[Command failed: hagrp -modify websg ClusterList "));
		try {
			// The pool's updater sends through the handler that filled local; the SYNTAX reply
			// becomes the exception, with the text after "SYNTAX ".
			ClusterPool.getPool().getClusterUpdaterFor(local).launchHaCmdBlocking("hagrp -online websg");
			fail("no syntax error");
		} catch(HACmdSyntaxException e) {
			assertEquals("hagrp -online websg", e.getMessage());
		}
	}

	@Test(timeout = 60000)
	public void registersForRemoteGroupWizard() {
		MultiIpmConnector m = wizard(new String [] {"west", "east"});
		m.registerForRGAWizard();
		Cluster east = m.getLastConnectedCluster();
		// Groups and resources keep HAD's order, since ThorList keeps insertion order.
		assertEquals(Arrays.asList("websg", "dbsg"), new Vector(east.allGrpsList().keySet()));
		assertEquals(Arrays.asList("webip", "webmount", "webapp"), east.getGroup("websg").getResources());
		assertEquals(Arrays.asList("dbvol", "dbserver"), east.getGroup("dbsg").getResources());
	}

	@Test
	public void keepsErrorsAndCommands() {
		MultiIpmConnector m = wizard(new String [0]);
		m.addToErrorMap("east", "e1");
		m.addToErrorMap("east", "e2");
		// A repeated error is dropped, while a repeated command is kept.
		m.addToErrorMap("east", "e1");
		m.addToCommandMap("east", "c1");
		m.addToCommandMap("east", "c1");
		assertTrue(m.hasErrors());
		assertEquals("[e1, e2]", m.getErrorMap().get("east").toString());
		assertEquals(Arrays.asList("c1", "c1"), m.getCommandMap().get("east"));
		m.clearErrors();
		m.clearCommands();
		assertFalse(m.hasErrors());
		assertTrue(m.getErrorMap().isEmpty());
		assertTrue(m.getCommandMap().isEmpty());
	}

	@Test
	public void logsOut() {
		MultiIpmConnector m = wizard(new String [] {"east"});
		m.logoutAll();
		assertFalse(m.isConnecting());
		m.registerMsgToCluster(2563, "east");
		// After logout the channel is closed, so registering fills no groups.
		assertNull(m.getLastConnectedCluster().getGroup("websg"));
		m.addConnectionDetails(details("west", "password"));
		m.connect("west");
		// Only the last connection is dropped, with the same effect on registering.
		m.disconnetLastConnection();
		m.registerMsgToCluster(2563, "west");
		assertNull(m.getLastConnectedCluster().getGroup("websg"));
	}
}
