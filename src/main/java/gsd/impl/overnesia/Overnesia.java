/*
 * Declares what an Overnesia overlay node exposes beyond OverlayNetwork: its identifier, the sizes
 * and members of its nesos, external and passive views, a text form of pending connections, and a
 * statistics dump to a stream.
 */
package gsd.impl.overnesia;

import gsd.common.OvernesiaNodeID;
import gsd.impl.Connection;
import gsd.impl.OverlayNetwork;

import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

public interface Overnesia extends OverlayNetwork{

	OvernesiaNodeID getId();
	int getNesosSize();
	int getExternalNeighborsSize();
	int getPassiveViewSize();
	Set<OvernesiaNodeID> getNesosFiliation();
	Set<OvernesiaNodeID> getExternalIDs();
	Collection<OvernesiaNodeID> getPassiveView();
	/**
	 * Both view maps key each peer identifier to its Connection, and the declared HashMap type
	 * makes implementations return that concrete class.
	 */
	HashMap<OvernesiaNodeID, Connection> getOvernesiaExternalView();
	HashMap<OvernesiaNodeID, Connection> getOvernesiaNesosView();
	String pendingConns();
	void flushStatistics(PrintStream ps, long now);
}
