/*
 * Fabric client entry point, run only on the client, handing setup to PureSyncMod.startInitClient.
 */
package de.vallenix.purelog.internal.puresync.impl;

import net.fabricmc.api.ClientModInitializer;

public final class PureSyncModFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        PureSyncMod.startInitClient();
    }

}
