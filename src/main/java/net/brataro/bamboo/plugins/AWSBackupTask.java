package net.brataro.bamboo.plugins;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.AmazonWebServiceClient;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.DeleteSnapshotRequest;
import com.amazonaws.services.ec2.model.DescribeSnapshotsRequest;
import com.amazonaws.services.ec2.model.DescribeSnapshotsResult;
import com.amazonaws.services.ec2.model.DescribeTagsRequest;
import com.amazonaws.services.ec2.model.DescribeTagsResult;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.Snapshot;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.TagDescription;
import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.task.TaskType;
import com.atlassian.bamboo.variable.CustomVariableContextImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.brataro.atlassian.dry.aws.CreateTagsRequestHandler;
import net.brataro.atlassian.dry.aws.DeleteSnapshotRequestHandler;
import net.brataro.atlassian.dry.aws.ExponentialRetryRequestHandler;
import net.brataro.atlassian.dry.aws.RequestConfiguration;
import net.brataro.atlassian.dry.aws.RequestConfigurationImpl;
import net.brataro.atlassian.dry.aws.RequestHandler;
import net.brataro.bamboo.plugins.aws.AWS;

/**
 * Abstract class to hold common code that was due to be inherited.
 */
public abstract class AWSBackupTask extends CustomVariableContextImpl implements TaskType {


    /**
     * createTags writes this key and deriveName reads it, so the two stay in step only while they
     * share this constant.
     */
    public static final String TAG_NAME = "Name";

    /** Tag name for the snapshot that indicates the backup set (grouping indicator). */
    public static final String TAG_BACKUP_POLICY = "Backup Policy";

    /** Maximum number of retries to make on AWS request resources. */
    // propagate this to: net.brataro.atlassian.dry.aws.ExponentialRetryRequestHandler
    protected int maxErrorRetry = AWS.DEFAULT_MAX_ERROR_RETRY;

    /** Number of milliseconds to retry awaiting resource. */
    protected long awaitTransitionInterval = AWSTaskConfigurator.DEFAULT_AWAIT_TRANSITION_INTERVAL;

    /**
     * Creates AWS tags to be added to an extant resource.  In addition to typical
     * tagging implementation overhead, this implementation also supports waiting
     * for a resource to be otherwise created, by wrapping retries with
     * {@link net.brataro.atlassian.dry.aws.ExponentialRetryRequestHandler}.
     * @param resourceId Amazon EC2 resource identifier
     * @param name  Represents the resource name for the AWS tag
     * @param backupSet Represents the backup set value for the AWS tag
     * @param ec2   EC2 client
     * @param buildLogger build logger
     * @throws AmazonClientException    if Amazon throws an error
     */
    protected void createTags(final String resourceId, final String name, final String backupSet,
                              final AmazonEC2 ec2, final BuildLogger buildLogger)
            throws AmazonServiceException, AmazonClientException, InterruptedException {

        // tags to add to new snapshot
        final CreateTagsRequest createTagsRequest =
                new CreateTagsRequest()
                        .withResources(resourceId)
                        .withTags(new Tag().withKey(TAG_NAME).withValue(name),
                                new Tag().withKey(TAG_BACKUP_POLICY).withValue(backupSet));

        // log tag key/value pairs
        for (final Tag tag : createTagsRequest.getTags()) {
            // Entries are logged before the request is sent, so they appear even when tagging
            // fails after the retries run out.
            buildLogger.addBuildLogEntry("... tagging resource '" + resourceId + "' with key '" + tag.getKey() + "' and value '" + tag.getValue() + "' ...");
        }

        // configure request to which handlers will apply
        final RequestConfiguration requestConfiguration = new RequestConfigurationImpl((AmazonWebServiceClient) ec2,
                createTagsRequest);

        // create and configure retry handler with prepared request handler
        final List<String> errorCodesToRetry = new ArrayList<String>();

        // possible race condition: 'InvalidAMIID.NotFound'
        // when 'create tags' won the race because the resource was still becoming available
        errorCodesToRetry.add("InvalidAMIID.NotFound");

        // possible race condition: 'InvalidSnapshot.NotFound'
        // when pending snapshot creation was not yet 'pending' (and therefore can't yet be tagged)
        errorCodesToRetry.add("InvalidSnapshot.NotFound");

        // create tags default handler
        final RequestHandler createTagsRequestHandler = new CreateTagsRequestHandler();

        // won't skip exponential backoff, as we intend to wait at time of execution
        final RequestHandler retryHandler = new ExponentialRetryRequestHandler(createTagsRequestHandler,
            errorCodesToRetry, maxErrorRetry);

        // begin chain of responsibility
        retryHandler.handleAWSRequest(requestConfiguration);
    }

    /**
     * Retrieves snapshots for the given resource ID and repository; retain all snapshots including and
     * after that corresponding to value of parameter backupRetention, then delete the rest.
     * (Do nothing if the number of snapshots to retain is equal to or larger than the number of
     * snapshots that exist.)
     * Note that the snapshot start time is used in determining what is most recent.
     * @param backupRetention Number of snapshots to retain (at least one)
     * @param ec2   EC2 client
     * @throws AmazonClientException    if Amazon throws an error
     */
    protected void deleteFilteredSnapshots(final long backupRetention,
                                    final AmazonEC2 ec2,
                                    final BuildLogger buildLogger,
                                    final String resourceId,
                                    final Filter filterResource,
                                    final Filter filterBackupSet) throws AmazonServiceException, AmazonClientException {

        // Only the two filters select snapshots. resourceId is used just for the log text.
        final DescribeSnapshotsRequest describeSnapshotsRequest =
                new DescribeSnapshotsRequest()
                        .withFilters(filterResource, filterBackupSet);

        // getSnapshots() will contain all snapshots from Amazon server defined by these filters
        final DescribeSnapshotsResult describeSnapshotsResult = ec2.describeSnapshots(describeSnapshotsRequest);

        final List<Snapshot> snapshots = describeSnapshotsResult.getSnapshots();
        // Sorted in place, oldest start time first. A snapshot without a start time would throw
        // NullPointerException here.
        Collections.sort(snapshots, new Comparator<Snapshot>() {
            @Override
            public int compare(final Snapshot s1, final Snapshot s2) {
                return s1.getStartTime().compareTo(s2.getStartTime());
            }
        });

        int numSnapshots = snapshots.size();
        // (could check to make sure that don't delete all snapshots, but user knows best)
        buildLogger.addBuildLogEntry("Deleting snapshots of '" + resourceId + "' (" + String.valueOf(numSnapshots) + " available, retaining " + backupRetention + "):");
        // numSnapshots counts the entries after the current one. Example: with 5 snapshots and
        // retention 2, the counts 4, 3 and 2 delete the first three; at 1 the loop stops and the
        // last two are kept.
        for (final Snapshot snapshot : describeSnapshotsResult.getSnapshots()) {
            numSnapshots--;
            // A backupRetention below 1 never triggers the break, so every listed snapshot is
            // deleted. The configurator rejects such values.
            if (numSnapshots < backupRetention) {
                buildLogger.addBuildLogEntry("... retaining last " + String.valueOf(backupRetention) + " snapshots ...");
                break;
            }

            final String snapshotId = snapshot.getSnapshotId();

            // delete
            final DeleteSnapshotRequest deleteSnapshotRequest =
                    new DeleteSnapshotRequest()
                            .withSnapshotId(snapshotId);

            buildLogger.addBuildLogEntry("... deleting snapshot '" + snapshotId + "' ...");
            // something may be attempting to use the snapshot currently in which case client will get
            //   'InvalidSnapshot.InUse' message

            final RequestConfiguration requestConfiguration = new RequestConfigurationImpl((AmazonWebServiceClient) ec2,
                    deleteSnapshotRequest);

            // create and configure retry handler with prepared request handler
            final List<String> errorCodesToRetry = new ArrayList<String>();
            // Each snapshot gets its own retry handler. An error that is not retried, or one whose
            // retries run out, stops the loop and leaves later snapshots in place.
            errorCodesToRetry.add("InvalidSnapshot.InUse");

            // delete snapshot default handler
            final RequestHandler deleteSnapshotRequestHandler = new DeleteSnapshotRequestHandler();

            // won't skip exponential backoff, as we intend to wait at time of execution
            final RequestHandler retryHandler = new ExponentialRetryRequestHandler(deleteSnapshotRequestHandler,
                    errorCodesToRetry, maxErrorRetry);

            // begin chain of responsibility
            retryHandler.handleAWSRequest(requestConfiguration);
        }
    }

    /**
     * Derive a name from the resource name or the 'Name' tag plus date timestamp, as per the ISO standard.
     * @param resourceId   Amazon EC2 resource identifier
     * @param isoDateTime date time string in ISO format
     * @throws AmazonClientException    if Amazon throws an error
     */
    // e.g. vol-9901515d.2000-12-02T21:34:56Z
    protected String deriveName(final String resourceId, final String isoDateTime, final AmazonEC2 ec2) throws AmazonServiceException, AmazonClientException {
        // set default
        String name = resourceId;
        // attempt to replace default with instance name if possible
        final DescribeTagsRequest describeTagsRequest =
            new DescribeTagsRequest()
                    .withFilters(new Filter()
                            .withName("resource-id")
                            .withValues(resourceId));
        final DescribeTagsResult describeTagsResult = ec2.describeTags(describeTagsRequest);
        for (TagDescription tagDescription : describeTagsResult.getTags()) {
            // The key match is case-sensitive, and if several tags match, the last one wins. With
            // no Name tag the resource ID stays the base; a "web" tag gives "web." + isoDateTime.
            if (tagDescription.getKey().equals(TAG_NAME)) {
                name = tagDescription.getValue();
            }
        }
        // always add postfix date unique identifier
        name += "." + isoDateTime;
        return name;
    }
}
