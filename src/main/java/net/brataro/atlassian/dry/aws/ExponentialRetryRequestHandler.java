package net.brataro.atlassian.dry.aws;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;

import java.util.List;

/**
 * Implementation will retry an Amazon AWS request with an exponential increase in delay between attempts.
 * Uses the chain of responsibility pattern, as the request template to retry might be one of a set
 * or hierarchy of different request handlers.
 */
public class ExponentialRetryRequestHandler implements RequestHandler {

    /** Number of milliseconds for maximum delay retry when retrying an AWS request. */
    //CHECKSTYLE.OFF: MagicNumber
    private static final int MAX_BACKOFF_IN_MILLISECONDS = 20 * 1000;

    /** Number of milliseconds to scale up the exponential delay. */
    private static final int DELAY_SCALE_FACTOR = 300;
    //CHECKSTYLE.ON: MagicNumber

    // internal wrapped handler
    private final RequestHandler wrappedHandler;
    // list of error codes that should be retried
    private final List<String> errorCodesToRetry;
    // whether to skip exponential backoff while retrying
    private final boolean skipDelayOnRetries;
    // maximum number of retries to make on AWS request resources
    private final int maxErrorRetry;


    /**
     * Create default exponential retry request handler.  Default will not skip delay.
     */
    public ExponentialRetryRequestHandler(final RequestHandler wrappedHandler,
                                          final List<String> errorCodesToRetry, final int maxErrorRetry) {
        this(wrappedHandler, errorCodesToRetry, maxErrorRetry, false);
    }

    /**
     * Create exponential retry request handler.
     * @param wrappedHandler the handler to be wrapped
     * @param errorCodesToRetry the list of exceptions to retry (by error code from AmazonServiceException)
     * @param maxErrorRetry the maximum number of retries to attempt
     * @param skipDelayOnRetries whether to skip delay while retrying
     */
    public ExponentialRetryRequestHandler(final RequestHandler wrappedHandler,
                                          final List<String> errorCodesToRetry, final int maxErrorRetry,
                                          final boolean skipDelayOnRetries) {
        // The list is kept by reference, not copied. It must not be null, because every service
        // failure calls contains on it.
        this.wrappedHandler = wrappedHandler;
        this.errorCodesToRetry = errorCodesToRetry;
        this.maxErrorRetry = maxErrorRetry;
        this.skipDelayOnRetries = skipDelayOnRetries;
    }

    /**
     * Handles the AWS request.
     * @param requestConfiguration configuration with Amazon service client and request
     */
    @Override
    public Object handleAWSRequest(final RequestConfiguration requestConfiguration) {
        int retryCount = 0;
        // The loop ends only by returning a result or throwing. It makes at most maxErrorRetry + 1
        // attempts, e.g. 8 with maxErrorRetry 7.
        while (true) {
            // Only AmazonServiceException with a listed error code is retried.
            // AmazonClientException and other runtime exceptions pass straight out.
            try {
                // attempt request
                return wrappedHandler.handleAWSRequest(requestConfiguration);
            } catch (AmazonServiceException ase) {
                // If there's a problem, possibly retry
                if (shouldRetry(ase, errorCodesToRetry, retryCount)) {
                    // The count is raised before the pause, so the first wait is 2^1 × 300 = 600
                    // ms, not 300.
                    retryCount++;
                    if (!skipDelayOnRetries) {
                        pauseExponentially(retryCount);
                    }
                } else {
                    // The exception is rethrown unchanged once its code is not listed or the
                    // retries are used up.
                    throw ase;
                }
            }
        }
    }

    /**
     * Return whether need to retry request (it failed) and haven't exhausted attempts.
     */
    private boolean shouldRetry(final AmazonServiceException ase, final List<String> errorCodesToRetry, final int retryCount) {
        return isRetryException(ase, errorCodesToRetry) && belowMaxRetries(retryCount);
    }

    /**
     * Return whether client exception represents an error that should be retried.
     * @param ase exception possibly representing a possible retry condition
     * @param errorCodesToRetry the list of error codes that should be retried
     * @return whether exception is a retryable error
     */
    private boolean isRetryException(final AmazonServiceException ase, final List<String> errorCodesToRetry) {
        // The error code must match exactly, including case.
        return errorCodesToRetry.contains(ase.getErrorCode());
    }

    /**
     * Return whether more reties are still possible.
     * @param retryCount number of retries performed to this point
     * @return whether more retries are permissible
     */
    private boolean belowMaxRetries(final int retryCount) {
        // A maxErrorRetry of 0 or less means no retries at all.
        return retryCount < maxErrorRetry;
    }

    /**
     * Pause with exponentially lengthening delay between AWS client API calls.
     * Exponential delay is limited to a maximum interval.
     * @param i loop counter used as delay calculation base (2^i)
     */
    private void pauseExponentially(final int i) {
        // For retries 1 to 7 the delays are 600, 1200, 2400, 4800, 9600 and 19200 ms, then 38400
        // capped to 20000. That is 57.8 s in total.
        long delay = (long) (Math.pow(2, i) * DELAY_SCALE_FACTOR);
        delay = Math.min(delay, MAX_BACKOFF_IN_MILLISECONDS);

        try {
            Thread.sleep(delay);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag. The AmazonClientException is not caught by the retry
            // loop, so an interrupt ends retrying.
            Thread.currentThread().interrupt();
            throw new AmazonClientException(ie.getMessage(), ie);
        }
    }
}
