package net.brataro.bamboo.plugins;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.DescribeSnapshotsRequest;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.Snapshot;
import com.amazonaws.services.ec2.model.Tag;
import com.atlassian.bamboo.task.TaskState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brataro.atlassian.dry.AmazonWebServiceClientFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.bamboo.TaskRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class EBSBackupTaskTest
{
    private static final Map<String, String> VARIABLES =
            Collections.singletonMap("custom.aws.awaitTransitionInterval", "10");

    @BeforeClass
    public static void startAWS() throws Exception
    {
        RunningStandIn.start();
    }

    /**
     * Builds the saved task configuration directly, without the configurator, so the transition,
     * backup set and retention are exactly what each test passes.
     */
    private static Map<String, String> form(String transition, String volumeIds, String backupSet, String retention)
    {
        Map<String, String> form = new HashMap<String, String>();
        form.put("accessKey", RunningStandIn.ACCESS_KEY);
        form.put("secretKey", "secret");
        form.put("resourceTransition", transition);
        form.put("resourceId", volumeIds);
        form.put("backupSet", backupSet);
        form.put("backupRetention", retention);
        return form;
    }

    /** @return the volume's snapshots, oldest first, each as its ID and tags */
    private static List<String> snapshots(String volumeId)
    {
        AmazonEC2Client ec2 = new AmazonWebServiceClientFactory().createClient(
                AmazonEC2Client.class, new BasicAWSCredentials(RunningStandIn.ACCESS_KEY, "secret"));
        List<String> snapshots = new ArrayList<String>();
        // Each entry is the snapshot ID followed by its tags as " KEY=VALUE" in the order EC2
        // returns them, such as "snap-1 Name=data.<time> Backup Policy=nightly". The tests compare
        // these strings whole.
        for (Snapshot snapshot : ec2.describeSnapshots(new DescribeSnapshotsRequest()
                .withFilters(new Filter("volume-id").withValues(volumeId))).getSnapshots()) {
            String tags = "";
            for (Tag tag : snapshot.getTags()) {
                tags += " " + tag.getKey() + "=" + tag.getValue();
            }
            snapshots.add(snapshot.getSnapshotId() + tags);
        }
        return snapshots;
    }

    @Test
    public void backupsKeepTheNewestSnapshotsOfEachVolumeAndDeleteAloneRotates() throws Exception
    {
        Map<String, String> backup = form("Backup", "vol-0000000a;vol-0000000b", "nightly", "2");
        assertEquals(TaskState.SUCCESS, TaskRunner.run("ebsBackupTask", backup, VARIABLES));
        List<String> first = snapshots("vol-0000000a");
        assertEquals(1, first.size());
        // The Name tag is the volume's own Name tag (vol-0000000a is tagged data) or, for an
        // untagged volume, its ID, then a dot and the UTC time to the second. Backup Policy holds
        // the backup set.
        assertTrue(first.get(0), first.get(0).matches("snap-\\w+ Name=data\\.\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ Backup Policy=nightly"));
        assertTrue(snapshots("vol-0000000b").get(0).matches("snap-\\w+ Name=vol-0000000b\\.\\S+Z Backup Policy=nightly"));

        // With retention 2, the third run leaves two snapshots per volume, and the one dropped is
        // the first snapshot taken.
        assertEquals(TaskState.SUCCESS, TaskRunner.run("ebsBackupTask", backup, VARIABLES));
        assertEquals(TaskState.SUCCESS, TaskRunner.run("ebsBackupTask", backup, VARIABLES));
        List<String> kept = snapshots("vol-0000000a");
        assertEquals(2, kept.size());
        assertFalse(kept.contains(first.get(0)));
        assertEquals(2, snapshots("vol-0000000b").size());

        // Delete with retention 1, run on the two kept snapshots, removes the older one and adds
        // none, so only the second (newer) entry of kept remains.
        assertEquals(TaskState.SUCCESS, TaskRunner.run("ebsBackupTask", form("Delete", "vol-0000000a", "nightly", "1"), VARIABLES));
        assertEquals(kept.subList(1, 2), snapshots("vol-0000000a"));
    }

    @Test
    public void snapshotsOfAnotherBackupSetAreLeftAlone() throws Exception
    {
        assertEquals(TaskState.SUCCESS, TaskRunner.run("ebsBackupTask", form("Create", "vol-0000000c", "weekly", "1"), VARIABLES));
        String weekly = snapshots("vol-0000000c").get(0);

        // Two daily backups with retention 1 leave one daily snapshot. The weekly snapshot from
        // Create is neither counted nor removed, so two remain, with the weekly one first.
        assertEquals(TaskState.SUCCESS, TaskRunner.run("ebsBackupTask", form("Backup", "vol-0000000c", "daily", "1"), VARIABLES));
        assertEquals(TaskState.SUCCESS, TaskRunner.run("ebsBackupTask", form("Backup", "vol-0000000c", "daily", "1"), VARIABLES));

        List<String> snapshots = snapshots("vol-0000000c");
        assertEquals(2, snapshots.size());
        assertEquals(weekly, snapshots.get(0));
        assertTrue(snapshots.get(1).endsWith("Backup Policy=daily"));
    }

    @Test
    public void anUnknownVolumeFailsTheTaskAndAnIdThatIsNoVolumeStopsAtValidation() throws Exception
    {
        // One unknown volume among known ones fails the whole run. An instance ID is rejected at
        // validation, so TaskRunner returns null instead of a state.
        assertEquals(TaskState.FAILED, TaskRunner.run("ebsBackupTask", form("Create", "vol-0000000b;vol-00000bad", "x", "1"), VARIABLES));
        assertNull(TaskRunner.run("ebsBackupTask", form("Create", "i-0000000a", "x", "1"), VARIABLES));
    }
}
