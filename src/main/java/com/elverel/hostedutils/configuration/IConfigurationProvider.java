package com.elverel.hostedutils.configuration;

/**
 * Interface for a module that provides a configuration of
 * {@code CONFIGURATION_TYPE}.
 *
 * @param <CONFIGURATION_TYPE> Configuration type.
 */
public interface IConfigurationProvider<CONFIGURATION_TYPE> {
  /**
   * @return Returns the configuration.
   */
  CONFIGURATION_TYPE getConfiguration();
}
