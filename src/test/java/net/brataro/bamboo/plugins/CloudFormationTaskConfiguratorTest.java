/*
 * Drives CloudFormationTaskConfigurator through the calls the task screens make: building the
 * create, edit and view contexts, turning a submitted form into the saved configuration, and
 * validating fields. Several checks depend on order or on side effects. The region list and the
 * error keys are compared as ordered lists, populateContextForEdit rewrites the stored definition,
 * and validate removes a field from the form it is given.
 */
package net.brataro.bamboo.plugins;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brataro.bamboo.plugins.aws.CloudFormation;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CloudFormationTaskConfiguratorTest
{
    private final CloudFormationTaskConfigurator configurator = new CloudFormationTaskConfigurator();

    /** A form as a new task's screen submits it, filled with its defaults. */
    private ActionParametersMap newTaskForm()
    {
        // The form starts from the create context, and the access and secret keys are added so
        // that the key checks pass.
        Map<String, Object> context = new HashMap<String, Object>();
        configurator.populateContextForCreate(context);
        ActionParametersMap params = new ActionParametersMap();
        params.putAll(context);
        params.put("accessKey", "AKIDEXAMPLE");
        params.put("secretKey", "first-secret");
        return params;
    }

    @Test
    public void newTaskOffersTheRegistryRegionsWithThePlaceholderLastAndTheSampleBody()
    {
        Map<String, Object> context = new HashMap<String, Object>();
        configurator.populateContextForCreate(context);

        // The region keys are compared as a list, so the registry's order must be kept and the
        // placeholder entry must come last.
        List<String> regions = new ArrayList<String>(((Map<String, String>) context.get("resourceRegions")).keySet());
        List<String> expected = new ArrayList<String>(CloudFormation.REGION_MAP.keySet());
        expected.add("useResourceRegionVariable");
        assertEquals(expected, regions);
        assertTrue(regions.contains("us-east-1"));
        assertEquals("Use a variable", ((Map<String, String>) context.get("resourceRegions")).get("useResourceRegionVariable"));
        assertEquals("us-east-1", context.get("stackRegion"));
        assertEquals("Create", context.get("stackTransition"));
        // The default template body is the sample that declares a StringWithLength parameter.
        assertTrue(((String) context.get("templateBody")).contains("\"StringWithLength\""));
        assertEquals("create", context.get("mode"));
    }

    @Test
    public void saveThenEditKeepsTheSecretKeyAndTheTransitionUnlessTheKeyIsChanged()
    {
        ActionParametersMap form = newTaskForm();
        // A null previous definition means the task is saved for the first time, so the typed
        // secret key is stored as given.
        Map<String, String> saved = configurator.generateTaskConfigMap(form, null);
        assertEquals("first-secret", saved.get("secretKey"));
        assertEquals("Create", saved.get("stackTransition"));
        assertEquals("CloudFormationSampleStack", saved.get("stackName"));

        Map<String, Object> editContext = new HashMap<String, Object>();
        configurator.populateContextForEdit(editContext, new TaskDefinition(saved));
        assertEquals("edit", editContext.get("mode"));
        assertEquals("AKIDEXAMPLE", editContext.get("accessKey"));

        // Without changeKey, the secret key and the transition are both taken from the previous
        // definition, whatever is typed in the form.
        ActionParametersMap edit = new ActionParametersMap();
        edit.putAll(editContext);
        edit.put("secretKey", "typed-over");
        edit.put("stackTransition", "Delete");
        Map<String, String> kept = configurator.generateTaskConfigMap(edit, new TaskDefinition(saved));
        assertEquals("first-secret", kept.get("secretKey"));
        assertEquals("Create", kept.get("stackTransition"));

        // Only when changeKey is set does newKey replace the stored secret.
        edit.put("changeKey", "true");
        edit.put("newKey", "second-secret");
        assertEquals("second-secret", configurator.generateTaskConfigMap(edit, new TaskDefinition(kept)).get("secretKey"));
    }

    @Test
    public void editMovesALegacyStackActionToStackTransition()
    {
        Map<String, String> legacy = new HashMap<String, String>();
        legacy.put("stackAction", "Update");
        TaskDefinition definition = new TaskDefinition(legacy);
        Map<String, Object> context = new HashMap<String, Object>();

        // Besides filling the context, this call rewrites the definition's own configuration: it
        // moves the stackAction value to stackTransition and removes the old key.
        configurator.populateContextForEdit(context, definition);

        assertEquals("Update", context.get("stackTransition"));
        assertEquals("Update", definition.getConfiguration().get("stackTransition"));
        assertFalse(definition.getConfiguration().containsKey("stackAction"));
    }

    @Test
    public void viewShowsTheRegionVariableInPlaceOfThePlaceholder()
    {
        Map<String, String> config = new HashMap<String, String>();
        config.put("stackRegion", "useResourceRegionVariable");
        config.put("resourceRegionVariable", "${bamboo.region}");
        Map<String, Object> context = new HashMap<String, Object>();

        // The view shows the variable expression exactly as it was typed, with nothing resolved.
        configurator.populateContextForView(context, new TaskDefinition(config));

        assertEquals("${bamboo.region}", context.get("stackRegion"));
    }

    @Test
    public void everyRuleReportsItsErrorOnItsOwnField()
    {
        ActionParametersMap form = newTaskForm();
        form.put("accessKey", "");
        form.put("secretKey", "");
        form.put("stackRegion", "useResourceRegionVariable");
        // A region variable that mixes text with a variable is rejected, while the whole value
        // "${bamboo.region}" passes in the last test.
        form.put("resourceRegionVariable", "eu-${bamboo.region}");
        form.put("stackName", "two words");
        form.put("templateURL", "no url");
        // No body error is reported here, because without templateSource set to the body option
        // the template URL is the field that gets checked.
        form.put("templateBody", "");
        // A timeout of 0 minutes is rejected, whereas 15 passes in the last test.
        form.put("creationTimeout", "0");
        ErrorCollection errors = new ErrorCollection();

        configurator.validate(form, errors);

        // The expected field keys are compared as an ordered list.
        assertEquals(Arrays.asList("resourceRegionVariable", "accessKey", "secretKey", "stackName", "templateURL",
                "creationTimeout"), new ArrayList<String>(errors.getFieldErrors().keySet()));

        form.put("templateSource", "TemplateSourceBody");
        ErrorCollection bodyErrors = new ErrorCollection();
        configurator.validate(form, bodyErrors);
        assertEquals("Please enter a template body.", bodyErrors.getFieldErrors().get("templateBody"));
        assertNull(bodyErrors.getFieldErrors().get("templateURL"));

        ActionParametersMap changeKey = newTaskForm();
        changeKey.put("changeKey", "true");
        changeKey.put("newKey", "");
        ErrorCollection changeKeyErrors = new ErrorCollection();
        // Asking for a new key without entering one flags only newKey.
        configurator.validate(changeKey, changeKeyErrors);
        assertEquals(Arrays.asList("newKey"), new ArrayList<String>(changeKeyErrors.getFieldErrors().keySet()));
    }

    @Test
    public void variablesAreAcceptedForTheRegionAndTheStackName()
    {
        ActionParametersMap form = newTaskForm();
        form.put("stackRegion", "useResourceRegionVariable");
        form.put("resourceRegionVariable", "${bamboo.region}");
        // Two stack names joined by ';', one of them holding a variable, pass validation.
        form.put("stackName", "stack-${bamboo.buildNumber};second_stack");
        form.put("creationTimeout", "15");
        ErrorCollection errors = new ErrorCollection();

        configurator.validate(form, errors);
        assertTrue(errors.getFieldErrors().toString(), errors.getFieldErrors().isEmpty());

        ActionParametersMap fixedRegion = newTaskForm();
        fixedRegion.put("resourceRegionVariable", "${bamboo.region}");
        configurator.validate(fixedRegion, new ErrorCollection());
        // With a fixed region selected, validate removes the unused region variable from the form
        // itself.
        assertNull(fixedRegion.get("resourceRegionVariable"));
    }
}
