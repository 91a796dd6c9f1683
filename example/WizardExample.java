/*
 * Plays the console's part for a cluster team wizard: adds a cluster to the team of the local
 * cluster, sets a global group's cluster list and shows the outcome.
 *
 * Run: java -cp target/classes example/WizardExample.java HOST USER PASSWORD LOCAL:PORT NEW:PORT [OTHER:PORT ...] GROUP
 */
import java.util.HashMap;
import java.util.Iterator;

import vrts.vxcs.gui.util.DialogBox;
import vrts.vxcs.prime.cluster.Cluster;
import vrts.vxcs.prime.cluster.MultiIpmConnector;
import vrts.vxcs.prime.group.Group;

public class WizardExample {

	public static void main(String [] args) throws Exception {
		String host = args[0], user = args[1], password = args[2];
		// Each cluster argument is "NAME:PORT", so local[0] is the cluster name and local[1] its
		// port.
		String [] local = args[3].split(":");
		String newClus = args[4].split(":")[0];
		// The group is always the last argument, so the wizard's clusters are the arguments from
		// index 4 up to args.length - 2.
		String groupName = args[args.length - 1];

		// the console: logged into the local cluster and registered for its objects
		MultiIpmConnector console = MultiIpmConnector.getInstance("console", false);
		console.addConnectionDetails(new String [] {local[0], host, local[1], user, password});
		console.connect(local[0]);
		// In the handler these ids fill the cluster's attributes, remote clusters, heartbeats and
		// groups. The wizard reads localCluster's data from them.
		int [] ids = {2572, 2574, 2579, 2563};
		for(int i = 0; i < ids.length; i++)
			console.registerMsgToCluster(ids[i], local[0]);
		Cluster localCluster = console.getLastConnectedCluster();

		// the wizard: the new cluster and the team's other clusters
		MultiIpmConnector wizard = MultiIpmConnector.getInstance("cteam", false);
		HashMap priorities = new HashMap();
		// The local cluster gets priority 0 and each later cluster its place in the arguments,
		// e.g. NEW at index 4 gets 1 and the first OTHER gets 2.
		priorities.put(local[0], Integer.valueOf(0));
		for(int i = 4; i < args.length - 1; i++) {
			String [] clus = args[i].split(":");
			wizard.addConnectionDetails(new String [] {clus[0], host, clus[1], user, password});
			priorities.put(clus[0], Integer.valueOf(i - 3));
		}
		wizard.connectAll();
		System.out.println("login errors: " + wizard.getClusterIPMErrorStrings());

		wizard.registerAndFireAddCommandsforCteam(newClus, localCluster);
		Group group = localCluster.getGroup(groupName);
		wizard.registerAndFireClusListCommands(group, priorities);

		wizard.registerForRGAWizard();
		Cluster last = wizard.getLastConnectedCluster();
		for(Iterator it = last.allGrpsList().valueIterator(); it.hasNext();) {
			Group g = (Group)it.next();
			System.out.println("group " + g + " of " + last.getClusterName() + ": resources " + g.getResources());
		}
		System.out.println("commands: " + wizard.getCommandMap());
		System.out.println("errors: " + wizard.getErrorMap());

		// The tests show that a login failure counts here only once getClusterIPMErrorString has
		// been asked for that cluster.
		if(wizard.hasErrors())
			DialogBox.showError("Errors: " + wizard.getErrorMap(), "Cluster team");
		else
			DialogBox.showInfo(newClus + " joined the team of " + local[0], "Cluster team");
		wizard.logoutAll();
		console.logoutAll();
		// A shown dialog starts the AWT event thread, which would keep the JVM running after main
		// returns.
		System.exit(0);
	}
}
