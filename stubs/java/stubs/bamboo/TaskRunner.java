package stubs.bamboo;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.TaskState;
import com.atlassian.bamboo.task.TaskType;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.variable.CustomVariableContextImpl;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Part of the Bamboo stand-in: does Bamboo's part for one task. It finds the task's configurator
 * and class in the plugin's descriptor by the task's key, fills a new task's defaults, lays the
 * typed form fields over them, validates, saves the configuration, puts the build's variables in
 * place of ${bamboo.NAME}, and runs the task with the build log printed to the console.
 * <p/>
 * Usage: TaskRunner TASK_KEY FORM.properties [NAME=value...]
 */
public final class TaskRunner
{
    private TaskRunner()
    {
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 2) {
            System.err.println("usage: TaskRunner TASK_KEY FORM.properties [NAME=value...]");
            System.exit(2);
        }
        Properties form = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(args[1]), StandardCharsets.UTF_8)) {
            form.load(reader);
        }
        Map<String, String> variables = new HashMap<String, String>();
        for (int i = 2; i < args.length; i++) {
            variables.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        System.exit(TaskState.SUCCESS == run(args[0], form, variables) ? 0 : 1);
    }

    /**
     * @return how the task ended, or null when the form did not validate and the task did not run
     */
    public static TaskState run(String taskKey, Map<?, ?> form, Map<String, String> variables) throws Exception
    {
        Element taskType = PluginDescriptor.find("taskType", "key", taskKey);
        Element configuration = (Element) taskType.getElementsByTagName("configuration").item(0);
        AbstractTaskConfigurator configurator =
                (AbstractTaskConfigurator) Class.forName(configuration.getAttribute("class")).newInstance();

        Map<String, Object> context = new HashMap<String, Object>();
        configurator.populateContextForCreate(context);
        ActionParametersMap params = new ActionParametersMap();
        params.putAll(context);
        for (Map.Entry<?, ?> field : form.entrySet()) {
            params.put(field.getKey().toString(), field.getValue());
        }
        ErrorCollection errors = new ErrorCollection();
        configurator.validate(params, errors);
        for (Map.Entry<String, String> error : errors.getFieldErrors().entrySet()) {
            System.out.println("Invalid " + error.getKey() + ": " + error.getValue());
        }
        if (!errors.getFieldErrors().isEmpty()) {
            return null;
        }

        CustomVariableContextImpl variableContext = new CustomVariableContextImpl();
        variableContext.setVariables(variables);
        Map<String, String> config = new HashMap<String, String>();
        for (Map.Entry<String, String> field : configurator.generateTaskConfigMap(params, null).entrySet()) {
            config.put(field.getKey(), variableContext.substituteString(field.getValue()));
        }
        TaskType task = (TaskType) Class.forName(taskType.getAttribute("class")).newInstance();
        if (task instanceof CustomVariableContextImpl) {
            ((CustomVariableContextImpl) task).setVariables(variables);
        }
        TaskState state = task.execute(new TaskContext(new ConfigurationMap(config), new BuildLogger())).getTaskState();
        System.out.println("Task " + taskKey + ": " + state);
        return state;
    }
}
