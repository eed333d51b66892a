/*
 * Snapshots EBS volumes and prunes their snapshots for one backup set, driven by a Create, Delete
 * or Backup transition. execute builds an EC2 client for the region and checks that every
 * configured volume exists. It then creates tagged snapshots, or deletes old snapshots one volume
 * at a time, or does both with a wait in between. The retry count and the poll interval go into
 * fields inherited from AWSBackupTask; they are set at the start of execute and read later by
 * awaitSnapshots, so they must be assigned before any snapshot work. The client is shut down on
 * every exit from the try.
 */
package net.brataro.bamboo.plugins;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.CreateSnapshotRequest;
import com.amazonaws.services.ec2.model.DescribeSnapshotsRequest;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.Snapshot;
import com.amazonaws.services.ec2.model.Volume;
import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import net.brataro.atlassian.dry.AmazonWebServiceClientFactory;
import net.brataro.bamboo.plugins.aws.AWS;
import net.brataro.bamboo.plugins.aws.EC2;

import org.jetbrains.annotations.NotNull;

/**
 * EBS volume backup task.  Snapshots the configured volumes (Create), deletes their oldest
 * snapshots of the backup set beyond the retention (Delete), or both, waiting for the new
 * snapshots to complete in between (Backup).
 */
public class EBSBackupTask extends AWSBackupTask {

    /** Snapshot state while it is being taken. */
    private static final String SNAPSHOT_PENDING = "pending";

    /**
     * Runs the configured transition on the configured volumes.  An AWS error, or a volume that
     * is not found, is logged and fails the task.
     * @param taskContext the task's configuration and build logger
     * @return the task result
     */
    @NotNull
    @Override
    public TaskResult execute(@NotNull final TaskContext taskContext) {
        final BuildLogger buildLogger = taskContext.getBuildLogger();
        final ConfigurationMap config = taskContext.getConfigurationMap();
        final TaskResultBuilder taskResultBuilder = TaskResultBuilder.newBuilder(taskContext);

        maxErrorRetry = (int) AWSTaskConfigurator.getAsLong(getVariables(),
                AWSTaskConfigurator.MAX_ERROR_RETRY, AWS.DEFAULT_MAX_ERROR_RETRY);
        awaitTransitionInterval = AWSTaskConfigurator.getAsLong(getVariables(),
                AWSTaskConfigurator.AWAIT_TRANSITION_INTERVAL, AWSTaskConfigurator.DEFAULT_AWAIT_TRANSITION_INTERVAL);

        final String region = AWSTaskConfigurator.extractRegionFromConfigurationMap(config,
                AWSBackupTaskConfigurator.RESOURCE_REGION);
        final String endpoint = EC2.ENDPOINT_MAP.get(region);
        if (null == endpoint) {
            buildLogger.addErrorLogEntry("EC2 has no endpoint for region '" + region + "'.");
            return taskResultBuilder.failed().build();
        }

        final AmazonEC2 ec2 = new AmazonWebServiceClientFactory().createClient(AmazonEC2Client.class,
                new BasicAWSCredentials(config.get(AWSTaskConfigurator.ACCESS_KEY), config.get(AWSTaskConfigurator.SECRET_KEY)),
                new ClientConfiguration().withMaxErrorRetry(maxErrorRetry));
        ec2.setEndpoint(endpoint);

        final String transition = config.get(AWSBackupTaskConfigurator.RESOURCE_TRANSITION);
        final String backupSet = config.get(AWSBackupTaskConfigurator.BACKUP_SET);
        // Volume IDs are separated by ';', so "vol-a;vol-b" gives two IDs that are handled in that
        // order.
        final String[] volumeIds = config.get(AWSBackupTaskConfigurator.RESOURCE_ID).split(";");
        try {
            // Every ID is checked before anything is created or deleted. If the describe returns
            // vol-a but not vol-b, the task fails on vol-b and no snapshot is taken.
            final Set<String> foundIds = new HashSet<String>();
            for (final Volume volume : EC2.describeFilteredVolumes(volumeIds, ec2).getVolumes()) {
                foundIds.add(volume.getVolumeId());
            }
            for (final String volumeId : volumeIds) {
                if (!foundIds.contains(volumeId)) {
                    buildLogger.addErrorLogEntry("Volume '" + volumeId + "' was not found in region '" + region + "'.");
                    return taskResultBuilder.failed().build();
                }
            }

            // Create and Backup take snapshots here. Only Backup waits for them, so a Create run
            // returns while its snapshots may still be pending.
            if (!AWSBackupTaskConfigurator.DELETE_TRANSITION.equals(transition)) {
                final List<String> snapshotIds = createSnapshots(volumeIds, backupSet, ec2, buildLogger);
                if (AWSBackupTaskConfigurator.BACKUP_TRANSITION.equals(transition)) {
                    awaitSnapshots(snapshotIds, ec2, buildLogger);
                }
            }
            // Delete and Backup prune; for Backup, pruning runs only after none of the new
            // snapshots is pending.
            if (!AWSBackupTaskConfigurator.CREATE_TRANSITION.equals(transition)) {
                // The retention is read only when pruning, so a Create run never parses it.
                final long backupRetention = Long.parseLong(config.get(AWSBackupTaskConfigurator.BACKUP_RETENTION));
                for (final String volumeId : volumeIds) {
                    // EC2 combines the two filters, so they select only this volume's snapshots
                    // that are tagged with this backup set.
                    deleteFilteredSnapshots(backupRetention, ec2, buildLogger, volumeId,
                            new Filter().withName("volume-id").withValues(volumeId),
                            new Filter().withName("tag:" + TAG_BACKUP_POLICY).withValues(backupSet));
                }
            }
        } catch (AmazonClientException ace) {
            buildLogger.addErrorLogEntry("AWS error: " + ace.getMessage());
            return taskResultBuilder.failed().build();
        } catch (InterruptedException ie) {
            // The sleep cleared the interrupt flag when it threw, so the flag is set again before
            // the task fails.
            Thread.currentThread().interrupt();
            buildLogger.addErrorLogEntry("Interrupted while awaiting the snapshots.");
            return taskResultBuilder.failed().build();
        } finally {
            ec2.shutdown();
        }
        return taskResultBuilder.success().build();
    }

    /**
     * Snapshots each volume and tags the snapshot with its derived name and the backup set.
     * @return the new snapshots' IDs
     */
    private List<String> createSnapshots(final String[] volumeIds, final String backupSet, final AmazonEC2 ec2,
                                         final BuildLogger buildLogger) throws InterruptedException {
        // Timestamps are written in UTC, which matches the literal 'Z' suffix. The formatter is
        // created on each call because SimpleDateFormat keeps mutable state.
        final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        final List<String> snapshotIds = new ArrayList<String>();
        for (final String volumeId : volumeIds) {
            // The time is taken again for each volume, so the names in one run can differ by some
            // seconds.
            final String name = deriveName(volumeId, isoFormat.format(new Date()), ec2);
            // The derived name becomes the snapshot's description. The new ID is logged, tagged
            // and collected for awaitSnapshots.
            final Snapshot snapshot = ec2.createSnapshot(new CreateSnapshotRequest(volumeId, name)).getSnapshot();
            buildLogger.addBuildLogEntry("Creating snapshot '" + snapshot.getSnapshotId() + "' of volume '" + volumeId + "' ...");
            createTags(snapshot.getSnapshotId(), name, backupSet, ec2, buildLogger);
            snapshotIds.add(snapshot.getSnapshotId());
        }
        return snapshotIds;
    }

    /**
     * Describes the snapshots every interval until none is pending, logging their states.
     */
    private void awaitSnapshots(final List<String> snapshotIds, final AmazonEC2 ec2, final BuildLogger buildLogger)
            throws InterruptedException {
        // There is no time limit; the first describe comes one interval after the snapshots were
        // requested.
        while (true) {
            Thread.sleep(awaitTransitionInterval);
            // A multiset counts the snapshots in each state, for example two pending and one
            // completed. formatTransitionResult turns these counts into the log line.
            final Multiset<String> states = HashMultiset.create();
            for (final Snapshot snapshot : ec2.describeSnapshots(
                    new DescribeSnapshotsRequest().withSnapshotIds(snapshotIds)).getSnapshots()) {
                states.add(snapshot.getState());
            }
            buildLogger.addBuildLogEntry("... snapshots " + EC2.formatTransitionResult(states));
            // The wait ends as soon as no snapshot is pending, whatever the other states are.
            if (!states.contains(SNAPSHOT_PENDING)) {
                return;
            }
        }
    }
}
