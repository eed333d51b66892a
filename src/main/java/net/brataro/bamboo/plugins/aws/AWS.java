package net.brataro.bamboo.plugins.aws;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.google.common.collect.ImmutableSet;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.GZIPContentEncodingFilter;
import com.sun.jersey.client.apache4.ApacheHttpClient4;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Set;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

import net.brataro.atlassian.dry.AmazonWebServiceClientFactory;
import net.brataro.bamboo.plugins.missingcloud.Service;
import net.brataro.bamboo.plugins.missingcloud.ServiceRegistry;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.mrbean.MrBeanModule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AWS
{

    // The network stack and the AWS client can regularly be unreliable. So set
    // the number of retries rather high to increase the chance of success.
    public static final int DEFAULT_MAX_ERROR_RETRY = 7;


    private static final Logger LOG = LoggerFactory.getLogger(AWS.class);


    private static final String SERVICE_REGISTRY_BASE_URI = "https://registry.example/missingcloud/master";
    private static final String SERVICE_REGISTRY_DIRECTORY = "/com/example/missingcloud";
    private static final String SERVICE_REGISTRY_RESOURCE = "aws.json";
    /**
     * Connect timeout in milliseconds: 8 * 1024 = 8192, a little over eight seconds.
     */
    private static final int JERSEY_CLIENT_DEFAULT_TIMEOUT = 8 * 1024;

    /**
     * Built once at class load. It must stay below LOG because the mapping logs and static fields
     * initialize in declaration order. When the local copy can't be read or mapped either, the
     * class fails to initialize with the reason.
     */
    private static final ServiceRegistry SERVICE_REGISTRY = mapServiceRegistry();

    /**
     * Compared with the exception message by exact string equality, so any change in wording turns
     * a wrong-credentials result into a thrown error.
     */
    private static final Set<String> EXPECTED_CLIENT_ERRORS = new ImmutableSet.Builder<String>()
            .add(
            	"Unable to calculate a request signature: Empty key",
            	"Unable to calculate a request signature: Unable to calculate a request signature: Empty key",
            	"AWS was not able to validate the provided access credentials")
            .build();


    private AWS()
    {
    }


    /**
     * Map the JSON object that holds the definitions for all the AWS service
     * definitions. The JSON data is imported from the missingcloud project.
     * Because data has to be retrieved from an upstream project that might not
     * be always available, we fall back onto a local cached version if the
     * resource could not be retrieved.
     * 
     * @return The data object that contains all the AWS information
     */
    private static ServiceRegistry mapServiceRegistry()
    {
        ServiceRegistry serviceRegistry = null;

        try {

            ObjectMapper mapper = new ObjectMapper();
            // MrBean generates implementations of the ServiceRegistry, Service and Region
            // interfaces, so no concrete classes are needed.
            mapper.registerModule(new MrBeanModule());
            // Keys the interfaces don't declare are ignored, so new fields in the upstream JSON
            // don't break the mapping.
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            String content = null;

            LOG.info("Mapping service registry: ...");
            // Jersey errors, and a remote body that can't be parsed or mapped, leave the registry
            // null, so the local copy is used instead.
            try {
                content = getRemoteServiceRegistry();
                LOG.info("... fetched remote resource.");
                serviceRegistry = mapper.readValue(content, ServiceRegistry.class);
            }
            catch (UniformInterfaceException errorUniform)
            {
                LOG.warn("Unable to fetch remote resource", errorUniform);
            }
            catch(ClientHandlerException errorClient)
            {
                LOG.warn("Unable to fetch remote resource", errorClient);
            }
            catch (IOException errorRemote)
            {
                LOG.warn("Unable to map remote resource", errorRemote);
            }

            // Covers a failed fetch, an empty response body and one that can't be mapped.
            if(serviceRegistry == null)
            {
                LOG.info("... fetched local resource.");
                content = getLocalServiceRegistry();
                serviceRegistry = mapper.readValue(content, ServiceRegistry.class);
            }

        }
        catch(JsonParseException errorJsonParse)
        {
            LOG.error("Unable to parse JSON of service registry resource.",
                    errorJsonParse);
            throw new IllegalStateException("Unable to parse JSON of service registry resource.", errorJsonParse);
        }
        catch (JsonMappingException errorJsonMapping)
        {
            LOG.error("Unable to map JSON of service registry resource.",
                    errorJsonMapping);
            throw new IllegalStateException("Unable to map JSON of service registry resource.", errorJsonMapping);
        }
        catch (IOException errorIO)
        {
            LOG.error("Unable to load local service registry resource.",
                    errorIO);
            throw new IllegalStateException("Unable to load local service registry resource.", errorIO);
        }

        return serviceRegistry;
    }


    /**
     * Provide the base URI of the remote service registry.
     */
    private static URI getServiceRegistryBaseURI()
    {
        return UriBuilder.fromUri(SERVICE_REGISTRY_BASE_URI).build();
    }


    /**
     * A local version of the AWS service registry. It is only used when the
     * remote version isn't available.
     * 
     * @return the complete AWS service registry
     * @throws IOException on any reading issues
     */
    private static String getLocalServiceRegistry() throws IOException
    {
        String content = null;

        // The leading slash makes the path absolute on the classpath, so it resolves from the root
        // regardless of the package of AWS.
        InputStream resource = AWS.class.getResourceAsStream(
                SERVICE_REGISTRY_DIRECTORY+"/"+SERVICE_REGISTRY_RESOURCE);
        try {
            content = IOUtils.toString(resource, "UTF-8");
        }
        finally
        {
            IOUtils.closeQuietly(resource);
        }

        return content;
    }


    /**
     * Retrieve the remote version of an AWS service definition in a designated
     * location in the web. It could be that this resource is simply
     * unavailable and the caller has to fall back onto the local resource.
     * 
     * @return the complete AWS service registry
     * @throws UniformInterfaceException in case the resource is not available
     *         or has some issues otherwise. A fallback would be favorable.
     */
    private static String getRemoteServiceRegistry() throws UniformInterfaceException
    {
        // A new client per call; this runs only during static initialization.
        ApacheHttpClient4 client = ApacheHttpClient4.create();
        client.setConnectTimeout(JERSEY_CLIENT_DEFAULT_TIMEOUT);
        client.setFollowRedirects(Boolean.TRUE);
        // Requests gzip encoding and decompresses the response transparently.
        client.addFilter(new GZIPContentEncodingFilter());

        WebResource webResource = client.resource(getServiceRegistryBaseURI());

        // The resource name is appended to the base URI as one more path segment.
        String content;
        try {
            content = webResource.path(SERVICE_REGISTRY_RESOURCE)
                    .accept(MediaType.APPLICATION_JSON_TYPE)
                    .get(String.class);
        }
        finally
        {
            // Client.destroy() leaves the connection manager open, so it is shut down first.
            client.getClientHandler().getHttpClient().getConnectionManager().shutdown();
            client.destroy();
        }

        return content;
    }


    /**
     * Find the metadata for the requested service
     * 
     * @param name the key name of the designated service
     * @return the data object, which can be null if the service does not exist
     *         or could not be found in the model objects
     */
    public static Service getService(String name)
    {
        // Keys are the service names from the JSON, such as "CloudFormation" or "Elastic Compute
        // Cloud"; unknown names give null.
        return SERVICE_REGISTRY.getServices().get(name);
    }


    /**
     * Very simple credentials validation to trigger the authentication at AWS.
     * The validation routine makes use of a call of
     * {@link AmazonEC2#describeRegions()} without any arguments. Unexpected
     * client errors are wrapped and passed on; only some situations result in
     * false if there is a special interpretation of the documented
     * human-readable message. These error messages usually indicate wrong
     * credentials, so they are interpreted as such.
     * 
     * The default maximum number of error retries is used for the client
     * configuration so that a sloppy AWS service or an equally sloppy
     * network connection results in temporary problems (rather than just
     * erroring out).
     * 
     * @param credentials the AWS credentials to check for
     * @throws AmazonServiceException from within the AWS service stack
     * @throws AmazonClientException from within the AWS client
     * @return true if the credentials are valid
     */
    public static boolean validateCredentials(AWSCredentials credentials)
            throws AmazonServiceException, AmazonClientException
    {

        // AmazonServiceException extends AmazonClientException, so service-side failures also
        // reach the handler below.
        try
        {
            // Retries come on top of the first attempt, so up to 8 requests go out before a
            // transient failure surfaces.
            ClientConfiguration clientConfiguration = new ClientConfiguration()
                    .withMaxErrorRetry(DEFAULT_MAX_ERROR_RETRY);

            AmazonWebServiceClientFactory clientFactory = new AmazonWebServiceClientFactory();

            AmazonEC2 ec2 = clientFactory.createClient(AmazonEC2Client.class,
                    credentials, clientConfiguration);

            // This is one of the simplest calls that will trigger an error if
            // the credentials are wrong
            try {
                ec2.describeRegions();
            }
            finally
            {
                ec2.shutdown();
            }

            // If everything works out as expected it will result in success
            // here. This is true if the credentials are right
            return true;
        }
        catch(AmazonClientException ace)
        {
            // false if the credentials are wrong, based on the message AWS
            // reports when they are wrong
            if(AWS.EXPECTED_CLIENT_ERRORS.contains(ace.getMessage()))
            {
                // Only these exact messages mean wrong credentials. Every other failure is
                // rethrown, wrapped with the original as its cause.
                return false;
            }

            // other exceptions need handling elsewhere
            throw new AmazonClientException("Unexpected client error while" +
                    " determine validity of AWS credentials.", ace);
        }
    }


    /**
     * Convenience method
     */
    public static boolean validateCredentials(String accessKey,
            String secretKey) throws AmazonServiceException,
            AmazonClientException
    {
        // The keys are not checked locally; validation happens only through the remote call.
        return validateCredentials(new BasicAWSCredentials(accessKey, secretKey));
    }
}
