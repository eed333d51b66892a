package net.brataro.bamboo.plugins;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.opensymphony.xwork.TextProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Common functionality across AWS-related configurators, covering
 * management of credentials and those fields associated with regions and transitions.
 *
 */
@SuppressWarnings({"RawUseOfParameterizedType", "UseOfObsoleteCollectionType", "UseOfObsoleteDateTimeApi"})
public abstract class AWSTaskConfigurator
        extends AbstractTaskConfigurator {
//------------------------------ FIELDS------------------------------

    // Secret Key Logic
    public static final String ACCESS_KEY = "accessKey";
    public static final String SECRET_KEY = "secretKey";
    public static final String CHANGE_KEY = "changeKey";
    public static final String NEW_KEY = "newKey";

    // Advanced Settings
    public static final String MAX_ERROR_RETRY = "custom.aws.maxErrorRetry";
    public static final String AWAIT_TRANSITION_INTERVAL = "custom.aws.awaitTransitionInterval";

    // Options for Logic Fields
    public static final String OPTION_YES = "Yes";
    public static final String OPTION_NO = "No";
    protected static final String OPTION_TRUE = "True";
    protected static final String OPTION_FALSE = "False";

    private static final Set<String> FIELD_COLLECTION = ImmutableSet.<String>builder()
            .add(ACCESS_KEY, SECRET_KEY)
            .build();

    // Resource Transition Constants
    public static final String RESOURCE_TRANSITIONS = "resourceTransitions";

    // Resource Region Constants
    public static final String RESOURCE_REGIONS = "resourceRegions";
    public static final String RESOURCE_REGION_VARIABLE_KEY = "resourceRegionVariable";
    public static final String RESOURCE_REGION_VARIABLE_PLACEHOLDER = "useResourceRegionVariable";

    // Client Configuration Constants
    public static final String DEFAULT_REGION = "us-east-1";
    public static final int DEFAULT_AWAIT_TRANSITION_INTERVAL = 15 * 1000;

    public static final String CONTACT_SUPPORT = "Encountered internal plugin error - please contact support!";

    private static String VARIABLE_PATTERN = "\\$\\{\\S+?}";

    protected TextProvider textProvider;

//------------------------------ METHODS------------------------------

    @SuppressWarnings("UnusedDeclaration")
    public static Integer tryParsePositiveInteger(String text) {
        try {
            Integer result = Integer.parseInt(text);
            // Zero and negatives give null. Null or non-numeric text also gives null, because
            // Integer.parseInt throws NumberFormatException for both. For example, "15" gives 15
            // and "0" gives null.
            return (0 < result) ? result : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Helper function for configs
     *
     * @param variablesMap
     *              source map
     * @param key
     *              key, which may be absent
     * @param defaultValue
     *              default to be returned ("if all else fails")
     * @return
     *              value associated with key converted as a long, or if not found or value not a long, the default
     */
    public static long getAsLong(Map<String, String> variablesMap, String key, long defaultValue)
            throws NumberFormatException {
        long result = defaultValue;
        try {
            String value = variablesMap.get(key);
            // An absent key yields null, which Long.parseLong rejects with NumberFormatException.
            // So missing and non-numeric values both fall back to defaultValue.
            result = Long.parseLong(value);
        } catch (NumberFormatException eatException) {
        }
        return result;
    }

    public void setTextProvider(TextProvider textProvider) {

        this.textProvider = textProvider;
    }

    /**
     * Determines whether the supplied string is a valid URL.
     *
     * @param url
     *            to be tested
     * @return true if the url is valid, false otherwise
     */
    protected static boolean isValidUrl(String url) {
        try {
            new URL(url);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

//------------------------- INTERFACE METHODS--------------------------

    @SuppressWarnings({"UnusedCatchParameter"})
    @NotNull
    @Override
    public Map<String, String> generateTaskConfigMap(@NotNull final ActionParametersMap params,
                                                     @Nullable final TaskDefinition previousTaskDefinition) {
        // The helper below copies SECRET_KEY from the submitted form. The branches that follow
        // must run after it, because they overwrite that value.
        final Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition);

        // Set accessKey and secretKey
        taskConfiguratorHelper.populateTaskConfigMapWithActionParameters(config, params,
                Iterables.concat(FIELD_COLLECTION, getFieldCollection()));

        // Set secretKey
        final String changeKey = params.getString(CHANGE_KEY);
        // Only the exact string "true" switches keys. Otherwise an edit keeps the stored secret
        // whatever the form sent, and only a create reads the secret text box.
        if ("true".equals(changeKey)) {

            // Use new API key if changing key
            final String newKey = params.getString(NEW_KEY);
            config.put(SECRET_KEY, newKey);
        } else if (null != previousTaskDefinition) {

            // Use previous key unless changing key
            config.put(SECRET_KEY,
                    previousTaskDefinition.getConfiguration().get(SECRET_KEY));
        } else {

            // i.e. (null == previousTaskDefinition)
            // Use API key from text box only for Create
            final String secretKey = params.getString(SECRET_KEY);
            config.put(SECRET_KEY, secretKey);
        }

        return config;
    }

    @Override
    @SuppressWarnings("OverloadedMethodsWithSameNumberOfParameters")
    public void populateContextForCreate(@NotNull final Map<String, Object> context) {

        super.populateContextForCreate(context);

        context.put(AWSTaskConfigurator.RESOURCE_TRANSITIONS, getTransitionMap());
        // Create and edit both offer the service's regions plus the variable placeholder as the
        // last entry.
        context.put(AWSTaskConfigurator.RESOURCE_REGIONS, getRegionMapWithVariablePlaceholder());

        context.put("mode", "create");
    }

    @Override
    @SuppressWarnings("OverloadedMethodsWithSameNumberOfParameters")
    public void populateContextForEdit(@NotNull final Map<String, Object> context,
                                       @NotNull final TaskDefinition taskDefinition) {

        super.populateContextForEdit(context, taskDefinition);
        taskConfiguratorHelper.populateContextWithConfiguration(context, taskDefinition,
                Iterables.concat(FIELD_COLLECTION, getFieldCollection()));

        context.put(AWSTaskConfigurator.RESOURCE_TRANSITIONS, getTransitionMap());
        context.put(AWSTaskConfigurator.RESOURCE_REGIONS, getRegionMapWithVariablePlaceholder());

        context.put("mode", "edit");
    }

    @SuppressWarnings("OverloadedMethodsWithSameNumberOfParameters")
    @Override
    public void populateContextForView(@NotNull final Map<String, Object> context,
                                       @NotNull final TaskDefinition taskDefinition) {
        super.populateContextForView(context, taskDefinition);

        this.taskConfiguratorHelper.populateContextWithConfiguration(context, taskDefinition,
                Iterables.concat(FIELD_COLLECTION, getFieldCollection()));

        String region = (String) context.get(getRegionFieldname());
        // The region field is assumed present. When the placeholder was chosen, the view shows the
        // stored variable text in place of the placeholder key.
        if(region.equals(RESOURCE_REGION_VARIABLE_PLACEHOLDER)){
            String regionVariable = (String) context.get(RESOURCE_REGION_VARIABLE_KEY);
            context.put(getRegionFieldname(), regionVariable);
        }
    }

    @Override
    @SuppressWarnings("OverloadedMethodsWithSameNumberOfParameters")
    public void validate(@NotNull final ActionParametersMap params,
                         @NotNull final ErrorCollection errorCollection) {

        super.validate(params, errorCollection);

        // This runs first and may clear the region variable from params.
        this.validateRegion(params, errorCollection);

        // Validate accessKey
        final String accessKey = params.getString(ACCESS_KEY);
        if (StringUtils.isEmpty(accessKey)) {

            errorCollection.addError(ACCESS_KEY, getI18nBean().getText("net.brataro.bamboo.plugins.accessKey.error"));
        }

        // Validate secretKey

        final String secretKey = params.getString(SECRET_KEY);
        final String changeKey = params.getString(CHANGE_KEY);
        final String newKey = params.getString(NEW_KEY);

        if ("true".equals(changeKey)) {

            if (StringUtils.isEmpty(newKey)) {

                errorCollection.addError(NEW_KEY, getI18nBean().getText("net.brataro.bamboo.plugins.newKey.error"));
            }
        } else if ((null == changeKey) && ((null != secretKey) && (secretKey.isEmpty()))) {

            // This is reached only when no changeKey was sent and secretKey was sent empty. An
            // absent secretKey, or a changeKey other than "true", raises no error.
            errorCollection.addError(SECRET_KEY, getI18nBean().getText("net.brataro.bamboo.plugins.secretKey.error"));
        }
    }

//--------------------------- METHODS--------------------------

    /**
     * Turns a Java RegExp string pattern for a single entry into a pattern that
     * matches multiple entries, as required to handle user-entered fields that
     * can contain multiple values.
     */
    protected String createMultipleMatchPattern(String singleMatchPattern) {
        // Example: "\\w+" becomes "^\\w+(;\\w+)*$", which accepts "a" and "a;b" but not "", "a;"
        // or "a;;b".
        return "^" + singleMatchPattern + "(;" + singleMatchPattern + ")*$";
    }

    /**
     * Lists fields used within this abstract class, allowing subclasses to add to this as needed.
     *
     * @return Set
     */
    protected Set<String> getFieldCollection() {
        // A new mutable set is returned on each call, so overriding subclasses can add to what
        // super returns. Insertion order is kept.
        Set<String> fieldCollection = new LinkedHashSet<String>();
        fieldCollection.add(RESOURCE_REGION_VARIABLE_KEY);
        return fieldCollection;
    }

//-------------------------- ABSTRACT METHODS--------------------------

    /**
     * The pattern governing allowed values for resource identifiers
     * 
     * @return String
     */
    protected abstract String getResourceIdPattern();

    /**
     * A method that provides the transition types available for AWS services
     * 
     * @return Map
     */
    protected abstract Map<String, String> getTransitionMap();

    protected abstract String getRegionFieldname();

    /**
     * A method that provides the list of regions available for a given AWS service
     * 
     * @return Map
     */
    protected abstract Map<String, String> getRegionMap();

    private Map<String, String> getRegionMapWithVariablePlaceholder() {
        // The entries are copied into a new map so the subclass's map is never changed. The
        // placeholder entry is appended after all real regions.
        Map<String, String> regionMap = new LinkedHashMap<String, String>();
        regionMap.putAll(getRegionMap());
        regionMap.put(RESOURCE_REGION_VARIABLE_PLACEHOLDER,
                getI18nBean().getText("net.brataro.bamboo.plugins.resourceRegion.variablePlaceholder.value"));
        return regionMap;
    }

    private static boolean isVariable(String candidate) {
        // The pattern is anchored, so the whole string must be one variable. "${bamboo.region}"
        // passes, while "eu-${x}" and "${}" do not.
        String pattern = "^" + VARIABLE_PATTERN + "$";
        return candidate.matches(pattern);
    }

    /**
     * Match using a regex, treating ${VARIABLE} as automatically satisfying the pattern.
     * 'Garbage in, garbage out.'
     * @param entry the string to be matched
     * @param pattern the regex pattern
     * @return boolean indicating successful matches
     */
    protected boolean matchesPatternIgnoringVariables(String entry, String pattern) {
        // Any variable anywhere skips the check for the whole entry. For example,
        // "stack-${bamboo.buildNumber}" passes even though the hyphen lies outside \w.
        String entryWithoutVariables = entry.replaceAll(VARIABLE_PATTERN, "");
        boolean containsVariables = !entry.equals(entryWithoutVariables);
        if (containsVariables) {
            return true;
        } else {
            return entry.matches(pattern);
        }
    }

    public static String extractRegionFromConfigurationMap(ConfigurationMap configurationMap, String regionKey) {
        String region = configurationMap.get(regionKey);
        // This is the same placeholder substitution as in the view, for callers holding a stored
        // configuration. The region key must be present.
        if(region.equals(RESOURCE_REGION_VARIABLE_PLACEHOLDER)){
            region = configurationMap.get(RESOURCE_REGION_VARIABLE_KEY);
        }
        return region;
    }

    private void validateRegion(@NotNull ActionParametersMap params, @NotNull ErrorCollection errorCollection){
        String region = params.getString(getRegionFieldname());
        // With a fixed region chosen, the variable is set to null so a leftover value from the
        // form is not kept. With the placeholder chosen, the variable must be exactly one ${...}
        // variable.
        if(region.equals(RESOURCE_REGION_VARIABLE_PLACEHOLDER)){
            String regionVariable = params.getString(RESOURCE_REGION_VARIABLE_KEY);
            if(!isVariable(regionVariable)){
                errorCollection.addError(RESOURCE_REGION_VARIABLE_KEY,
                        getI18nBean().getText("net.brataro.bamboo.plugins.resourceRegion.variableElement.error"));
            }
        } else {
            // Region variable is unused, so clear it
            params.put(RESOURCE_REGION_VARIABLE_KEY, null);
        }
    }

}
