// Stand-in for the host (Forge): the thread group of the server thread.
package net.minecraftforge.fml.common.thread;

public final class SidedThreadGroups {
    public static final ThreadGroup SERVER = new ThreadGroup("SERVER");

    private SidedThreadGroups() {}
}
