/*
 * Fabric loader entry point that hands common mod setup to PureSyncMod.startInit.
 */
package de.vallenix.purelog.internal.puresync.impl;

import net.fabricmc.api.ModInitializer;

public final class PureSyncModFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        PureSyncMod.startInit();
    }

}
