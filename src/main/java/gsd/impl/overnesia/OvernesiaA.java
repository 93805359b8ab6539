package gsd.impl.overnesia;

import gsd.appl.utils.DateTimeRepresentation;
import gsd.common.NodeID;
import gsd.common.OvernesiaNodeID;
import gsd.impl.Connection;
import gsd.impl.ConnectionListener;
import gsd.impl.DataListener;
import gsd.impl.Periodic;
import gsd.impl.Transport;
import gsd.impl.overnesia.messages.DisconnectRequest;
import gsd.impl.overnesia.messages.ExternalGossip;
import gsd.impl.overnesia.messages.ExternalNeighboringReply;
import gsd.impl.overnesia.messages.ExternalNeighboringRequest;
import gsd.impl.overnesia.messages.ForwardedJoinRequest;
import gsd.impl.overnesia.messages.JoinReply;
import gsd.impl.overnesia.messages.JoinRequest;
import gsd.impl.overnesia.messages.NesosDivision;
import gsd.impl.overnesia.messages.NesosGossip;
import gsd.impl.overnesia.messages.NesosNeighboringRequest;
import gsd.impl.overnesia.messages.NesosUpdate;
import gsd.impl.overnesia.messages.ReallocateReply;
import gsd.impl.overnesia.messages.ReallocateRequest;

import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class OvernesiaA implements Overnesia, ConnectionListener, DataListener {
    
    // Common Stuff
    private Random rand;
    private Transport net;

    // INTERNAL - Nesos View Management Configurations
    protected int nesos_management_interval; //Period of the nesos view management task.
    protected int nesos_management_interval_additional; //Additional time.
    protected int ns; //Distribution goal for the filial ses of the nesos view.
    protected int ns_max; //Maximum Size for Nesos View.
    protected int ns_min; //Minimum Size for Nesos View.
    protected short join_ttl; //Time-to-live for the forwarded join and re-organization requests.
    
    // EXTERNAL - External View Management Configurations
    protected int external_neighbors_management_interval; //Period of the external view management task.
    protected int external_neighbors; //Distribution goal the external views.

    // ANTI-ENTROPY - Configurations
    protected int anti_entropy_interval; //Period of the anti-entropy task.
    protected double anti_entropy_probability; //Probability of using a gossip round in an anti-entropy task.

    // Passive View Management Configurations
    protected int passive_view_size; //Distribution goal for the passive view.
    protected int shuffle_sample_size; //Size of the node sample to shuffle.
    protected long timeout; //Timeout after which a join operation is take as failed-and-restarted.

    // Ports for OvernesiaA Communication.
    private short JoinRequestPort; //JOIN Request
    private short ForwardJoinRequestPort; //FORWARD-JOIN Request
    private short JoinReplyPort; //JOIN Reply
    private short NesosNeighboringRequestPort; //NESOS-NEIGHBORING Request
    private short NesosUpdatePort; //NESOS-UPDATE Request
    private short ExternalNeighboringRequestPort; //EXTERNAL-NEIGHBORING Request
    private short ExternalNeighboringReplyPort; //EXTERNAL-NEIGHBORING Reply
    private short ExternalNeighboringRequestTempPort; //EXTERNAL-NEIGHBORING-TMP Request
    private short NesosDivisionPort; //NESOS-DIVISION Request
    private short NesosGossipPort; //NESOS-GOSSIP Request
    private short ExternalGossipRequestPort; //EXTERNAL-GOSSIP Request
    private short ExternalGossipReplyPort; //EXTERNAL-GOSSIP Reply
    private short ReallocateRequestPort; //REALLOCATE Request
    private short ReallocateReplyPort; //REALLOCATE Reply
    private short ReallocateRequestTempPort; //REALLOCATE-TMP Request
    private short DisconnectRequestPort; //DISCONNECT Request

    //This node unique id.
    private OvernesiaNodeID myId;

    // Pending operations.
    private HashMap<InetSocketAddress, Operation> operations;

    // View Filia.
    private HashMap<OvernesiaNodeID, Connection> nesos_view; //My filial set.
    private HashMap<OvernesiaNodeID, Connection> external_view; //My set of connections to other nesoi.
    private LinkedList<OvernesiaNodeID> passive_view; //List of passive peers.

    // Periodic Tasks.
    private Periodic NesosManagement, ExternalManagement, AntiEntropy;

    // Event Based Auxiliary Variables.
    private TreeSet<NesosDivision> pendingDivisionRequests; //Set of Nesos Division proposals.
    /**
     * Nesos UUIDs of the external nesoi reported by the previous NesosGossip; null until one
     * arrives.
     */
    private ArrayList<UUID> lastReceivedNesosGossip; //Last Nesos gossip message received.
    private OvernesiaNodeID lastExternalGossipDest; //Last Nesos gossip destination to which a request was sent.
    private ArrayList<OvernesiaNodeID> lastExternalGossipSample; //Last Nesos gossip sample sent to destination.

    // Contact node.
    private InetSocketAddress contactNodeAddress;

    /**
     * Class constructor.
     * @param rand random generator.
     * @param net network transport.
     * @param ports array of ports to use.
     * @param myId address of this node.
     */
    public OvernesiaA(Random rand, Transport net, short[] ports, InetSocketAddress myId){

        // Common Stuff.
        this.rand = rand;
        this.net = net;
        // UDP is needed for the external gossip shuffle, which uses udpSend.
        net.activateUDP(); //Activate UDP transport channel.

        // Set default ports.
        this.JoinRequestPort = ports[0];
        this.ForwardJoinRequestPort = ports[1];
        this.JoinReplyPort = ports[2];
        this.NesosNeighboringRequestPort = ports[3];
        this.NesosUpdatePort = ports[4];
        this.ExternalNeighboringRequestPort = ports[5];
        this.ExternalNeighboringReplyPort = ports[6];
        this.ExternalNeighboringRequestTempPort = ports[7];
        this.NesosDivisionPort  = ports[8];
        this.NesosGossipPort = ports[9];
        this.ExternalGossipRequestPort = ports[10];
        this.ExternalGossipReplyPort = ports[11];
        this.ReallocateRequestPort = ports[12];
        this.ReallocateReplyPort = ports[13];
        this.ReallocateRequestTempPort = ports[14];
        this.DisconnectRequestPort = ports[15];

        // Default Nesos View Management Configurations
        this.nesos_management_interval = 20000; //20s
        this.nesos_management_interval_additional = 20000; //20s
        // Defaults keep ns_min 6 < ns 11 < ns_max 16.
        this.ns = 11;
        this.ns_max = 16;
        this.ns_min = 6;
        this.join_ttl = 10; //10 hops

        // Default External View Management Configurations
        this.external_neighbors_management_interval = 20000; //20s
        this.external_neighbors = 3;

        // Default Anti-Entropy Configurations
        this.anti_entropy_interval = 10000; //10s
        this.anti_entropy_probability = 0.10; //10% of anti-entropy interval fires.

        // Passive View Management Configurations
        this.passive_view_size = 30;
        this.shuffle_sample_size = 8;

        // Timeout for Degraded Join Mechanism.
        this.timeout = 5000; //5 seconds.

        // Set myself.
        this.myId = new OvernesiaNodeID(myId);

        // Init pending operations.
        this.operations = new HashMap<InetSocketAddress, Operation>();

        // Init filial sets.
        this.nesos_view = new HashMap<OvernesiaNodeID, Connection>();
        this.external_view = new HashMap<OvernesiaNodeID, Connection>();
        this.passive_view = new LinkedList<OvernesiaNodeID>();

        // Init periodic tasks.
        this.NesosManagement = new Periodic(rand, net, nesos_management_interval, nesos_management_interval_additional){
            @Override
            public void run() {
                nesosManagementTask();
            }
        };
        this.ExternalManagement = new Periodic(rand, net, external_neighbors_management_interval, 0){
            @Override
            public void run() {
                externalNeighboringManagementTask();
            }
        };
        this.AntiEntropy = new Periodic(rand, net, anti_entropy_interval, 0){
            @Override
            public void run() {
                antiEntropyTask();
            }
        };

        // Init Auxiliary Event Based Fields.
        this.pendingDivisionRequests = new TreeSet<NesosDivision>();
        this.lastExternalGossipSample = new ArrayList<OvernesiaNodeID>();

        // Attach Listeners.
        this.net.setDataListener(this, JoinRequestPort);
        this.net.setDataListener(this, ForwardJoinRequestPort);
        this.net.setDataListener(this, JoinReplyPort);
        this.net.setDataListener(this, NesosNeighboringRequestPort);
        this.net.setDataListener(this, NesosUpdatePort);
        this.net.setDataListener(this, ExternalNeighboringRequestPort);
        this.net.setDataListener(this, ExternalNeighboringReplyPort);
        this.net.setDataListener(this, ExternalNeighboringRequestTempPort);
        this.net.setDataListener(this, NesosDivisionPort);
        this.net.setDataListener(this, NesosGossipPort);
        this.net.setDataListener(this, ExternalGossipRequestPort);
        this.net.setDataListener(this, ExternalGossipReplyPort);
        this.net.setDataListener(this, ReallocateRequestPort);
        this.net.setDataListener(this, ReallocateReplyPort);
        this.net.setDataListener(this, ReallocateRequestTempPort);
        this.net.setDataListener(this, DisconnectRequestPort);
        this.net.setConnectionListener(this);

        // Start scheduled services.
        startPeriodicOperations();
    }

    /**
     * Prints a debug message.
     * @param s
     */
    private void debug(String s){
        System.out.println("Overnesia:   " + s);
    }

    /**
     * Auxiliary method to initiate a TCP Connection.
     * @param contact
     * @param info
     * @param operationCode
     */
    private void openConnection(final InetSocketAddress contact, Object info, short operationCode){
        // At most one pending operation per remote address. A second request for an address still
        // connecting is refused, not queued.
        if(!operations.containsKey(contact)){
            operations.put(contact, new Operation(operationCode, info));
            // The connect runs later on the transport's queue; its result arrives through open(),
            // failed() or close().
            net.queue(new Runnable() { public void run() { net.add(contact); } });
        }else{
            System.err.println("Rejected the creation of a new TCP Connection to: " + contact);
            System.err.println("Current Operation was: " + new Operation(operationCode));
            System.err.println("Existing Operation is: " + operations.get(contact));
        }
    }

    /**
     * Contact another node initiating a join operation.
     * @param contact
     */
    public synchronized void init(final InetSocketAddress contact){
        contactNodeAddress = contact; //Set bootstrap node.
        openConnection(contact, null, (short) 1); //Open a connection to the contact node (join operation).
    }

    /**
     * Auxiliary method: Initiates the UUID as a random UUID.
     */
    public void init(){
        // Starts a nesos of its own with a random UUID and no bootstrap contact.
        myId.setNesosUUID(UUID.randomUUID());
        contactNodeAddress = null;
    }

    /**
     * Start periodic management tasks.
     */
    private void startPeriodicOperations(){
        // Reset Timers.
        NesosManagement.start();
        ExternalManagement.start();
        AntiEntropy.start();
    }

    /**
     * Executes a join Operation.
     * Auxiliary method.
     * @param listenAddr
     * @param contact
     */
    private void executeJoin(final InetSocketAddress listenAddr, final Connection contact){
        // Until a JoinReply sets the nesos UUID, the request is resent on the same connection
        // every timeout (5000 ms).
        if(myId.getNesosUUID() == null){
            //Create and Send Join Request.
            JoinRequest jr = new JoinRequest(myId);
            contact.send(new ByteBuffer[]{JoinRequest.writeJoinRequestToBuffer(jr)}, JoinRequestPort);
            //Schedule a potential degraded join mechanism.
            net.schedule(new Runnable() {
                public void run() {
                    executeJoin(listenAddr, contact);
                }
            }, timeout);
        }
    }

    /*
     ***********************************************
     ******** PERIODIC NESOS MANAGEMENT TASK *******
     ***********************************************
     */

    /**
     * Task in charge of auto-balancing the nesos sizes and the external connections.
     */
    private final void nesosManagementTask(){

        // If my view size is null, re-enter the system.
        if(nesos_view.size() == 0 && external_view.size() == 0){
            System.out.println("Exception: I am completely disconnected (passive view size: " + passive_view.size() + ").");
            if(passive_view.size() > 0){
                init(passive_view.get(rand.nextInt(passive_view.size())).getSocketAddress());
                return;
            }
            if(contactNodeAddress != null){
                init(contactNodeAddress);
                return;
            }
        }

        // Lets invoke spontaneously a nesos division if we are a node inside a nesos or if we have not a division
        // proposal pending some reorganization to happen.
        if(myId.getNesosUUID() != null && pendingDivisionRequests.size() == 0){

            // If my nesos is above a maximum threshold, then invoke a nesos segmentation.
            if(nesosSize() > ns_max && isNesosCoordinator()){
                nesosAboveMaximumSize();
                return;
            }

            // If my nesos is below a minimum threshold, then I will try to find random allocation
            // of nodes in other nesoi, to avoid convergent behavior.
            if(nesosSize() < ns_min){
                nesosBelowMinimumSize();
                return;
            }
        }
    }

    /**
     * Auxiliary method that implements the splitting of a nesos when
     * the size of the correspondent nesos is above ns_max.
     */
    private void nesosAboveMaximumSize(){
        // Create the two separate nesoi.
        ArrayList<OvernesiaNodeID> nesosA = new ArrayList<OvernesiaNodeID>();
        nesosA.add(myId);
        ArrayList<OvernesiaNodeID> nesosB = new ArrayList<OvernesiaNodeID>(nesos_view.keySet());

        // Split: this node plus half of its neighbors, picked at random, form A; the rest form B.
        // With ns_max 16 a split starts at 17 members (16 neighbors): toSwitch is 8, so A gets 9
        // ids and B gets 8.
        int toSwitch =  nesosB.size()/2;
        for(int i=0; i<toSwitch; i++){
            nesosA.add(nesosB.remove(rand.nextInt(nesosB.size())));
        }

        // Build the Division Proposal Message.
        ByteBuffer myNesosDivisionProposal = NesosDivision.writeNesosDivisionToBuffer(new NesosDivision(myId, UUID.randomUUID(), UUID.randomUUID(), nesosA, nesosB));

        // Send Over the Newly Formed Nesos View.
        for(OvernesiaNodeID id :  nesos_view.keySet()) {
            // Each send gets its own duplicate() so the shared position and limit of the encoded
            // proposal are not consumed by one send.
            nesos_view.get(id).send(new ByteBuffer[]{myNesosDivisionProposal.duplicate()}, NesosDivisionPort);
        }

        // Add the event to the events pending to be resolved.
        this.pendingDivisionRequests.add(NesosDivision.readNesosDivisionFromBuffer(new ByteBuffer[]{myNesosDivisionProposal}));

        // Schedule a decision timer task to execute in about half the timeout period.
        net.schedule(new Runnable() { public void run() { nesosDivisionTimerHandler(); } }, timeout/2 + rand.nextInt((int)(timeout/2)));
    }

    /**
     * Auxiliary method to callback the execution of the nesosDivisionTask().
     */
    protected synchronized void nesosDivisionTimerHandler() {
        if(pendingDivisionRequests.size() == 0){
            return;
        }

        //Select the first element.
        NesosDivision elected = pendingDivisionRequests.first();
        // Clearing the set ends the round. A later NesosDivision from this nesos sees it empty and
        // schedules a new timer.
        pendingDivisionRequests.clear(); //Clear the receiving set.

        // Divide the two sets.
        UUID myOldNesosID = myId.getNesosUUID();
        UUID complementaryNesosID = null;
        ArrayList<OvernesiaNodeID> myNewFiliation = null;
        ArrayList<OvernesiaNodeID> complementaryFiliation = null;

        // Take a near-sighted alpha-decision based on the standpoint of this node.
        if(elected.getFiliationNesosA().contains(myId)){
            myId.setNesosUUID(elected.getNesosA()); //Join partition A.
            myNewFiliation = elected.getFiliationNesosA();
            complementaryNesosID = elected.getNesosB();
            complementaryFiliation = elected.getFiliationNesosB();
        }else if(elected.getFiliationNesosB().contains(myId)){
            myId.setNesosUUID(elected.getNesosB()); //Join partition B.
            myNewFiliation = elected.getFiliationNesosB();
            complementaryNesosID = elected.getNesosA();
            complementaryFiliation = elected.getFiliationNesosA();
        }else{
            //I am no other received proposal.
            return;
        }

        // Construct the set position.
        int mySetPosition = myNewFiliation.indexOf(myId);

        // Send updates to old nesos view and external nodes.
        Iterator<OvernesiaNodeID> iterator = new ArrayList<OvernesiaNodeID>(nesos_view.keySet()).iterator();
        Connection link;
        OvernesiaNodeID id;

        ByteBuffer nesosUpdateMessageforNesosNeighbors = NesosUpdate.writeNesosUpdateToBuffer(new NesosUpdate(myId, myOldNesosID, true));
        ByteBuffer disconnectMessage = DisconnectRequest.writeDisconnectRequestToBuffer(new DisconnectRequest(myId.getNesosUUID(), myOldNesosID, true));

        while(iterator.hasNext()){
            id = iterator.next();
            link = nesos_view.get(id);

            // Members of my new half stay nesos neighbors. They get one NesosUpdate and their
            // shared id object takes the new nesos UUID.
            if(myNewFiliation.contains(id)){
                link.send(new ByteBuffer[]{nesosUpdateMessageforNesosNeighbors.duplicate()}, NesosUpdatePort);
                id.setNesosUUID(myId.getNesosUUID());
                continue;
            }

            id.setNesosUUID(complementaryNesosID);

            if(mySetPosition == complementaryFiliation.indexOf(id)){
                nesos_view.remove(id);

                // Disconnect external neighbors while there is no room to put the node in external view.
                while(external_view.size() >= external_neighbors){
                    OvernesiaNodeID toDrop = new ArrayList<OvernesiaNodeID>(external_view.keySet()).get(rand.nextInt(external_view.keySet().size()));
                    Connection linkToDrop = external_view.get(toDrop);
                    linkToDrop.send(new ByteBuffer[]{DisconnectRequest.writeDisconnectRequestToBuffer(new DisconnectRequest(myId.getNesosUUID(), myOldNesosID, false))}, DisconnectRequestPort);
                    removeFromExternalNeighbors(toDrop, linkToDrop, false);
                }

                // As there is room in external connections, add it as external friend.
                addToExternalNeighbors(id, link);
            }else{
                // Members of the other half that are not my pair are told to disconnect. They are
                // removed without closing the channel, so removeFromNesosView can keep them as
                // passive candidates while the connection is active.
                link.send(new ByteBuffer[]{disconnectMessage.duplicate()}, DisconnectRequestPort);
                removeFromNesosView(id, link, false);
            }
        }

        // Inform external friends that the starting of a new nesos.
        if(external_view.size() > 0){
            ByteBuffer updateMessage = NesosUpdate.writeNesosUpdateToBuffer(new NesosUpdate(myId, myOldNesosID, false));
            for(OvernesiaNodeID oid : external_view.keySet()){
                external_view.get(oid).send(new ByteBuffer[]{updateMessage.duplicate()}, NesosUpdatePort);
            }
        }

    }

    /**
     * Auxiliary method with the logic for node allocation in case we are on presence
     * of a below nesos minimum nesos.
     */
    private void nesosBelowMinimumSize(){

            // The chance to rebalance grows as the nesos shrinks: p = 1 -
            // nesos_view.size()/ns_min. With ns_min 6, p is 1 with no neighbors, 0.67 with 2 and
            // 0.33 with 4. This method runs only when nesosSize() < ns_min, so nesos_view.size()
            // is at most 4 here.
            if(rand.nextDouble() <= 1.0-(nesos_view.size()*(1.0/ns_min))){

                // Select a random next hop.
                Connection link = selectRandomNextHop();

                // The condition groups as (link != null && coin > 0.5) || passive view empty. So
                // about half the time a reallocate request is walked through the overlay. The
                // passive-view branch runs only when that view is non-empty, which keeps the
                // random index below valid. With no hop and an empty passive view, nothing is sent
                // this round.
                if(link != null && !(rand.nextDouble() <= 0.5) || passive_view.size() <= 0){

                    // Forward Allocation Request to the next hop.
                    if(link != null){
                        link.send(new ByteBuffer[]{ReallocateRequest.writeReallocateRequestToBuffer(new ReallocateRequest(myId, join_ttl))}, ReallocateRequestPort);
                    }
                }else{

                    // Select a node at the passive view.
                    OvernesiaNodeID peer = passive_view.get(rand.nextInt(passive_view.size()));

                    // Try to connect to the peer with the objective of rebalancing the nesos sizes.
                    // Force a reallocate procedure.
                    openConnection(peer.getSocketAddress(), null, (short) 7);
                }
        }
    }

    /**
     * Complementary method for the execution of request.
     * @param info
     */
    protected void executeSendReallocateRequest(Connection info){
        // The size is checked again, because the view may have changed while the temporary
        // connection was opening. An unneeded channel is closed.
        if(nesosSize() < ns_min){
            info.send(new ByteBuffer[]{ReallocateRequest.writeReallocateRequestToBuffer(new ReallocateRequest(myId, join_ttl))}, ReallocateRequestTempPort);
        }else{
            info.close();
        }
    }

    /*
     ***********************************************
     ******** PERIODIC EXTERNAL MANAGEMENT TASK **
     ***********************************************
     */

    /**
     * Task in charge of auto-balancing the number of external connections
     * between nesoi.
     */
    private final void externalNeighboringManagementTask(){

        // If we have a nesos to participate, then try to find more external neighbors.
        if(myId.getNesosUUID() != null && external_view.size() < external_neighbors){

            // Choose a random nesos hop.
            Connection link = selectRandomNextHop();

            if(link != null && !(rand.nextDouble() <= 0.5) || passive_view.size() <= 0){
                if(link != null){
                    // The request carries the current external neighbors, whether this node has
                    // none, join_ttl and ns/2, which is 5 with the defaults.
                    link.send(new ByteBuffer[]{ExternalNeighboringRequest.writeExternalNeighboringRequestToBuffer(new ExternalNeighboringRequest(myId, external_view.keySet(), external_view.size() == 0, join_ttl, (short)(ns/2)))}, ExternalNeighboringRequestPort);
                }
            }else{
                OvernesiaNodeID peer = passive_view.get(rand.nextInt(passive_view.size()));

                // Try to connect to the peer with the objective of rebalancing the number of external connections.
                // Force a try external neighbor operation.
                openConnection(peer.getSocketAddress(), null, (short) 4);
            }
        }
    }

    /**
     * Complementary task for the sending of a new temporary external neighboring request.
     */
    protected void executeSendExternalNeighboringRequest(Connection info){
        // The size is checked again after the asynchronous connect, and an unneeded channel is
        // closed.
        if(external_view.size() < external_neighbors){
            info.send(new ByteBuffer[]{ExternalNeighboringRequest.writeExternalNeighboringRequestToBuffer(new ExternalNeighboringRequest(myId, external_view.keySet(), external_view.size() == 0, join_ttl, (short)(ns/2)))}, ExternalNeighboringRequestTempPort);
        }else{
            info.close();

        }
    }

    /*
     ***********************************************
     ******** PERIODIC ANTI ENTROPY TASK **
     ***********************************************
     */

    /**
     * Task in charge of disseminate information about nesos and external view
     * and exchange itens in my passive view among nesoi neighbors.
     */
    private final void antiEntropyTask(){

        // Step 1 - Gossip about external-view and nesos-view with peers in my nesos.
        if(nesos_view.size() >= 2 && pendingDivisionRequests.size() == 0 && rand.nextDouble() <= anti_entropy_probability){
            ArrayList<OvernesiaNodeID> temp = new ArrayList<OvernesiaNodeID>(nesos_view.keySet());
            nesos_view.get(temp.remove(rand.nextInt(temp.size()))).send(new ByteBuffer[]{NesosGossip.writeNesosGossipToBuffer(new NesosGossip(myId, temp, external_view.keySet()))}, NesosGossipPort);
        }

        // Step 2 - Shuffle my passive view of other nesoi.
        // Begin by shuffling your passive view with the last peer, ignoring shuffle operations with nodes that fail to respond.
        if(lastExternalGossipDest != null && passive_view.contains(lastExternalGossipDest)){
            removeFromPassiveView(lastExternalGossipDest);
            lastExternalGossipSample.clear();
        }


        if(passive_view.size() > 0 && rand.nextDouble() <= anti_entropy_probability){
            // Select a subset of nodes in my views: my nesos for keeping nesos view updated and alive, and my passive view for sharing.
            ArrayList<OvernesiaNodeID> workingSet = new ArrayList<OvernesiaNodeID>(nesos_view.keySet());
            // Up to half of the sample (4 of 8 by default) comes from nesos neighbors; the rest is
            // filled from the passive view.
            while(lastExternalGossipSample.size() < shuffle_sample_size/2 && workingSet.size() > 0){
                lastExternalGossipSample.add(workingSet.remove(rand.nextInt(workingSet.size())));
            }

            workingSet.clear();
            workingSet.addAll(passive_view);
            // The destination is drawn before filling, so it is never put in its own sample.
            lastExternalGossipDest = workingSet.remove(rand.nextInt(workingSet.size()));
            while(lastExternalGossipSample.size() < shuffle_sample_size && workingSet.size() > 0){
                lastExternalGossipSample.add(workingSet.remove(rand.nextInt(workingSet.size())));
            }

            // Send External Gossip to destination.
            net.udpSend(new ByteBuffer[]{ExternalGossip.writeExternalGossipToBuffer(new ExternalGossip(myId, lastExternalGossipSample))}, ExternalGossipRequestPort, lastExternalGossipDest.getSocketAddress());
        }
    }


    /*
     ***********************************************
     ******** JOIN HANDLERS ****
     ***********************************************
     */

    /**
     * Handles a JoinRequest -> ForwardJoinRequest
     * @param msg
     */
    private void handleJoinRequest(ByteBuffer[] msg, Connection info){

        OvernesiaNodeID newPeer = JoinRequest.readJoinRequestFromBuffer(msg).getNewNode(); //Read Message.

        // A join is accepted directly while the nesos has fewer than ns (11) members. Otherwise
        // nesos_view holds at least 10 entries, so a next hop exists.
        if(nesosSize() < ns){
            info.id = newPeer;
            executeAcceptJoin(newPeer, info);
        }else{
            // Choose a nesos nexthop to start the forwarding dissemination.
            Connection nextHop = selectRandomNextHop();

            // Submit forward request to randomly selected peer.
            nextHop.send(new ByteBuffer[]{ForwardedJoinRequest.writeForwardedJoinRequestToBuffer(new ForwardedJoinRequest(newPeer, join_ttl, myId.getNesosUUID()))}, ForwardJoinRequestPort);
            info.close(); //Close this channel.
        }
    }

    /**
     * Handles a ForwardJoinRequest -> Join Reply
     * @param msg
     * @param info
     */
    private void handleForwardJoinRequest(ByteBuffer[] msg, Connection info) {
        ForwardedJoinRequest request = ForwardedJoinRequest.readForwardedJoinRequestFromBuffer(msg);
        // The TTL drops before the check, so a request that arrives with TTL 1 is accepted here.
        request.decrementTTL();

        boolean accept = false;

        // The request keeps travelling while this nesos is full and TTL remains. If no hop outside
        // the visited nesoi and the sender is left, it is accepted here.
        if(nesosSize() >= ns && request.getTTL()>0){
            // Determine a random hop.
            Connection nextHop = selectRandomNextHop((OvernesiaNodeID) info.id, request.getVisitedNesoi());

            if(nextHop == null){
                accept = true;
            }else{
                // Forward Request.
                request.markNesosAsVisited(myId.getNesosUUID());
                nextHop.send(new ByteBuffer[]{ForwardedJoinRequest.writeForwardedJoinRequestToBuffer(request)}, ForwardJoinRequestPort);
            }
        }else{
            accept = true;
        }

        // If the filial size is below the maximum value accept the new node in a nesos neighbor.
        if(accept){
            // Acceptance opens a new connection to the joiner (operation 2) instead of replying
            // over the forwarding path.
            openConnection(request.getNewNode().getSocketAddress(), request.getNewNode(), (short) 2);
        }
    }

    /**
     * New task for accepting a join when asynchronous connect succeeds.
     * @param newPeer
     * @param info
     */
    protected void executeAcceptJoin(OvernesiaNodeID newPeer, Connection info){
        // The filiation is sent before the newcomer is added, so the newcomer is not listed to
        // itself.
        info.send(new ByteBuffer[]{JoinReply.writeJoinReplyToBuffer(new JoinReply(myId, nesos_view.keySet()))}, JoinReplyPort);
        newPeer.setNesosUUID(myId.getNesosUUID());
        addToNesosView(newPeer, info);
    }


    /**
     * Handles the reception of a JoinReply.
     *
     * @param msg
     * @param info
     */
    private void handleJoinReply(ByteBuffer[] msg, Connection info){
        JoinReply jr = JoinReply.readJoinReplyFromBuffer(msg); //Read Reply.
        // Adopting the sender's nesos UUID also stops the retries scheduled by executeJoin, which
        // run only while the UUID is null.
        myId.setNesosUUID(jr.getSender().getNesosUUID());
        info.id = jr.getSender();
        addToNesosView(jr.getSender(), info); //Add me as a contact of this new node.

        // Open connection with all new neighbors.
        for(OvernesiaNodeID ngh : jr.getFiliation()){
            // openConnection ignores addresses that already have a pending operation.
            openConnection(ngh.getSocketAddress(), ngh, (short) 5);
        }
    }


    /*
     ***********************************************
     ***** NESOS NEIGHBORING HANDLERS ******
     ***********************************************
     */

    /**
     * Auxiliary method for executing the sending of a TCP connection upon
     * asynchronous TCP connection establishment.
     * @param peer
     * @param info
     */
    protected void executeNesosNeighboringRequest(OvernesiaNodeID peer, Connection info){

        // For a duplicate neighbor, the channel is unbound before closing, so close() does not
        // remove the existing entry.
        if(!nesos_view.containsKey(peer)){
            //Add asynchronously the peer to the nesos view.
            addToNesosView(peer, info);
            info.send(new ByteBuffer[]{NesosNeighboringRequest.writeNesosNeighboringRequestToBuffer(new NesosNeighboringRequest(myId))}, NesosNeighboringRequestPort);
        }else{
            //Force a close that will trigger a disconnection attempt.
            info.id = null;
            info.close();
        }
    }

    /**
     * Handles a Nesos Neighboring Request.
     * @param msg
     */
    private void handleNesosNeighboringRequest(ByteBuffer[] msg, Connection info){
        NesosNeighboringRequest request = NesosNeighboringRequest.readNesosNeighboringRequestFromBuffer(msg);

        if(request.getPeer().getNesosUUID().equals(myId.getNesosUUID())){
            if(!nesos_view.containsKey(request.getPeer())){
                info.id = request.getPeer();
                // Add synchronously.
                addToNesosView(request.getPeer(), info);
            }else{
                //Create a new channel over the resolving mechanism.
                info.close(); //Close this channel.
                // The new channel is dropped and the request is repeated over the existing link.
                nesos_view.get(request.getPeer()).send(new ByteBuffer[]{NesosNeighboringRequest.writeNesosNeighboringRequestToBuffer(new NesosNeighboringRequest(myId))}, NesosNeighboringRequestPort);
            }
        }else{
            // A peer from another nesos is refused with a disconnect.
            info.send(new ByteBuffer[]{DisconnectRequest.writeDisconnectRequestToBuffer(new DisconnectRequest(myId.getNesosUUID(), request.getPeer().getNesosUUID(), true))}, DisconnectRequestPort);
        }
    }

    /*
     ***********************************************
     ***** NESOS UPDATE MESSAGE ******
     ***********************************************
     */

    /**
     * Handles a Nesos Update message.
     * @param msg
     * @param info
     */
    private void handleNesosUpdate(ByteBuffer[] msg, Connection info) {
        NesosUpdate update = NesosUpdate.readNesosUpdateFromBuffer(msg);
        NesosDivision elected = null;

        // Set rejection flag.
        boolean rejectNeighbor = false;

        // Keep the old nesos id.
        UUID myOldNesosID = myId.getNesosUUID();
        ArrayList<OvernesiaNodeID> myNewFiliation = null;

        UUID complementaryNesosID = null;
        ArrayList<OvernesiaNodeID> complementaryFiliation = null;

        if(update.isNesosNeighbor()){

            if(myId.getNesosUUID().equals(update.getSender().getNesosUUID())){
                return;
            }

            // A nesos-neighbor update is accepted only while a division is pending and only if the
            // sender comes from my current nesos. Otherwise the sender is rejected and
            // disconnected.
            rejectNeighbor = pendingDivisionRequests.size() == 0 || !update.getOldNesosID().equals(myId.getNesosUUID());

            if(!rejectNeighbor){

                //Select the first element.
                elected = pendingDivisionRequests.first();

                // Select my value based on the standpoint of my node.
                if(elected.getFiliationNesosA().contains(myId)){
                    myId.setNesosUUID(elected.getNesosA()); //Join partition A.
                    myNewFiliation = elected.getFiliationNesosA();
                    complementaryNesosID = elected.getNesosB();
                    complementaryFiliation = elected.getFiliationNesosB();
                }else if(elected.getFiliationNesosB().contains(myId)){
                    myId.setNesosUUID(elected.getNesosB()); //Join partition B.
                    myNewFiliation = elected.getFiliationNesosB();
                    complementaryNesosID = elected.getNesosA();
                    complementaryFiliation = elected.getFiliationNesosA();
                }else{
                    //I am no other received proposal.
                    rejectNeighbor = true;
                }

                if(!rejectNeighbor){
                    // Put the last false assertion, to check if this node is in fact in my division.
                    rejectNeighbor = !(myId.getNesosUUID().equals(update.getSender().getNesosUUID()) && myNewFiliation.contains(update.getSender()));
                }
            }

            // Resolve Rejection or acceptance.
            if(!rejectNeighbor){

                // Construct the set position.
                int mySetPosition = myNewFiliation.indexOf(myId);

                pendingDivisionRequests.clear(); //Clear the receiving set.

                // Send updates to old nesos view and external nodes.
                Iterator<OvernesiaNodeID> iterator = new ArrayList<OvernesiaNodeID>(nesos_view.keySet()).iterator();
                Connection link;
                OvernesiaNodeID id;

                ByteBuffer nesosUpdateMessageforNesosNeighbors = NesosUpdate.writeNesosUpdateToBuffer(new NesosUpdate(myId, myOldNesosID, true));
                ByteBuffer disconnectMessage = DisconnectRequest.writeDisconnectRequestToBuffer(new DisconnectRequest(myId.getNesosUUID(), myOldNesosID, true));

                while(iterator.hasNext()){
                    id = iterator.next();
                    link = nesos_view.get(id);

                    if(myNewFiliation.contains(id)){
                        // Avoid echoing a new division message in the nesos.
                        if(!id.equals(update.getSender())){
                            link.send(new ByteBuffer[]{nesosUpdateMessageforNesosNeighbors.duplicate()}, NesosUpdatePort);
                        }
                        //Update the nesos id of the neighbor.
                        id.setNesosUUID(myId.getNesosUUID());
                        continue;
                    }

                    id.setNesosUUID(complementaryNesosID);

                    if(mySetPosition == complementaryFiliation.indexOf(id)){
                        nesos_view.remove(id);

                        // Disconnect external neighbors while there is no room to put the node in external view.
                        while(external_view.size() >= external_neighbors){
                            OvernesiaNodeID toDrop = new ArrayList<OvernesiaNodeID>(external_view.keySet()).get(rand.nextInt(external_view.keySet().size()));
                            Connection linkToDrop = external_view.get(toDrop);
                            linkToDrop.send(new ByteBuffer[]{DisconnectRequest.writeDisconnectRequestToBuffer(new DisconnectRequest(myId.getNesosUUID(), myOldNesosID, false))}, DisconnectRequestPort);
                            removeFromExternalNeighbors(toDrop, linkToDrop, false);
                            linkToDrop.id = null;
                        }

                        // As there is room in external connections, add it as external friend.
                        addToExternalNeighbors(id, link);

                        // Set the peer reference on the link.
                        link.id = id;
                    }else{
                        link.send(new ByteBuffer[]{disconnectMessage.duplicate()}, DisconnectRequestPort);
                        removeFromNesosView(id, link, false);
                        link.id = null;
                    }
                }

                // Inform external friends that the starting of a new nesos.
                if(external_view.size() > 0){
                    ByteBuffer updateMessage = NesosUpdate.writeNesosUpdateToBuffer(new NesosUpdate(myId, myOldNesosID, false));
                    for(OvernesiaNodeID oid :  external_view.keySet()){
                        external_view.get(oid).send(new ByteBuffer[]{updateMessage.duplicate()}, NesosUpdatePort);
                    }
                }
            }else{
                //Reject this neighbor.
                info.send(new ByteBuffer[]{DisconnectRequest.writeDisconnectRequestToBuffer(new DisconnectRequest(myId.getNesosUUID(), myOldNesosID, true))}, DisconnectRequestPort);
                removeFromNesosView(update.getSender(), info, false);
                // Undo any nesos UUID that the partition step above set on myId.
                myId.setNesosUUID(myOldNesosID); //Rollback my nesos.
                info.id = null;
            }
        }else{

            // If it is an external neighbor then switch the heir to the nesos view.
            if(external_view.containsKey(update.getSender())){
                // Remove and add back same peer to renew the entry as recently renewed.
                // This is helpful whenever the remote peer updated it's id during the expansion of a division.
                if(update.getSender().getNesosUUID().equals(myId.getNesosUUID())){
                    nesos_view.put(update.getSender(), external_view.remove(update.getSender()));
                }else{
                    external_view.put(update.getSender(), external_view.remove(update.getSender()));
                }
                return;
            }

            // Only consider the update if the sender is a nesos neighbor and a division is pending.
            rejectNeighbor = !nesos_view.containsKey(update.getSender()) || pendingDivisionRequests.size() == 0;

            if(!rejectNeighbor){
                //Select the first element.
                elected = pendingDivisionRequests.first();

                // Select my value based on the standpoint of my node.
                if(elected.getFiliationNesosA().contains(myId)){
                    myId.setNesosUUID(elected.getNesosA()); //Join partition A.
                    myNewFiliation = elected.getFiliationNesosA();
                    complementaryNesosID = elected.getNesosB();
                    complementaryFiliation = elected.getFiliationNesosB();
                }else if(elected.getFiliationNesosB().contains(myId)){
                    myId.setNesosUUID(elected.getNesosB()); //Join partition B.
                    myNewFiliation = elected.getFiliationNesosB();
                    complementaryNesosID = elected.getNesosA();
                    complementaryFiliation = elected.getFiliationNesosA();
                }else{
                    //I am no other received proposal.
                    rejectNeighbor = true;
                }

                if(!rejectNeighbor){
                    // Put the last false assertion, to check if this node is in fact in the complementary division.
                    rejectNeighbor = !complementaryNesosID.equals(update.getSender().getNesosUUID());
                }

                if(!rejectNeighbor){

                    pendingDivisionRequests.clear(); //Clear the receiving set.

                    // Disconnect external neighbors while there is no room to put the node in external view.
                    while(external_view.size() >= external_neighbors){
                        OvernesiaNodeID toDrop = new ArrayList<OvernesiaNodeID>(external_view.keySet()).get(rand.nextInt(external_view.keySet().size()));
                        Connection linkToDrop = external_view.get(toDrop);
                        linkToDrop.send(new ByteBuffer[]{DisconnectRequest.writeDisconnectRequestToBuffer(new DisconnectRequest(myId.getNesosUUID(), myOldNesosID, false))}, DisconnectRequestPort);
                        removeFromExternalNeighbors(toDrop, linkToDrop, false);
                        linkToDrop.id = null;
                    }

                    // As there is room in external connections, add it as external friend.
                    addToExternalNeighbors(update.getSender(), nesos_view.remove(update.getSender()));
                    info.id = update.getSender(); //Reset connection information.

                    // Nesos Update.
                    Iterator<OvernesiaNodeID> iterator = new ArrayList<OvernesiaNodeID>(nesos_view.keySet()).iterator();
                    Connection link;
                    OvernesiaNodeID id;

                    ByteBuffer nesosUpdateMessageforNesosNeighbors = NesosUpdate.writeNesosUpdateToBuffer(new NesosUpdate(myId, myOldNesosID, true));
                    ByteBuffer disconnectMessage = DisconnectRequest.writeDisconnectRequestToBuffer(new DisconnectRequest(myId.getNesosUUID(), myOldNesosID, true));

                    while(iterator.hasNext()){
                        id = iterator.next();
                        link = nesos_view.get(id);

                        if(myNewFiliation.contains(id)){
                            // Avoid echoing a new division message in the nesos.
                            if(!id.equals(update.getSender())){
                                link.send(new ByteBuffer[]{nesosUpdateMessageforNesosNeighbors.duplicate()}, NesosUpdatePort);
                            }
                            //Update the nesos id of the neighbor.
                            id.setNesosUUID(myId.getNesosUUID());
                            continue;
                        }

                        id.setNesosUUID(complementaryNesosID);
                        link.send(new ByteBuffer[]{disconnectMessage.duplicate()}, DisconnectRequestPort);
                        removeFromNesosView(id, link, false);
                        link.id = null;
                    }

                    // Inform external friends that the starting of a new nesos.
                    ByteBuffer updateMessage = NesosUpdate.writeNesosUpdateToBuffer(new NesosUpdate(myId, myOldNesosID, false));
                    for(OvernesiaNodeID oid :  external_view.keySet()){
                        // The sender has the update already, so only the other external neighbors
                        // are informed.
                        if(!oid.equals(update.getSender())){
                            external_view.get(oid).send(new ByteBuffer[]{updateMessage.duplicate()}, NesosUpdatePort);
                        }
                    }

                }else{
                    //Reject this neighbor.
                    info.send(new ByteBuffer[]{DisconnectRequest.writeDisconnectRequestToBuffer(new DisconnectRequest(myId.getNesosUUID(), myOldNesosID, false))}, DisconnectRequestPort);
                    removeFromNesosView(update.getSender(), info, false);
                    myId.setNesosUUID(myOldNesosID); //Rollback my nesos.
                    info.id = null;
                }
            }
        }
    }


    /*
     ***********************************************
     ***** EXTERNAL NEIGHBORING HANDLERS ******
     ***********************************************
     */

    /**
     * Handles a External Neighboring Request.
     * @param msg
     * @param info
     */
    private void handleExternalNeighboringRequest(ByteBuffer[] msg, Connection info){

        // Read Request, Select the next-hop, and resquest the TCP channel establishment
        ExternalNeighboringRequest request = ExternalNeighboringRequest.readExternalNeighboringRequestFromBuffer(msg);

        Connection nextHop = null;

        // The request moves in three phases by TTL: it first walks external links while the
        // external TTL lasts, then is handled hop by hop while the internal TTL lasts, and at zero
        // it is either accepted or dropped.
        if(request.getExternalTTL()>0){

            // Decrease the TTL
            request.decreaseExternalTTL();

            // The sender of this request handled by us is just another external friend.
            nextHop = selectRandomNextHop((OvernesiaNodeID) info.id, request.getOriginalSender());
        }else if(request.getInternalTTL()>0){

            // Decrease the TTL
            request.decreaseInternalTTL();

            if(!myId.getNesosUUID().equals(request.getOriginalSender().getNesosUUID()) && !nesos_view.containsKey(request.getOriginalSender())){
                // Evaluates if we have external neighboring room for another neighbor, and if so add the source node as a external neighbor.
                if(external_view.size() < external_neighbors && !existsRemoteConnectionToNesos(request.getOriginalSender().getNesosUUID()) && !existsRemoteConnectionToNesoi(request.getKnownNesoi()) && !external_view.containsKey(request.getOriginalSender())){
                    //Add peer as external neighbor.
                    OvernesiaNodeID newExternalNeighbor = request.getOriginalSender();
                    openConnection(newExternalNeighbor.getSocketAddress(), newExternalNeighbor, (short) 6);
                }else if(external_view.size() < external_neighbors){
                    // Forward for a new external peer.
                    nextHop = selectRandomHop((OvernesiaNodeID) info.id, request.getOriginalSender(), request.getKnownNesoi());
                }else{
                    // I have no room in external view, forward to another neighbor different than info.id
                    nextHop = selectRandomHop((OvernesiaNodeID) info.id);
                }
            }
        }else{

            // Evaluates if we have external neighboring room for another neighbor, and if so add the source node as a external neighbor.
            if(!myId.getNesosUUID().equals(request.getOriginalSender().getNesosUUID()) &&
                    !nesos_view.containsKey(request.getOriginalSender()) &&
                    !external_view.containsKey(request.getOriginalSender()) &&
                    !existsRemoteConnectionToNesos(request.getOriginalSender().getNesosUUID()) &&
                    !existsRemoteConnectionToNesoi(request.getKnownNesoi()) &&
                    (external_view.size() < external_neighbors || request.isDisconnected()))
            {
            //Add peer as external neighbor.
            OvernesiaNodeID newExternalNeighbor = request.getOriginalSender();
            openConnection(newExternalNeighbor.getSocketAddress(), newExternalNeighbor, (short) 6);
            }

        }

        //Send Request through neighboring channel.
        if(nextHop != null){
            nextHop.send(new ByteBuffer[]{ExternalNeighboringRequest.writeExternalNeighboringRequestToBuffer(request)}, ExternalNeighboringRequestPort);
        }else{
            // Add well-knownpeer to my passive view.
            if(!operations.containsKey(request.getOriginalSender().getSocketAddress())){
                addToPassiveView(request.getOriginalSender());
            }
        }
    }

    /**
     * Handles the reception of an External Neighboring Request originated in a temporary TCP
     * Channel created for the purpose of performing a refresh operation if the view sizes.
     * @param msg
     * @param info
     */
    private void handleExternalNeighboringRequestTemp(ByteBuffer[] msg, Connection info) {

        // Read Request, Select the next-hop, and resquest the TCP channel establishment
        ExternalNeighboringRequest request = ExternalNeighboringRequest.readExternalNeighboringRequestFromBuffer(msg);

        Connection nextHop = null;

        if(request.getExternalTTL()>0){

            // Decrease the TTL
            request.decreaseExternalTTL();

            // The sender of this request handled by us is just another external friend.
            nextHop = selectRandomNextHop((OvernesiaNodeID) info.id, request.getOriginalSender());
        }else if(request.getInternalTTL()>0){

            // Decrease the TTL
            request.decreaseInternalTTL();

            if(!myId.getNesosUUID().equals(request.getOriginalSender().getNesosUUID()) && !nesos_view.containsKey(request.getOriginalSender())){
                // Evaluates if we have external neighboring room for another neighbor, and if so add the source node as a external neighbor.
                if(external_view.size() < external_neighbors && !existsRemoteConnectionToNesos(request.getOriginalSender().getNesosUUID()) && !existsRemoteConnectionToNesoi(request.getKnownNesoi()) && !external_view.containsKey(request.getOriginalSender())){
                    //Add peer as external neighbor.
                    info.id = request.getOriginalSender();
                    // The temporary channel itself becomes the external link. Returning skips the
                    // close at the end.
                    executeReplyToExternalNeighboringRequest(request.getOriginalSender(), info);
                    return;
                }else if(external_view.size() < external_neighbors){
                    // Forward for a new external peer.
                    nextHop = selectRandomHop(request.getOriginalSender(), request.getOriginalSender(), request.getKnownNesoi());
                }else{
                    // I have no room in external view, forward to another neighbor different than info.id
                    nextHop = selectRandomHop((OvernesiaNodeID) info.id);
                }
            }
        }else{

            // Evaluates if we have external neighboring room for another neighbor, and if so add the source node as a external neighbor.
            if(!myId.getNesosUUID().equals(request.getOriginalSender().getNesosUUID()) &&
                    !nesos_view.containsKey(request.getOriginalSender()) &&
                    !external_view.containsKey(request.getOriginalSender()) &&
                    !existsRemoteConnectionToNesos(request.getOriginalSender().getNesosUUID()) &&
                    !existsRemoteConnectionToNesoi(request.getKnownNesoi()) &&
                    (external_view.size() < external_neighbors || request.isDisconnected()) )
            {
            //Add peer as external neighbor.
            info.id = request.getOriginalSender();
            executeReplyToExternalNeighboringRequest(request.getOriginalSender(), info);
            return;
            }

        }

        // Send Request through neighboring channel.
        if(nextHop != null){
            nextHop.send(new ByteBuffer[]{ExternalNeighboringRequest.writeExternalNeighboringRequestToBuffer(request)}, ExternalNeighboringRequestPort);
        }else{
            // Add well-knownpeer to my passive view.
            if(!operations.containsKey(request.getOriginalSender().getSocketAddress())){
                addToPassiveView(request.getOriginalSender());
            }
        }

        // Close the source connection as this channel was just created for this sake.
        info.close();
    }

    /**
     * Handles the reception of a new external connection.
     * @param originalSender
     * @param info
     */
    private void executeReplyToExternalNeighboringRequest(OvernesiaNodeID originalSender, Connection info){

        if(external_view.containsKey(originalSender)){
            info.close();
            return;
        }


        // This evicts random external neighbors, each with a disconnect, until there is room for
        // one more.
        while(external_view.size() >= external_neighbors){
            OvernesiaNodeID toDrop = new ArrayList<OvernesiaNodeID>(external_view.keySet()).get(rand.nextInt(external_view.keySet().size()));
            disconnectAndRemoveFromExternalNeighbors(toDrop, external_view.get(toDrop));
        }

        // The add fails for this node's own id or for a nesos neighbor. Such an originator is kept
        // only as a passive entry.
        if(addToExternalNeighbors(originalSender, info)){
            // Reply to the original sender as they are implicitly added to my external view.
            info.id = originalSender;
            info.send(new ByteBuffer[]{ExternalNeighboringReply.writeExternalNeighboringReplyToBuffer(new ExternalNeighboringReply(myId, originalSender.getNesosUUID()))}, ExternalNeighboringReplyPort);
        }else{
            // Invalid source node reference, keep in passive view and close the channel.
            addToPassiveView(originalSender);
            info.id = null;
            info.close();
        }
    }

    /**
     * Handles an incoming external neighboring reply and decides
     * if the external neighboring was successfully established.
     * @param msg
     * @param info
     */
    private void handleExternalNeighboringReply(ByteBuffer[] msg, Connection info){
        ExternalNeighboringReply reply = ExternalNeighboringReply.readExternalNeighboringReplyFromBuffer(msg);

        // A reply from a peer that is already external means the views disagree. The new channel
        // and the existing entry are both closed.
        if(external_view.containsKey(reply.getSender())){
            info.close();
            removeFromExternalNeighbors(reply.getSender(), external_view.get(reply.getSender()), true);
            System.err.println("Exception: Received External Neighboring Reply from a node already in external view: " + reply.getSender() + ": Trying to enforce consistency.");
            return;// This may happen because of inconsistencies. Let's try to clean it!!!
        }

        // The add is attempted only when there is room, because of the && short-circuit.
        if(external_view.size() < external_neighbors && addToExternalNeighbors(reply.getSender(), info)){
            //Add to external view the sender of the neighboring reply.
            info.id = reply.getSender();

            // The replier reported a different nesos for this node, so it is sent the current one.
            if(!myId.getNesosUUID().equals(reply.getRemoteNesosID())){
                // Send nesos update.
                info.send(new ByteBuffer[]{NesosUpdate.writeNesosUpdateToBuffer(new NesosUpdate(myId, reply.getRemoteNesosID(), false))}, NesosUpdatePort);
            }
        }else{
            // Send Disconnect Requests
            info.send(new ByteBuffer[]{DisconnectRequest.writeDisconnectRequestToBuffer(new DisconnectRequest(myId.getNesosUUID(), myId.getNesosUUID(), false))}, DisconnectRequestPort);
            addToPassiveView(reply.getSender());
        }
    }


    /*
     ***********************************************
     ****** NESOS DIVISION HANDLER ****
     ***********************************************
     */

    /**
     * Handles the reception of a Nesos Division Request and calls for
     * a division timer if no such timer exists.
     * @param msg
     * @param info
     */
    private void handleNesosDivision(ByteBuffer[] msg, Connection info){
        NesosDivision proposal = NesosDivision.readNesosDivisionFromBuffer(msg);
        // Proposals from other nesoi are ignored. Only the first proposal of a round schedules the
        // decision timer; later ones just join the set.
        if(proposal.getSender().getNesosUUID().equals(myId.getNesosUUID())){

            if(pendingDivisionRequests.size() == 0){
                net.schedule(new Runnable() { public void run() { nesosDivisionTimerHandler(); } }, timeout/2 + rand.nextInt((int)(timeout/2)));
            }

            pendingDivisionRequests.add(proposal);
        }
    }


    /*
     ***********************************************
     ***    ANTI-ENTROPY AND GOSSIP HANDLERS     ***
     ***********************************************
     */

    /**
     * Handles the reception of a Nesos gossip message.
     * @param msg
     */
    private void handleNesosGossip(ByteBuffer[] msg, Connection info){

        // Read the Message content.
        NesosGossip gossip = NesosGossip.readNesosGossipFromBuffer(msg);

        // Test if the sender of the originator is my nesos id.
        if(!myId.getNesosUUID().equals(gossip.getOriginator().getNesosUUID())){
            return;
        }

        // The new filiation to send.
        ArrayList<OvernesiaNodeID> updatedFiliation = gossip.getFiliation();

        // Check if there is some orphan id in my view.
        for(OvernesiaNodeID id : updatedFiliation){
            // Members the sender knows but this node does not are contacted through operation 5
            // (nesos neighboring).
            if(!nesos_view.containsKey(id)){
                //Open a connection to this orphan peer.
                openConnection(id.getSocketAddress(), id, (short) 5);
            }
        }

        // Check if there is some id in my view not considered to be filial, and send gossip reply.
        boolean detectedInconsistency = false;

        // Update the inconsistency boolean.
        for(OvernesiaNodeID id : nesos_view.keySet()){
            // Members this node knows but the sender did not list mark the sender's view as stale.
            if(!id.equals(gossip.getOriginator()) && !updatedFiliation.contains(id)){
                updatedFiliation.add(id);
                detectedInconsistency = true;
            }
        }

        // Send Updated View Reply.
        if(detectedInconsistency){
            // The reply lists this node and drops the original sender, so the receiver never finds
            // itself in the list.
            updatedFiliation.add(myId);
            updatedFiliation.remove(gossip.getOriginator());
            info.send(new ByteBuffer[]{NesosGossip.writeNesosGossipToBuffer(new NesosGossip(myId, updatedFiliation, external_view.keySet()))}, NesosGossipPort);
        }

        // Remove / Add from external neighbors cache. When adding to externals eliminate previous entry.
        if(lastReceivedNesosGossip != null){
            // Disconnect from some outdated nesoi.
            for(OvernesiaNodeID id : new ArrayList<OvernesiaNodeID>(external_view.keySet())){

                // If the id is in the external view and some other node is relaying it, then disconnect.
                if(lastReceivedNesosGossip.contains(id.getNesosUUID()) && gossip.getExternalNesoi().contains(id.getNesosUUID()) && external_view.size() > 1){
                        Connection link = external_view.get(id);
                        link.send(new ByteBuffer[]{ExternalNeighboringRequest.writeExternalNeighboringRequestToBuffer(new ExternalNeighboringRequest(myId, external_view.keySet(), false, join_ttl, (short)(ns/2)))}, ExternalNeighboringRequestPort);
                        link.send(new ByteBuffer[]{DisconnectRequest.writeDisconnectRequestToBuffer(new DisconnectRequest(myId.getNesosUUID(), myId.getNesosUUID(), false))}, DisconnectRequestPort);
                        link.id = null;
                        external_view.remove(id);
                        addToPassiveView(id);
                }
            }
        }

        // The first gossip received only records the list, so a link is dropped only after two
        // gossips in a row report the same nesos.
        lastReceivedNesosGossip = gossip.getExternalNesoi();
    }

    /**
     * Handles an external gossip request.
     * @param msg
     */
    private void handleExternalGossipRequest(ByteBuffer[] msg){
        // Read the Message content.
        ExternalGossip gossip = ExternalGossip.readExternalGossipFromBuffer(msg);

        // Clean Buffers.
        ArrayList<OvernesiaNodeID> toSend = new ArrayList<OvernesiaNodeID>(shuffle_sample_size);

        // First merge your nesos neighbors identities.
        ArrayList<OvernesiaNodeID> workingSet = new ArrayList<OvernesiaNodeID>(nesos_view.keySet());
        // Same split as the request side: at most shuffle_sample_size/2 nesos neighbors, then
        // passive entries. The originator is left out so it is not sent its own id.
        while(toSend.size() < shuffle_sample_size/2 && workingSet.size() > 0){
            toSend.add(workingSet.remove(rand.nextInt(workingSet.size())));
        }

        // Now merge from passive view.
        workingSet.clear();
        workingSet.addAll(passive_view);
        workingSet.remove(gossip.getOriginator()); //We should not give the sender info about itself.
        while(toSend.size() < shuffle_sample_size && workingSet.size() > 0){
            toSend.add(workingSet.remove(rand.nextInt(workingSet.size())));
        }

        // Send the reply to the originator.
        net.udpSend(new ByteBuffer[]{ExternalGossip.writeExternalGossipToBuffer(new ExternalGossip(myId, toSend))}, ExternalGossipReplyPort, gossip.getOriginator().getSocketAddress());

        // Integrate the response into the local view.
        updatePassiveView(toSend, gossip.getSample(), gossip.getOriginator());
    }

    /**
     * Handles a received external gossip reply.
     * @param msg
     */
    private void handleExternalGossipReply(ByteBuffer[] msg){
        // Read the Message content.
        ExternalGossip gossip = ExternalGossip.readExternalGossipFromBuffer(msg);

        // Only a reply from the outstanding destination is merged with the sent sample. Any other
        // reply is merged as a plain sample.
        if(lastExternalGossipDest != null && lastExternalGossipDest.equals(gossip.getOriginator())){
            // Update the local view, and clean out the tracer objects.
            updatePassiveView(lastExternalGossipSample, gossip.getSample(), lastExternalGossipDest);
            lastExternalGossipDest = null;
            lastExternalGossipSample.clear();
        }else{
            updatePassiveView(gossip.getSample(), gossip.getOriginator());
        }
    }


    /*
     ***********************************************
     **** REORGANIZATION HANDLERS ...
     ***********************************************
     */

    /**
     * Handles the reception of a reallocate request.
     * @param msg
     */
    private void handleReallocateRequest(ByteBuffer[] msg, Connection info) {
        ReallocateRequest request = ReallocateRequest.readReallocateRequestFromBuffer(msg);
        request.decreaseTTL();

        // Strict limit: a request arriving over the overlay is taken only while this nesos is
        // below ns, by a node in a different nesos that is not already a neighbor.
        if(myId.getNesosUUID() != null && !myId.getNesosUUID().equals(request.getOriginalSender().getNesosUUID()) && !nesos_view.containsKey(request.getOriginalSender()) && nesosSize() < ns){
            //Process this request.
            OvernesiaNodeID peer = request.getOriginalSender();
            // If the request arrived on a channel already bound to the originator, the reply
            // reuses it.
            if(peer.equals(info.id)){
                // Reply over the existing channel.
                executeReplyToReallocateRequest(peer, info);
            }else{
                // Open connection and force the reallocation reply.
                openConnection(peer.getSocketAddress(), peer, (short) 8);
            }
        }else if(request.getTTL()>0){
            // Forward this request.
            Connection link = selectRandomHop((OvernesiaNodeID) info.id, request.getOriginalSender(), request.getKnownNesoi());
            request.addNesosToKnownNesoiSet(myId.getNesosUUID());
            if(link != null){
                link.send(new ByteBuffer[]{ReallocateRequest.writeReallocateRequestToBuffer(request)}, ReallocateRequestPort);
            }
        }
    }

    /**
     * Handles the reception of a reallocate reply.
     * @param msg
     */
    private void handleReallocateReply(ByteBuffer[] msg, Connection info){
        ReallocateReply reply = ReallocateReply.readReallocateReplyFromBuffer(msg);

        // The reply is taken only if this nesos is still below ns_min; otherwise the node refuses
        // and disconnects.
        if(nesosSize() < ns_min){
            // The disconnect message is built only when old neighbors exist, and it is used only
            // in that case below.
            ByteBuffer disconnect = (nesos_view.size() > 0 ? DisconnectRequest.writeDisconnectRequestToBuffer(new DisconnectRequest(reply.getSender().getNesosUUID(), myId.getNesosUUID(), true)) : null);
            info.id = reply.getSender(); //Convert rebalance neighbor in nesos neighbor.
            UUID myPreviousNesos = myId.getNesosUUID();
            // myId changes before the NesosUpdate is encoded, so the update carries the new nesos
            // and names the previous one as old.
            myId.setNesosUUID(reply.getSender().getNesosUUID()); //Join new nesos!
            ByteBuffer nesosUpdate = NesosUpdate.writeNesosUpdateToBuffer(new NesosUpdate(myId, myPreviousNesos, false));

            if(nesos_view.size() > 0){
                ArrayList<OvernesiaNodeID> oldNesos = new ArrayList<OvernesiaNodeID>(nesos_view.keySet());
                for(OvernesiaNodeID id : oldNesos){
                    Connection link = nesos_view.get(id);
                    link.send(new ByteBuffer[]{disconnect.duplicate()}, DisconnectRequestPort);
                    removeFromNesosView(id, link, false);
                    link.id = null; //Delete reference to dissociated peer.
                }
            }

            //Add synchronously this node to my nesos view.
            addToNesosView(reply.getSender(), info);

            // Open Links.
            for(OvernesiaNodeID ngh : reply.getFiliation()){
                // Members already linked as external neighbors are promoted on their existing
                // connection instead of getting a second one.
                if(!external_view.containsKey(ngh)){
                    openConnection(ngh.getSocketAddress(), ngh, (short) 5);
                }else{
                    nesos_view.put(ngh, external_view.remove(ngh));
                    nesos_view.get(ngh).send(new ByteBuffer[]{nesosUpdate.duplicate()}, NesosUpdatePort);
                }
            }

            // Inform External Neighbors of the new nesos.
            if(external_view.size() > 0){
                for(Connection extNeigh : external_view.values()){
                    extNeigh.send(new ByteBuffer[]{nesosUpdate.duplicate()}, NesosUpdatePort);
                }
            }

        }else{
            // Disconnect if the request was new or just a rollback.
            info.send(new ByteBuffer[]{DisconnectRequest.writeDisconnectRequestToBuffer(new DisconnectRequest(reply.getSender().getNesosUUID(), myId.getNesosUUID(), true))}, DisconnectRequestPort);

            if(external_view.containsKey(reply.getSender())){
                removeFromExternalNeighbors(reply.getSender(), info, false);
            }
        }
    }

    /**
     * Handles the reception of a reallocate request from a temporary channel.
     * @param msg
     */
    private void handleReallocateRequestTemp(ByteBuffer[] msg, Connection info) {
        ReallocateRequest request = ReallocateRequest.readReallocateRequestFromBuffer(msg);
        request.decreaseTTL();

        // Requests arriving over a temporary channel are taken up to ns_max, unlike the ns limit
        // used on the overlay path.
        if(myId.getNesosUUID() != null && !myId.getNesosUUID().equals(request.getOriginalSender().getNesosUUID()) && !nesos_view.containsKey(request.getOriginalSender()) && nesosSize() < ns_max){
            // Reply to this node if it is able to initiate the rebalance process.
            executeReplyToReallocateRequest(request.getOriginalSender(), info);
            return;
        }else if(request.getTTL()>0){
            // Forward this request.
            Connection link = selectRandomHop((OvernesiaNodeID) info.id, request.getOriginalSender(), request.getKnownNesoi());
            request.addNesosToKnownNesoiSet(myId.getNesosUUID());
            if(link != null){
                link.send(new ByteBuffer[]{ReallocateRequest.writeReallocateRequestToBuffer(request)}, ReallocateRequestPort);
            }

        }
        // The channel was opened only for this request, so it is closed unless the reply branch
        // returned above.
        info.close(); //Close the established TCP Channel.
    }

    /**
     * Helper method to ensure correct execution of reply by a rebalancer to the originating node.
     * @param peer
     * @param info
     */
    protected void executeReplyToReallocateRequest(OvernesiaNodeID peer, Connection info) {
        // The peer takes this nesos's UUID. The filiation is sent before the peer is added, so the
        // peer is not listed to itself.
        peer.setNesosUUID(myId.getNesosUUID());
        info.id = peer;
        info.send(new ByteBuffer[]{ReallocateReply.writeReallocateReplyToBuffer(new ReallocateReply(myId, nesos_view.keySet()))}, ReallocateReplyPort);
        addToNesosView(peer, info);
    }


    /*
     ***********************************************
     **** DISCONNECT HANDLER ....
     ***********************************************
     */

    /**
     * Handles disconnect requests sent by another node.
     * @param msg
     * @param info
     */
    private void handleDisconnectRequest(ByteBuffer[] msg, Connection info) {
        // A channel with no bound peer carries no view entry, so it is just closed.
        if(info.id == null){
            info.close();
            return;
        }

        OvernesiaNodeID peer = (OvernesiaNodeID) info.id;

        if(nesos_view.containsKey(peer)){
            nesos_view.remove(peer).close();
        }

        if(external_view.containsKey(peer)){
            external_view.remove(peer).close();
        }

        // The peer is added to the passive view only after leaving both views, because
        // addToPassiveView refuses ids that are still in a view.
        addToPassiveView(peer);
    }

    /*
     ***********************************************
     ***** AUXILIARY METHODS ******
     ***********************************************
     */

    /**
     * Auxiliary Method that performs the insertion of the new peer in the nesos view.
     *
     * NOTE: This method is not synchronized, for the caller of it should be.
     *
     * @param peer
     * @param info
     * @return
     */
    private boolean addToNesosView(OvernesiaNodeID peer, Connection info){

        // A null argument ends the process with exit code 9.
        if(info == null){
            try {
                throw new Exception("Trying to insert a null value in the connection of a nesos neighbor.");
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(9);
            }
        }

        if(peer == null){
            try {
                throw new Exception("Trying to insert a null value in the peer of a nesos neighbor.");
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(9);
            }
        }

        if(myId.equals(peer)){
            return false;
        }

        // This removes the peer from the other views, keeping the three views disjoint.
        if(passive_view.contains(peer)){
            passive_view.remove(peer);
        }

        if(external_view.containsKey(peer)){
            external_view.remove(peer);
        }

        if(!nesos_view.containsKey(peer)){
            nesos_view.put(peer, info);
        }else{
            // Remove first, then put on the ending.
            nesos_view.remove(peer);
            nesos_view.put(peer, info);
            info.id = peer; //Update the peer reference on the connection.
        }

        return true;
    }

    /**
     * Inserts a peer in the external view, remove it from passive view if needed,
     * and puts it as the youngest element of the external view. The eldest element is
     * always at the head of the external view queue.
     *
     * NOTE: Assumes that the external view is not full.
     *
     * @param peer
     * @param info
     * @return
     */
    private boolean addToExternalNeighbors(OvernesiaNodeID peer, Connection info){

        if(info == null){
            try {
                throw new Exception("Trying to insert a null value in the connection of an external neighbor.");
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(9);
            }
        }

        if(peer == null){
            try {
                throw new Exception("Trying to insert a null value in the peer of an external neighbor.");
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(9);
            }
        }

        // Self and nesos neighbors are never external. An existing entry is refreshed but reported
        // as false, so the caller rejects the new link.
        if(myId.equals(peer) || nesos_view.containsKey(peer)){
            return false;
        }

        if(passive_view.contains(peer)){
            passive_view.remove(peer);
        }

        if(!external_view.containsKey(peer)){
            external_view.put(peer, info);
        }else{
            // Remove first, then put on the ending.
            external_view.put(peer, external_view.remove(peer));
            // Return false so that we can reject this edge from being created.
            return false;
        }

        return true;
    }

    /**
     * Inserts an ID in the Passive View, without overflow.
     *
     * @param id
     * @return
     */
    private boolean addToPassiveView(OvernesiaNodeID id){
        if(id == null){
            try {
                throw new Exception("Trying to insert a null value in the peer of a passive neighbor.");
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(9);
            }
        }
        if(myId.equals(id) || nesos_view.containsKey(id) || external_view.containsKey(id) || passive_view.contains(id)){
            return false;
        }
        // When full (30 by default), a random entry is evicted to make room.
        if(passive_view.size() == passive_view_size){
            passive_view.remove(rand.nextInt(passive_view_size));
        }
        passive_view.add(id);
        return true;
    }

    /**
     * Removes a nesos neighbor, adding it to the passive view if its
     * connection is still active.
     * @param peer
     * @param info
     * @param toClose
     */
    private boolean removeFromNesosView(OvernesiaNodeID peer, Connection info, boolean toClose){
        if(nesos_view.containsKey(peer)){
            nesos_view.remove(peer);
            // Only peers whose connection is still active are kept as passive candidates.
            if(info.isActive()){
                addToPassiveView(peer);
            }
            if(toClose){
                info.close();
            }
            return true;
        }
        return false;
    }

    /**
     * Disconnect a node from an external node, sending
     * a disconnect message.
     * @param peer
     * @param info
     */
    private boolean disconnectAndRemoveFromExternalNeighbors(OvernesiaNodeID peer, Connection info){
        if(external_view.containsKey(peer)){
            external_view.remove(peer);
            info.send(new ByteBuffer[]{DisconnectRequest.writeDisconnectRequestToBuffer(new DisconnectRequest(myId.getNesosUUID(), myId.getNesosUUID(), false))}, DisconnectRequestPort);
            // Unbinding the connection keeps a later close() from touching the views for this
            // peer.
            info.id = null;
            addToPassiveView(peer);
            return true;
        }
        return false;
    }


    /**
     * Auxiliary Method that disconnects two nodes peering in an external relationship.
     * @param peer
     * @param toClose
     * @return
     */
    private boolean removeFromExternalNeighbors(OvernesiaNodeID peer, Connection info, boolean toClose){
        if(external_view.containsKey(peer)){
            external_view.remove(peer);
            info.id = null;
            if(info.isActive()){
                addToPassiveView(peer);
            }
            if(toClose){
                info.close();
            }
            return true;
        }
        return false;
    }

    /**
     * Checks if an id is in our passive view and makes the removal.
     *
     * @param id
     * @return
     */
    private boolean removeFromPassiveView(OvernesiaNodeID id){
        if(passive_view.contains(id)){
            passive_view.remove(id);
            return true;
        }
        return false;
    }

    /**
     * Checks if this node is kept in the passive view and removes it.
     *
     * @param addr
     * @return
     */
    private boolean removeFromPassiveView(InetSocketAddress addr){
        OvernesiaNodeID toRemove = null;
        Iterator<OvernesiaNodeID> i = passive_view.iterator();
        while(toRemove == null && i.hasNext()){
            OvernesiaNodeID c = i.next();
            if(c.getSocketAddress().equals(addr)){
                toRemove = c;
            }
        }
        if(toRemove != null){
            return removeFromPassiveView(toRemove);
        }
        return false;
    }

    /**
     * Updates the passive view with the sample received for a peer.
     * This method avoids a repetitive sample elements from destroying
     * the passive view representation.
     *
     * @param peerSample
     * @param peer
     */
    private void updatePassiveView(ArrayList<OvernesiaNodeID> peerSample, OvernesiaNodeID peer){
        // The sender's own id is offered as a passive entry too. The caller's list is changed in
        // place.
        peerSample.add(peer); //Update the received sample.

        ArrayList<OvernesiaNodeID> workingSet = new ArrayList<OvernesiaNodeID>(peerSample);

        // Now lets refresh the sample identities.
        for(OvernesiaNodeID id : workingSet){
            if(myId.equals(id) || nesos_view.containsKey(id) || external_view.containsKey(id) || passive_view.contains(id)){
                peerSample.remove(id);
            }
        }

        // Put the remainder in the passive view.
        for(OvernesiaNodeID id : peerSample){
            if(passive_view.size() == passive_view_size){
                passive_view.remove(rand.nextInt(passive_view_size));
            }
            passive_view.add(id);
        }
    }

    /**
     * Updates the passive view with the sample received for a peer.
     * This method avoids a repetitive sample elements from destroying
     * the passive view representation. Moreover the filtering of the
     * received peer sample is also taken into account in the mySample
     * reference, that was selected to be send to the peer owning the peerSample.
     *
     * @param mySample
     * @param peerSample
     * @param peer
     */
    private void updatePassiveView(ArrayList<OvernesiaNodeID> mySample, ArrayList<OvernesiaNodeID> peerSample, OvernesiaNodeID peer){
        peerSample.add(peer); //Update the received sample.

        ArrayList<OvernesiaNodeID> workingSet = new ArrayList<OvernesiaNodeID>(peerSample);

        // Now lets refresh the sample identities.
        // First remove identities of neighbors and of the originals in the two samples.
        for(OvernesiaNodeID id : workingSet){
            // An id present in both samples is dropped from both: it is not new here, and it must
            // not be evicted as though it had been handed over.
            if(myId.equals(id) || nesos_view.containsKey(id) || external_view.containsKey(id) || passive_view.contains(id)){
                peerSample.remove(id);
            }

            if(mySample.contains(id)){
                peerSample.remove(id);
                mySample.remove(id);
            }
        }

        // Remove from mySample all elements not in the passive view.
        workingSet.clear();
        workingSet.addAll(mySample);
        // Only entries still in the passive view can be evicted, so the sent sample is cut down to
        // those.
        for(OvernesiaNodeID id : workingSet){
            if(!passive_view.contains(id)){
                mySample.remove(id);
            }
        }


        // Put the remainder in the passive view, evicting preferably elements of the sent sample.
        for(OvernesiaNodeID id : peerSample){
            // When full, this evicts entries the peer has just received first, and random ones
            // only after those run out.
            if(passive_view.size() == passive_view_size){
                if(mySample.size() > 0){
                    passive_view.remove(mySample.remove(rand.nextInt(mySample.size())));
                }else{
                    passive_view.remove(rand.nextInt(passive_view_size));
                }
            }
            passive_view.add(id);
        }
    }

    /**
     * Selects randomly the next-hop connection from nesos view and
     * external view to perform a JOIN or reorganization procedure.
     *
     *
     * @return the nexthop connection.
     */
    private Connection selectRandomNextHop(){
        OvernesiaNodeID[] list = null;

        // External links are preferred; nesos neighbors are used only when there are none.
        if(external_view.size() > 0){
            list = external_view.keySet().toArray(new OvernesiaNodeID[external_view.keySet().size()]);
            return external_view.get(list[rand.nextInt(list.length)]);
        }

        if(nesos_view.size() > 0){
            list = nesos_view.keySet().toArray(new OvernesiaNodeID[nesos_view.keySet().size()]);
            return nesos_view.get(list[rand.nextInt(list.length)]);
        }

        return null;
    }

    /**
     * Selects randomly the next-hop connection from nesos view and
     * external view to perform a forwarded JOIN or reorganization procedure.
     *
     * @param exception
     * @param visitedNesoi
     * @return the nexthop connection
     */
    private Connection selectRandomNextHop(OvernesiaNodeID exception, Collection<UUID> visitedNesoi){

        Connection toReturn = null;

        if(external_view.size() > 0){

            //Remove the original Node, and the one that forwarded it to me.
            ArrayList<OvernesiaNodeID> temp = new ArrayList<OvernesiaNodeID>(external_view.keySet());

            if(exception != null){
                temp.remove(exception);
            }

            //Let's remove the already visited nodes that this forwarded message knows about avoiding looping over previous nodes.
            for(int i=0; i<temp.size(); i++){
                if(visitedNesoi.contains(temp.get(i).getNesosUUID())){
                    temp.remove(i);
                    i--;
                }
            }


            if(temp.size() > 0){
                toReturn = external_view.get(temp.get(rand.nextInt(temp.size())));
            }
        }

        //If i have nesos view, and still didn't find nexthop
        if(toReturn == null && nesos_view.keySet().size() > 0){

            //Remove the original sender, and the one that forwarded it to me.
            ArrayList<OvernesiaNodeID> temp = new ArrayList<OvernesiaNodeID>(nesos_view.keySet());

            if(exception != null){
                temp.remove(exception);
            }

            // Visited nesoi are not filtered among nesos neighbors.

            if(temp.size() > 0){
                toReturn = nesos_view.get(temp.get(rand.nextInt(temp.size())));
            }
        }

        return toReturn;
    }

    /**
     * Selects a random hop that is not the origin of a request.
     * @param previousHop
     * @param originalSender
     * @return
     */
    private Connection selectRandomNextHop(OvernesiaNodeID previousHop, OvernesiaNodeID originalSender) {
        ArrayList<OvernesiaNodeID> candidates = new ArrayList<OvernesiaNodeID>();

        for(OvernesiaNodeID id : external_view.keySet()){
            // Avoid reaching a same node multiple times from different connections.
            if(!id.getNesosUUID().equals(originalSender.getNesosUUID()) && !id.equals(previousHop) && !id.equals(originalSender)){
                candidates.add(id);
            }
        }

        if(candidates.size() > 0){
            return external_view.get(candidates.get(rand.nextInt(candidates.size())));
        }

        // The list is empty here, because a non-empty list returned above.
        for(OvernesiaNodeID id : nesos_view.keySet()){
            // Avoid reaching a same node multiple times from different connections.
            if(!id.equals(originalSender) && !id.equals(previousHop)){
                candidates.add(id);
            }
        }

        if(candidates.size() > 0){
            return nesos_view.get(candidates.get(rand.nextInt(candidates.size())));
        }

        return null;
    }

    /**
     * Selects a random external neighbor that is not the previous hop.
     * @param previousHop
     * @return
     */
    private Connection selectRandomHop(OvernesiaNodeID previousHop){
        ArrayList<OvernesiaNodeID> candidates = new ArrayList<OvernesiaNodeID>();

        for(OvernesiaNodeID id : external_view.keySet()){
            // Avoid reaching a same node multiple times from different connections.
            if(!id.equals(previousHop)){
                candidates.add(id);
            }
        }

        if(candidates.size() > 0){
            return external_view.get(candidates.get(rand.nextInt(candidates.size())));
        }

        return null;
    }

    /**
     * Selects a random nexthop not in the exceptionList and not the previousHop and not originalSender.
     * @param previousHop
     * @param originalSender
     * @param exceptionNesoi
     * @return
     */
    private Connection selectRandomHop(OvernesiaNodeID previousHop, OvernesiaNodeID originalSender, ArrayList<UUID> exceptionNesoi){
        ArrayList<OvernesiaNodeID> candidates = new ArrayList<OvernesiaNodeID>();

        for(OvernesiaNodeID id : external_view.keySet()){
            // Avoid reaching a same node multiple times from different connections.
            if(!id.getNesosUUID().equals(originalSender.getNesosUUID()) && !id.equals(previousHop) && !id.equals(originalSender) && !exceptionNesoi.contains(id.getNesosUUID())){
                candidates.add(id);
            }
        }

        if(candidates.size() > 0){
            return external_view.get(candidates.get(rand.nextInt(candidates.size())));
        }

        // The list is empty here, because a non-empty list returned above.
        for(OvernesiaNodeID id : nesos_view.keySet()){
            // Avoid reaching a same node multiple times from different connections.
            if(!id.equals(originalSender) && !id.equals(previousHop)){
                candidates.add(id);
            }
        }

        if(candidates.size() > 0){
            return nesos_view.get(candidates.get(rand.nextInt(candidates.size())));
        }

        return null;
    }




    /**
     * Checks if any external connection to a known nesos already exists.
     * @param knownNesoi
     * @return
     */
    private boolean existsRemoteConnectionToNesoi(ArrayList<UUID> knownNesoi) {
        boolean found = false;
        ArrayList<OvernesiaNodeID> external_list = new ArrayList<OvernesiaNodeID>(external_view.keySet());

        for(int i=0; !found && i<knownNesoi.size(); i++){
            for(int j=0; !found && j<external_list.size(); j++){
                found = knownNesoi.get(i).equals(external_list.get(j).getNesosUUID());
            }
        }
        return found;
    }

    /**
     * Checks if any external connection to a nesos already exists.
     * @param nesosUUID
     * @return
     */
    private boolean existsRemoteConnectionToNesos(UUID nesosUUID){
        boolean found = false;
        ArrayList<OvernesiaNodeID> external_list = new ArrayList<OvernesiaNodeID>(external_view.keySet());
        for(int j=0; !found && j<external_list.size(); j++){
            found = nesosUUID.equals(external_list.get(j).getNesosUUID());
        }
        return found;
    }

    /**
     * Checks if this node is the coordinator of it's nesos (based on some nesos identifiers).
     * @return
     */
    private boolean isNesosCoordinator() {
        boolean found = false;
        Iterator<OvernesiaNodeID> iterator = nesos_view.keySet().iterator();
        while(!found && iterator.hasNext()){
            // The coordinator is the member with the lowest UUID: no neighbor's getUUID() compares
            // lower than ours.
            found = iterator.next().getUUID().compareTo(myId.getUUID()) < 0;
        }
        return !found;
    }

    /**
     * Calculates my nesos size: the nesos view size plus myself.
     *
     * @return
     */
    private int nesosSize(){
        // This counts this node too: 10 neighbors give 11, which equals ns.
        return nesos_view.size() + 1;
    }


    /*
     *************************************************
     ********* IMPLEMENTAÇÃO DE CALLBACKS ... ********
     *************************************************
     */

    @Override
    public synchronized void failed(InetSocketAddress info) {
        System.err.println("Exception: Failed opening a connection to " + info);
        if(operations.containsKey(info)){
            System.err.println("Operation failed: " + operations.remove(info));
        }
    }

    /**
     * Just remove the entry and close the TCP Connection.
     * The whole procedure is asynchronous so the close is not done here,
     * only in the controller.
     */
    @Override
    public synchronized void close(Connection info) {
        // A null connection only touches the UDP channel state; the views are left unchanged.
        if(info == null){
            if(!net.isUDPActive()){
                net.deactivateUDP();
            }
            return;
        }

        // A pending operation here means the channel closed before open() ran it. A join
        // (operation 1) is retried at the same address, and the address leaves the passive view.
        if(operations.containsKey(info.getPeer())){
            Operation pending = operations.remove(info.getPeer());
            switch (pending.getOperationId()) {
                case 1: // Degraded join operation: retry the join.
                    init(info.getPeer());
                    break;
                default:
                    break;
            }
            removeFromPassiveView(info.getPeer());
        }

        if(info.id != null){
            OvernesiaNodeID id = (OvernesiaNodeID)info.id;
            if(nesos_view.containsKey(id)){
                removeFromNesosView(id, info, false);
            }
            if(external_view.containsKey(id)){
                removeFromExternalNeighbors(id, info, false);
            }
            // removeFromNesosView or removeFromExternalNeighbors may have just put the peer in the
            // passive view while the channel still looked active; this removes it again.
            if(passive_view.contains(id)){
                removeFromPassiveView(id);
            }
        }
    }

    /**
     * Runs the pending operation that requested the opening of this connection.
     */
    @Override
    public synchronized void open(Connection info) {
        // Each address has at most one pending operation, and it is consumed here. Connections
        // without one are left untouched.
        Operation pending = operations.remove(info.getPeer());
        if(pending != null){
            switch (pending.getOperationId()) {
                case 1: // Join operation.
                    executeJoin(info.getPeer(), info);
                    break;
                case 6: // External Neighbor connection mechanism.
                    info.id = pending.getAdditionalInformation();
                    executeReplyToExternalNeighboringRequest((OvernesiaNodeID)info.id, info);
                    break;
                case 4: // Temporary external neighboring request.
                    executeSendExternalNeighboringRequest(info);
                    break;
                case 2: // Connection related with Join request.
                    info.id = pending.getAdditionalInformation();
                    executeAcceptJoin((OvernesiaNodeID)info.id, info);
                    break;
                case 8: //Connecting to established a reallocate procedure.
                    info.id = pending.getAdditionalInformation();
                    executeReplyToReallocateRequest((OvernesiaNodeID)info.id, info);
                    break;
                case 7: // Temporary reallocate request.
                    executeSendReallocateRequest(info);
                    break;
                case 5: // Connection with referral after a nesos update.
                    info.id = pending.getAdditionalInformation();
                    executeNesosNeighboringRequest((OvernesiaNodeID)info.id, info);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches a received message to its handler according to the port.
     */
    @Override
    public synchronized void receive(ByteBuffer[] msg, Connection info, short port) {
        if(JoinRequestPort == port){
            handleJoinRequest(msg, info);
        }else if(ForwardJoinRequestPort == port){
            handleForwardJoinRequest(msg, info);
        }else if(JoinReplyPort == port){
            handleJoinReply(msg, info);
        }else if(NesosNeighboringRequestPort == port){
            handleNesosNeighboringRequest(msg, info);
        }else if(NesosUpdatePort == port){
            handleNesosUpdate(msg, info);
        }else if(ExternalNeighboringRequestPort == port){
            handleExternalNeighboringRequest(msg, info);
        }else if(ExternalNeighboringReplyPort == port){
            handleExternalNeighboringReply(msg, info);
        }else if(ExternalNeighboringRequestTempPort == port){
            handleExternalNeighboringRequestTemp(msg, info);
        }else if(NesosDivisionPort == port){
            handleNesosDivision(msg, info);
        }else if(NesosGossipPort == port){
            handleNesosGossip(msg, info);
        }else if(ExternalGossipRequestPort == port){
            handleExternalGossipRequest(msg);
        }else if(ExternalGossipReplyPort == port){
            handleExternalGossipReply(msg);
        }else if(ReallocateRequestPort == port){
            handleReallocateRequest(msg, info);
        }else if(ReallocateReplyPort == port){
            handleReallocateReply(msg, info);
        }else if(ReallocateRequestTempPort == port){
            handleReallocateRequestTemp(msg, info);
        }else if(DisconnectRequestPort == port){
            handleDisconnectRequest(msg, info);
        }else{
            debug("Unknown port: " + port);
        }
    }

    /*
     ********************************************
     *************** FACADE METHODS ***************
     ********************************************
     */

    @Override
    public HashMap<NodeID, Connection> getNeighbors() {
        return null;
    }

    public Connection[] connections() {
        // External connections come first, then nesos connections.
        Connection[] ret = new Connection[external_view.keySet().size()+nesos_view.keySet().size()];
        int i=0;
        for(Connection c : external_view.values()){
            ret[i] = c; i++;
        }
        for(Connection c : nesos_view.values()){
            ret[i] = c; i++;
        }
        return ret;
    }

    public OvernesiaNodeID getId() {
        return myId;
    }

    public NodeID getNodeIdentifier() {
        return null;
    }

    @Override
    public void resetCounters() {
    }

    /**
     * Returns my estimation of the size of the logical
     * nesos the process is integrated on.
     *
     * @return
     */
    @Override
    public synchronized int getNesosSize() {
        return nesosSize();
    }

    @Override
    public synchronized int getExternalNeighborsSize() {
        return external_view.keySet().size();
    }

    @Override
    public synchronized int getPassiveViewSize() {
        return passive_view.size();
    }

    @Override
    public synchronized Set<OvernesiaNodeID> getNesosFiliation() {
        return new HashSet<OvernesiaNodeID>(nesos_view.keySet());
    }

    @Override
    public synchronized Set<OvernesiaNodeID> getExternalIDs() {
        return new HashSet<OvernesiaNodeID>(external_view.keySet());
    }

    @Override
    public synchronized Collection<OvernesiaNodeID> getPassiveView() {
        return new ArrayList<OvernesiaNodeID>(passive_view);
    }

    @Override
    public Transport network() {
        return net;
    }

    @Override
    public synchronized HashMap<OvernesiaNodeID, Connection> getOvernesiaExternalView() {
        // HashMap.clone is shallow, so the returned map shares the Connection objects.
        return (HashMap<OvernesiaNodeID, Connection>) external_view.clone();
    }

    @Override
    public synchronized HashMap<OvernesiaNodeID, Connection> getOvernesiaNesosView() {
        return (HashMap<OvernesiaNodeID, Connection>) nesos_view.clone();
    }

    @Override
    public synchronized String pendingConns() {
        // The format is the count, then each address::operation, separated by spaces.
        String ret = operations.size() + " ";

        for(InetSocketAddress s : operations.keySet()){
            ret += s + "::" + operations.get(s) + " ";
        }

        return ret;
    }

    @Override
    public void flushStatistics(PrintStream printStream, long epoch) {
        printStream.println("STATS " + DateTimeRepresentation.timeStamp() + " " + epoch);
    }

}
