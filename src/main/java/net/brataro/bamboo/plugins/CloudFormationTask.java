/*
 * Runs one CloudFormation transition, Create, Update or Delete, on each stack named in the task
 * configuration, one stack after another. execute resolves the region's endpoint and builds a
 * client from the configured keys, with a retry count taken from the build variables. It then
 * sends one request per stack; the request builders turn the template source, the Key=Value
 * parameters and the IAM option into AWS request fields. After each request awaitTransition polls
 * the stack until its status is no longer in progress, and execute compares that status with the
 * one the transition should reach.
 */
package net.brataro.bamboo.plugins;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.cloudformation.AmazonCloudFormation;
import com.amazonaws.services.cloudformation.AmazonCloudFormationClient;
import com.amazonaws.services.cloudformation.model.CreateStackRequest;
import com.amazonaws.services.cloudformation.model.DeleteStackRequest;
import com.amazonaws.services.cloudformation.model.DescribeStacksRequest;
import com.amazonaws.services.cloudformation.model.Parameter;
import com.amazonaws.services.cloudformation.model.UpdateStackRequest;
import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.atlassian.bamboo.task.TaskType;
import com.atlassian.bamboo.variable.CustomVariableContextImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.brataro.atlassian.dry.AmazonWebServiceClientFactory;
import net.brataro.bamboo.plugins.aws.AWS;
import net.brataro.bamboo.plugins.aws.CloudFormation;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * CloudFormation stack task. It creates, updates or deletes each configured stack, then waits
 * until the stack has left its *_IN_PROGRESS status.
 */
public class CloudFormationTask extends CustomVariableContextImpl implements TaskType
{
    /**
     * Succeeds only when every stack reached its expected status. A stack that ends in a wrong
     * status is logged and the loop goes on to the next stack. An AWS error or an interrupt fails
     * the task at once, and the stacks after it are left untouched.
     */
    @NotNull
    @Override
    public TaskResult execute(@NotNull final TaskContext taskContext)
    {
        final BuildLogger buildLogger = taskContext.getBuildLogger();
        final ConfigurationMap config = taskContext.getConfigurationMap();
        final TaskResultBuilder taskResultBuilder = TaskResultBuilder.newBuilder(taskContext);

        final int maxErrorRetry = (int) AWSTaskConfigurator.getAsLong(getVariables(),
                AWSTaskConfigurator.MAX_ERROR_RETRY, AWS.DEFAULT_MAX_ERROR_RETRY);
        final long awaitTransitionInterval = AWSTaskConfigurator.getAsLong(getVariables(),
                AWSTaskConfigurator.AWAIT_TRANSITION_INTERVAL, AWSTaskConfigurator.DEFAULT_AWAIT_TRANSITION_INTERVAL);

        final String region = AWSTaskConfigurator.extractRegionFromConfigurationMap(config,
                CloudFormationTaskConfigurator.STACK_REGION);
        // A region missing from ENDPOINT_MAP gives null here, so the task fails before any client
        // is built.
        final String endpoint = CloudFormation.ENDPOINT_MAP.get(region);
        if (null == endpoint) {
            buildLogger.addErrorLogEntry("CloudFormation has no endpoint for region '" + region + "'.");
            return taskResultBuilder.failed().build();
        }

        final AmazonCloudFormation cloudFormation = new AmazonWebServiceClientFactory().createClient(
                AmazonCloudFormationClient.class,
                new BasicAWSCredentials(config.get(AWSTaskConfigurator.ACCESS_KEY), config.get(AWSTaskConfigurator.SECRET_KEY)),
                new ClientConfiguration().withMaxErrorRetry(maxErrorRetry));
        cloudFormation.setEndpoint(endpoint);

        final String transition = config.get(CloudFormationTaskConfigurator.STACK_TRANSITION);
        // Derives the status a successful transition ends in: "Create" gives CREATE_COMPLETE,
        // "Update" gives UPDATE_COMPLETE and "Delete" gives DELETE_COMPLETE.
        final String expectedStatus = transition.toUpperCase() + "_COMPLETE";
        boolean allComplete = true;
        try {
            // Names are separated by ';', so "web;db" sends web's request and waits for web to
            // settle before db's request is sent.
            for (final String stackName : config.get(CloudFormationTaskConfigurator.STACK_NAME).split(";")) {
                buildLogger.addBuildLogEntry(transition + " stack '" + stackName + "' in region '" + region + "' ...");
                if (CloudFormationTaskConfigurator.CREATE_TRANSITION.equals(transition)) {
                    cloudFormation.createStack(createStackRequest(stackName, config));
                } else if (CloudFormationTaskConfigurator.UPDATE_TRANSITION.equals(transition)) {
                    cloudFormation.updateStack(updateStackRequest(stackName, config));
                } else {
                    // Any transition other than Create and Update deletes the stack.
                    cloudFormation.deleteStack(new DeleteStackRequest().withStackName(stackName));
                }
                final String status = awaitTransition(cloudFormation, stackName, awaitTransitionInterval, buildLogger);
                // A create that ends in, for instance, ROLLBACK_COMPLETE does not match
                // CREATE_COMPLETE, so it marks the whole task failed while later stacks are still
                // processed.
                if (!expectedStatus.equals(status)) {
                    buildLogger.addErrorLogEntry("Stack '" + stackName + "' ended in " + status + ", not " + expectedStatus + ".");
                    allComplete = false;
                }
            }
        } catch (AmazonClientException ace) {
            // AmazonServiceException is a subclass of AmazonClientException, so service errors
            // rethrown by awaitTransition also end up here.
            buildLogger.addErrorLogEntry("AWS error: " + ace.getMessage());
            return taskResultBuilder.failed().build();
        } catch (InterruptedException ie) {
            // Thread.sleep clears the interrupt flag when it throws, so the flag is set again for
            // the caller to see.
            Thread.currentThread().interrupt();
            buildLogger.addErrorLogEntry("Interrupted while awaiting the stack transition.");
            return taskResultBuilder.failed().build();
        } finally {
            // Runs on every path out of the try, including the early failed returns.
            cloudFormation.shutdown();
        }
        return allComplete ? taskResultBuilder.success().build() : taskResultBuilder.failed().build();
    }

    /**
     * Unlike an update, a create also carries the SNS topic, the creation timeout and the rollback
     * choice, and each is set only when it is configured.
     */
    private static CreateStackRequest createStackRequest(final String stackName, final ConfigurationMap config)
    {
        final boolean templateBody = usesTemplateBody(config);
        // The template source decides which one of body and URL is sent; the other is left null.
        final CreateStackRequest request = new CreateStackRequest().withStackName(stackName)
                .withTemplateBody(templateBody ? config.get(CloudFormationTaskConfigurator.TEMPLATE_BODY) : null)
                .withTemplateURL(templateBody ? null : config.get(CloudFormationTaskConfigurator.TEMPLATE_URL))
                .withParameters(parameters(config))
                .withCapabilities(capabilities(config));
        final String snsTopic = config.get(CloudFormationTaskConfigurator.SNS_TOPIC);
        // An empty or missing topic sends no notification ARNs.
        if (StringUtils.isNotEmpty(snsTopic)) {
            request.setNotificationARNs(Collections.singletonList(snsTopic));
        }
        final String creationTimeout = config.get(CloudFormationTaskConfigurator.CREATION_TIMEOUT);
        if (StringUtils.isNotEmpty(creationTimeout)) {
            // The timeout is a whole number of minutes held as text, for example "5" becomes 5.
            request.setTimeoutInMinutes(Integer.valueOf(creationTimeout));
        }
        // Rollback is disabled only when the option is exactly OPTION_FALSE; a missing value
        // leaves the request's rollback setting unset.
        if (AWSTaskConfigurator.OPTION_FALSE.equals(config.get(CloudFormationTaskConfigurator.ENABLE_ROLLBACK))) {
            request.setDisableRollback(true);
        }
        return request;
    }

    /**
     * Sends the same template, parameters and capabilities as a create; the topic, timeout and
     * rollback settings are not part of an update.
     */
    private static UpdateStackRequest updateStackRequest(final String stackName, final ConfigurationMap config)
    {
        final boolean templateBody = usesTemplateBody(config);
        return new UpdateStackRequest().withStackName(stackName)
                .withTemplateBody(templateBody ? config.get(CloudFormationTaskConfigurator.TEMPLATE_BODY) : null)
                .withTemplateURL(templateBody ? null : config.get(CloudFormationTaskConfigurator.TEMPLATE_URL))
                .withParameters(parameters(config))
                .withCapabilities(capabilities(config));
    }

    /**
     * True only when the source equals TEMPLATE_SOURCE_BODY; any other or missing source means the
     * template URL is used.
     */
    private static boolean usesTemplateBody(final ConfigurationMap config)
    {
        return CloudFormationTaskConfigurator.TEMPLATE_SOURCE_BODY.equals(
                config.get(CloudFormationTaskConfigurator.TEMPLATE_SOURCE));
    }

    /**
     * Template parameters are entered as Key=Value pairs joined by ';'.
     */
    private static List<Parameter> parameters(final ConfigurationMap config)
    {
        final List<Parameter> parameters = new ArrayList<Parameter>();
        // A missing value becomes "" and yields no parameters, and StringUtils.split drops empty
        // tokens. So "A=1;;B=x=y" gives A=1 and B=x=y, because only the first '=' splits a pair; a
        // pair without '=' becomes a key with an empty value.
        for (final String pair : StringUtils.split(StringUtils.defaultString(config.get(CloudFormationTaskConfigurator.TEMPLATE_PARAMETERS)), ';')) {
            parameters.add(new Parameter().withParameterKey(StringUtils.substringBefore(pair, "="))
                    .withParameterValue(StringUtils.substringAfter(pair, "=")));
        }
        return parameters;
    }

    private static List<String> capabilities(final ConfigurationMap config)
    {
        final List<String> capabilities = new ArrayList<String>();
        // Only the exact OPTION_TRUE value adds CAPABILITY_IAM; in every other case the list is
        // empty.
        if (AWSTaskConfigurator.OPTION_TRUE.equals(config.get(CloudFormationTaskConfigurator.ENABLE_IAM))) {
            capabilities.add("CAPABILITY_IAM");
        }
        return capabilities;
    }

    /**
     * Describes the stack every interval until it leaves its *_IN_PROGRESS status; a stack that is
     * gone has been deleted.
     * @return the status the stack ended in
     */
    private static String awaitTransition(final AmazonCloudFormation cloudFormation, final String stackName,
                                          final long awaitTransitionInterval, final BuildLogger buildLogger)
            throws InterruptedException
    {
        // There is no time limit: the loop ends only on a settled status, an exception or an
        // interrupt.
        while (true) {
            // The stack is first described one interval after the request, and then once per
            // interval; the interval is in milliseconds, as Thread.sleep takes it.
            Thread.sleep(awaitTransitionInterval);
            String status;
            try {
                // The request names a single stack, so only the first stack in the reply is read.
                status = cloudFormation.describeStacks(new DescribeStacksRequest().withStackName(stackName))
                        .getStacks().get(0).getStackStatus();
            } catch (AmazonServiceException ase) {
                // A deleted stack is reported as a ValidationError whose message ends in "does not
                // exist", such as "Stack with id lifecycle does not exist". That case counts as
                // DELETE_COMPLETE, and any other service error goes up to execute.
                if (!"ValidationError".equals(ase.getErrorCode()) || !ase.getMessage().endsWith("does not exist")) {
                    throw ase;
                }
                status = "DELETE_COMPLETE";
            }
            buildLogger.addBuildLogEntry("... stack '" + stackName + "' is " + status);
            // Statuses such as CREATE_COMPLETE, UPDATE_ROLLBACK_COMPLETE or CREATE_FAILED end the
            // wait; any status ending in _IN_PROGRESS keeps the polling going.
            if (!status.endsWith("_IN_PROGRESS")) {
                return status;
            }
        }
    }
}
