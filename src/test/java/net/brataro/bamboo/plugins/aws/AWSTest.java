package net.brataro.bamboo.plugins.aws;

import net.brataro.bamboo.plugins.RunningStandIn;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AWSTest
{
    @Test
    public void credentialsAreValidOnlyWithTheKeyAWSAcceptsAndASecretKey() throws Exception
    {
        RunningStandIn.start();

        assertTrue(AWS.validateCredentials(RunningStandIn.ACCESS_KEY, "secret"));
        assertFalse(AWS.validateCredentials("AKIDREJECTED", "secret"));
        assertFalse(AWS.validateCredentials(RunningStandIn.ACCESS_KEY, ""));
    }
}
