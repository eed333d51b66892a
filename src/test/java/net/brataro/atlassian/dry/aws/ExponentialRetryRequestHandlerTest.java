/*
 * Checks that ExponentialRetryRequestHandler retries a wrapped handler only for the listed AWS
 * error codes, and that it gives up after maxErrorRetry retries. FailingHandler throws a service
 * exception with a chosen code a set number of times, counting every attempt, and then returns
 * "done".
 */
package net.brataro.atlassian.dry.aws;

import com.amazonaws.AmazonServiceException;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ExponentialRetryRequestHandlerTest
{
    private static final List<String> RETRIED = Arrays.asList("InvalidSnapshot.InUse");

    /** Fails with the given error code a number of times, then answers "done". */
    private static class FailingHandler implements RequestHandler
    {
        private final String errorCode;
        private int failuresLeft;
        private int attempts;

        FailingHandler(String errorCode, int failures)
        {
            this.errorCode = errorCode;
            this.failuresLeft = failures;
        }

        @Override
        public Object handleAWSRequest(RequestConfiguration requestConfiguration)
        {
            attempts++;
            // The decrement comes after the check, so with 3 failures attempts 1 to 3 throw and
            // attempt 4 succeeds.
            if (failuresLeft-- > 0) {
                AmazonServiceException ase = new AmazonServiceException("failure " + attempts);
                ase.setErrorCode(errorCode);
                throw ase;
            }
            return "done";
        }
    }

    private static Object handle(FailingHandler wrapped, int maxErrorRetry)
    {
        return new ExponentialRetryRequestHandler(wrapped, RETRIED, maxErrorRetry, true)
                .handleAWSRequest(new RequestConfigurationImpl(null, null));
    }

    @Test
    public void aListedErrorIsRetriedUntilTheCallSucceeds()
    {
        FailingHandler wrapped = new FailingHandler("InvalidSnapshot.InUse", 3);
        // With three failures and three retries allowed, there is one call plus three retries,
        // four attempts in all, and the fourth one succeeds.
        assertEquals("done", handle(wrapped, 3));
        assertEquals(4, wrapped.attempts);
    }

    @Test
    public void anUnlistedErrorAndTheLastFailureOnceRetriesRunOutAreRethrown()
    {
        FailingHandler unlisted = new FailingHandler("AuthFailure", 1);
        try {
            handle(unlisted, 3);
            fail("an unlisted error code is not retried");
        } catch (AmazonServiceException expected) {
            // An unlisted code is rethrown from the first attempt, with no retry.
            assertEquals(1, unlisted.attempts);
        }

        FailingHandler exhausted = new FailingHandler("InvalidSnapshot.InUse", 5);
        try {
            handle(exhausted, 2);
            fail("retries run out");
        } catch (AmazonServiceException expected) {
            // Two retries allow three attempts out of five planned failures, and the exception
            // from the third failure is the one that comes out.
            assertEquals(3, exhausted.attempts);
            assertEquals("failure 3", expected.getMessage());
        }
    }
}
