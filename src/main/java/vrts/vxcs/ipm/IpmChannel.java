package vrts.vxcs.ipm;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Vector;

/**
 * The connection to one cluster's HAD. A request is one line of tab-separated words; HAD answers
 * with its data lines and then a status line: ".OK", ".ERR text" or ".SYNTAX text".
 */
public class IpmChannel {

	private Socket socket = null;
	private BufferedReader in = null;
	private PrintWriter out = null;
	private String domainType = null;
	private String broker = null;

	/** Domain type of a secure login. */
	public void setDomainType(String domainType) {
		this.domainType = domainType;
	}

	/** Authentication broker of a secure login. */
	public void setBroker(String broker) {
		this.broker = broker;
	}

	public void open(String host, int port) throws IOException {
		socket = new Socket(host, port);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		// Auto-flush sends each request as soon as it is printed. Without it, request would wait
		// for an answer to a request that was never sent.
		out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
	}

	/** Logs in, a secure login with the domain type and broker; returns HAD's status. */
	public String login(String user, String password, boolean secure) throws IOException {
		if(secure)
			return request("VSSLOGIN\t" + user + "\t" + password + "\t" + domainType + "\t" + broker, null);
		return request("LOGIN\t" + user + "\t" + password, null);
	}

	/**
	 * Sends one request and returns HAD's status without its dot: "OK", "ERR text" or
	 * "SYNTAX text". The data lines before it are added to data, when it is given.
	 */
	public synchronized String request(String req, Vector data) throws IOException {
		out.println(req);
		String line = null;
		while((line = in.readLine()) != null) {
			// Any line starting with a dot ends the answer, so data lines must never start with
			// one.
			if(line.startsWith("."))
				return line.substring(1);
			if(data != null)
				data.add(line);
		}
		// The stream ended before any status line arrived.
		throw new EOFException("HAD closed the connection");
	}

	public void close() {
		try {
			if(socket != null)
				socket.close();
		} catch(IOException e) {}
		// A second close does nothing. A later open makes new streams.
		socket = null;
	}
}
