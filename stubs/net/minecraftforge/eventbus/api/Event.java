// Stand-in for the host (Forge event bus): base of all events.
package net.minecraftforge.eventbus.api;

public class Event {
}
