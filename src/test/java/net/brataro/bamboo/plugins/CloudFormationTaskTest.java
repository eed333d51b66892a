/*
 * Runs the CloudFormation task through TaskRunner and checks the stacks it leaves behind using
 * describe. RunningStandIn is started once for the class, and its ACCESS_KEY is used in every form
 * and in every describe. Each form sets the keys, the stack name and the body template source, and
 * variables supplies the build number and the region variable. The lifecycle test runs in a fixed
 * order on one stack: a create, a repeated create, an update and a delete.
 */
package net.brataro.bamboo.plugins;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.cloudformation.AmazonCloudFormationClient;
import com.amazonaws.services.cloudformation.model.DescribeStacksRequest;
import com.amazonaws.services.cloudformation.model.Stack;
import com.atlassian.bamboo.task.TaskState;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.brataro.atlassian.dry.AmazonWebServiceClientFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.bamboo.TaskRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class CloudFormationTaskTest
{
    @BeforeClass
    public static void startAWS() throws Exception
    {
        RunningStandIn.start();
    }

    private static Map<String, String> form(String stackName)
    {
        Map<String, String> form = new HashMap<String, String>();
        form.put("accessKey", RunningStandIn.ACCESS_KEY);
        form.put("secretKey", "secret");
        form.put("stackName", stackName);
        form.put("templateSource", "TemplateSourceBody");
        return form;
    }

    private static Map<String, String> variables(String buildNumber)
    {
        Map<String, String> variables = new HashMap<String, String>();
        variables.put("buildNumber", buildNumber);
        variables.put("region", "eu-west-1");
        variables.put("custom.aws.awaitTransitionInterval", "10");
        return variables;
    }

    private static Stack describe(String region, String stackName)
    {
        // Builds its own client for the given region's endpoint, so a missing stack comes out as
        // an AmazonServiceException. Stacks created without a region setting are looked up in
        // us-east-1.
        AmazonCloudFormationClient cloudFormation = new AmazonWebServiceClientFactory().createClient(
                AmazonCloudFormationClient.class, new BasicAWSCredentials(RunningStandIn.ACCESS_KEY, "secret"));
        cloudFormation.setEndpoint("cloudformation." + region + ".amazonaws.com");
        return cloudFormation.describeStacks(new DescribeStacksRequest().withStackName(stackName)).getStacks().get(0);
    }

    @Test
    public void aStackIsCreatedFromTheDefaultsThenUpdatedAndDeletedAndASecondCreateFails() throws Exception
    {
        Map<String, String> form = form("lifecycle");
        form.put("creationTimeout", "5");
        assertEquals(TaskState.SUCCESS, TaskRunner.run("cloudFormationTask", form, variables("7")));
        Stack created = describe("us-east-1", "lifecycle");
        assertEquals("CREATE_COMPLETE", created.getStackStatus());
        assertEquals("StringWithLength", created.getParameters().get(0).getParameterKey());
        // Build number 7 shows up in the default parameter's value as BAWS-7.
        assertEquals("BAWS-7", created.getParameters().get(0).getParameterValue());
        assertEquals(Integer.valueOf(5), created.getTimeoutInMinutes());

        // A second Create of a stack name that already exists fails the task.
        assertEquals(TaskState.FAILED, TaskRunner.run("cloudFormationTask", form, variables("8")));

        form.put("stackTransition", "Update");
        assertEquals(TaskState.SUCCESS, TaskRunner.run("cloudFormationTask", form, variables("8")));
        Stack updated = describe("us-east-1", "lifecycle");
        assertEquals("UPDATE_COMPLETE", updated.getStackStatus());
        // The update with build 8 changes the parameter value to BAWS-8.
        assertEquals("BAWS-8", updated.getParameters().get(0).getParameterValue());

        form.put("stackTransition", "Delete");
        assertEquals(TaskState.SUCCESS, TaskRunner.run("cloudFormationTask", form, variables("9")));
        try {
            describe("us-east-1", "lifecycle");
            fail("the stack is deleted");
        } catch (AmazonServiceException gone) {
            // This is the message that awaitTransition treats as a deleted stack.
            assertEquals("Stack with id lifecycle does not exist", gone.getMessage());
        }
    }

    @Test
    public void iamResourcesNeedTheAcknowledgementAndTheTopicAndRollbackReachTheStack() throws Exception
    {
        Map<String, String> form = form("with_iam");
        form.put("templateBody", "{\"Resources\": {\"Builder\": {\"Type\": \"AWS::IAM::User\"}}}");
        // An empty parameter string sends no parameters, which suits a template that declares
        // none.
        form.put("templateParameters", "");
        form.put("snsTopic", "arn:aws:sns:us-east-1:123456789012:builds");
        form.put("enableRollback", "False");
        // Without enableIAM, the template holding an IAM user fails the task.
        assertEquals(TaskState.FAILED, TaskRunner.run("cloudFormationTask", form, variables("1")));

        form.put("enableIAM", "True");
        assertEquals(TaskState.SUCCESS, TaskRunner.run("cloudFormationTask", form, variables("1")));
        Stack stack = describe("us-east-1", "with_iam");
        assertEquals(Arrays.asList("CAPABILITY_IAM"), stack.getCapabilities());
        assertEquals(Arrays.asList("arn:aws:sns:us-east-1:123456789012:builds"), stack.getNotificationARNs());
        // An enableRollback value of "False" reaches the stack as DisableRollback true.
        assertEquals(Boolean.TRUE, stack.getDisableRollback());
    }

    @Test
    public void anInvalidFieldStopsTheTaskBeforeItRuns() throws Exception
    {
        Map<String, String> form = form("never_created");
        form.put("templateBody", "");

        // An empty body with the body template source is invalid, so TaskRunner returns null
        // instead of a state and no stack is created.
        assertNull(TaskRunner.run("cloudFormationTask", form, variables("1")));
        try {
            describe("us-east-1", "never_created");
            fail("the task did not run");
        } catch (AmazonServiceException expected) {
            // Describing a stack that was never created gives a ValidationError.
            assertEquals("ValidationError", expected.getErrorCode());
        }
    }

    @Test
    public void theRegionVariableIsResolvedFromTheBuild() throws Exception
    {
        Map<String, String> form = form("regional_${bamboo.buildNumber}");
        form.put("stackRegion", "useResourceRegionVariable");
        form.put("resourceRegionVariable", "${bamboo.region}");

        // The build-number variable in the stack name and the region variable are both resolved,
        // which gives regional_3 in eu-west-1.
        assertEquals(TaskState.SUCCESS, TaskRunner.run("cloudFormationTask", form, variables("3")));

        assertEquals("CREATE_COMPLETE", describe("eu-west-1", "regional_3").getStackStatus());
    }
}
