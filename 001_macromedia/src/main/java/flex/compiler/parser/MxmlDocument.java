/*
 * Builds, for one MXML source file, the class definition and sprite definition that the loader
 * compiles, then holds everything that visitors gather from the file so that ActionScript can be
 * generated from it. The constructor must run first. It checks for a class clash, defines the type
 * and its sprite in the loader, creates the MxmlComponent and loads the source text for debugging.
 * Later, setRoot fixes the superclass, and the create* methods parse properties, interfaces and
 * includes from an AsPackage into the same Type. The public collections are filled in by other
 * code and read back when the class text is written, which saveGeneratedAS can save beside the
 * source.
 */
package flex.compiler.parser;

import flex.compiler.MxmlLoader;
import flex.compiler.NamespaceResolver;
import flex.compiler.Stage;
import flex.compiler.reflect.CompileErrorException;
import flex.compiler.reflect.CustomAttribute;
import flex.compiler.reflect.Definition;
import flex.compiler.reflect.Type;
import flex.compiler.swc.SwcLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import macromedia.asc.AsPackage;
import macromedia.css.FontFaceRule;
import macromedia.css.Rule;
import macromedia.swf.debug.DebugModule;
import macromedia.swf.tags.DefineSprite;
import macromedia.util.FileUtils;
import macromedia.util.Trace;

/**
 * The parsed form of one MXML file: the class it defines, its component and
 * sprite, and everything of the file the visitors turn into ActionScript.
 */
public class MxmlDocument
{
	public String path;
	public Stage stage;
	public MxmlComponent component;
	public Model root;
	public AsPackage pkg;
	public ASFile asfile;
	public String interfaces;
	public DebugModule debugModule;

	public List scripts = new ArrayList();
	public List events = new ArrayList();
	public List models = new ArrayList();
	public List baseEvents = new ArrayList();
	/**
	 * LinkedHashMap keeps ids in the order they were first put, so generated output follows
	 * document order.
	 */
	public Map ids = new LinkedHashMap();
	public List bindingExpressions = new ArrayList();
	public List services = new ArrayList();
	public List remoteObjects = new ArrayList();
	public Map validators = new LinkedHashMap();
	public Map effects = new LinkedHashMap();
	public List importEffects = new ArrayList();
	/**
	 * Stays null until other code assigns it, unlike the collections around it.
	 */
	public Map effect_codes;
	public List facelessComponents = new ArrayList();
	public Map callbackFunctions = new LinkedHashMap();
	public List accessibilityImports = new ArrayList();
	public StringBuffer constructorCode = new StringBuffer();
	public StringBuffer startupCode = new StringBuffer();
	/**
	 * Null unless other code keeps the generated text here; saveGeneratedAS writes nothing while
	 * it is null.
	 */
	public StringBuffer reportBuf;
	public Set usedComponentQNames = new HashSet();

	private String className;
	private Type type;
	/**
	 * Maps each style name to a List of Rule, with names kept in the order first added.
	 */
	private Map rules = new LinkedHashMap();
	private Map fontFaceRules = new LinkedHashMap();

	/**
	 * Defines the document's class and its sprite in the loader.
	 *
	 * @throws SymbolConflictException when a class of that name is already
	 * loaded from another source file.
	 */
	public MxmlDocument(String path, String className, String localUri, Stage stage, MxmlLoader loader)
		throws SymbolConflictException
	{
		this.path = path;
		this.className = className;
		this.stage = stage;

		// The type is keyed by this prefixed name and the sprite by the bare class name; for class
		// Foo the type is "__Packages.Foo" and the sprite is "Foo".
		String typeName = "__Packages." + className;
		// A clash is raised only for a definition that has a location and whose File differs from
		// this path. File.equals compares paths as written, so a relative and an absolute spelling
		// of one file count as different.
		if (stage.loader != null)
		{
			List loaded = new ArrayList();
			stage.loader.findLoadedDefinitions(typeName, loaded);
			for (Iterator i = loaded.iterator(); i.hasNext(); )
			{
				Definition d = (Definition) i.next();
				// a library's copy of the class (a SWC, or the SWO cache) gives way to the source
				if (d.getLoader() instanceof SwcLoader)
					continue;
				if (d.getLocation() != null && !new File(d.getLocation()).equals(new File(path)))
					throw new SymbolConflictException(className, d.getLocation());
			}
		}

		// File.lastModified gives 0 when the file is missing; the same value sets both the
		// location time and the version.
		long modTime = new File(path).lastModified();
		type = new Type(typeName, loader);
		type.setClassName(className);
		type.setLocation(path);
		type.setLocationTime(modTime);
		type.setPriority(loader.getDefaultPriority());
		// The version is in whole seconds, for example 1,700,500 ms becomes 1700.
		type.setVersion(modTime / 1000L);
		type.setSynthetic(false);
		loader.define(type);

		NamespaceResolver resolver = loader.getNamespaceResolver();
		// A non-empty localUri wins; otherwise the namespace is derived from the class name by the
		// resolver.
		String uri = localUri != null && localUri.length() > 0 ? localUri : resolver.getUri(className);
		component = new MxmlComponent(uri, resolver.getComponent(resolver.getQName(className)), loader, this);
		component.setClassName(className);
		component.setSpriteName(className);

		// The sprite definition carries the same location, time and priority as the type, with an
		// empty DefineSprite as its tag.
		DefineSprite skin = new DefineSprite(className);
		Definition sprite = new Definition(className, loader);
		sprite.setLocation(path);
		sprite.setLocationTime(modTime);
		sprite.setPriority(loader.getDefaultPriority());
		sprite.setVersion(modTime / 1000L);
		sprite.setTag(skin);
		sprite.setSynthetic(false);
		sprite.setLoader(loader);
		loader.define(sprite);
		// These two links tie the pair in both directions: the type imports the sprite, and the
		// sprite requires the type.
		type.addImport(className);
		sprite.addRequirement(typeName);

		debugModule = new DebugModule();
		debugModule.name = path;
		try
		{
			// If the file cannot be read, the text is left empty rather than failing the
			// constructor.
			debugModule.text = FileUtils.readFile(path, stage.encoding);
		}
		catch (IOException e)
		{
			debugModule.text = "";
		}
	}

	public String getClassName()
	{
		return className;
	}

	public Type getType()
	{
		return type;
	}

	public long getModTime()
	{
		return type.getLocationTime();
	}

	/**
	 * The root tag; the document's class extends the root tag's class.
	 */
	public void setRoot(MovieClip root)
	{
		this.root = root;
		// The root must be non-null here, since its type becomes the document class's supertype.
		type.setSuperType(root.getType());
	}

	public void addRequirement(String name)
	{
		type.addRequirement(name);
	}

	public void addAttribute(CustomAttribute attribute)
	{
		type.addAttribute(attribute);
	}

	public void addBindingExpression(BindingExpression expression)
	{
		bindingExpressions.add(expression);
	}

	public void addAccessibilityImport(String className)
	{
		// This keeps the first-seen order and drops duplicates with a linear search.
		if (!accessibilityImports.contains(className))
			accessibilityImports.add(className);
	}

	/**
	 * Rules are kept in lists by style name.
	 */
	public void addRule(String name, Rule rule)
	{
		// Creates the list on first use of a name, so later rules with the same name are appended
		// in the order they arrive.
		List list = (List) rules.get(name);
		if (list == null)
		{
			list = new ArrayList();
			rules.put(name, list);
		}
		list.add(rule);
	}

	/**
	 * Iterator of Map.Entry, style names to lists of Rule.
	 */
	public Iterator getRules()
	{
		return rules.entrySet().iterator();
	}

	public void addFontFaceRule(FontFaceRule rule)
	{
		// Keyed by family, so a later rule for the same family replaces the earlier one.
		fontFaceRules.put(rule.getFamily(), rule);
	}

	public FontFaceRule getFontFaceRule(String family)
	{
		return (FontFaceRule) fontFaceRules.get(family);
	}

	public Map getAllFontFaceRules()
	{
		// Returns the live map, not a copy.
		return fontFaceRules;
	}

	public void createProperties(AsPackage pkg) throws CompileErrorException
	{
		// Properties are resolved against the stage's loader, not the one passed to the
		// constructor.
		type.parseProperties(pkg, stage.loader);
	}

	public void createImplements(AsPackage pkg)
	{
		type.parseImplements(pkg);
	}

	public void createIncludes(AsPackage pkg)
	{
		type.parseIncludes(pkg);
	}

	/**
	 * Writes the generated class text, when it was kept, to
	 * &lt;name&gt;-generated.as beside the MXML file.
	 */
	public void saveGeneratedAS()
	{
		if (reportBuf == null)
			return;

		// Drops the last five characters, which assumes a ".mxml" ending; "/src/App.mxml" becomes
		// "/src/App-generated.as".
		String name = path.substring(0, path.length() - 5) + "-generated.as";
		try
		{
			// Always written as UTF-8, whatever stage.encoding is; the finally block closes the
			// writer even when write fails.
			Writer out = new OutputStreamWriter(new FileOutputStream(name), "UTF-8");
			try
			{
				out.write(reportBuf.toString());
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			// Write failures are swallowed, and the stack trace is printed only when Trace.error
			// is on.
			if (Trace.error)
				e.printStackTrace();
		}
	}
}
