/*
 * Reports whether an element id is supported and names the schema file.
 */
package flex.services.config;

public interface ConfiguratorHelper
{
    public boolean isSupportedElement(String id);

    public String getSchemaFileName();
}
