// Stand-in for the Paper server: part of a small stand-in so the plugin compiles and runs here.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.RegistrarEvent;

/** The lifecycle event types of the server. */
public final class LifecycleEvents {
    /** Fired once the plugin is enabled, so that it registers its commands. */
    public static final LifecycleEventType<RegistrarEvent<Commands>> COMMANDS = new LifecycleEventType<>();

    private LifecycleEvents() {
    }
}
