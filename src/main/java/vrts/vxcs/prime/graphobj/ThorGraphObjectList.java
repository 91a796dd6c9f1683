package vrts.vxcs.prime.graphobj;

import vrts.vxcs.prime.ThorList;

/** The list of a cluster's groups, keyed by name. */
public class ThorGraphObjectList extends ThorList {
}
