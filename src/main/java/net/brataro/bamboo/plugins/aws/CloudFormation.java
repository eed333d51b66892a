/*
 * Exposes the CloudFormation regions from the AWS service registry as two fixed lookup tables, one
 * from region name to description and one from region name to endpoint. Both are filled once at
 * class load from the same service entry.
 */
package net.brataro.bamboo.plugins.aws;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

import net.brataro.bamboo.plugins.missingcloud.Region;
import net.brataro.bamboo.plugins.missingcloud.Service;

public final class CloudFormation
{

    private static final String CLOUDFORMATION = "CloudFormation";

    /**
     * Loading these fields loads AWS, which builds the registry. If the registry has no
     * CloudFormation entry, getService returns null and class initialization fails.
     */
    public static final Map<String, String> REGION_MAP = mapRegions();
    public static final Map<String, String> ENDPOINT_MAP = mapEndpoints();


    private CloudFormation()
    {
    }


    private static Map<String, String> mapRegions()
    {
        Map<String, String> regions = new HashMap<String, String>();

        Service cloudFormation = AWS.getService(CLOUDFORMATION);

        for(Region region : cloudFormation.getRegions())
        {
            // A repeated region name keeps its last description. A null name or value makes the
            // ImmutableMap build fail.
            regions.put(region.getName(), region.getDescription());
        }

        return ImmutableMap.<String, String>builder().putAll(regions).build();
    }


    private static Map<String, String> mapEndpoints()
    {
        Map<String, String> endpoints = new HashMap<String, String>();

        Service cloudFormation = AWS.getService(CLOUDFORMATION);

        for(Region region : cloudFormation.getRegions())
        {
            endpoints.put(region.getName(), region.getEndpoint());
        }

        return ImmutableMap.<String, String>builder().putAll(endpoints).build();
    }
}
