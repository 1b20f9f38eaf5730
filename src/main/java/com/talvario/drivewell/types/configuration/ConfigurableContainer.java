package com.talvario.drivewell.types.configuration;

/**
 * Base of the typed config sections that the client config manager posts to its subscribers.
 * Subscribers pick sections by their class.
 */
public abstract class ConfigurableContainer {
}
