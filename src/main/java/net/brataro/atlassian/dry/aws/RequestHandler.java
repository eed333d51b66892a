package net.brataro.atlassian.dry.aws;

/**
 * Interface which handles an Amazon Web Services request.  The specific type of handled
 * client/request is specified in the {@link #handleAWSRequest(RequestConfiguration)} method.
 */
public interface RequestHandler {

    /**
     * Handles the request, as part of a chain of responsibility.
     * @param requestConfiguration configuration with Amazon service client and request
     */
    Object handleAWSRequest(final RequestConfiguration requestConfiguration);

}
