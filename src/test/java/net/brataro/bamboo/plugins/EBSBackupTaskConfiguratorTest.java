/*
 * Drives the backup task's configurator the way its settings screen does: a form built from the
 * create context is validated and saved, then the saved configuration is loaded for editing and
 * saved again. The second test checks which fields validation flags, and in what order.
 */
package net.brataro.bamboo.plugins;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.brataro.bamboo.plugins.aws.EC2;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EBSBackupTaskConfiguratorTest
{
    private final EBSBackupTaskConfigurator configurator = new EBSBackupTaskConfigurator();

    private ActionParametersMap newTaskForm()
    {
        Map<String, Object> context = new HashMap<String, Object>();
        // The create context supplies the defaults asserted below (Backup, us-east-1, default, 1)
        // and the region list.
        configurator.populateContextForCreate(context);
        ActionParametersMap params = new ActionParametersMap();
        params.putAll(context);
        params.put("accessKey", "AKIDEXAMPLE");
        params.put("secretKey", "secret");
        // Two volume IDs joined by ';', the second holding a Bamboo variable reference. The first
        // test expects this text to be saved verbatim, and the second expects it to pass
        // validation.
        params.put("resourceId", "vol-9901515d;vol-${bamboo.volume}");
        return params;
    }

    @Test
    public void aNewTaskIsSavedWithItsBackupFieldsAndAnEditKeepsItsTransition()
    {
        ActionParametersMap form = newTaskForm();
        assertEquals(EC2.REGION_MAP.size() + 1, ((Map<?, ?>) form.get("resourceRegions")).size());
        configurator.validate(form, new ErrorCollection());
        Map<String, String> saved = configurator.generateTaskConfigMap(form, null);
        assertEquals("Backup", saved.get("resourceTransition"));
        assertEquals("us-east-1", saved.get("resourceRegion"));
        assertEquals("vol-9901515d;vol-${bamboo.volume}", saved.get("resourceId"));
        assertEquals("default", saved.get("backupSet"));
        assertEquals("1", saved.get("backupRetention"));

        Map<String, Object> editContext = new HashMap<String, Object>();
        configurator.populateContextForEdit(editContext, new TaskDefinition(saved));
        assertEquals("default", editContext.get("backupSet"));
        ActionParametersMap edit = new ActionParametersMap();
        edit.putAll(editContext);
        // Asking for Delete on edit still saves Backup, because the transition is taken from the
        // previous definition and not from the form.
        edit.put("resourceTransition", "Delete");
        assertEquals("Backup", configurator.generateTaskConfigMap(edit, new TaskDefinition(saved)).get("resourceTransition"));
    }

    @Test
    public void volumeIdsBackupSetAndRetentionAreChecked()
    {
        ActionParametersMap form = newTaskForm();
        ErrorCollection valid = new ErrorCollection();
        configurator.validate(form, valid);
        assertTrue(valid.getFieldErrors().toString(), valid.getFieldErrors().isEmpty());

        // Three bad fields at once: an instance ID among the volume IDs, an empty backup set and a
        // retention of zero. ErrorCollection keeps insertion order, so the expected list also
        // fixes the order in which validate checks these fields.
        form.put("resourceId", "vol-9901515d;i-12345678");
        form.put("backupSet", "");
        form.put("backupRetention", "0");
        ErrorCollection errors = new ErrorCollection();
        configurator.validate(form, errors);
        assertEquals(Arrays.asList("backupSet", "backupRetention", "resourceId"),
                new ArrayList<String>(errors.getFieldErrors().keySet()));
    }
}
