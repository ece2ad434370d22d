/*
 * Describes a component by namespace uri and name, along with its class, sprite, icon, export
 * settings and file dependencies. A component built with a Loader resolves its Type, sprite and
 * class sprite through that loader on each call, falling back to the loader's resource loader for
 * sprites. One built with a Definition and NamespaceResolver has no loader and returns the stored
 * definition. Export is one-shot: setExport records the flag, the cache loader and two files, and
 * export hands this component to that loader once. Each dependency is stored as absolute path to
 * last-modified time.
 */
package flex.compiler.reflect;

import flex.compiler.CachedComponentLoader;
import flex.compiler.NamespaceResolver;
import flex.compiler.linker.Loader;
import flex.compiler.linker.ResourceLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import macromedia.swf.tags.DefineSprite;
import macromedia.swf.tags.DefineTag;
import macromedia.util.Assert;

public class Component
{
    private String uri;
    private final String name;
    private final String localname;
    private Loader loader;
    private String className;
    private String spriteName;
    // only used if there is no loader
    private Definition sprite;
    private String iconName;
    private byte[] icon;
    private boolean export;
    private CachedComponentLoader exportLoader;
    private File exportFile;
    private File exportOrig;
    private boolean swo;
    private HashMap fileDependencies;

    /* Components created with a loader look up their sprite through
     * the loader when getSprite() is called.
     */
    public Component(String uri, String name, Loader loader)
    {
        // The loader must be non-null; its resolver computes the local name before the loader
        // field is set, and the stored sprite stays null.
        this(uri, name, null, loader.getNamespaceResolver());
        this.loader = loader;
    }

    public Component(String uri, String name, Definition sprite, NamespaceResolver namespaces)
    {
        this.uri = uri;
        this.name = name;
        this.sprite = sprite;
        this.localname = namespaces.getLocalName(name);
        fileDependencies = new HashMap();
    }

    public String getUri()
    {
        return uri;
    }
    
    public void setUri (String uri)
    {
        this.uri = uri;
    }

    public String getName()
    {
        return name;
    }

    public String getLocalName()
    {
        return localname;
    }

    public String getClassName()
    {
        return className;
    }

    public void setClassName( String className )
    {
        this.className = className;
    }

    public Type getType()
    {
        // Null unless both a class name and a loader are set.
        return className != null && loader != null ? loader.getType(className) : null;
    }

    public String getSpriteName()
    {
        return spriteName;
    }

    public void setSpriteName( String spriteName )
    {
        this.spriteName = spriteName;
    }

    /* Get the sprite definition, or null if the component has no sprite name.
     */
    public Definition getSprite()
    {
        // Sprite name gates both paths, so even a component built with a definition returns null
        // until setSpriteName is called.
        if (spriteName == null)
            return null;
        Definition def = null;
        if (loader == null)
            def = sprite;
        else
        {
            def = loader.getDefinition(spriteName);
            // If the definition coming from an entry point SWF failed then
            // try the resource SWF.
            if (def == null)
            {
                ResourceLoader resLoader = loader.getResourceLoader();
                // The fallback runs only when the loader has a ResourceLoader; otherwise the
                // failed lookup's null is returned.
                def = resLoader == null ? null : resLoader.getLoader().getDefinition(spriteName);
            }
        }
        return def;
    }

    public DefineSprite getSpriteTag()
    {
        Definition d = this.getSprite();
        if (d == null)
            return null;
        DefineTag tag = d.getTag();
        if (tag != null && tag instanceof DefineSprite)
            return (DefineSprite)tag;
        return null;
    }

    /* Get the sprite associated with the component class.
     * This will return null if this component has no class or no loader.
    */
    public Definition getClassSprite()
    {
        // Class sprites are named with the __Packages. prefix, e.g. class a.B is looked up as
        // __Packages.a.B.
        return className != null && loader != null ? loader.getDefinition("__Packages."+className) : null;
    }

    public String getIconName()
    {
        return iconName;
    }

    public void setIconName( String iconName )
    {
        this.iconName = iconName;
    }

    public byte[] getIcon()
    {
        return icon;
    }

    public void setIcon( byte[] icon )
    {
        this.icon = icon;
    }

    public boolean shouldExport()
    {
        return export;
    }

    public void setExport( boolean export, CachedComponentLoader exportLoader, File exportFile, File exportOrig )
    {
        this.export = export;
        this.exportLoader = exportLoader;
        this.exportFile = exportFile;
        this.exportOrig = exportOrig;
    }

    public Loader getLoader()
    {
        return loader;
    }

    public CachedComponentLoader getExportLoader()
    {
        return exportLoader;
    }

    public void export()
    {
        if (export)
        {
            // The flag is cleared first, so repeated calls export at most once even if exporting
            // throws; the assertion needs all three values from setExport.
            export = false;
            Assert.testAssertion (exportLoader != null && exportFile != null && exportOrig != null);
            exportLoader.exportCachedComponent(this, exportFile, exportOrig);
        }
    }

    public boolean isSwo()
    {
        return this.swo;
    }

    public void setSwo(boolean swo)
    {
        this.swo = swo;
    }

    public void addFileDependency( File f )
    {
        // Keyed by absolute path, so adding a file again replaces its timestamp; lastModified
        // gives 0 for a missing file.
        fileDependencies.put( f.getAbsolutePath(), new Long(f.lastModified()) );
    }

    public Map getFileDependencyMap()
    {
        return fileDependencies;
    }

    public String toString()
    {
        return uri+":"+localname;
    }


}
