/*
 * Checks the service descriptions that AWS.getService reads. It covers CloudFormation's API
 * version, its endpoints of the form cloudformation.REGION.amazonaws.com, EC2's region names and
 * endpoints, and null for a service name that is not listed.
 */
package net.brataro.bamboo.plugins.aws;

import net.brataro.bamboo.plugins.missingcloud.Region;
import net.brataro.bamboo.plugins.missingcloud.Service;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ServiceRegistryTest
{
    @Test
    public void regionsAndEndpointsOfBothServicesComeFromTheShippedCopy()
    {
        Service cloudFormation = AWS.getService("CloudFormation");
        assertEquals("2010-05-15", cloudFormation.getApiVersion());
        Region first = cloudFormation.getRegions().get(0);
        assertEquals("cloudformation." + first.getName() + ".amazonaws.com", first.getEndpoint());
        // CloudFormation.REGION_MAP holds exactly one entry per listed region.
        assertEquals(cloudFormation.getRegions().size(), CloudFormation.REGION_MAP.size());
        assertEquals("cloudformation.eu-west-1.amazonaws.com", CloudFormation.ENDPOINT_MAP.get("eu-west-1"));

        assertEquals("US East (Northern Virginia)", EC2.REGION_MAP.get("us-east-1"));
        assertEquals("ec2.us-east-1.amazonaws.com", EC2.ENDPOINT_MAP.get("us-east-1"));
        assertNull(AWS.getService("Simple Storage Service"));
    }
}
