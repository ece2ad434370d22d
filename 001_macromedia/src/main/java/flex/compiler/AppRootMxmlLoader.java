/*
 * Loads MXML documents relative to an application root instead of a source path. It passes an
 * empty path to MxmlLoader and routes source file, directory and wildcard lookups to the parent's
 * app-root helpers.
 */
package flex.compiler;

import flex.util.PathResolver;

import java.io.File;
import java.util.Map;

public class AppRootMxmlLoader extends MxmlLoader
{
    /**
     * The MXML manager and package manager are passed to the parent unchanged.
     */
    public AppRootMxmlLoader(Stage stage, MxmlManager mxmlManager, CompilerPackageManager loader)
    {
        super(stage, mxmlManager, new String[0], loader);
    }

    public void getClassNameByWildcard(String wildcard, Map classNames)
    {
    	createClassNameByWildcardAppRoot(wildcard, classNames);
    }

    protected File createSourceFile(String className, String fileExtension)
    {
        return createSourceFileAppRoot(className, fileExtension);
    }
        
    protected File createSourceDirectory(String packageName)
    {
        return createSourceDirectoryAppRoot(packageName);
    }

    public String toString()
    {
        StringBuffer stringBuffer = new StringBuffer("AppRootMxmlLoader");

        // Paths come from the current thread's resolver; if none is set, the string is just the
        // class name.
        PathResolver pathResolver = PathResolver.getThreadLocalPathResolver();
        if (pathResolver != null)
        {
            stringBuffer.append(new StringBuffer().append(": local path = ")
            		.append(pathResolver.getLocalPath())
            		.append(", root path = ")
            		.append(pathResolver.getRootPath()).toString());
        }

        return stringBuffer.toString();
    }
}
