package net.brataro.atlassian.dry;

import com.amazonaws.AmazonWebServiceClient;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Create Amazon service client, configured to use proxy settings from system properties, if any.
 * Proxy settings are read from protocol-prefixed system properties (e.g. <tt>https.proxyHost</tt>)
 * and added to the client configuration when it does not already define a proxy host.
 */
public class AmazonWebServiceClientFactory {

    /** System properties for defining Amazon service client proxy settings. */
    private enum ProxyProperty {
        /**
         * Each name is read with the protocol prefix, so PROXY_DOMAIN under HTTPS is looked up as
         * "https.auth.ntlm.domain".
         */
        PROXY_HOST("proxyHost"), PROXY_PORT("proxyPort"), PROXY_USER("proxyUser"),
        PROXY_PASSWORD("proxyPassword"), PROXY_DOMAIN("auth.ntlm.domain");

        private final String propertyName;

        /**
         * Set property name string.
         * @param propertyName the unprefixed system property name
         */
        ProxyProperty(final String propertyName) {
            this.propertyName = propertyName;
        }

        /**
         * Get property name, prefixed by protocol.
         * @param protocol 'http' or 'https', as from {@link ClientConfiguration#getProtocol()}
         * @return string of protocol prefix + property name
         */
        public String getPrefixedPropertyName(final String protocol) {
            // The dot is added here, so a property name must not start with one. For example,
            // "http" with PROXY_PORT gives "http.proxyPort".
            return protocol + "." + propertyName;
        }
    }

    /**
     * Create an Amazon service client of type given, and automatically update
     * client configuration with any found AWS proxy system property settings.
     * @param clientClass the client class type to instantiate
     * @param awsCredentials credentials
     * @param <T> the client type; must extend {@link AmazonWebServiceClient}
     * @return AWS service client object
     * @see #createClient(Class, AWSCredentials, ClientConfiguration)
     */
    public <T extends AmazonWebServiceClient> T createClient(final Class<T> clientClass,
                                                            final AWSCredentials awsCredentials) {
        // A new default configuration has no proxy host, so any proxy system properties for its
        // protocol are applied to it.
        final ClientConfiguration clientConfiguration = new ClientConfiguration();
        return createClient(clientClass, awsCredentials, clientConfiguration);
    }

    /**
     * Create an Amazon service client of type given, and automatically update
     * client configuration with any found AWS proxy system property settings.
     * <p/>
     * Note that if proxy server settings are expected to be used by the client,
     * and the client configuration is not already proxy settings-enabled, then the
     * proxy settings must be added before arriving at service client creation.
     * @param clientClass the client class type to instantiate
     * @param awsCredentials credentials
     * @param clientConfiguration client configuration to use in client instantiation, possibly proxy-enabled
     * @param <T> the client type; must extend {@link AmazonWebServiceClient}
     * @return AWS service client object
     */
    public <T extends AmazonWebServiceClient> T createClient(final Class<T> clientClass,
                                                            final AWSCredentials awsCredentials,
                                                            final ClientConfiguration clientConfiguration) {
        try {
            // This changes the caller's configuration in place before the client is built from it,
            // so the caller's object keeps the added proxy settings.
            ensureProxySupport(clientConfiguration);
            // Only a public constructor taking exactly (AWSCredentials, ClientConfiguration) is
            // found. A client class without one fails here.
            final Constructor<T> constructor = clientClass.getConstructor(AWSCredentials.class, ClientConfiguration.class);
            return constructor.newInstance(awsCredentials, clientConfiguration);
        } catch (Exception e) {
            // Every failure becomes an unchecked RuntimeException with the original kept as cause.
            // This includes a missing constructor and an exception thrown inside the client's
            // constructor.
            throw new RuntimeException("Unable to create client: " + e.getMessage(), e);
        }
    }

    /**
     * Create an Amazon service client of type given, and automatically update
     * client configuration with any found AWS proxy system property settings.
     * @param clientClass the client class type to instantiate
     * @param awsCredentialsProvider credentials provider
     * @param <T> the client type; must extend {@link AmazonWebServiceClient}
     * @return AWS service client object
     * @see #createClient(Class, AWSCredentialsProvider, ClientConfiguration)
     */
    public<T extends AmazonWebServiceClient> T createClient(final Class<T> clientClass,
                                                           final AWSCredentialsProvider awsCredentialsProvider) {
        // As in the credentials overload, a new default configuration is used.
        final ClientConfiguration clientConfiguration = new ClientConfiguration();
        return createClient(clientClass, awsCredentialsProvider, clientConfiguration);
    }

    /**
     * Create an Amazon service client of type given, and automatically update
     * client configuration with any found AWS proxy system property settings.
     * <p/>
     * Note that if proxy server settings are expected to be used by the client,
     * and the client configuration is not already proxy settings-enabled, then the
     * proxy settings must be added before arriving at service client creation.
     * @param clientClass the client class type to instantiate
     * @param awsCredentialsProvider credentials provider
     * @param clientConfiguration client configuration
     * @param <T> the client type; must extend {@link AmazonWebServiceClient}
     * @return AWS service client object
     */
    public<T extends AmazonWebServiceClient> T createClient(final Class<T> clientClass,
                                                           final AWSCredentialsProvider awsCredentialsProvider,
                                                           final ClientConfiguration clientConfiguration) {
        try {
            ensureProxySupport(clientConfiguration);
            // Needs a public constructor taking exactly (AWSCredentialsProvider,
            // ClientConfiguration).
            final Constructor<T> constructor = clientClass.getConstructor(AWSCredentialsProvider.class, ClientConfiguration.class);
            return constructor.newInstance(awsCredentialsProvider, clientConfiguration);
        } catch (Exception e) {
            throw new RuntimeException("Unable to create client: " + e.getMessage(), e);
        }
    }

    /**
     * Ensure that proxy support is configured in this client config, if possible to do.
     * Proxy settings are added when a proxy host system property is defined and the
     * client config does not yet have a proxy host.
     * @param clientConfiguration current config to use in Amazon service client
     */
    private void ensureProxySupport(final ClientConfiguration clientConfiguration) {
        // A proxy host already on the configuration takes precedence. In that case no system
        // property is applied at all, not even port, user or domain.
        if (isProxyRequired(clientConfiguration) && !isProxyConfigured(clientConfiguration)) {
            addProxySettings(clientConfiguration);
        }
    }

    /**
     * Returns whether proxy settings defined
     * @param clientConfiguration current config to use in Amazon service client
     * @return whether proxy host property value found
     */
    private boolean isProxyRequired(final ClientConfiguration clientConfiguration) {
        // Only the host property decides. A port, user or password set without a host is ignored.
        final String protocol = getPropertyProtocolPrefix(clientConfiguration);
        final String propertyToCheck = ProxyProperty.PROXY_HOST.getPrefixedPropertyName(protocol);
        return null != System.getProperty(propertyToCheck);
    }

    /** Get the 'http' or 'https' based on configured protocol. */
    private String getPropertyProtocolPrefix(final ClientConfiguration clientConfiguration) {
        final Protocol protocol = clientConfiguration.getProtocol();
        // Lower-cased so the prefix matches names like "https.proxyHost" whatever case
        // Protocol.toString returns.
        return protocol.toString().toLowerCase();
    }

    /**
     * Returns whether client configuration already has a proxy host defined.
     * @param clientConfiguration current config to use in Amazon service client
     * @return whether client configuration already has proxy settings
     */
    private boolean isProxyConfigured(final ClientConfiguration clientConfiguration) {
        return null != clientConfiguration.getProxyHost();
    }

    /**
     * Adds any detected AWS proxy system property settings to clientConfiguration object,
     * protocol-dependent (e.g., http and https proxy host and port could differ).
     * @param clientConfiguration current config to use in Amazon service client
     */
    private void addProxySettings(final ClientConfiguration clientConfiguration) {
        final String protocol = getPropertyProtocolPrefix(clientConfiguration);
        final Map<ProxyProperty, String> proxySettings = new HashMap<ProxyProperty, String>();
        // All five properties are looked up, and unset ones map to null.
        for (final ProxyProperty proxyProperty : ProxyProperty.values()) {
            final String propertyName = proxyProperty.getPrefixedPropertyName(protocol);
            final String propertyValue = System.getProperty(propertyName);
            proxySettings.put(proxyProperty, propertyValue);
        }
        // Only non-null values are copied, so unset properties leave the configuration's own
        // values unchanged.
        if (null != proxySettings.get(ProxyProperty.PROXY_HOST)) {
            clientConfiguration.setProxyHost(proxySettings.get(ProxyProperty.PROXY_HOST));
        }
        if (null != proxySettings.get(ProxyProperty.PROXY_PORT)) {
            //CHECKSTYLE.OFF: MagicNumber
            int port = 443;
            try {
                // A valid integer is used as is, with no range check. A non-integer falls back by
                // protocol: "abc" gives 80 under HTTP and 443 under HTTPS.
                port = Integer.parseInt(proxySettings.get(ProxyProperty.PROXY_PORT));
            } catch (Exception e) {
                if (Protocol.HTTP == clientConfiguration.getProtocol()) {
                    port = 80;
                }
            }
            //CHECKSTYLE.ON: MagicNumber
            clientConfiguration.setProxyPort(port);
        }
        if (null != proxySettings.get(ProxyProperty.PROXY_USER)) {
            clientConfiguration.setProxyUsername(proxySettings.get(ProxyProperty.PROXY_USER));
        }
        if (null != proxySettings.get(ProxyProperty.PROXY_PASSWORD)) {
            clientConfiguration.setProxyPassword(proxySettings.get(ProxyProperty.PROXY_PASSWORD));
        }
        if (null != proxySettings.get(ProxyProperty.PROXY_DOMAIN)) {
            clientConfiguration.setProxyDomain(proxySettings.get(ProxyProperty.PROXY_DOMAIN));
        }
    }
}
