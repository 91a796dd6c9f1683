package vrts.vxcs.prime;

import java.util.Iterator;
import java.util.LinkedHashMap;

/** A name-keyed list that keeps its entries in the order they were put. */
public class ThorList extends LinkedHashMap {

	/**
	 * Both iterators follow the order of first put. Putting an existing key again keeps its place.
	 */
	public Iterator keyIterator() {
		return keySet().iterator();
	}

	public Iterator valueIterator() {
		return values().iterator();
	}
}
