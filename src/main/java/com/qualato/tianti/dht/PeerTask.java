/*
 * Hooks a GetPeersTask lookup into PersistentDhtServer. Discovered nodes are reported there, a
 * random known node seeds the lookup, and found peers are discarded.
 */
package com.qualato.tianti.dht;

import com.calrilix.lookup.GetPeersTask;
import com.calrilix.core.net.CompactNode;
import com.qualato.tianti.core.PersistentDhtServer;

public class PeerTask extends GetPeersTask {

    @Override
    protected void onNodeFound(CompactNode node) {
         PersistentDhtServer.getInstance().onNodeFound(node);
    }

    @Override
    protected void onPeersFound(CompactNode[] peers) {
    }


    @Override
    protected CompactNode getBootstrapNode() {
        return PersistentDhtServer.getInstance().randomNode();
    }
}
