package com.elverel.hostedutils.spring;

import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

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
        super.processProperties(beanFactoryToProcess, props);

        m_resolvedProps = new Properties();
        for (Object key : props.keySet())
        {
            String keyStr = key.toString();
            m_resolvedProps.put(keyStr, resolvePlaceholder(keyStr, props));
        }
    }

    /** Returns the properties with their placeholders resolved. */
    public Properties getResolvedProps()
    {
        return m_resolvedProps;
    }

}
