/*
 * A stand-in for HAD, the cluster engine daemon: not the engine, only enough of it to let the
 * connector's code run. It serves each cluster of a plain text config on its own loopback port,
 * with the line protocol of vrts.vxcs.ipm.IpmChannel: LOGIN / VSSLOGIN, GET of a cluster's
 * objects, and CMD with the ha commands that the connector sends, applied to the cluster held in
 * memory. "haconf -dump" prints the cluster's configuration on standard output.
 *
 * Run: java stubs/HadStandIn.java CONFIG   (the config's format: stubs/clusters.conf)
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Reads the config once into one in-memory Clus per cluster line, then runs an accept thread for
 * each cluster and a thread for each connection; every connection locks its Clus, so commands from
 * several connections apply one at a time. Nothing is written back: ha commands change only memory
 * and are lost on exit, and haconf -dump writes no file, unlike HAD, which saves the configuration
 * to main.cf on disk.
 */
public class HadStandIn {

	/** One served cluster; maps keep a config line's key=value words. */
	static class Clus {
		String name;
		HashMap attrs;
		LinkedHashMap rclus = new LinkedHashMap();  // name -> {address, wacport}
		LinkedHashMap hbs = new LinkedHashMap();    // name -> cluster -> Arguments
		LinkedHashMap groups = new LinkedHashMap(); // name -> {clusters: cluster -> priority, policy, resources}
	}

	public static void main(String [] args) throws Exception {
		Vector all = new Vector();
		Clus c = null;
		BufferedReader r = new BufferedReader(new FileReader(args[0]));
		for(String line; (line = r.readLine()) != null;) {
			String [] w = line.trim().split("\\s+");
			if(w.length < 2 || w[0].startsWith("#"))
				continue;
			HashMap a = new HashMap();
			for(int i = 2; i < w.length; i++)
				a.put(w[i].substring(0, w[i].indexOf('=')), w[i].substring(w[i].indexOf('=') + 1));
			if(w[0].equals("cluster")) {
				c = new Clus();
				c.name = w[1];
				c.attrs = a;
				all.add(c);
			} else if(w[0].equals("rclus")) {
				c.rclus.put(w[1], new String [] {(String)a.get("address"), (String)a.get("wacport")});
			} else if(w[0].equals("hb")) {
				c.hbs.put(w[1], pairs((String)a.get("clusters")));
			} else if(w[0].equals("group")) {
				a.put("clusters", pairs((String)a.get("clusters")));
				c.groups.put(w[1], a);
			}
		}
		r.close();
		for(int i = 0; i < all.size(); i++) {
			final Clus clus = (Clus)all.get(i);
			final ServerSocket server = new ServerSocket(Integer.parseInt((String)clus.attrs.get("port")), 50,
				InetAddress.getLoopbackAddress());
			new Thread() {
				public void run() {
					while(true) {
						try {
							final Socket s = server.accept();
							new Thread() {
								public void run() {
									serve(clus, s);
								}
							}.start();
						} catch(Exception e) {
							return;
						}
					}
				}
			}.start();
			System.out.println("serving " + clus.name + " on port " + clus.attrs.get("port"));
		}
		System.out.println("ready");
	}

	/** "a:x,b:y" as an ordered map a -> x, b -> y. */
	static LinkedHashMap pairs(String list) {
		LinkedHashMap m = new LinkedHashMap();
		if(list != null && list.length() > 0) {
			String [] p = list.split(",");
			for(int i = 0; i < p.length; i++)
				m.put(p[i].split(":")[0], p[i].indexOf(':') < 0 ? "" : p[i].split(":")[1]);
		}
		return m;
	}

	static void serve(Clus c, Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), true);
			boolean loggedIn = false;
			for(String line; (line = in.readLine()) != null;) {
				String [] w = line.split("\t");
				String status = "OK";
				synchronized(c) {
					if(w[0].endsWith("LOGIN")) {
						if(!w[1].equals(c.attrs.get("user")) || !w[2].equals(c.attrs.get("password")))
							status = "ERR Wrong user name or password";
						else if(w[0].equals("LOGIN") && "1".equals(c.attrs.get("secure")))
							status = "ERR Cluster " + c.name + " accepts secure logins only";
						else if(w[0].equals("VSSLOGIN") && (w[3].equals("null") || w[4].equals("null")))
							status = "ERR A secure login needs a domain type and a broker";
						loggedIn = status.equals("OK");
					} else if(!loggedIn) {
						status = "ERR Not logged in";
					} else if(w[0].equals("GET")) {
						status = get(c, w, out);
					} else if(w[0].equals("CMD")) {
						try {
							String err = apply(c, w[1].trim().split("\\s+"));
							if(err != null)
								status = "ERR " + err;
						} catch(RuntimeException e) {
							status = "SYNTAX " + w[1];
						}
					}
				}
				out.println("." + status);
			}
			s.close();
		} catch(Exception e) {}
	}

	static String get(Clus c, String [] w, PrintWriter out) {
		HashMap a = c.attrs;
		Iterator it = null;
		if(w[1].equals("cluster"))
			out.println(c.name + "\t" + a.get("address") + "\t" + a.get("wacport") + "\t" + a.get("cteam")
				+ "\t" + a.get("sim") + "\t" + a.get("readonly"));
		else if(w[1].equals("rclus"))
			for(it = c.rclus.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry)it.next();
				String [] rc = (String [])e.getValue();
				out.println(e.getKey() + "\t" + rc[0] + "\t" + rc[1]);
			}
		else if(w[1].equals("hb"))
			for(it = c.hbs.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry)it.next();
				out.println(e.getKey() + "\t" + words(((Map)e.getValue()).keySet()));
			}
		else if(w[1].equals("grp"))
			for(it = c.groups.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry)it.next();
				out.println(e.getKey() + "\t" + words(((Map)((Map)e.getValue()).get("clusters")).keySet()));
			}
		else if(w[1].equals("res") && c.groups.containsKey(w[2])) {
			String res = (String)((Map)c.groups.get(w[2])).get("resources");
			if(res != null && res.length() > 0) {
				String [] r = res.split(",");
				for(int i = 0; i < r.length; i++)
					out.println(r[i]);
			}
		} else
			return "ERR No such objects: " + w[1];
		return "OK";
	}

	static String words(java.util.Collection names) {
		StringBuffer b = new StringBuffer();
		for(Iterator it = names.iterator(); it.hasNext();)
			b.append(b.length() > 0 ? " " : "").append(it.next());
		return b.toString();
	}

	/** Applies one ha command; returns null when done, else why it was refused. */
	static String apply(Clus c, String [] w) {
		String cmd = w[0] + " " + w[1];
		if(cmd.equals("haconf -makerw") && w.length == 2) {
			c.attrs.put("readonly", "0");
			return null;
		}
		if(cmd.equals("haconf -dump") && w.length == 2) {
			dump(c);
			return null;
		}
		if(!cmd.startsWith("haclus") && !cmd.startsWith("hahb") && !cmd.startsWith("hagrp"))
			throw new IllegalArgumentException();
		if("1".equals(c.attrs.get("readonly")))
			return "Configuration of " + c.name + " is read-only";
		if(cmd.equals("haclus -add") && w.length == 4) {
			if(w[2].equals(c.name) || c.rclus.containsKey(w[2]))
				return "Cluster " + w[2] + " already exists";
			c.rclus.put(w[2], new String [] {w[3], "14155"});
			return null;
		}
		if(cmd.equals("haclus -delete") && w.length == 3)
			return c.rclus.remove(w[2]) == null ? "No cluster " + w[2] : null;
		if(cmd.equals("haclus -modify") && w.length == 6 && w[2].equals("WACPort") && w[4].equals("-clus")) {
			if(!c.rclus.containsKey(w[5]))
				return "No cluster " + w[5];
			((String [])c.rclus.get(w[5]))[1] = w[3];
			return null;
		}
		if(cmd.equals("hahb -add") && w.length == 3) {
			if(c.hbs.containsKey(w[2]))
				return "Heartbeat " + w[2] + " already exists";
			c.hbs.put(w[2], new LinkedHashMap());
			return null;
		}
		Map obj = (Map)(w[0].equals("hahb") ? c.hbs : c.groups).get(w[2]);
		if(w[1].equals("-modify") && w.length > 4 && obj == null)
			return "No " + (w[0].equals("hahb") ? "heartbeat " : "group ") + w[2];
		if(cmd.equals("hahb -modify") && w.length == 6 && w[3].equals("ClusterList")) {
			if(!c.rclus.containsKey(w[5]))
				return "No cluster " + w[5];
			if(w[4].equals("-add")) {
				if(!obj.containsKey(w[5]))
					obj.put(w[5], "");
				return null;
			}
			if(w[4].equals("-delete"))
				return obj.remove(w[5]) == null ? "Cluster " + w[5] + " is not in the list" : null;
		}
		if(cmd.equals("hahb -modify") && w.length == 8 && w[3].equals("Arguments") && w[4].equals("-add") && w[6].equals("-clus")) {
			if(!obj.containsKey(w[7]))
				return "Cluster " + w[7] + " is not in the list";
			obj.put(w[7], w[5]);
			return null;
		}
		if(cmd.equals("hagrp -modify") && w.length == 5 && w[3].equals("ClusterFailOverPolicy")) {
			obj.put("policy", w[4]);
			return null;
		}
		if(cmd.equals("hagrp -modify") && w.length == 6 && w[3].equals("ClusterList") && (w[4] + w[5]).equals("-delete-keys")) {
			((Map)obj.get("clusters")).clear();
			return null;
		}
		if(cmd.equals("hagrp -modify") && w.length >= 6 && w.length % 2 == 0 && w[3].equals("ClusterList")) {
			for(int i = 4; i < w.length; i += 2) {
				if(!w[i].equals(c.name) && !c.rclus.containsKey(w[i]))
					return "No cluster " + w[i];
				Integer.parseInt(w[i + 1]);
			}
			for(int i = 4; i < w.length; i += 2)
				((Map)obj.get("clusters")).put(w[i], w[i + 1]);
			return null;
		}
		throw new IllegalArgumentException();
	}

	/** Prints the cluster's configuration. */
	static void dump(Clus c) {
		StringBuffer b = new StringBuffer("dump of " + c.name + ":\n");
		b.append("cluster " + c.name + " ClusterAddress=" + c.attrs.get("address") + " WACPort=" + c.attrs.get("wacport") + "\n");
		for(Iterator it = c.rclus.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry)it.next();
			String [] rc = (String [])e.getValue();
			b.append("remotecluster " + e.getKey() + " ClusterAddress=" + rc[0] + " WACPort=" + rc[1] + "\n");
		}
		for(Iterator it = c.hbs.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry)it.next();
			Map hb = (Map)e.getValue();
			b.append("heartbeat " + e.getKey() + " ClusterList=" + hb.keySet() + " Arguments=" + hb + "\n");
		}
		for(Iterator it = c.groups.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry)it.next();
			Map g = (Map)e.getValue();
			b.append("group " + e.getKey() + " ClusterList=" + g.get("clusters") + " ClusterFailOverPolicy="
				+ (g.get("policy") == null ? "Manual" : g.get("policy")) + "\n");
		}
		System.out.print(b);
		System.out.flush();
	}
}
