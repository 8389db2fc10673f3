/*
 * Forge mod entry point; its constructor runs PSMod.startInit() before constructing PureLog.
 */
package de.vallenix.purelog;

import de.vallenix.purelog.internal.puresync.PSMod;

import net.minecraftforge.fml.common.Mod;

/** Hauptklasse des Mods. */
@Mod("purelog")
public final class PureLogMod {

   public PureLogMod() {
		PSMod.startInit();
		new PureLog();
    } 

}
