/*
 * Read-only service entry from the registry JSON. getApiVersion reads the key api_version; the
 * other getters use their bean property names.
 */
package net.brataro.bamboo.plugins.missingcloud;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public interface Service
{

    String getName();

    String getDescription();

    String getAuthentication();

    @JsonProperty("api_version")
    String getApiVersion();

    String getStatus();

    List<Region> getRegions();

    String getPath();

    String getPort();

}
