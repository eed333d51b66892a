package stubs.aws;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import static stubs.aws.AwsStandIn.el;
import static stubs.aws.AwsStandIn.iso;
import static stubs.aws.AwsStandIn.numbered;

/**
 * Part of the AWS stand-in (see {@link AwsStandIn}): CloudFormation's stacks, kept in memory by
 * region. A stack passes through *_IN_PROGRESS, shown by the first describe after a change, to its
 * *_COMPLETE status, shown by the next; a deleted stack is gone by then.
 */
final class CloudFormationStandIn
{
    private static final class Stack
    {
        String id;
        String name;
        String status;
        String description;
        String templateBody;
        String templateURL;
        Map<String, String> parameters;
        List<String> capabilities;
        List<String> notificationARNs;
        String timeoutInMinutes;
        String disableRollback;
        long creationTime;
        Long lastUpdatedTime;
        boolean seen;
    }

    private final Map<String, Stack> stacks = new LinkedHashMap<String, Stack>();

    String handle(String action, Map<String, String> params, String region) throws AwsError
    {
        String name = params.get("StackName");
        Stack stack = stacks.get(region + "/" + name);
        StringBuilder result = new StringBuilder();
        if ("CreateStack".equals(action)) {
            if (null != stack) {
                throw new AwsError("AlreadyExistsException", "Stack [" + name + "] already exists");
            }
            stack = new Stack();
            stack.name = name;
            // The account number in every stack ID is fixed, whereas CloudFormation puts in the
            // caller's own account.
            stack.id = "arn:aws:cloudformation:" + region + ":123456789012:stack/" + name + "/" + UUID.randomUUID();
            stack.creationTime = System.currentTimeMillis();
            stack.notificationARNs = numbered(params, "NotificationARNs.member.", "");
            stack.timeoutInMinutes = params.get("TimeoutInMinutes");
            stack.disableRollback = null == params.get("DisableRollback") ? "false" : params.get("DisableRollback");
            setTemplate(stack, params);
            stack.status = "CREATE_IN_PROGRESS";
            stacks.put(region + "/" + name, stack);
            result.append(el("StackId", stack.id));
        } else if ("UpdateStack".equals(action)) {
            if (null == stack) {
                throw doesNotExist(name);
            }
            if (stack.status.endsWith("_IN_PROGRESS")) {
                throw new AwsError("ValidationError",
                        "Stack:" + stack.id + " is in " + stack.status + " state and can not be updated.");
            }
            if (Objects.equals(stack.templateBody, params.get("TemplateBody"))
                    && Objects.equals(stack.templateURL, params.get("TemplateURL"))
                    && stack.parameters.equals(parameters(params))) {
                throw new AwsError("ValidationError", "No updates are to be performed.");
            }
            setTemplate(stack, params);
            stack.lastUpdatedTime = System.currentTimeMillis();
            stack.status = "UPDATE_IN_PROGRESS";
            stack.seen = false;
            result.append(el("StackId", stack.id));
        } else if ("DeleteStack".equals(action)) {
            if (null != stack && !stack.status.startsWith("DELETE")) {
                stack.status = "DELETE_IN_PROGRESS";
                stack.seen = false;
            }
        } else if ("DescribeStacks".equals(action)) {
            result.append("<Stacks>");
            for (Iterator<Map.Entry<String, Stack>> it = stacks.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Stack> entry = it.next();
                Stack described = entry.getValue();
                if (!entry.getKey().equals(region + "/" + (null == name ? described.name : name))) {
                    continue;
                }
                if (described.status.endsWith("_IN_PROGRESS") && described.seen) {
                    described.status = described.status.replace("_IN_PROGRESS", "_COMPLETE");
                    if ("DELETE_COMPLETE".equals(described.status)) {
                        it.remove();
                        continue;
                    }
                }
                described.seen = true;
                result.append("<member>").append(describe(described)).append("</member>");
            }
            if (null != name && !stacks.containsKey(region + "/" + name)) {
                throw doesNotExist(name);
            }
            result.append("</Stacks>");
        } else {
            throw new AwsError("InvalidAction", "Could not find operation " + action + " for version 2010-05-15");
        }
        return "<" + action + "Response xmlns=\"http://cloudformation.amazonaws.com/doc/2010-05-15/\">"
                + "<" + action + "Result>" + result + "</" + action + "Result>"
                + "<ResponseMetadata>" + el("RequestId", UUID.randomUUID()) + "</ResponseMetadata>"
                + "</" + action + "Response>";
    }

    private static AwsError doesNotExist(String name)
    {
        return new AwsError("ValidationError", "Stack with id " + name + " does not exist");
    }

    private static Map<String, String> parameters(Map<String, String> params)
    {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        List<String> keys = numbered(params, "Parameters.member.", ".ParameterKey");
        List<String> values = numbered(params, "Parameters.member.", ".ParameterValue");
        for (int i = 0; i < keys.size(); i++) {
            parameters.put(keys.get(i), values.get(i));
        }
        return parameters;
    }

    /**
     * Checks and sets the template, its parameters and capabilities. A template URL can't be
     * fetched from here, so only a template body is checked.
     */
    private static void setTemplate(Stack stack, Map<String, String> params) throws AwsError
    {
        String body = params.get("TemplateBody");
        Map<String, String> parameters = parameters(params);
        List<String> capabilities = numbered(params, "Capabilities.member.", "");
        if (null == body && null == params.get("TemplateURL")) {
            throw new AwsError("ValidationError", "Either Template URL or Template Body must be specified.");
        }
        String description = null;
        if (null != body) {
            JsonNode template;
            try {
                // Only JSON is parsed here, so a YAML template, which CloudFormation accepts,
                // fails as malformed JSON.
                template = new ObjectMapper().readTree(body);
            } catch (IOException notJson) {
                throw new AwsError("ValidationError", "Template format error: JSON not well-formed.");
            }
            List<String> missing = new ArrayList<String>();
            for (Iterator<Map.Entry<String, JsonNode>> it = template.path("Parameters").getFields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> parameter = it.next();
                if (!parameter.getValue().has("Default") && !parameters.containsKey(parameter.getKey())) {
                    missing.add(parameter.getKey());
                }
            }
            if (!missing.isEmpty()) {
                throw new AwsError("ValidationError", "Parameters: " + missing + " must have values");
            }
            for (JsonNode resource : template.path("Resources")) {
                if (resource.path("Type").getTextValue().startsWith("AWS::IAM::")
                        && !capabilities.contains("CAPABILITY_IAM")) {
                    throw new AwsError("InsufficientCapabilitiesException", "Requires capabilities : [CAPABILITY_IAM]");
                }
            }
            description = template.path("Description").getTextValue();
        }
        stack.templateBody = body;
        stack.templateURL = params.get("TemplateURL");
        stack.parameters = parameters;
        stack.capabilities = capabilities;
        stack.description = description;
    }

    private static String describe(Stack stack)
    {
        StringBuilder xml = new StringBuilder();
        xml.append(el("StackName", stack.name)).append(el("StackId", stack.id))
                .append(el("Description", stack.description)).append(el("StackStatus", stack.status))
                .append(el("CreationTime", iso(stack.creationTime)))
                .append(el("LastUpdatedTime", null == stack.lastUpdatedTime ? null : iso(stack.lastUpdatedTime)))
                .append(el("DisableRollback", stack.disableRollback))
                .append(el("TimeoutInMinutes", stack.timeoutInMinutes)).append("<Parameters>");
        for (Map.Entry<String, String> parameter : stack.parameters.entrySet()) {
            xml.append("<member>").append(el("ParameterKey", parameter.getKey()))
                    .append(el("ParameterValue", parameter.getValue())).append("</member>");
        }
        xml.append("</Parameters><Capabilities>");
        for (String capability : stack.capabilities) {
            xml.append(el("member", capability));
        }
        xml.append("</Capabilities><NotificationARNs>");
        for (String arn : stack.notificationARNs) {
            xml.append(el("member", arn));
        }
        // Outputs are always empty, even when the template declares outputs, unlike
        // CloudFormation, which reports them.
        return xml.append("</NotificationARNs><Outputs/>").toString();
    }
}
