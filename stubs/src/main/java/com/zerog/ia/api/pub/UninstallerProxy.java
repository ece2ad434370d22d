// Stand-in for the installer's custom-action API (not served by Maven Central): only the members
// that flex.installer uses.
package com.zerog.ia.api.pub;

/**
 * What the uninstaller hands to a custom action.
 */
public class UninstallerProxy
{
}
