/*
 * Answers EC2's describe, snapshot and tag actions from one in-memory pool of resources that every
 * region shares, whereas EC2 keeps each region's resources apart.
 */
package stubs.aws;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static stubs.aws.AwsStandIn.el;
import static stubs.aws.AwsStandIn.iso;
import static stubs.aws.AwsStandIn.numbered;

/**
 * Part of the AWS stand-in (see {@link AwsStandIn}): EC2's volumes, instances, snapshots and tags,
 * kept in memory, for the actions that the plugin calls.
 */
final class Ec2StandIn
{
    /**
     * A fixed account number, reported as the owner of every instance and snapshot, where EC2
     * reports the real owner's account.
     */
    private static final String OWNER = "123456789012";

    /** A resource's attributes that filters match, such as volume-id, with its tags. */
    private static final class Resource
    {
        final Map<String, String> attributes = new HashMap<String, String>();
        final Map<String, String> tags = new LinkedHashMap<String, String>();
        final List<String> volumeIds = new ArrayList<String>();
        long startTime;
        boolean described;
    }

    private final Map<String, Resource> resources = new LinkedHashMap<String, Resource>();
    private final Map<String, String> regions;
    private int snapshotCount;
    private long lastStartTime;

    Ec2StandIn(List<String> definitions, Map<String, String> regions)
    {
        this.regions = regions;
        for (String definition : definitions) {
            List<String> parts = Arrays.asList(definition.split(","));
            Resource resource = new Resource();
            String id = parts.get(0);
            resource.attributes.put(id.startsWith("i-") ? "instance-id" : "volume-id", id);
            for (String part : parts.subList(1, parts.size())) {
                if (part.contains("=")) {
                    resource.tags.put(part.substring(0, part.indexOf('=')), part.substring(part.indexOf('=') + 1));
                } else if (part.startsWith("vol-")) {
                    resource.volumeIds.add(part);
                } else {
                    resource.attributes.put("root-device-type", part);
                }
            }
            resources.put(id, resource);
        }
    }

    String handle(String action, Map<String, String> params) throws AwsError
    {
        StringBuilder xml = new StringBuilder();
        if ("DescribeRegions".equals(action)) {
            xml.append("<regionInfo>");
            for (Map.Entry<String, String> region : regions.entrySet()) {
                xml.append("<item>").append(el("regionName", region.getKey()))
                        .append(el("regionEndpoint", region.getValue())).append("</item>");
            }
            xml.append("</regionInfo>");
        } else if ("DescribeVolumes".equals(action)) {
            xml.append("<volumeSet>");
            for (String id : select("vol-", numbered(params, "VolumeId.", ""), params)) {
                // Every volume reports the same fixed size of 8, zone us-east-1a, status in-use
                // and a creation time at the epoch, whereas EC2 reports each volume's own values.
                xml.append("<item>").append(el("volumeId", id)).append(el("size", 8))
                        .append(el("availabilityZone", "us-east-1a")).append(el("status", "in-use"))
                        .append(el("createTime", iso(0))).append("<attachmentSet>");
                for (Map.Entry<String, Resource> instance : resources.entrySet()) {
                    if (instance.getValue().volumeIds.contains(id)) {
                        xml.append("<item>").append(el("volumeId", id)).append(el("instanceId", instance.getKey()))
                                .append(el("status", "attached")).append("</item>");
                    }
                }
                xml.append("</attachmentSet>").append(tagSet(id)).append("</item>");
            }
            xml.append("</volumeSet>");
        } else if ("DescribeInstances".equals(action)) {
            xml.append("<reservationSet>");
            for (String id : select("i-", numbered(params, "InstanceId.", ""), params)) {
                Resource instance = resources.get(id);
                // Every instance is reported as running, alone in a reservation named from its own
                // ID, unlike EC2, where state and reservation are the instance's real ones.
                xml.append("<item>").append(el("reservationId", "r-" + id.substring(2))).append(el("ownerId", OWNER))
                        .append("<instancesSet><item>").append(el("instanceId", id))
                        .append("<instanceState><code>16</code><name>running</name></instanceState>")
                        .append(el("rootDeviceType", instance.attributes.get("root-device-type")))
                        .append("<blockDeviceMapping>");
                for (String volumeId : instance.volumeIds) {
                    xml.append("<item><ebs>").append(el("volumeId", volumeId)).append(el("status", "attached"))
                            .append("</ebs></item>");
                }
                xml.append("</blockDeviceMapping>").append(tagSet(id)).append("</item></instancesSet></item>");
            }
            xml.append("</reservationSet>");
        } else if ("CreateSnapshot".equals(action)) {
            String volumeId = params.get("VolumeId");
            find("vol-", volumeId);
            Resource snapshot = new Resource();
            String id = String.format("snap-%08x", ++snapshotCount);
            snapshot.attributes.put("snapshot-id", id);
            snapshot.attributes.put("volume-id", volumeId);
            snapshot.attributes.put("description", params.get("Description"));
            snapshot.startTime = lastStartTime = Math.max(System.currentTimeMillis(), lastStartTime + 1);
            resources.put(id, snapshot);
            xml.append(snapshot(id, "pending"));
        } else if ("DescribeSnapshots".equals(action)) {
            xml.append("<snapshotSet>");
            for (String id : select("snap-", numbered(params, "SnapshotId.", ""), params)) {
                Resource snapshot = resources.get(id);
                // A snapshot is pending until its first describe and completed from then on,
                // whereas EC2 completes a snapshot over time whether or not it is described.
                xml.append("<item>").append(snapshot(id, snapshot.described ? "completed" : "pending")).append("</item>");
                snapshot.described = true;
            }
            xml.append("</snapshotSet>");
        } else if ("DeleteSnapshot".equals(action)) {
            resources.remove(find("snap-", params.get("SnapshotId")));
            xml.append(el("return", true));
        } else if ("CreateTags".equals(action)) {
            List<String> ids = numbered(params, "ResourceId.", "");
            for (String id : ids) {
                find(id.substring(0, id.indexOf('-') + 1), id);
            }
            for (String id : ids) {
                for (int i = 1; params.containsKey("Tag." + i + ".Key"); i++) {
                    String value = params.get("Tag." + i + ".Value");
                    resources.get(id).tags.put(params.get("Tag." + i + ".Key"), null == value ? "" : value);
                }
            }
            xml.append(el("return", true));
        } else if ("DescribeTags".equals(action)) {
            xml.append("<tagSet>");
            Map<String, List<String>> filters = filters(params);
            for (Map.Entry<String, Resource> resource : resources.entrySet()) {
                List<String> ids = filters.get("resource-id");
                if (null == ids || ids.contains(resource.getKey())) {
                    for (Map.Entry<String, String> tag : resource.getValue().tags.entrySet()) {
                        String id = resource.getKey();
                        String type = id.startsWith("i-") ? "instance" : id.startsWith("vol-") ? "volume" : "snapshot";
                        xml.append("<item>").append(el("resourceId", id)).append(el("resourceType", type))
                                .append(el("key", tag.getKey())).append(el("value", tag.getValue())).append("</item>");
                    }
                }
            }
            xml.append("</tagSet>");
        } else {
            throw new AwsError("InvalidAction", "The action " + action + " is not valid for this web service.");
        }
        return "<" + action + "Response xmlns=\"http://ec2.amazonaws.com/doc/2013-08-15/\">"
                + el("requestId", UUID.randomUUID()) + xml + "</" + action + "Response>";
    }

    /** @return the IDs of the kind (by prefix) that are named, all if none is, and that pass the filters */
    private List<String> select(String prefix, List<String> named, Map<String, String> params) throws AwsError
    {
        for (String id : named) {
            find(prefix, id);
        }
        Map<String, List<String>> filters = filters(params);
        List<String> selected = new ArrayList<String>();
        for (Map.Entry<String, Resource> resource : resources.entrySet()) {
            String id = resource.getKey();
            boolean matches = id.startsWith(prefix) && (named.isEmpty() || named.contains(id));
            for (Map.Entry<String, List<String>> filter : filters.entrySet()) {
                String name = filter.getKey();
                String value = name.startsWith("tag:") ? resource.getValue().tags.get(name.substring(4))
                        : resource.getValue().attributes.get(name);
                matches &= filter.getValue().contains(value);
            }
            if (matches) {
                selected.add(id);
            }
        }
        return selected;
    }

    /** @return the ID of a resource that exists, else AWS's not-found error for its kind */
    private String find(String prefix, String id) throws AwsError
    {
        if (null != id && id.startsWith(prefix) && resources.containsKey(id)) {
            return id;
        }
        if ("vol-".equals(prefix)) {
            throw new AwsError("InvalidVolume.NotFound", "The volume '" + id + "' does not exist.");
        }
        if ("snap-".equals(prefix)) {
            throw new AwsError("InvalidSnapshot.NotFound", "The snapshot '" + id + "' does not exist.");
        }
        if ("i-".equals(prefix)) {
            throw new AwsError("InvalidInstanceID.NotFound", "The instance ID '" + id + "' does not exist");
        }
        throw new AwsError("InvalidID", "The ID '" + id + "' is not valid");
    }

    private static Map<String, List<String>> filters(Map<String, String> params)
    {
        Map<String, List<String>> filters = new HashMap<String, List<String>>();
        for (int i = 1; params.containsKey("Filter." + i + ".Name"); i++) {
            filters.put(params.get("Filter." + i + ".Name"), numbered(params, "Filter." + i + ".Value.", ""));
        }
        return filters;
    }

    private String snapshot(String id, String status)
    {
        Resource snapshot = resources.get(id);
        return el("snapshotId", id) + el("volumeId", snapshot.attributes.get("volume-id")) + el("status", status)
                + el("startTime", iso(snapshot.startTime)) + el("progress", "pending".equals(status) ? "0%" : "100%")
                + el("ownerId", OWNER) + el("volumeSize", 8) + el("description", snapshot.attributes.get("description"))
                + tagSet(id);
    }

    private String tagSet(String id)
    {
        StringBuilder xml = new StringBuilder("<tagSet>");
        for (Map.Entry<String, String> tag : resources.get(id).tags.entrySet()) {
            xml.append("<item>").append(el("key", tag.getKey())).append(el("value", tag.getValue())).append("</item>");
        }
        return xml.append("</tagSet>").toString();
    }
}
