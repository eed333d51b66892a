/*
 * Configures a CloudFormation stack task on top of the shared AWS configurator. It supplies the
 * stack field names, the transition, template source and rollback option maps, and the region
 * list, and extends each configurator phase. Create fills the form with defaults, including a
 * bundled sample template body. Edit moves a legacy stackAction value before the base class copies
 * stored values into the context. Saving keeps an existing task's transition, and validate adds
 * stack name, template and timeout checks after the base checks.
 */
package net.brataro.bamboo.plugins;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import net.brataro.bamboo.plugins.aws.CloudFormation;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CloudFormationTaskConfigurator
        extends AWSTaskConfigurator
{
//------------------------------ FIELDS------------------------------

    private static String RESOURCE_ID_PATTERN = "\\w+";

    // AWS Service Specific Values
    public static final String STACK_ACTION = "stackAction";
    public static final String STACK_TRANSITION = "stackTransition";
    public static final String STACK_REGION = "stackRegion";
    public static final String STACK_NAME = "stackName";
    public static final String TEMPLATE_SOURCE = "templateSource";
    public static final String TEMPLATE_SOURCES = "templateSources";
    public static final String TEMPLATE_URL = "templateURL";
    public static final String TEMPLATE_BODY = "templateBody";
    public static final String TEMPLATE_PARAMETERS = "templateParameters";
    public static final String SNS_TOPIC = "snsTopic";
    public static final String CREATION_TIMEOUT = "creationTimeout";

    // Rollback Logic
    public static final String ENABLE_ROLLBACK = "enableRollback";
    public static final String ROLLBACK_OPTIONS = "rollbackOptions";

    // IAM Resources Acknowledgement Logic
    public static final String ENABLE_IAM = "enableIAM";

    /**
     * Fields the base class copies between form parameters and stored configuration, via
     * getFieldCollection. STACK_ACTION is left out because it is only read to move old values into
     * STACK_TRANSITION.
     */
    private static final Set<String> FIELD_COLLECTION = ImmutableSet.<String>builder()
            .add(STACK_TRANSITION, STACK_REGION, STACK_NAME,
                 TEMPLATE_SOURCE, TEMPLATE_URL, TEMPLATE_BODY, TEMPLATE_PARAMETERS,
                 SNS_TOPIC, CREATION_TIMEOUT,
                 ENABLE_ROLLBACK,
                 ENABLE_IAM)
            .build();

    // AWS Transition Values
    public static final String CREATE_TRANSITION = "Create";
    public static final String UPDATE_TRANSITION = "Update";
    public static final String DELETE_TRANSITION = "Delete";

    /**
     * Keys and display labels are identical, so the stored value is the shown text, e.g. "Create"
     * maps to "Create".
     */
    private static final Map<String, String> TRANSITION_MAP = new ImmutableMap.Builder<String,String>().
    put(CREATE_TRANSITION, CREATE_TRANSITION).
    put(UPDATE_TRANSITION, UPDATE_TRANSITION).
    put(DELETE_TRANSITION, DELETE_TRANSITION).
    build();

    public static final String DEFAULT_TRANSITION = CREATE_TRANSITION;

    // CloudFormation Template Source Values
    public static final String TEMPLATE_SOURCE_URL = "TemplateSourceURL";
    public static final String TEMPLATE_SOURCE_BODY = "TemplateSourceBody";
    public static final String TEMPLATE_SOURCE_URL_TEXT = "Provide a Template URL";
    public static final String TEMPLATE_SOURCE_BODY_TEXT = "Provide a Template Body";
    /**
     * Keys are the stored template source values and values are the labels shown. validate
     * compares the stored value with TEMPLATE_SOURCE_BODY to decide which template field is
     * required.
     */
    private static final Map<String, String> SOURCE_MAP = new ImmutableMap.Builder<String,String>().
    put(TEMPLATE_SOURCE_URL, TEMPLATE_SOURCE_URL_TEXT).
    put(TEMPLATE_SOURCE_BODY, TEMPLATE_SOURCE_BODY_TEXT).
    build();

    public static final String DEFAULT_TEMPLATE_SOURCE = TEMPLATE_SOURCE_URL;

    // Rollback Values
    private static final Map<String, String> ROLLBACK_MAP = new ImmutableMap.Builder<String,String>().
    put(OPTION_TRUE, OPTION_YES).
    put(OPTION_FALSE, OPTION_NO).
    build();

    /**
     * Both defaults are keys of ROLLBACK_MAP ("True"/"False"), not the Yes/No labels it shows.
     */
    public static final String DEFAULT_ROLLBACK = OPTION_TRUE;
    public static final String DEFAULT_IAM = OPTION_FALSE;

    // Default Values
    public static final String STACK_NAME_SAMPLE = "CloudFormationSampleStack";
    public static final String DEFAULT_TEMPLATE_URL = "https://s3.amazonaws.com/cloudformation-templates-us-east-1/Parameter_Validate.template";
    public static final String DEFAULT_TEMPLATE_PARAMETERS = "StringWithLength=BAWS-${bamboo.buildNumber}";
    /**
     * An empty timeout passes validate, which skips the number check for empty input.
     */
    public static final String DEFAULT_CREATION_TIMEOUT = "";

//------------------------- INTERFACE METHODS--------------------------

    @Override
    @NotNull
    public Map<String, String> generateTaskConfigMap(@NotNull final ActionParametersMap params,
                                                     @Nullable final TaskDefinition previousTaskDefinition) {
        // By this point the base class has copied all listed fields and chosen the secret key.
        final Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition);

        // Keep the transition of an existing task
        if (previousTaskDefinition != null) {
            // Overwrites the submitted transition with the stored one, so editing an existing task
            // never changes its transition. Only a new task, with no previous definition, takes
            // the form value.
            config.put(STACK_TRANSITION, previousTaskDefinition.getConfiguration().get(STACK_TRANSITION));
        }

        return config;
    }

    @Override
    public void populateContextForCreate(@NotNull final Map<String, Object> context) {
        super.populateContextForCreate(context);
        context.put(STACK_TRANSITION, DEFAULT_TRANSITION);
        context.put(STACK_REGION, DEFAULT_REGION);
        context.put(STACK_NAME, STACK_NAME_SAMPLE);
        context.put(TEMPLATE_SOURCES, SOURCE_MAP);
        context.put(TEMPLATE_SOURCE, DEFAULT_TEMPLATE_SOURCE);
        context.put(TEMPLATE_URL, DEFAULT_TEMPLATE_URL);
        context.put(TEMPLATE_PARAMETERS, DEFAULT_TEMPLATE_PARAMETERS);
        // The sample template is looked up relative to this class's package on the classpath.
        InputStream templateStream = CloudFormationTaskConfigurator.class.getResourceAsStream("CloudFormationSample.template");
        try {
            // If reading fails with an IOException, TEMPLATE_BODY is simply left out of the
            // context and the form shows no sample body.
            String templateBody = IOUtils.toString(templateStream, "UTF-8");
            context.put(TEMPLATE_BODY, templateBody);
        } catch (IOException ioe) {
        } finally {
            IOUtils.closeQuietly(templateStream);
        }
        context.put(CREATION_TIMEOUT, DEFAULT_CREATION_TIMEOUT);
        context.put(ROLLBACK_OPTIONS, ROLLBACK_MAP);
        context.put(ENABLE_ROLLBACK, DEFAULT_ROLLBACK);
        context.put(ENABLE_IAM, DEFAULT_IAM);
    }

    @Override
    public void populateContextForEdit(@NotNull final Map<String, Object> context,
                                       @NotNull final TaskDefinition taskDefinition) {

        // Move a legacy stackAction value over to stackTransition
        if (taskDefinition.getConfiguration().containsKey(STACK_ACTION)) {
            // This changes the stored configuration itself. It must run before
            // super.populateContextForEdit, which copies stackTransition from that configuration
            // into the context.
            taskDefinition.getConfiguration().put(STACK_TRANSITION, taskDefinition.getConfiguration().get(STACK_ACTION));
            taskDefinition.getConfiguration().remove(STACK_ACTION);
        }

        // The base edit phase adds transitions and regions but not these option maps, so they are
        // added again here as on create.
        super.populateContextForEdit(context, taskDefinition);
        context.put(TEMPLATE_SOURCES, SOURCE_MAP);
        context.put(ROLLBACK_OPTIONS, ROLLBACK_MAP);
    }

    @Override
    public void validate(@NotNull final ActionParametersMap params,
                         @NotNull final ErrorCollection errorCollection) {

        // The base class checks the region (and clears an unused region variable), the access key
        // and the secret key first.
        super.validate(params, errorCollection);

        // Stack Name Field
        String stackNameValue = params.getString(STACK_NAME);
        // A stack name passes if it is word characters separated by semicolons, e.g. "web;db"
        // passes and "web-db" fails. Any value containing a ${...} variable passes without the
        // pattern check.
        if (!matchesPatternIgnoringVariables(stackNameValue, getResourceIdPattern())) {
            errorCollection.addError(STACK_NAME, getI18nBean().getText("net.brataro.bamboo.plugins.stackName.error"));
        }

        // Template URL Field
        String templateURLValue = params.getString(TEMPLATE_URL);
        // Only the field of the chosen template source is required.
        boolean templateBodySource = TEMPLATE_SOURCE_BODY.equals(params.getString(TEMPLATE_SOURCE));
        // The URL is checked only when the source is not the body. A missing template source
        // counts as the URL choice, so the URL is then required.
        if (!templateBodySource && (StringUtils.isEmpty(templateURLValue) ||
                !isValidUrl(templateURLValue))) {
            errorCollection.addError(TEMPLATE_URL, getI18nBean().getText("net.brataro.bamboo.plugins.templateURL.error"));
        }

        // Template Body Field
        String templateBodyValue = params.getString(TEMPLATE_BODY);
        if (templateBodySource && StringUtils.isEmpty(templateBodyValue)) {
            errorCollection.addError(TEMPLATE_BODY, getI18nBean().getText("net.brataro.bamboo.plugins.templateBody.error"));
        }

        // Creation Timeout Field
        String creationTimeout = params.getString(CREATION_TIMEOUT);
        // Only a non-empty timeout is checked. For example, "30" passes, while "0", "-5" and "abc"
        // all make tryParsePositiveInteger return null and add an error.
        if(!StringUtils.isEmpty(creationTimeout)){
            if( null == tryParsePositiveInteger(creationTimeout)) {
                errorCollection.addError(CREATION_TIMEOUT, getI18nBean().getText("net.brataro.bamboo.plugins.creationTimeout.error"));
            }
        }

    }

    @Override
    protected Set<String> getFieldCollection() {
        // The base returns a new LinkedHashSet, so adding to it alters no shared state. The region
        // variable key comes first, then these fields in their listed order.
        Set<String> fieldCollection = super.getFieldCollection();
        fieldCollection.addAll(FIELD_COLLECTION);
        return fieldCollection;
    }

//-------------------------- ABSTRACT METHODS--------------------------

    @Override
    protected String getResourceIdPattern() {
        // Yields "^\w+(;\w+)*$", one or more word-character entries joined by semicolons.
        return createMultipleMatchPattern(RESOURCE_ID_PATTERN);
    }

    @Override
    protected Map<String, String> getTransitionMap() {
        return TRANSITION_MAP;
    }

    @Override
    protected Map<String, String> getRegionMap() {
        return CloudFormation.REGION_MAP;
    }

    @Override
    protected String getRegionFieldname() {
        // The base class reads the region from this key for validation, view, and the variable
        // placeholder swap.
        return STACK_REGION;
    }
}
