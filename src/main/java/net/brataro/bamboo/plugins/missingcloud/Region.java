/*
 * Read-only region entry that MrBean materializes from the registry JSON.
 */
package net.brataro.bamboo.plugins.missingcloud;

public interface Region
{

    String getEndpoint();

    String getName();

    String getDescription();

}
