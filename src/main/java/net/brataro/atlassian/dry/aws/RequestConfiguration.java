package net.brataro.atlassian.dry.aws;

import com.amazonaws.AmazonWebServiceClient;
import com.amazonaws.AmazonWebServiceRequest;

/**
 * Interface for describing an Amazon Web Services request so that it can be handled.
 */
public interface RequestConfiguration {

    /**
     * Returns configured Amazon Web Service client.
     */
    AmazonWebServiceClient getAmazonWebServiceClient();

    /**
     * Returns Amazon Web Service request.
     */
    AmazonWebServiceRequest getAmazonWebServiceRequest();
}
