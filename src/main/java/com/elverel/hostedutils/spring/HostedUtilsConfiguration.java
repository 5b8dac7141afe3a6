package com.elverel.hostedutils.spring;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Setup constant values in the hostedutils library.
 * 
 */
public class HostedUtilsConfiguration
{
    /** Resolved property values. */
    private final PropertiesConfigLoader m_propertiesConfigLoader;

    /**
     * Parse java properties and store for later use by class.
     * 
     * @param propertiesConfigLoader Resolved property values.
     */
    @Autowired
    public HostedUtilsConfiguration(PropertiesConfigLoader propertiesConfigLoader)
    {
        m_propertiesConfigLoader = propertiesConfigLoader;

        // This relies on processProperties having already run. A placeholder configurer runs as a
        // bean factory post-processor, before ordinary beans are constructed.
        String property = propertiesConfigLoader.getResolvedProps().getProperty(
                "hostedutils.errorresponse.writestack", "false");
        // parseBoolean returns true only for "true", ignoring case; any other value disables
        // stacks. The flag is static, so the last instance constructed sets it for the whole JVM.
        ErrorResponse.WRITE_STACK = Boolean.parseBoolean(property);
    }
}
