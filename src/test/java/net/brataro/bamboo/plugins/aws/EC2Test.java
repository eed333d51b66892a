package net.brataro.bamboo.plugins.aws;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.google.common.collect.HashMultiset;

import java.util.Arrays;

import net.brataro.atlassian.dry.AmazonWebServiceClientFactory;
import net.brataro.bamboo.plugins.RunningStandIn;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class EC2Test
{
    @Test
    public void onlyTheEBSBackedInstancesAmongTheIdsAreFound() throws Exception
    {
        RunningStandIn.start();
        AmazonEC2Client ec2 = new AmazonWebServiceClientFactory().createClient(
                AmazonEC2Client.class, new BasicAWSCredentials(RunningStandIn.ACCESS_KEY, "secret"));

        // Of the two IDs, only the EBS-backed instance is returned, along with its root device
        // type and its attached volume.
        DescribeInstancesResult result = EC2.describeFilteredEBSInstances(new String[] {"i-0000000a", "i-0000000b"}, ec2);

        assertEquals(Arrays.asList("i-0000000a"), EC2.extractInstanceIds(result));
        assertEquals("ebs", EC2.extractInstances(result).get(0).getRootDeviceType());
        assertEquals("vol-0000000a", EC2.extractInstances(result).get(0).getBlockDeviceMappings().get(0).getEbs().getVolumeId());
    }

    @Test
    public void aTransitionResultIsCountedByStateOrSaidToBeEmpty()
    {
        // States are counted, so two "pending" entries give "pending: 2". An empty multiset yields
        // a fixed sentence rather than an empty string.
        assertEquals("pending: 2", EC2.formatTransitionResult(HashMultiset.create(Arrays.asList("pending", "pending"))));
        assertEquals("none - they could be either not configured correctly or vanished already",
                EC2.formatTransitionResult(HashMultiset.<String>create()));
    }
}
