/*
 * Gives EC2 helpers: fixed region and endpoint tables read once from the AWS service registry,
 * request builders that look up instances or volumes by ID, and extractors that flatten a
 * DescribeInstances result. The caller supplies the AmazonEC2 client and owns its lifecycle; these
 * methods only issue one describe call each. formatTransitionResult turns counted state names into
 * a one-line summary.
 */
package net.brataro.bamboo.plugins.aws;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.DescribeVolumesRequest;
import com.amazonaws.services.ec2.model.DescribeVolumesResult;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Reservation;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Multiset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brataro.bamboo.plugins.missingcloud.Region;
import net.brataro.bamboo.plugins.missingcloud.Service;

public final class EC2
{

    /**
     * This is the registry key for the service, so it must match the key in the JSON exactly. A
     * miss makes getService return null and class loading fail.
     */
    private static final String EC2 = "Elastic Compute Cloud";

    public static final Map<String, String> REGION_MAP = mapRegions();
    public static final Map<String, String> ENDPOINT_MAP = mapEndpoints();


    private EC2()
    {
    }


    private static Map<String, String> mapRegions()
    {
        Map<String, String> regions = new HashMap<String, String>();

        Service ec2 = AWS.getService(EC2);

        for(Region region : ec2.getRegions())
        {
            // A later region with the same name overwrites the earlier one. A null name,
            // description or endpoint makes the ImmutableMap build fail.
            regions.put(region.getName(), region.getDescription());
        }

        return ImmutableMap.<String, String>builder().putAll(regions).build();
    }


    private static Map<String, String> mapEndpoints()
    {
        Map<String, String> endpoints = new HashMap<String, String>();

        Service ec2 = AWS.getService(EC2);

        for(Region region : ec2.getRegions())
        {
            endpoints.put(region.getName(), region.getEndpoint());
        }

        return ImmutableMap.<String, String>builder().putAll(endpoints).build();
    }

	/**
	 * EC2 ANDs the two filters, so only EBS-backed instances whose ID is in resourceFilters come
	 * back. Instance-store instances with listed IDs are silently left out.
	 */
	public static DescribeInstancesResult describeFilteredEBSInstances(String[] resourceFilters, 
		AmazonEC2 ec2) throws AmazonServiceException, AmazonClientException {
		
        List<String> filterValues = Arrays.asList(resourceFilters);

        DescribeInstancesRequest describeInstancesRequest = new DescribeInstancesRequest()
                .withFilters(new Filter().withName("root-device-type").withValues("ebs"),
                		     new Filter().withName("instance-id").withValues(filterValues));
	
		return ec2.describeInstances(describeInstancesRequest);
	}
	
	/**
	 * Only volumes whose ID matches one of resourceFilters are described; AWS errors pass to the
	 * caller.
	 */
	public static DescribeVolumesResult describeFilteredVolumes(String[] resourceFilters, 
		AmazonEC2 ec2) throws AmazonServiceException, AmazonClientException {
		
        List<String> filterValues = Arrays.asList(resourceFilters);

        DescribeVolumesRequest describeVolumesRequest = new DescribeVolumesRequest()
                .withFilters(new Filter().withName("volume-id").withValues(filterValues));
	
		return ec2.describeVolumes(describeVolumesRequest);
	}
	
	/**
	 * Flattens all reservations into one list, keeping reservation order.
	 */
	public static List<Instance> extractInstances(DescribeInstancesResult describeInstancesResult) {
		List<Instance> instances = new ArrayList<Instance>();
		
		for(Reservation reservation : describeInstancesResult.getReservations()) {
			instances.addAll(reservation.getInstances());
		}
		
		return instances;
	}
	
	/**
	 * Gives the same order as extractInstances, but returns only the IDs.
	 */
	public static List<String> extractInstanceIds(DescribeInstancesResult describeInstancesResult) {
		List<String> instanceIds = new ArrayList<String>();
		
		for(Reservation reservation : describeInstancesResult.getReservations()) {
			for(Instance instance : reservation.getInstances()) {
				instanceIds.add(instance.getInstanceId());
			}
		}
		
		return instanceIds;
	}
	
	/**
	 * Writes one "element: count" per distinct element, in the multiset's iteration order. For
	 * example, two "stopped" and one "running" give "stopped: 2, running: 1".
	 */
	public static String formatTransitionResult(Multiset<String> transitionResult) {
		String entryStatus = "";
		if(0 < transitionResult.size()) {
			for(Multiset.Entry<String> entry : transitionResult.entrySet()) {
				entryStatus += entry.getElement() + ": " + entry.getCount() + ", ";
			}
			// Strips the comma and space left after the last entry; the regex is anchored to the
			// end.
			entryStatus = entryStatus.replaceAll(",\\s$", "");
		} else {
			entryStatus += "none - they could be either not configured correctly or vanished already";
		}
		return entryStatus;
	}
}
