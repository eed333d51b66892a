package net.brataro.bamboo.plugins;

import java.io.File;
import java.util.Arrays;

import stubs.aws.AwsStandIn;

/**
 * Starts the AWS stand-in once for the test JVM, on a free port, and points the JVM's proxy and
 * trust store at it, as the README's command line does.
 */
public final class RunningStandIn
{
    public static final String ACCESS_KEY = "AKIDSTANDIN";

    private static AwsStandIn standIn;

    private RunningStandIn()
    {
    }

    public static synchronized void start() throws Exception
    {
        if (null == standIn) {
            File dir = new File("target/aws-stand-in");
            standIn = AwsStandIn.start(0, dir, ACCESS_KEY, Arrays.asList("vol-0000000a,Name=data", "vol-0000000b",
                    "vol-0000000c", "i-0000000a,ebs,vol-0000000a,Name=web", "i-0000000b,instance-store"));
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(standIn.getPort()));
            System.setProperty("javax.net.ssl.trustStore", AwsStandIn.trustStore(dir).getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", AwsStandIn.PASSWORD);
        }
    }
}
