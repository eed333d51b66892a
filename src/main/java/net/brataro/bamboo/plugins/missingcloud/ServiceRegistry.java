/*
 * Root of the mapped registry; AWS.getService looks services up by key.
 */
package net.brataro.bamboo.plugins.missingcloud;

import java.util.Map;

public interface ServiceRegistry
{
    String getName();

    String getDescription();

    Map<String, Service> getServices();
}
