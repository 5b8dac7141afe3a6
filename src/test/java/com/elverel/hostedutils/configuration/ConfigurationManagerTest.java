/*
 * Loads YAML into a bean with public fields through ConfigurationManager, from a file in a JUnit
 * temporary folder and from a string. It checks three outcomes: keys with no matching field are
 * ignored, a missing file yields an instance with field defaults, and unparseable YAML or a value
 * of the wrong type throws ConfigurationException.
 */
package com.elverel.hostedutils.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ConfigurationManagerTest
{
    public static class ServiceConfig
    {
        public String name;
        public int port;
    }

    @TempDir
    Path m_folder;

    @Test
    public void loadsYamlFileIntoBeanSkippingUnknownKeys() throws IOException
    {
        // The retired key has no field in ServiceConfig, so the load passes only if unknown keys
        // are skipped.
        Path file = Files.writeString(m_folder.resolve("service.yaml"), "name: orders\nport: 8080\nretired: true\n");

        ServiceConfig config = new ConfigurationManager<>(file.toString(), ServiceConfig.class).getConfiguration();

        assertEquals("orders", config.name);
        assertEquals(8080, config.port);
        assertEquals(9090, ConfigurationManager.loadFromYamlString("port: 9090", ServiceConfig.class).port);
    }

    @Test
    public void missingFileGivesDefaultInstance()
    {
        // No file is written under this name, so the loader is expected to return a default
        // instance rather than throw.
        ServiceConfig config = ConfigurationManager.loadFromYamlFile(
                m_folder.resolve("absent.yaml").toString(), ServiceConfig.class);

        assertNull(config.name);
        assertEquals(0, config.port);
    }

    @Test
    public void brokenYamlThrowsConfigurationException() throws IOException
    {
        // The unclosed bracket makes this invalid YAML; "eighty" below is valid YAML that cannot
        // bind to the int field.
        Path file = Files.writeString(m_folder.resolve("broken.yaml"), "port: [8080\n");

        assertThrows(ConfigurationException.class,
                () -> ConfigurationManager.loadFromYamlFile(file.toString(), ServiceConfig.class));
        assertThrows(ConfigurationException.class,
                () -> ConfigurationManager.loadFromYamlString("port: eighty", ServiceConfig.class));
    }
}
