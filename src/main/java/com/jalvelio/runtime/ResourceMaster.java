package com.jalvelio.runtime;

import com.jalvelio.runtime.config.RuntimeConfig;

import org.springframework.stereotype.Component;

/**
 * Runtime configuration for the configGet tool and the ecosystem://config resource.
 */
@Component
public class ResourceMaster {

    /**
     * Any failure while building the runtime config propagates to the caller.
     */
    public String getConfig() throws Exception {
        return RuntimeConfig.getRuntimeConfig().toString();
    }

}
