package com.fyber.inneractive.sdk.config.global;

import com.fyber.inneractive.sdk.config.settings.ConfigNode;

import java.util.List;

/** Gives the global config nodes in force for a load. */
public interface ConfigProvider {
    List<ConfigNode> getConfig();
}
