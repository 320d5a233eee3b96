package com.fyber.inneractive.sdk.config.remote;

// The values one experiment sets over a config node's own.
public class ConfigOverride extends ConfigStore {
}
