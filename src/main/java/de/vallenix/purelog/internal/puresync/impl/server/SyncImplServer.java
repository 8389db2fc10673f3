/*
 * Binds concrete component, player, pose, network and command factories to fields inherited from
 * SyncImpl. All five are set in the constructor, so each is in place once construction finishes,
 * and the class adds no other behaviour.
 */
package de.vallenix.purelog.internal.puresync.impl.server;

import de.vallenix.purelog.internal.puresync.impl.SyncImpl;
import de.vallenix.purelog.internal.puresync.impl.command.PSCommandFactoryImpl;
import de.vallenix.purelog.internal.puresync.impl.network.PSNetworkFactoryImpl;
import de.vallenix.purelog.internal.puresync.impl.player.PSPlayerFactoryImpl;
import de.vallenix.purelog.internal.puresync.impl.pose.PSPoseFactoryImpl;
import de.vallenix.purelog.internal.puresync.impl.text.PSComponentFactoryImpl;

/** Implementation: Factories binden. */
public final class SyncImplServer extends SyncImpl {

    public SyncImplServer() {
        this.componentFactory = new PSComponentFactoryImpl();
        this.playerFactory    = new PSPlayerFactoryImpl();
        this.poseFactory      = new PSPoseFactoryImpl();
        this.networkFactory   = new PSNetworkFactoryImpl();
        this.commandFactory   = new PSCommandFactoryImpl();
    }

}
