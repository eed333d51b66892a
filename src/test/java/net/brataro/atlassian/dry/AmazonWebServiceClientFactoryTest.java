/*
 * Checks how the client factory fills a ClientConfiguration's proxy from the JVM's https.proxy*
 * system properties, and that it keeps a proxy host set by the caller. Each test instance clones
 * the system properties and puts them back after its test, so proxy settings made here do not
 * reach other tests.
 */
package net.brataro.atlassian.dry;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.ec2.AmazonEC2Client;

import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class AmazonWebServiceClientFactoryTest
{
    private final Properties saved = (Properties) System.getProperties().clone();

    private final AmazonWebServiceClientFactory factory = new AmazonWebServiceClientFactory();

    @After
    public void restoreSystemProperties()
    {
        System.setProperties(saved);
    }

    @Test
    public void theProxyComesFromTheHttpsSystemProperties()
    {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "3128");
        System.setProperty("https.proxyUser", "builder");
        // An http.proxyHost is set as well, to show that only the https properties are taken.
        System.setProperty("http.proxyHost", "plain.example");
        ClientConfiguration configuration = new ClientConfiguration();

        assertNotNull(factory.createClient(AmazonEC2Client.class, new BasicAWSCredentials("a", "b"), configuration));

        // The factory writes the proxy into the configuration object it was handed, so the test
        // reads the proxy back from that object.
        assertEquals("127.0.0.1", configuration.getProxyHost());
        assertEquals(3128, configuration.getProxyPort());
        assertEquals("builder", configuration.getProxyUsername());

        // A port that does not parse leaves the proxy on port 443.
        System.setProperty("https.proxyPort", "not a port");
        ClientConfiguration defaultPort = new ClientConfiguration();
        factory.createClient(AmazonEC2Client.class, new BasicAWSCredentials("a", "b"), defaultPort);
        assertEquals(443, defaultPort.getProxyPort());
    }

    @Test
    public void aConfigurationThatNamesAProxyHostIsLeftAlone()
    {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "3128");
        ClientConfiguration configuration = new ClientConfiguration().withProxyHost("proxy.example").withProxyPort(8080);

        factory.createClient(AmazonEC2Client.class, new BasicAWSCredentials("a", "b"), configuration);

        assertEquals("proxy.example", configuration.getProxyHost());
        assertEquals(8080, configuration.getProxyPort());
    }
}
