package net.brataro.atlassian.dry.aws;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.CreateTagsRequest;

/**
 * Amazon AWS create tags request, implemented to be used via the chain of responsibility pattern.
 * One of a set of different request handlers, this one being wrapped by {@link ExponentialRetryRequestHandler}.
 */
public class CreateTagsRequestHandler implements RequestHandler {

    /**
     * Performs an Amazon EC2 create tags request.  AmazonServiceException and
     * AmazonClientException (both unchecked exceptions) propagate to the caller.
     * @param requestConfiguration configuration with Amazon service client and request
     */
    @Override
    public Object handleAWSRequest(final RequestConfiguration requestConfiguration)
            throws AmazonServiceException, AmazonClientException {

        // A client or request of another type fails here with ClassCastException, which
        // ExponentialRetryRequestHandler does not retry.
        final AmazonEC2 ec2 = (AmazonEC2) requestConfiguration.getAmazonWebServiceClient();
        final CreateTagsRequest createTagsRequest = (CreateTagsRequest) requestConfiguration.getAmazonWebServiceRequest();

        ec2.createTags(createTagsRequest);

        // no return value
        return null;
    }
}
