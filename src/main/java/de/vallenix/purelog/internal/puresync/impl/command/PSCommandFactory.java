/*
 * Declares the hook that turns a platform dispatcher object into a PureSync command registrar.
 */
package de.vallenix.purelog.internal.puresync.impl.command;

import de.vallenix.purelog.internal.puresync.command.PSCommandRegistrar;

public interface PSCommandFactory {
	PSCommandRegistrar createRegistrar(Object nativeDispatcher);
}
