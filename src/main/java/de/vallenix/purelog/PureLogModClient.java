/*
 * Client-side Fabric entry point whose only job is delegating client startup to
 * PSMod.startInitClient.
 */
package de.vallenix.purelog;

import de.vallenix.purelog.internal.puresync.PSMod;

import net.fabricmc.api.ClientModInitializer;

public final class PureLogModClient implements ClientModInitializer {

	@Override
	public void onInitializeClient() {
		PSMod.startInitClient();
	}
	
}
