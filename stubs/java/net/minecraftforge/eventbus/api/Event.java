// Stand-in for Forge's event base class; not Forge's code.
package net.minecraftforge.eventbus.api;

/**
 * Unlike Forge's Event, no cancellation or result.
 */
public class Event {
}
