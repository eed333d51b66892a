package net.brataro.atlassian.dry.aws;

import com.amazonaws.AmazonWebServiceClient;
import com.amazonaws.AmazonWebServiceRequest;

/** Initial implementation of {@link RequestConfiguration}. */
public class RequestConfigurationImpl implements RequestConfiguration {
    // some client, e.g. EC2, EBS
    private final AmazonWebServiceClient amazonWebServiceClient;
    // some request, e.g. DeleteSnapshotRequest, CreateVolumeRequest
    private final AmazonWebServiceRequest amazonWebServiceRequest;

    /**
     * Configuration of client and request.
     * @param amazonWebServiceClient some client, e.g. EC2, EBS
     * @param amazonWebServiceRequest some request, e.g. DeleteSnapshotRequest, CreateVolumeRequest
     */
    public RequestConfigurationImpl(final AmazonWebServiceClient amazonWebServiceClient,
                                    final AmazonWebServiceRequest amazonWebServiceRequest) {
        // Both values are stored as given, with no null checks. Each handler casts them to the
        // concrete client and request it expects, so a mismatch fails there.
        this.amazonWebServiceClient = amazonWebServiceClient;
        this.amazonWebServiceRequest = amazonWebServiceRequest;
    }

    /** {@inheritDoc} */
    @Override
    public AmazonWebServiceClient getAmazonWebServiceClient() {
        return amazonWebServiceClient;
    }

    /** {@inheritDoc} */
    @Override
    public AmazonWebServiceRequest getAmazonWebServiceRequest() {
        return amazonWebServiceRequest;
    }
}
