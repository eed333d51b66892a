package net.brataro.atlassian.dry.aws;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DeleteSnapshotRequest;

/**
 * Amazon AWS delete snapshot request, implemented to be used via the chain of responsibility pattern.
 * One of a set of different request handlers, this one being wrapped by {@link ExponentialRetryRequestHandler}.
 */
public class DeleteSnapshotRequestHandler implements RequestHandler {

    /**
     * Performs an Amazon EC2 delete snapshot request.  AmazonServiceException and
     * AmazonClientException (both unchecked exceptions) propagate to the caller.
     * @param requestConfiguration configuration with Amazon service client and request
     */
    @Override
    public Object handleAWSRequest(final RequestConfiguration requestConfiguration)
            throws AmazonServiceException, AmazonClientException {

        // As with create tags, a non-EC2 client or a different request type throws
        // ClassCastException here, which the retry wrapper never retries.
        final AmazonEC2 ec2 = (AmazonEC2) requestConfiguration.getAmazonWebServiceClient();
        final DeleteSnapshotRequest deleteSnapshotRequest = (DeleteSnapshotRequest) requestConfiguration.getAmazonWebServiceRequest();

        // Failures such as a snapshot in use arrive as AmazonServiceException. The wrapper decides
        // from the error code whether to retry.
        ec2.deleteSnapshot(deleteSnapshotRequest);

        // no return value
        return null;
    }
}
