/*
 * Extends Spring's placeholder configurer so that, after the normal processing of bean
 * definitions, it keeps its own copy of every loaded property with nested placeholders resolved,
 * which callers read through getResolvedProps. That copy stays null until processProperties has
 * run.
 */
package com.elverel.hostedutils.spring;

import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.util.PropertyPlaceholderHelper;

/**
 * PropertyPlaceHolder Custom override for aggregating runtime resolution of use properties. Any resolved property will
 * be available via a public method.
 * 
 */
public final class PropertiesConfigLoader extends PropertyPlaceholderConfigurer
{
    private Properties m_resolvedProps;

    @Override
    protected void processProperties(ConfigurableListableBeanFactory beanFactoryToProcess, Properties props)
            throws BeansException
    {
        // The base processing runs first, so bean definitions still get their placeholders
        // replaced as usual.
        super.processProperties(beanFactoryToProcess, props);

        m_resolvedProps = new Properties();
        // The final true makes unresolvable placeholders stay as written instead of throwing.
        PropertyPlaceholderHelper placeholderHelper = new PropertyPlaceholderHelper(
                placeholderPrefix, placeholderSuffix, valueSeparator, true);
        for (Object key : props.keySet())
        {
            String keyStr = key.toString();
            // Each value is fetched through resolvePlaceholder, and any placeholders inside it are
            // replaced by looking their names up the same way.
            m_resolvedProps.put(keyStr, placeholderHelper.replacePlaceholders(resolvePlaceholder(keyStr, props),
                    placeholderName -> resolvePlaceholder(placeholderName, props)));
        }
    }

    /** Returns the properties with their placeholders resolved. */
    public Properties getResolvedProps()
    {
        return m_resolvedProps;
    }

}
