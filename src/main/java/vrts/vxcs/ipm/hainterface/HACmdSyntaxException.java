package vrts.vxcs.ipm.hainterface;

/** HAD refused the syntax of a command. */
public class HACmdSyntaxException extends Exception {

	/**
	 * msg is HAD's text after "SYNTAX ". In the tests this text is the refused command itself.
	 */
	public HACmdSyntaxException(String msg) {
		super(msg);
	}
}
