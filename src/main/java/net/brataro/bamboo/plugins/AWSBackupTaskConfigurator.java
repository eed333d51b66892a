package net.brataro.bamboo.plugins;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import net.brataro.bamboo.plugins.aws.EC2;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base Amazon Web Service backup task configurator.  Provides common fields, behaviors to build on.
 */
public abstract class AWSBackupTaskConfigurator extends AWSTaskConfigurator {

    /** Transition (e.g. 'create') key for configuration page. */
    public static final String RESOURCE_TRANSITION = "resourceTransition";

    /** Region key for configuration page. */
    public static final String RESOURCE_REGION = "resourceRegion";

    /** Resource ID key for configuration page. */
    public static final String RESOURCE_ID = "resourceId";

    /** Retention key for configuration page. */
    public static final String BACKUP_RETENTION = "backupRetention";
    /**
     * Kept as a string for the form. validate parses it back as the fallback retention of 1.
     */
    public static final String DEFAULT_BACKUP_RETENTION = String.valueOf(1);

    /** Backup set (grouping) key for configuration page. */
    public static final String BACKUP_SET = "backupSet";
    public static final String DEFAULT_BACKUP_SET = "default";

    /**
     * Each transition key is also its display value in TRANSITION_MAP.
     */
    public static final String BACKUP_TRANSITION = "Backup";
    public static final String CREATE_TRANSITION = "Create";
    public static final String DELETE_TRANSITION = "Delete";
    public static final String DEFAULT_TRANSITION = BACKUP_TRANSITION;

    /** Enumerated (internal key, external display value) transition values map. */
    protected static final Map<String, String> TRANSITION_MAP = ImmutableMap.<String, String>builder()
            .put(BACKUP_TRANSITION, BACKUP_TRANSITION)
            .put(CREATE_TRANSITION, CREATE_TRANSITION)
            .put(DELETE_TRANSITION, DELETE_TRANSITION).build();

    /** Backup fields copied between the form and the stored configuration. */
    private static final Set<String> FIELD_COLLECTION = ImmutableSet.<String>builder()
            .add(RESOURCE_TRANSITION, RESOURCE_REGION, RESOURCE_ID, BACKUP_SET, BACKUP_RETENTION)
            .build();

    /**
     * Lists the backup fields besides those of the base class {@link AWSTaskConfigurator}.
     *
     * @return Returns the field names.
     */
    @Override
    protected Set<String> getFieldCollection() {
        final Set<String> fieldCollection = super.getFieldCollection();
        fieldCollection.addAll(FIELD_COLLECTION);
        return fieldCollection;
    }

    /**
     * Retrieves enumerated transition values map as specified in base class {@link AWSTaskConfigurator}.
     *
     * @return Returns the transition map.
     */
    @Override
    protected Map<String, String> getTransitionMap() {
        return TRANSITION_MAP;
    }

    /**
     * Retrieves enumerated region values map as specified in base class {@link AWSTaskConfigurator}.
     *
     * @return Returns the region map.
     */
    @Override
    protected Map<String, String> getRegionMap() {
        return EC2.REGION_MAP;
    }

    /**
     * Retrieves region field name as specified in base class {@link AWSTaskConfigurator}.
     *
     * @return Returns the region field name.
     */
    @Override
    protected String getRegionFieldname() {
        return RESOURCE_REGION;
    }

    /**
     * Generates tasks config map for subclasses with additional field.
     *
     * @param params the parameters map
     * @param previousTaskDefinition the previous task def
     *
     * @return the tasks config map
     */
    @NotNull
    @Override
    public Map<String, String> generateTaskConfigMap(@NotNull final ActionParametersMap params,
                                                     @Nullable final TaskDefinition previousTaskDefinition)
    {
        final Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition);

        if (previousTaskDefinition != null)
        {
            // Replaces any transition already in the map with the one saved in the previous
            // definition, so an existing task keeps its transition. A definition without that key
            // yields null.
            config.put(RESOURCE_TRANSITION, previousTaskDefinition.getConfiguration().get(RESOURCE_TRANSITION));
        }

        return config;
    }

    /**
     * Populates context for subclasses with additional fields.
     *
     * @param context the context to populate for createTask
     */
    @Override
    public void populateContextForCreate(@NotNull final Map<String, Object> context)
    {
        super.populateContextForCreate(context);
        context.put(RESOURCE_TRANSITION, DEFAULT_TRANSITION);
        // This is the region preselected for new tasks.
        context.put(RESOURCE_REGION, DEFAULT_REGION);
        context.put(BACKUP_SET, DEFAULT_BACKUP_SET);
        context.put(BACKUP_RETENTION, DEFAULT_BACKUP_RETENTION);
    }

    /**
     * Validates with additional specialized fields.
     *
     * @param params the parameters map
     * @param errorCollection the error collection
     */
    @Override
    public void validate(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection)
    {
        super.validate(params, errorCollection);

        // backup set must not be blank
        final String backupSet = params.getString(BACKUP_SET);
        // StringUtils.isBlank rejects null, "" and a value made only of spaces.
        if (StringUtils.isBlank(backupSet))
        {
            errorCollection.addError(BACKUP_SET, getI18nBean().getText("net.brataro.bamboo.plugins.backupSet.error"));
        }

        // backup retention must be an integer number of one or larger
        final int backupRetentionValue = params.getInt(BACKUP_RETENTION, Integer.parseInt(DEFAULT_BACKUP_RETENTION));
        // Zero and negative values are rejected because deleteFilteredSnapshots would then delete
        // every matching snapshot.
        if (backupRetentionValue < 1)
        {
            errorCollection.addError(BACKUP_RETENTION, getI18nBean().getText("net.brataro.bamboo.plugins.backupRetention.error"));
        }
        else
        {
            // Only a valid value is written back, as the parsed integer.
            params.put(BACKUP_RETENTION, backupRetentionValue);
        }
    }

}
