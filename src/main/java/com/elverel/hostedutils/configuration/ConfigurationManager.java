package com.elverel.hostedutils.configuration;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/**
 * This class is used to load objects from YAML
 *
 * @param <TConfiguration> The configuration data type.
 */
public class ConfigurationManager<TConfiguration> implements IConfigurationProvider<TConfiguration>
{
    /**
     * Configuration file path to be loaded from.
     */
    private final String m_configurationFilePath;

    /**
     * The class type of the configuration. It needs to be a class type instead of interface type
     * because the SnakeYaml only supports class type.
     */
    private final Class<? extends TConfiguration> m_configurationClass;

    /**
     * Constructor.
     *
     * @param configurationFilePath The configuration file path.
     * @param configurationClass The configuration class.
     */
    public ConfigurationManager(final String configurationFilePath,
                                final Class<? extends TConfiguration> configurationClass)
    {
        // Only nulls are checked here; the file is not opened until getConfiguration, so a bad
        // file shows up on each call, not at construction.
        Preconditions.checkNotNull(configurationFilePath, "Configuration file path cannot be null");
        Preconditions.checkNotNull(configurationClass, "Configuration class cannot be null");

        m_configurationFilePath = configurationFilePath;
        m_configurationClass = configurationClass;
    }

    /**
     * @see IConfigurationProvider#getConfiguration()
     */
    @Override
    public TConfiguration getConfiguration()
    {
        // The file is read on every call and nothing is cached, so each call returns a new object
        // and reflects the current file contents.
        return loadFromYamlFile(m_configurationFilePath, m_configurationClass);
    }

    /**
     * Loads the configuration data from the YAML file.
     * It returns an instance of a new configuration if the
     * configuration file is missing.
     * @param filePath the file path to load.
     * @param classType the class type that will be instantiated.
     * @param <TConfig> the type for returned configuration.
     * @return an instance of configuration
     * @throws ConfigurationException if configuration load fails.
     */
    public static <TConfig> TConfig loadFromYamlFile(final String filePath, final Class<TConfig> classType)
    {
        TConfig configuration = null;

        InputStream fileStream = null;

        try
        {
            // FileInputStream throws FileNotFoundException for a missing file, a directory or an
            // unreadable file, and all of these lead to the default-instance branch below.
            fileStream = new FileInputStream(new File(filePath));
            Constructor configurationConstructor = new Constructor(classType);

            // Use the Representer to skip any missing properties, so older
            // yaml configurations still load after new properties are added
            Representer representer = new Representer();
            // With this set, YAML keys that have no matching property on the class are ignored
            // rather than failing the load.
            representer.getPropertyUtils().setSkipMissingProperties(true);
            Yaml yaml = new Yaml(configurationConstructor, representer);

            // An empty file loads as null, and null is returned rather than a default instance.
            Object data = yaml.load(fileStream);
            // A root object of another type throws ClassCastException, which is not wrapped in
            // ConfigurationException.
            configuration = classType.cast(data);
        }
        catch (FileNotFoundException e)
        {
            // If the config yaml file doesn't exist, return an instance of new configuration.
            try
            {
                // This needs an accessible no-argument constructor; if it fails, the reported
                // cause is the original FileNotFoundException.
                configuration = classType.newInstance();
            }
            catch (InstantiationException | IllegalAccessException e1)
            {
                handleExceptionInLoadFromYaml(e, filePath);
            }
        }
        catch (YAMLException e)
        {
            // Only YAML parse and mapping errors are wrapped; other runtime exceptions pass
            // through unchanged.
            handleExceptionInLoadFromYaml(e, filePath);
        }
        finally
        {
            // fileStream stays null when opening failed, so there is nothing to close in that
            // case.
            if (fileStream != null)
            {
                try
                {
                    fileStream.close();
                }
                catch (IOException e1)
                {
                    // Failures on close are ignored
                }
            }
        }

        return configuration;
    }

    /**
     * Load configuration from YAML data string.
     * @param data the configuration in a string.
     * @param classType the class type that will be instantiated.
     * @param <TConfig> the type for returned configuration.
     * @return an instance of configuration.
     * @throws ConfigurationException if configuration load fails.
     */
    public static <TConfig> TConfig loadFromYamlString(final String data, final Class<TConfig> classType)
    {
        TConfig configuration = null;

        try
        {
            Constructor configurationConstructor = new Constructor(classType);
            // No Representer with skipped properties is used here, so YAML keys with no matching
            // property fail with YAMLException, unlike loadFromYamlFile.
            Yaml yaml = new Yaml(configurationConstructor);

            Object dataObj = yaml.load(data);
            configuration = classType.cast(dataObj);
        }
        catch (YAMLException e)
        {
            // The whole input string is embedded in the message.
            String message =
                    String.format("Failed to load the configuration data: %s due to the following error: %s",
                            data,
                            ExceptionUtils.getRootCauseMessage(e));
            throw new ConfigurationException(message, e);
        }

        return configuration;
    }

    /**
     * Handles the exception thrown in loadFromYamlFile method.
     * @param e exception thrown.
     * @param filePath loaded file path.
     */
    private static void handleExceptionInLoadFromYaml(Exception e, final String filePath)
    {
        // This always throws, so the caller never falls through to return a null configuration
        // after a failure.
        String message =
                String.format("Failed to load the configuration file: %s due to the following error: %s",
                        filePath,
                        ExceptionUtils.getRootCauseMessage(e));
        throw new ConfigurationException(message, e);
    }
}
