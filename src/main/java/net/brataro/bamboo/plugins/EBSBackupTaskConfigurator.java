package net.brataro.bamboo.plugins;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import org.jetbrains.annotations.NotNull;

/**
 * EBS volume backup task configurator.  The resource IDs are EBS volume IDs.
 */
public class EBSBackupTaskConfigurator extends AWSBackupTaskConfigurator {

    /** An EBS volume ID, such as 'vol-9901515d'. */
    private static final String RESOURCE_ID_PATTERN = "vol-[0-9a-f]+";

    /**
     * Retrieves the pattern for one or more volume IDs joined by ';', as specified in base class {@link AWSTaskConfigurator}.
     *
     * @return Returns the resource ID pattern.
     */
    @Override
    protected String getResourceIdPattern() {
        return createMultipleMatchPattern(RESOURCE_ID_PATTERN);
    }

    /**
     * Validates the volume IDs besides the fields of the base class.
     *
     * @param params the parameters map
     * @param errorCollection the error collection
     */
    @Override
    public void validate(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection)
    {
        super.validate(params, errorCollection);

        // A ${...} variable anywhere in the value skips this check, as for stack names.
        if (!matchesPatternIgnoringVariables(params.getString(RESOURCE_ID), getResourceIdPattern()))
        {
            errorCollection.addError(RESOURCE_ID, getI18nBean().getText("net.brataro.bamboo.plugins.resourceId.error"));
        }
    }
}
