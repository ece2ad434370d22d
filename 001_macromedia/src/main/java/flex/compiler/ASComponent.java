/*
 * Turns a compiled ActionScript package into a component carrying its type and, where needed, a
 * sprite definition. The constructor runs in a fixed order: it resolves the component name,
 * registers with the loader and builds the ASType. It then reads the symbol name, creates a sprite
 * unless one comes from an Embed, parses properties and makes the sprite require the type.
 * createSprite walks the super type chain for a base sprite, copies its tags and references into a
 * new sprite, and attaches compiled Object.registerClass() actions to it.
 */
package flex.compiler;

import flex.compiler.linker.Loader;
import flex.compiler.reflect.CompileErrorException;
import flex.compiler.reflect.Component;
import flex.compiler.reflect.CustomAttribute;
import flex.compiler.reflect.Definition;
import flex.compiler.reflect.Type;
import flex.compiler.swc.IntrinsicsParser;

import java.io.IOException;
import java.util.Iterator;

import macromedia.asc.AsClassScope;
import macromedia.asc.AsClassScopeMap;
import macromedia.asc.AsList;
import macromedia.asc.AsLocalVar;
import macromedia.asc.AsNode;
import macromedia.asc.AsPackage;
import macromedia.asc.AsString;
import macromedia.asc.CodeGenException;
import macromedia.swf.Tag;
import macromedia.swf.tags.DefineSprite;
import macromedia.swf.tags.DoInitAction;
import macromedia.swf.types.ActionList;
import macromedia.util.Assert;

/**
 * A Component that represents a generic ActionScript class.
 */
public class ASComponent extends Component
{
	/**
	 * Defaults to the class name; replaced by the Embed symbol or the string value of a symbolName
	 * property.
	 */
	public String symbolName;
	/**
	 * Set when symbolName carries an Embed attribute; the sprite is then the embedded symbol and
	 * createSprite is skipped.
	 */
	private boolean spriteFromEmbed;
	private Type type;
	
	/**
	 * Creates an ASComponent from the given ActionScript AST.
	 */
    ASComponent(String uri, ASClassLoader loader, AsPackage asPackage, boolean internal)
        throws IOException, CompileErrorException
	{
		super(uri, getResolvedName(asPackage, loader), loader);
        String classname = asPackage.getPackageName();
		setClassName(classname);
		loader.defineComponent(this);
		type = new ASType(asPackage, loader, internal);
		type.setLoader(loader);
		parseSymbolName(asPackage);
		if (!spriteFromEmbed)
			createSprite(loader);
		if (getSpriteName() != null)
			type.addImport(getSpriteName());
		type.parseProperties(asPackage, loader.pm);
		// The sprite, when one is defined, in turn requires the type by name.
		Definition def = getSprite();
		if (def != null)
			def.addRequirement(type.getName());
    }
		
	/**
	 * Creates a Sprite for the ActionScript object, if the symbol doesn't
	 * already exist.
	 */
	private void createSprite(ASClassLoader loader)
		throws IOException
	{
		Definition baseSpriteDef = null;
		Type superType = type.getSuperType();
		boolean isMovieClipSprite = false;
		// The walk stops at the first ancestor yielding a sprite definition or at MovieClip, which
		// is still looked up before the flag is set. E.g. Foo extends Bar extends MovieClip with
		// no Bar component: Bar gives nothing, MovieClip sets the flag, and the new sprite starts
		// empty.
		while (superType != null && baseSpriteDef == null && !isMovieClipSprite) {
			Component c = superType.getLoader().getComponent(superType);
			// An ancestor without a component falls back to the loader's UIComponent or UIObject
			// definition, looked up by short name.
			if (c != null)
				baseSpriteDef = c.getSprite();
    		else if ("mx.core.UIComponent".equals( superType.getClassName()))
    			 baseSpriteDef = superType.getLoader().getDefinition("UIComponent");
    		else if ("mx.core.UIObject".equals( superType.getClassName()))
   			 	baseSpriteDef = superType.getLoader().getDefinition("UIObject");
			isMovieClipSprite = "MovieClip".equals(superType.getClassName());
			superType = superType.getSuperType();
		}
		// A sprite is made only for MovieClip descendants or when the found base definition holds
		// a DefineSprite tag.
		if (isMovieClipSprite || baseSpriteDef != null && baseSpriteDef.getTag() != null
				&& baseSpriteDef.getTag() instanceof DefineSprite) {
			setSpriteName(symbolName);
			DefineSprite skin = new DefineSprite(getSpriteName());
			Definition spriteDef = new Definition(skin.name, loader);
			spriteDef.setLocation(type.getLocation());
			spriteDef.setLocationTime(type.getLocationTime());
			spriteDef.setPriority(type.getPriority());
			spriteDef.setVersion(type.getVersion());
			spriteDef.setTag(skin);
			spriteDef.setSynthetic(false);
			spriteDef.setLoader(loader);
			loader.define(spriteDef);
			// A MovieClip descendant gets an empty sprite; otherwise references are copied when
			// the base sprite has a name, and each base tag is replayed into the new sprite's tag
			// list.
			if (!isMovieClipSprite) {
				DefineSprite baseSprite = (DefineSprite)baseSpriteDef.getTag();
				if (baseSprite.name != null) {
					Iterator it = baseSpriteDef.getReferenceIterator();
					while (it.hasNext()) {
						String ref = (String)it.next();
						spriteDef.addReference(ref);
					}
				}
				skin = (DefineSprite)getSprite().getTag();
				Iterator i = baseSprite.tagList.tags.iterator();
				while (i.hasNext()) {
					Tag t = (Tag)i.next();
					t.visit(skin.tagList);
				}
			}
			Assert.testAssertion(getSprite().getTag() instanceof DefineSprite);
			DefineSprite sprite = (DefineSprite)getSprite().getTag();
			String moduleName = "synthetic: Object.registerClass() for " + sprite.name;
			CodeGenContext code = 
				new CodeGenContext(0, 0, loader.pm, loader.debug, null, moduleName, 
						sprite.name, type.getClassName(), false);
			// The compiled actions become the sprite's init action; null means compilation failed
			// and is raised as a CodeGenException.
			ActionList actions = code.compileActions();
			if (actions != null) {
				sprite.initAction = new DoInitAction(sprite);
				sprite.initAction.actionList = actions;
			} else {
				throw new CodeGenException(new StringBuffer()
						.append("Could not compile '")
						.append(moduleName).append("'").toString(), 
						moduleName, 1);
			}
		} else {
			// Without a sprite the registration code is still compiled, but only so that failures
			// surface; the actions are discarded.
			String moduleName = "synthetic: Object.registerClass() for " + 
				symbolName;
			CodeGenContext code = new CodeGenContext(0, 0, loader.pm, loader.debug,
						null, moduleName,
						symbolName, type.getClassName(), false); 
			if (code.compileActions() == null) {
				throw new CodeGenException(new StringBuffer()
										.append("Could not compile '")
										.append(moduleName).append("'")
										.toString(), 
										moduleName,
										1);
			}
		}
	}

	/**
	 * Static because it runs inside the super(...) call, before the instance exists; the package
	 * name goes through the resolver's QName and back to a component name.
	 */
	private static String getResolvedName(AsPackage asPackage, Loader loader)
	{
        String name = asPackage.getPackageName();
        NamespaceResolver resolver = loader.getNamespaceResolver();
        name = resolver.getComponent(resolver.getQName(name));
		return name;
	}

	private String parseSymbolName(AsPackage asPackage)
        throws CompileErrorException
	{
		String classname = asPackage.getPackageName();
		symbolName = classname;
		{
			// symbolName is looked up in the class scope found by the class's type ID, and only a
			// variable node is examined.
			AsClassScopeMap classScopeMap = asPackage.getSymbolTable().getClassScopeMap();
			int typeID = asPackage.getSymbolTable().getTypeTable().lookupType(classname);
			AsClassScope classScope = classScopeMap.lookupClassScope(typeID);
			AsNode symbolNode = classScope != null ? classScope.lookupProperty("symbolName") : null;
			if (symbolNode != null && symbolNode instanceof AsLocalVar) {
				AsLocalVar var = (AsLocalVar)symbolNode;
				AsList customAttributes = var.getCustomAttributes();
				// The first attribute that parses as Embed wins; attributes the parser rejects
				// with IllegalStateException are skipped.
				for (int i = 0; i < customAttributes.getNumChild(); ++i) {
					AsString attrNode = (AsString)customAttributes.getChild(i);
					String attr = attrNode.getString();
					try {
						IntrinsicsParser p = new IntrinsicsParser(attr);
						CustomAttribute ca = p.parseCustomAttribute();
						if (ca.getName().equals("Embed")) {
							spriteFromEmbed = true;
							symbolName = ca.getParameter("symbol");
							// An Embed without a symbol parameter fails with the package's source
							// path and the attribute's line.
							if (symbolName == null) {
								String path = asPackage.getFullASPath();
								int line = attrNode.getLineNumber();
								throw new CompileErrorException(path, line,
										"The 'symbol' parameter "
										+ "must be specified when using an Embed "
										+ "on symbolName.");
							}
							setSpriteName(symbolName);
							break;
						}
					} catch (IllegalStateException ex)
					{
						continue;
					}
				}
				// Without an Embed, a string initial value names the symbol; e.g. a value of
				// "FooSkin" sets symbolName to FooSkin, while other values keep the class name.
				AsNode value = var.getValue();
				if (!spriteFromEmbed && value instanceof AsString)
					symbolName = ((AsString)value).getString();
			}
		}
		return symbolName;
	}

	/**
	 * @see flex.compiler.reflect.Component#getType
	 */
	public Type getType() 
	{ 
		return type; 
	}

	/**
	 * @see flex.compiler.reflect.Component#getSymbolName
	 */
	public String getSymbolName()
	{
		return(symbolName);
	}
}
