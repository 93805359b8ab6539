/*
 * Standard JMX management interface for the protocol, grouped into dissemination, overlay and
 * transport attributes. Under JMX naming rules, each get/set pair is a writable attribute and each
 * lone getter is a read-only counter or address.
 */
package gsd.api;

import java.net.InetSocketAddress;

/**
 * Management interface for monitoring and configuring
 * the protocol through JMX.
 */
public
interface ProtocolMBean
{
	// Dissemination
	public int getGossipFanout();

	public void setGossipFanout(final int gossipFanout);

	public int getTimeToLive();

	public void setTimeToLive(final int timeToLive);

	public int getMaxIds();
	public void setMaxIds(final int maxIds);

	public int getPushTimeToLive();
	public void setPushTimeToLive(final int pushTimeToLive);

	public int getMinPullSize();
	public void setMinPullSize(final int minPullSize);

	public int getPullPeriod();
	public void setPullPeriod(final int pullPeriod);

	public int getDelivered();
	public int getMulticast();

	public int getDataReceived();
	public int getDataSent();
	public int getHintsReceived();
	public int getHintsSent();
	public int getPullReceived();
	public int getPullSent();

	// Overlay
	public int getJoinRequests();
	public int getPurgedConnections();
	public int getShufflesReceived();
	public int getShufflesSent();

	public InetSocketAddress getLocalAddress();
	public InetSocketAddress[] getPeerAddresses();
	/**
	 * A JMX operation that takes a host name and port as plain values rather than an
	 * InetSocketAddress, so management consoles can call it.
	 */
	public void addPeer(final String host, final int port);

	//
	// Transport:
	//

	public int getQueueSize();

	public void setQueueSize(final int queueSize);

	public int getBufferSize();

	public void setBufferSize(final int bufferSize);

	public int getAcceptedSocks();

	public int getConnectedSocks();

	public int getPacketsReceived();

	public int getPacketsSent();

	public int getBytesReceived();

	public int getBytesSent();

	/**
	 * Neither a getter nor a setter, so JMX exposes it as an operation, not an attribute.
	 */
	public void resetCounters();
}
