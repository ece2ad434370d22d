/*
 * Turns a parsed MXML document into a compiled ActionScript class and the init actions of its
 * sprite. generateClassText writes the class source: fields for ids and effects, a constructor, an
 * init() that applies properties, styles and effects, the event handler methods and user scripts.
 * While writing it, it records generated line numbers back on the models. createClass or
 * createClassStub compiles that text into a package, and createSwc then compiles the
 * deferred-instantiation descriptor into a DoInitAction, runs the third binding pass, copies
 * superclass sprite tags and validates callbacks. The doc, packageManager and descriptorCode
 * fields are shared by these steps, so the descriptor text is built once and reused by both
 * compiles.
 */
package flex.compiler;

import flex.compiler.parser.AnonymousObjectGraph;
import flex.compiler.parser.Array;
import flex.compiler.parser.BindingExpression;
import flex.compiler.parser.BuiltinLoader;
import flex.compiler.parser.Color;
import flex.compiler.parser.EventHandler;
import flex.compiler.parser.Model;
import flex.compiler.parser.MovieClip;
import flex.compiler.parser.MxmlComponent;
import flex.compiler.parser.MxmlDocument;
import flex.compiler.parser.Primitive;
import flex.compiler.parser.Script;
import flex.compiler.parser.XML;
import flex.compiler.reflect.CompileErrorException;
import flex.compiler.reflect.Component;
import flex.compiler.reflect.CustomAttribute;
import flex.compiler.reflect.Definition;
import flex.compiler.reflect.Property;
import flex.compiler.reflect.Type;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import macromedia.asc.ActionType;
import macromedia.asc.AsArrayReference;
import macromedia.asc.AsClass;
import macromedia.asc.AsClassScope;
import macromedia.asc.AsFunction;
import macromedia.asc.AsList;
import macromedia.asc.AsNode;
import macromedia.asc.AsOper;
import macromedia.asc.AsPackage;
import macromedia.asc.AsString;
import macromedia.asc.AsType;
import macromedia.asc.CodeGenException;
import macromedia.asc.CompileFlags;
import macromedia.css.Descriptor;
import macromedia.css.FontFaceRule;
import macromedia.css.Rule;
import macromedia.swf.Tag;
import macromedia.swf.tags.DefineSprite;
import macromedia.swf.tags.DoInitAction;
import macromedia.swf.types.ActionList;
import macromedia.util.Assert;
import macromedia.util.StringUtils;
import macromedia.util.Trace;

public class SwcBuilder
{

    /**
     * Loader of the document's stage, reassigned by each public entry point; every CodeGenContext
     * built here compiles against it.
     */
    private CompilerPackageManager packageManager;
    /**
     * Document being built; the private helpers read its ids, events, styles and callback table
     * from this field, so an entry point must set it before calling them.
     */
    private MxmlDocument doc;
    
    /**
     * <code>descriptorCode</code> holds the code used to instantiate all
     * the UIObjects in the document.  It is used both for generation of the
     * synthetic __generateDocumentDescriptor method and the document descriptor
     * that's added as the initializer for the <code>DoInitAction</code> tag.
     */
    private String descriptorCode = null;

    
    /**
     * Compiles the class generated for the given MXML document and builds its
     * init actions.
     * 
     * @return the document's component, or null on an error.
     */
    public MxmlComponent createSwc(MxmlDocument doc)
        throws IOException, CompileErrorException
    {
        // createClass and the helpers it reaches take no document parameter, so both fields are
        // set before anything else runs.
        this.packageManager  = doc.stage.loader;
        this.doc = doc;
        MessageHandler handler  = MessageHandler.getThreadLocalMessageHandler();
 
        // createClass generates and compiles the class text and runs the watcher pass; on failure
        // the generated source is still saved before returning null.
        if (!createClass())
        {
            doc.saveGeneratedAS();
            return null;
        }

        if (Trace.mxml)
        {
            Trace.trace(doc.path + " --> " + doc.getClassName());
        }

        // Only a MovieClip root gets init actions, the third binding pass and the superclass
        // sprite copy; other roots go straight to the descriptor removal and callback checks.
        if (doc.root instanceof MovieClip)
        {
            MovieClip root = (MovieClip) doc.root;

            try
            {
                // Compiles the descriptor assignment into the sprite's DoInitAction; false means
                // the action compile produced no action list.
                if (!createInitActions(doc.component.getSprite(), doc.getType()))
                {
                    doc.saveGeneratedAS();
                    return null;
                }
            }
            catch (CodeGenException ex)
            {
                // Report the code generation error with the filename and line number
                // of the root element.
                
                doc.saveGeneratedAS();
                // The error is attached to the root element's XML line, since the failing code was
                // generated and has no source line of its own in the document.
                handler.error(0, doc.root.getXmlLineNumber(), doc.path,  
                              ex.getMessage() + " Since the problem occurs in the compiler-generated deferred instantiation code, please refactor/componentize portions of this document.");
                return null;
            }

            // Runs only after the class and the init actions both compiled.
            BindingVisitor.doBindingsThirdPass(doc);

            // Add a class dependency on the superclass
            Type superType = doc.getType().getSuperType();
            // Internal superclasses are not recorded; any other superclass becomes a requirement
            // by its full name.
            if (!superType.isInternal())
                doc.addRequirement(superType.getName());

            // c is null when the superclass's loader has no component for it, which leaves
            // baseSprite null and skips the copy below.
            Component c = superType.getLoader().getComponent(superType);                 
            Definition baseSpriteDef = (c == null) ? null : c.getSprite();
            DefineSprite baseSprite = (c == null) ? null : c.getSpriteTag();
            
            // The superclass skin is inherited only when this document declares no children; with
            // children, its own descriptor instantiates them instead.
            if (baseSprite != null && !root.hasChildren())
            {

                // References are carried over only when the base sprite tag has a name.
                if (baseSprite.name != null)
                {
                    // Carry over the superclass sprite's references.
                    Iterator it = baseSpriteDef.getReferenceIterator();
                    while (it.hasNext())
                    {
                        String dep = (String) it.next();
                        doc.component.getSprite().addReference(dep);
                    }
                }
                
                // There is nothing to instantiate, so copy the superclass sprite's
                // tags into this document's sprite.
                DefineSprite skin = (DefineSprite) doc.component.getSprite().getTag();
                // Each base tag is visited against this document's sprite tag list in the base
                // list's order, which is how the superclass content reaches this sprite.
                for (Iterator i = baseSprite.tagList.tags.iterator(); i.hasNext();)
                {
                    Tag tag = (Tag) i.next();
                    tag.visit( skin.tagList );
                }                
            }
        }
        else if (Trace.mxml)
        {
            Trace.trace(doc.component.getType().getClassName() + " is not a MovieClip.");
        }


        // Reached on success for every root type; each earlier return also saves the generated
        // source before bailing out.
        doc.saveGeneratedAS();

        // Drop the synthetic descriptor method from the compiled class
        if (isContainer(doc.getType()) && hasChildren(doc.root))
        {
            // The static descriptor function is generated under the same container-with-children
            // condition in generateClassText, so this removal mirrors it; it is taken out of both
            // the class node and the class scope so neither still carries it.
            AsClass cls = (AsClass) doc.pkg.getPackageNode();
            cls.removeFunction("__generateDocumentDescriptor");
            AsClassScope classScope = doc.pkg.getClassScope();
            classScope.removeProperty("__generateDocumentDescriptor");
        }

        // Names of all font face rules known to the document are recorded on the component; null
        // means there are none to record.
        Map fontRules = doc.getAllFontFaceRules();
        if( fontRules != null ) {
            doc.component.addEmbeddedFontNames( fontRules.keySet() );
        }

        // Callbacks assigned through properties must be functions of the document.
        boolean hasError = false;
        Type componentType = this.doc.component.getType();
        // formatValue filled doc.callbackFunctions while generating descriptor code; each name
        // must be a function of the component type, else an error is reported at the model that
        // referenced it. All entries are checked before returning, so every bad callback is
        // reported, not only the first.
        for (Iterator i = this.doc.callbackFunctions.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry entry = (Map.Entry) i.next();
            String functionName = (String) entry.getKey();
            Model functionModel = (Model) entry.getValue();
            
            if (!componentType.isFunction(functionName))
            {
                handler.error(0, functionModel.getXmlLineNumber(), this.doc.path, 
                            "Only functions in the document are allowed.");
                hasError = true;
            }     
        }

        // A callback error discards the component even though the class and init actions compiled.
        return hasError ? null : doc.component;
    }
    
    
    /**
     * Compiles the class-registration init code for the document's sprite and installs it as the
     * sprite's DoInitAction. Only containers with children get the descriptor assignment appended;
     * other types compile the context with no appended code. Returns false when compileActions
     * yields null, leaving the sprite without an init action.
     */
    private boolean createInitActions(Definition def, Type type)
        throws IOException
    {
        // The definition must wrap a DefineSprite; the cast below relies on that.
        Assert.testAssertion(def.getTag() instanceof DefineSprite);
        DefineSprite sprite = (DefineSprite) def.getTag();

        // The synthetic filename carries the sprite name, and addDocumentAlias below maps it to
        // this document.
        String filename = "synthetic: Object.registerClass() for " + sprite.name;
        CodeGenContext code = new CodeGenContext(0, 
                                                 0,
                                                 this.packageManager,
                                                 debug(), 
                                                 doc.reportBuf, 
                                                 filename, 
                                                 sprite.name,
                                                 type.getClassName(), 
                                                 doc.stage.keepGeneratedSwfs);

        // Internal imports are always allowed; register allocation is turned off only when the
        // stage asks for it. Both class compiles set up their flags the same way.
        int flags = CompileFlags.kCompileAllowInternalImport;
        if (doc.stage.disableRegisterAllocation)
            flags |= CompileFlags.kCompileDisableRegisters;

        code.setFlags(flags);

        // Associate the synthetic module name with this document.
        this.packageManager.addDocumentAlias(filename, this.doc);
        
        if (isContainer(doc.getType()) && hasChildren(doc.root))
        {
            code.append(generateInstantiationCode(doc));
        }

        // compileActions returns null on failure, and nothing is attached to the sprite then.
        ActionList actions = code.compileActions();
        if (actions != null)
        {
            sprite.initAction = new DoInitAction(sprite);
            sprite.initAction.actionList = actions;
            return true;
        }
        return false;
    }       


    /**
     * False for any non-MovieClip model, so callers can pass doc.root without checking its type
     * first.
     */
    private boolean hasChildren(Model model)
    {
        return (model instanceof MovieClip) && ((MovieClip) model).hasChildren();
    }


    /**
     * These type tests go by assignability, so subclasses of the named framework classes also
     * match; containers with children are the only types that get a document descriptor.
     */
    private boolean isContainer(Type type)
    {
        return type.isAssignableTo("mx.containers.Container");
    }
    
    
    /**
     * Application types get stage sizing and style registration in init(), and their width and
     * height are left out of props and descriptors.
     */
    private boolean isApplication(Type type)
    {
        return type.isAssignableTo("mx.core.Application");
    }
    
    
    /**
     * Only UIObject types get a generated init() method.
     */
    private boolean isUIObject(Type type)
    {
        return type.isAssignableTo("mx.core.UIObject");
    }
    
    
    /**
     * A repeater parent or a repeater among the siblings forces child ids into the descriptors.
     */
    private boolean isRepeater(Type type)
    {
        return type.isAssignableTo("mx.core.Repeater");
    }
    
    
    /**
     * Generates the text for the ActionScript class associated with the
     * given MXML document.
     * 
     * @param doc The compiled MXML.
     * 
     * @return null on an error, or the generated class text.
     */
    public String generateClassText(MxmlDocument doc)
     {
        this.packageManager  = doc.stage.loader;
        this.doc = doc;

        String className = doc.getClassName();
        
        // Each dot-separated segment must be a valid identifier; after the loop token holds the
        // last segment, so 'com.acme.Main' leaves 'Main', which becomes the constructor name.
        StringTokenizer tokenizer = new StringTokenizer(className, ".");
        String token = className;
        while( tokenizer.hasMoreTokens() )
        {
            token = tokenizer.nextToken();
            if (!Identifier.isValid(token))
            {
                MessageHandler.getThreadLocalMessageHandler().error(0, 0, doc.path,
                    "'" + className + "' is not a valid ActionScript class name");
                return null;
            }
        }   

        // Lines are counted on this buffer as text is added, so the numbers stored on the root,
        // fields, events and scripts map generated lines back to MXML elements.
        StringWriter source = new StringWriter();
        PrintWriter out = new PrintWriter(source);

        // Generate class attributes
        formatAttributes(out);

        // The superclass is written by class name from the document's resolved type; interfaces
        // are copied as the raw doc.interfaces text.
        out.print("class " + className
                  + " extends "
                  + doc.getType().getSuperType().getClassName());

        if (doc.interfaces != null)
            out.print(" implements " + doc.interfaces);

        out.print("\n");

        int lineNo = StringUtils.countLines(source.getBuffer().toString());
        doc.root.setClassLineNumber(lineNo);
            
        out.print("{\n");

        // The descriptor is built here first and cached, so the init action later compiles exactly
        // the same text. Putting it in a static function makes it part of the class compile, and
        // createSwc removes that function afterwards. Building it also adds child types to the
        // class imports and fills doc.callbackFunctions.
        if (isContainer(doc.getType()) && hasChildren(doc.root))
        {
            if (descriptorCode == null)
                descriptorCode = generateDescriptorCode((MovieClip) doc.root, 1, false);
            
            out.print("\t// removed before bytecode generation...\n");
            out.print("\tstatic function __generateDocumentDescriptor() {\n");
            out.print("\t\t" + descriptorCode + ";\n");
            out.print("\t}\n");
        }
        
        // Each effect id becomes an untyped Function field; one invalid id aborts the whole
        // generation with null.
        for (Iterator i = doc.effects.keySet().iterator(); i.hasNext();)
        {
            String effectId = (String) i.next();

            if (!Identifier.isValid(effectId))
            {
                MessageHandler.getThreadLocalMessageHandler().error(0, 0, doc.path,
                    "'" + effectId + "' is not a valid ActionScript identifier");
                return null;
            }

            out.print("\tvar " + effectId + ":Function;\n");
        }

        // Every id-bearing model becomes a class field, and an invalid id aborts generation with
        // null like the effect ids above.
        for (Iterator i = doc.ids.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry) i.next();
            String id = (String) entry.getKey();

            if (!Identifier.isValid(id))
            {
                MessageHandler.getThreadLocalMessageHandler().error(0, 0, doc.path,
                    "'" + id + "' is not a valid ActionScript identifier");
                return null;
            }

            Model model = (Model) entry.getValue();
            String typeName;

            // Movie clips inside a repeater are declared untyped
            if ((model instanceof MovieClip) && (((MovieClip) model).getRepeaterLevel() > 0))
                typeName = "Object";
            else
                typeName = model.getType().getClassName();
            
            // The AnonymousObjectGraph and Inspectable metadata lines are written just before the
            // field they describe.
            if (model instanceof AnonymousObjectGraph)
                out.print("\t[AnonymousObjectGraph]\n");
                
            if (model.isInspectable())
                out.print("\t[Inspectable]\n");

            out.print("\tvar " + id + ":" + typeName + ";\n");
            // Recorded after the declaration is printed, so the count includes the field line
            // itself.
            model.setClassLineNumber(StringUtils.countLines(source.getBuffer().toString()));
        }

       out.print("\n");
        
        // Generate constructor and init methods
        out.print("\tfunction " + token + "()\n");
        out.print("\t{\n");
        // Accessibility enable calls come first in the constructor, ahead of the collected
        // constructor code.
        for (int i = 0; i < doc.accessibilityImports.size(); i++)
            out.print(doc.accessibilityImports.get(i) + ".enableAccessibility()\n");
        out.print(doc.constructorCode.toString() + "\n");
        out.print("\t}\n\n");

        // init() runs in a fixed order: bind the document descriptor, register base events, call
        // super.init(), size an Application, apply root properties, write CSS rule styles,
        // construct effects, run startup code, then create and fill the root's own style sheets.
        if (isUIObject(doc.getType()))
        {
            out.print("\tfunction init():Void\n");
            out.print("\t{\n");
            
            /* Bind document, if any */
            if (doc.root instanceof MovieClip && ((MovieClip) doc.root).hasChildren())
            {
                // These lines read back the descriptor the init action stored under
                // _documentDescriptor_ on the class, so generateInstantiationCode and this code
                // must agree on that key.
                out.print("\t\t__document = this;\n");
                out.print("\t\t__documentDescriptor = " + className + "[\"_documentDescriptor_\"];\n");
                out.print("\t\t__documentDescriptor.document = this;\n\n");
            }

            // The count before the listener lines lets setBaseEvents number each addEventListener
            // line it emits.
            lineNo = StringUtils.countLines(source.getBuffer().toString());
            out.print(setBaseEvents(doc, lineNo) + "\n");
            out.print("\t\tsuper.init();\n\n");

            if (isApplication(doc.getType()))
            {
                // A defined _parent means the application is loaded inside another movie and takes
                // the stage width and height from the stage settings; a top-level application pins
                // the Stage to top-left without scaling and takes its size as the preferred size.
                out.print("\t\tif (_parent != undefined)\n");
                out.print("\t\t{\n");
                out.print("\t\t\twidth = " + doc.stage.width + ";\n");
                out.print("\t\t\theight = " + doc.stage.height + ";\n");
                out.print("\t\t}\n");
                out.print("\t\telse\n");
                out.print("\t\t{\n");
                out.print("\t\t\tStage.align = \"LT\";\n");
                out.print("\t\t\tStage.scaleMode = \"noScale\";\n");
                out.print("\t\t\tpreferredWidth = Stage.width;\n");
                out.print("\t\t\tpreferredHeight = Stage.height;\n");
                out.print("\t\t}\n");

                out.print(setInheritingStyles());
            }
            

            // Root properties are collected into a props object as assignments and then applied
            // together by applyProperties.
            out.print("\t\tvar props = new Object();\n");
            out.print(setBaseProperties(doc.root, "\t\tprops"));
    
            out.print("\t\tapplyProperties(props, props);\n\n");

            out.print(setStyles(doc));

            // Each imported effect class is constructed once with a null argument.
            int size = doc.importEffects.size();
            for (int i = 0; i < size; i++)
            {
                out.print("\t\tnew " + doc.importEffects.get(i) + "(null);\n");
            }
            if (doc.effect_codes != null)
            {
                for (Iterator it = doc.effect_codes.values().iterator(); it.hasNext();)
                {
                    Object value = it.next();
                    out.print(value.toString());
                    out.print("\n");
                }
            }
            out.print(doc.startupCode.toString() + "\n");

            // The sheets must exist before defaultFactory is set on them, so initializeBaseStyles
            // must come before setBaseStyles.
            out.print(initializeBaseStyles(doc.root));
            out.print(setBaseStyles(doc.root));
    
            // Finish init()
            out.print("\t}\n\n");
        }
        
        // Event handler methods are generated only for MovieClip roots. The descriptor events and
        // base-event listeners refer to these methods by name.
        if (doc.root instanceof MovieClip)
            generateEventFunctions(doc, out, source);

        lineNo = StringUtils.countLines(source.getBuffer().toString());
        // Each script's first line is one past the current count; the running count then grows by
        // the script's own lines plus the appended newline.
        for( Iterator i = doc.scripts.iterator(); i.hasNext(); )
        {
            Script script = (Script) i.next();
            script.setClassLineNumber(lineNo+1);
            out.print(script.getText() + "\n");
            lineNo+=StringUtils.countLines( script.getText()+"\n" );
        }
        
        out.print("\n}\n");
        out.flush();

        return source.toString();
    }
        

    
    /**
     * Generates and compiles the class text of the document as a stub package
     * and records it on the document.
     * 
     * @return false on an error.
     */
    public boolean createClassStub(MxmlDocument doc)
       throws IOException, CompileErrorException
    {
        this.packageManager  = doc.stage.loader;
        this.doc = doc;

        // Generate the text of the class to compile
        if (doc.stage.keepGeneratedAs)
            doc.reportBuf = new StringBuffer();

        // className names the package that compilePackage builds below.
        String className = doc.getClassName();
        
        String text = generateClassText(doc);
        if (text == null)
            return false;
            
        // Drops the last five characters, taken to be the .mxml extension, so 'src/Main.mxml'
        // becomes 'src/Main-generated.as'.
        String filename = doc.path.substring(0, doc.path.length() - 5);
        filename = filename + "-generated.as";

        CodeGenContext code = 
            new CodeGenContext(ActionType.kPackageActions, 0, packageManager, debug(), doc.reportBuf, 
                filename, doc.stage.keepGeneratedSwfs);

        int flags = CompileFlags.kCompileAllowInternalImport;
        if (doc.stage.disableRegisterAllocation)
            flags |= CompileFlags.kCompileDisableRegisters;
        
        code.setFlags( flags );
            
        code.append(text);

        // compilePackage returns null on a compile error.
        AsPackage pkg = code.compilePackage(className);
        if (pkg == null)
            return false;

        // Unlike createClass, the stub skips the _x/_y checks and the watcher pass, is flagged as
        // a stub, and is always stored on the document once it compiles.
        pkg.isStub = true;

        // Properties, implemented interfaces and includes are recorded on the document from the
        // compiled package before the package itself is stored.
        doc.createProperties(pkg);
        doc.createImplements(pkg);
        doc.createIncludes(pkg);

        doc.pkg = pkg;

        return true;
    }


    /**
     * Generates and compiles the class text of the document, checks the
     * compiled code and runs the watcher pass.
     * 
     * @return false on an error.
     */
    private boolean createClass()
        throws IOException, CompileErrorException
    {
        // A fresh report buffer is made when generated AS is kept; this compile and
        // createInitActions both write into it.
        if (doc.stage.keepGeneratedAs)
            doc.reportBuf = new StringBuffer();

        String className = doc.getClassName();

        String text = generateClassText(doc);
        
        if (text == null)
            return false;
            
        String filename = doc.path.substring(0, doc.path.length() - 5);
        filename = filename + "-generated.as";

        CodeGenContext code = new CodeGenContext(ActionType.kPackageActions, 
                                                 0, 
                                                 packageManager, 
                                                 debug(), 
                                                 doc.reportBuf, 
                                                 filename, 
                                                 doc.stage.keepGeneratedSwfs);
        
        int flags = CompileFlags.kCompileAllowInternalImport;
        if (doc.stage.disableRegisterAllocation)
            flags |= CompileFlags.kCompileDisableRegisters;
        
        code.setFlags( flags );
            
        code.append(text);

        AsPackage pkg = code.compilePackage(className);
        if (pkg == null)
            return false;

        doc.createProperties(pkg);
        doc.createImplements(pkg);
        doc.createIncludes(pkg);

        
        AsNode n = pkg.getPackageNode();
        // The tree walk only issues warnings and never fails the build; top-level code is reported
        // with an empty function name.
        if (n != null) { checkASRef(n, ""); }

        // doc.pkg is set only when the watcher pass succeeds; createSwc later uses it to strip the
        // descriptor function.
        boolean retval = WatcherVisitor.doWatcherPass(doc, debug());
        if (retval) doc.pkg = pkg;
        return retval;
    }
    
    
    /**
     * Re-emits each custom attribute of the document's type as class metadata: an attribute Event
     * with parameter name=change and an unnamed value x prints [Event(name="change","x")]. Every
     * value is quoted, and a null parameter name drops the key= part.
     */
    private void formatAttributes(PrintWriter out)
    {
        for (Iterator i = doc.getType().attributes(); i.hasNext(); )
        {
            CustomAttribute md = (CustomAttribute) i.next();

            out.print('[');
            out.print(md.getName());
            out.print('(');
            int count = md.getNumParameters();
            for (int j = 0; j < count; j++)
            {
                if (j > 0)
                    out.print(',');

                String key = md.getParameterName(j);
                String value = md.getParameter(j);

                if (key != null )
                {
                    out.print(key);
                    out.print('=');
                }

                out.print('"');
                out.print(value);
                out.print('"');
            }
            out.print(")]\n");
         }
    }
    
    // Warns about assignments to _x, _y, _width and _height in the compiled code.
    private void checkASRef(AsNode node, String currFunc)
    {
        
       // The walk descends into functions, classes and lists; entering a function switches the
       // name used in warnings, while classes and lists keep the enclosing one.
       for (int i = 0; i < node.getNumChild(); i++)
       {
            AsNode n = node.getChild(i);
            if (n instanceof AsFunction)
            {
                String funcName = "";
                AsString nm = ((AsFunction)n).getName();
                if (nm != null) { funcName = nm.getString(); }
                checkASRef(n, funcName);
            }
            if (n instanceof AsClass || 
                n instanceof AsList)
            {
                checkASRef(n, currFunc);
            }
            if (n instanceof AsOper)
            {
               int op = ((AsOper)n).getOperator();
               // Only assignments whose left side is an array reference with a string-literal
               // index are checked, and each of the four names maps to its suggested replacement.
               if (op == AsOper.kAssignOp)
               {
                   AsNode lval = n.getChild(0);
                   if (lval instanceof AsArrayReference)
                   {
                       AsArrayReference aar = (AsArrayReference)lval;
                       AsNode idx = aar.getIndex();
                       if (idx instanceof AsString)
                       {
                          String indexStr = ((AsString)idx).getString();
                          if (indexStr.equals("_x"))      { printASRefWarning(indexStr, currFunc, "x"); }
                          if (indexStr.equals("_y"))      { printASRefWarning(indexStr, currFunc, "y"); }
                          if (indexStr.equals("_width"))  { printASRefWarning(indexStr, currFunc, "setSize()"); }
                          if (indexStr.equals("_height")) { printASRefWarning(indexStr, currFunc, "setSize()"); }
                       }
                   }
               }
            }
       }
    }
    
    /**
     * Warnings carry no file or line, only the property, the enclosing function name and the
     * suggested replacement.
     */
    private void printASRefWarning(String idxStr, String funcName, String suggFix)
    {
       MessageHandler.getThreadLocalMessageHandler().warning(0, 0, null,
                idxStr + " was set within function " + funcName +
                ".  Please use " + suggFix + " instead.");
    }


    /**
     * Converts CSS-style names to camel case: for 'font-size' the hyphen is at 4, so 'font' and
     * then 'S' are appended, scanning resumes at 6 and 'ize' follows, giving 'fontSize'. A name
     * without a hyphen comes back unchanged.
     */
    private static String dehyphenize(String string)
    {
        StringBuffer stringBuffer = new StringBuffer();
        int start = 0;

        for (int end = string.indexOf('-'); end >= 0; end = string.indexOf('-', start))
        {
            stringBuffer.append(string.substring(start, end));
            stringBuffer.append(Character.toUpperCase(string.charAt(end + 1)));

            start = end + 2;
        }
        stringBuffer.append(string.substring(start));

        return stringBuffer.toString();
    }

    /**
     * Maps hyphens and dots to underscores for use as ActionScript member names, so 'x-offset.y'
     * gives 'x_offset_y'.
     */
    private static String createASVarName(String s)
    {
        String vname = s.replace('-', '_');
        vname = vname.replace('.', '_');
        return vname;
    }

    /**
     * Returns that many tab characters, so 2 gives two tabs and 0 an empty string.
     */
    private static String indent(int indent)
    {
        StringBuffer buffer = new StringBuffer(indent);
        for (int i = 0; i < indent; i++)
            buffer.append('\t');
        return buffer.toString();
    }

    /**
     * Chooses how a property value is written into descriptor or style code. ClassReference
     * properties of Object or Function type take the value verbatim. A non-XML Model is
     * instantiated through formatFacelessProperty. A Function-typed value is a callback name,
     * recorded for createSwc's check and wrapped in a Delegate. Anything else goes to formatExpr.
     */
    private String formatValue(Model model, Property property, Type propertyType, Object propertyValue)
    {
        String formattedValue;
        if (property != null && (propertyType == BuiltinLoader.ObjectType || propertyType == BuiltinLoader.FunctionType) &&
            property.getAttribute("ClassReference") != null)
        {
            if (propertyValue instanceof Primitive)
                formattedValue = ((Primitive) propertyValue).getValue();
            else if (!(propertyValue instanceof String))
            {
                // A Model given to a ClassReference property is reported at its XML line, and an
                // empty value is emitted so generation can continue.
                MessageHandler.getThreadLocalMessageHandler().error(0, ((Model) propertyValue).getXmlLineNumber(),
                                                                    doc.path, property.getName() + " must be a reference to a Class");
                formattedValue = "";
            }
            else
                formattedValue = (String)propertyValue;
        }
        else if (propertyValue instanceof Model && !(propertyValue instanceof XML))
        {
            formattedValue = formatFacelessProperty((Model)propertyValue,doc);
        }
        else if (isFunction(propertyType))
        {
            // The value is a function name - wrap the document's method in a Delegate.

            String callbackName = propertyValue.toString();
            // Recorded with the referring model so createSwc can report a name that is not a
            // document function at that model's line.
            doc.callbackFunctions.put(callbackName, model);

            // A full _global prototype path is used as is; otherwise, in class my.App a callback
            // 'onDone' becomes new mx.utils.Delegate(_global.my.App.prototype.onDone).
            if (callbackName.startsWith("_global.") && callbackName.indexOf(".prototype.") != -1)
                formattedValue = callbackName;
            else
                formattedValue = "new mx.utils.Delegate(_global." + this.doc.getClassName() + ".prototype." + propertyValue + ")";
        }
        else
            formattedValue = formatExpr(propertyType, propertyValue);
        return formattedValue;
    }

    /**
     * Builds the two comma-separated parts of a descriptor: result[0] is the name: value list for
     * _properties, and result[1] holds the quoted trigger names of Effect-typed properties.
     * Events, styles, binding expressions and Application width or height are left out.
     */
    private String[] generatePropertiesAndEffectsCode(MovieClip movie)
    {
        StringBuffer code = new StringBuffer();
        StringBuffer effects = new StringBuffer();

        Type movieType = movie.getType();
        for (Iterator i = movie.properties(); i.hasNext(); )
        {
            Map.Entry entry = (Map.Entry) i.next();
            String propertyName = (String) entry.getKey();
            Property property = movieType.getProperty(propertyName);
            
            // Skip unknown properties unless the type is dynamic.
            if (property == null && !movieType.isDynamic())
                continue;

            // An unknown property on a dynamic type gets a primitive type inferred from its value.
            Type propertyType = property != null ? property.getType() : FacelessComponentVisitor.getPrimitiveType(entry.getValue());

            boolean isEffect = "Effect".equals(propertyType.getClassName());
            // themeColor stays an ordinary property even when the type declares it as a style.
            boolean isStyle = (movieType.getAttribute("Style", propertyName) != null) && !propertyName.equals("themeColor");
            Object propertyValue = entry.getValue();
                        
            // Ignore binding expressions - they'll be set elsewhere
            if (propertyValue instanceof BindingExpression)
                continue;

            // Ignore Application width/height.
            if (isApplication(movieType) && (propertyName.equals("width") || propertyName.equals("height")))
                continue;

            // Remove the Handler suffix from property names.
            if (propertyName.endsWith("Handler"))
                propertyName = propertyName.substring(0, propertyName.length() - 7);

            // Event- and style-typed entries are dropped after the suffix strip; events go to the
            // descriptor's events part and styles to the style factories.
            if (isEvent(propertyType) || isStyle)
                continue;

            if (code.length() > 0)
                code.append(", ");
            String formattedValue = formatValue(movie, property, propertyType, propertyValue);
            code.append(propertyName);
            code.append(": ");
            code.append(formattedValue);

            // Add this to the effects list?
            if (isEffect)
            {
                // Strips the six-character 'Effect' suffix, so 'showEffect' lists "show" as an
                // effect trigger.
                String eventTypeName = propertyName.substring(0,
                    propertyName.length() - 6);

                if (effects.length() > 0)
                    effects.append(", ");
                effects.append("\"");
                effects.append(eventTypeName);
                effects.append("\"");
            }
        }

        String[] result = new String[2];
        result[0] = code.toString();
        result[1] = effects.toString();
        return result;
    }

    /**
     * Collects a model's inheriting style properties, those marked inherit="yes" or known to
     * Styles as inheriting, as formatted values keyed by name. The TreeMap keeps names in sorted
     * order in the generated code.
     */
    private Map getInheritingStyles(Model model)
    {
        Map inheritingStyles = new TreeMap();
        Type type = model.getType();

        for (Iterator i = model.propertyNames(); i.hasNext(); )
        {
            String propertyName = (String) i.next();

            CustomAttribute styleAttribute = type.getAttribute("Style", propertyName);
            if (styleAttribute != null
                && ("yes".equals(styleAttribute.getParameter("inherit")) || Styles.isInheritingStyle(propertyName)))
            {
                // The property declared under the Style attribute's name supplies the type that
                // drives formatting.
                Property property = type.getProperty(propertyName);
                Type propertyType = property.getType();

                Object propertyValue = model.getProperty(propertyName);
                String formattedValue = formatValue(model, property, propertyType, propertyValue);
            	// A fontFamily naming a font face rule with a builder sets embedFonts on. A rule
            	// without a builder falls back to "_sans" with embedFonts off, and an unknown font
            	// only sets embedFonts off. setStyles applies the same logic to CSS rules.
            	if ((propertyName.equals("fontFamily")) && 
            		(propertyValue instanceof String))
            	{
            		FontFaceRule fontFaceRule = doc.getFontFaceRule((String)propertyValue);

            		if (fontFaceRule != null)
            		{
            			if (fontFaceRule.getBuilder() != null)
            				inheritingStyles.put("embedFonts", "true");
            			else
            			{
            				formattedValue = "\"_sans\"";
            				inheritingStyles.put("embedFonts", "false");
            			}
            		}
            		else
            		{
						inheritingStyles.put("embedFonts", "false");
					}
            	}
                inheritingStyles.put(propertyName, formattedValue);
            }
        }
        return inheritingStyles;
    }

    /**
     * Counterpart of getInheritingStyles: declared styles that do not inherit are formatted by
     * formatValue. Among the rest, including plain non-style properties, only Effect-typed values
     * are kept, as the quoted raw value, e.g. showEffect: "fade".
     */
    private Map getNonInheritingStyles(Model model)
    {
        Map nonInheritingStyles = new TreeMap();
        Type type = model.getType();

        for (Iterator i = model.propertyNames(); i.hasNext(); )
        {
            String propertyName = (String) i.next();
            Property property = type.getProperty(propertyName);
            Object propertyValue = model.getProperty(propertyName);
            Type propertyType = property != null ? property.getType() : FacelessComponentVisitor.getPrimitiveType(propertyValue);

            CustomAttribute styleAttribute = type.getAttribute("Style", propertyName);
            if (styleAttribute == null || "yes".equals(styleAttribute.getParameter("inherit")) || Styles.isInheritingStyle(propertyName))
            {
                if ("Effect".equals(propertyType.getClassName()))
                {
                    nonInheritingStyles.put(propertyName, "\"" + propertyValue + "\"");
                }
            }
            else
            {
                String formattedValue = formatValue(model, property, propertyType, propertyValue);
                nonInheritingStyles.put(propertyName, formattedValue);
            }
        }
        return nonInheritingStyles;
    }    

    /**
     * Joins the sorted style map as 'k: v, k: v' for an object literal; an empty map gives an
     * empty string, which generateDescriptorCode uses to skip the block.
     */
    private String generateInheritingStyles(Model model)
    {
        StringBuffer result = new StringBuffer();

        for (Iterator i = getInheritingStyles(model).entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry entry = (Map.Entry) i.next();
            result.append(entry.getKey());
            result.append(": ");
            result.append(entry.getValue());
            if (i.hasNext())
                result.append(", ");
        }
        return result.toString();
    }
    
    private String generateNonInheritingStyles(Model model)
    {
        StringBuffer result = new StringBuffer();

        for (Iterator i = getNonInheritingStyles(model).entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry entry = (Map.Entry) i.next();
            result.append(entry.getKey());
            result.append(": ");
            result.append(entry.getValue());
            if (i.hasNext())
                result.append(", ");
        }

        return result.toString();
    }    

    /**
     * Recursively writes a UIObjectDescriptor constructor call for a movie clip and its children.
     * Optional parts appear only when non-empty: the id, events mapped to the generated handler
     * methods, effect names, style factories, and a _properties function holding the properties
     * and childDescriptors. The _properties line is indented one tab deeper than the call and each
     * child two tabs deeper.
     */
    private String generateDescriptorCode(MovieClip movie, int indent, boolean mustShowId)
    {
        StringBuffer buffer = new StringBuffer();
        Type movieType = movie.getType();
        // Adds the clip's type to the document class's imports, a side effect that happens
        // whenever the descriptor text is generated.
        this.doc.getType().addImport(movieType.getName());

        if (movie.getType() != null)
        {
            String className = movie.getType().getClassName();

            buffer.append(indent(indent));
            buffer.append("new mx.core.UIObjectDescriptor({ type: ");
            buffer.append(className);
            // An id is written only when the model asks for it or the caller forces it, and never
            // when it is null or empty.
            if ((movie.emitId || mustShowId) && movie.id != null && movie.id.length() > 0)
            {
                buffer.append(", id: \"");
                buffer.append(movie.id);
                buffer.append("\"");
            }

            // Handlers whose id equals this movie's id point at the prototype methods written by
            // generateEventFunctions, e.g. click: _global.my.App.prototype.__btn_click.
            Iterator i = getEvents(movie.id).iterator();
            if (i.hasNext())
            {
                buffer.append(", events: { ");
                while (i.hasNext())
                {
                    EventHandler eventHandler = (EventHandler) i.next();
                    String functionName = eventFunctionName(eventHandler);
                    buffer.append(eventHandler.getEventName());
                    buffer.append(": ");
                    buffer.append("_global."+ this.doc.getClassName() +".prototype." + functionName);
                    if (i.hasNext())
                        buffer.append(", ");
                }
                buffer.append(" }");
            }

            String[] effectsCode = generatePropertiesAndEffectsCode(movie);
            if (effectsCode[1].length() > 0)
            {
                buffer.append(", effects: [ ");
                buffer.append(effectsCode[1]);
                buffer.append(" ]");
            }
            
            String inheritingStyles = generateInheritingStyles(movie);
            if (inheritingStyles.length() > 0)
            {
                buffer.append(", inheritingStyles: function() { return {");
                buffer.append(inheritingStyles);
                buffer.append("}; }");
            }
            

            String nonInheritingStyles = generateNonInheritingStyles(movie);
            if (nonInheritingStyles.length() > 0)
            {
                buffer.append(", nonInheritingStyles: function() { return {");
                buffer.append(nonInheritingStyles);
                buffer.append("}; }");
            }

            boolean haveProperties = effectsCode[0].length() > 0;
            boolean haveChildren = movie.hasChildren();
            // Inside this branch the inner test reduces to haveChildren; properties alone close
            // the object without a childDescriptors list.
            if (haveProperties || haveChildren)
            {
                buffer.append(",\n");
                buffer.append(indent(indent+1));
                buffer.append("_properties: function() { return { ");
                
                buffer.append(effectsCode[0]);
                
                if (!haveProperties || haveChildren)
                {
                    if (haveProperties && haveChildren)
                        buffer.append(", ");
                    
                    buffer.append("childDescriptors: [\n");
                    
                    List children = movie.children();
                    // The empty-bodied loop below scans children until one is a repeater; its
                    // update step fetches each child and tests it, so the scan stops at the first
                    // repeater found.
                    boolean hasRepeaterChild = false;
                    MovieClip mc = null;
                    // Check whether any child is a repeater.
                    for( Iterator it = children.iterator(); it.hasNext() && !hasRepeaterChild; mc = (MovieClip) it.next(), hasRepeaterChild = isRepeater(mc.getType()) );
                    
                    int z = 0;                   
                    for (Iterator iter = children.iterator(); iter.hasNext();)
                    {
                        if (z++ > 0) buffer.append(",\n");
                        MovieClip child = (MovieClip) iter.next();
                        // Children show their ids when this movie is a repeater or any of them is
                        // one.
                        boolean showChildId = hasRepeaterChild || isRepeater(movie.getType());
                        buffer.append(generateDescriptorCode(child, indent + 2, showChildId));
                    }
                    buffer.append("\n");
                    buffer.append(indent(indent+1));
                    buffer.append("]};}\n"); 
                    buffer.append(indent(indent)); 
                    buffer.append("})"); // end the descriptor constructor
                }
                else
                {
                    buffer.append(" }; }\n"); 
                    buffer.append(indent(indent)); 
                    buffer.append("})"); // end the descriptor constructor
                }
            }
            else
            {
                // With neither properties nor children, the constructor call closes on the same
                // line.
                buffer.append(" })"); // end descriptor constructor
            }
        }

        return buffer.toString();
    }


    /**
     * Filters doc.events to the handlers whose id equals movieId, keeping their order; a null
     * movieId matches nothing because equals is called on the handler's id.
     */
    private List getEvents(String movieId)
    {
        List events = new ArrayList();

        for (Iterator i = doc.events.iterator(); i.hasNext(); )
        {
            EventHandler eventHandler = (EventHandler) i.next();
            if (eventHandler.getId().equals(movieId))
                events.add(eventHandler);
        }
        return events;
    }

    
    /**
     * Name of the generated handler method: id 'btn' and event 'click' give '__btn_click'. The
     * descriptor events, generateEventFunctions and setBaseEvents all build names through here, so
     * they stay in step.
     */
    private String eventFunctionName(String id, String eventType)
    {
        return "__" + id + "_" + eventType;
    }
    
    
    private String eventFunctionName(EventHandler eventHandler)
    {
        return eventFunctionName(eventHandler.getId(), eventHandler.getEventName());
    }
    
    
    /**
     * Writes one class method per handler in doc.events order, each taking event:Object and using
     * the handler's text as its body, and records the body's generated line on the handler.
     */
    private void generateEventFunctions(MxmlDocument doc, PrintWriter out, StringWriter baseSource)
    {
        out.print("\t// Event handler functions...\n");
        
        for (int z = 0, s = doc.events.size(); z < s; z++)
        {
            EventHandler eventHandler = (EventHandler) doc.events.get(z);
            String functionName = eventFunctionName(eventHandler);
            String script = eventHandler.getEventHandlerText();

            out.print("\tfunction " + functionName + "(event:Object):Void\n\t{\n");
            
            // The handler body starts on the line after the function header.
            int lines = StringUtils.countLines(baseSource.getBuffer().toString());
            eventHandler.setClassLineNumber(lines + 1);
            
            out.print("\t\t" + script);
            out.print("\n\t}\n\n");
        }
    }
    
    
    /**
     * Produces the init-action statement that stores the document descriptor on the class, e.g.
     * my.App["_documentDescriptor_"] = new mx.core.UIObjectDescriptor(...); which init() reads
     * back. It reuses the cached descriptor text from generateClassText when present.
     */
    private String generateInstantiationCode(MxmlDocument doc)
    {
        StringBuffer source = new StringBuffer();

        // Descriptor supports deferred instantiation of a given document
        source.append(doc.getClassName() + "[\"_documentDescriptor_\"] = \n");
        
        if (descriptorCode == null)
            descriptorCode = generateDescriptorCode((MovieClip) doc.root, 1, false);
        
        source.append(descriptorCode + ";");
        return source.toString();
    }


    // Emits assignments of the model's non-binding properties to the given
    // instance expression.
    private String setBaseProperties(Model model, String identifier)
    {
        StringBuffer buffer = new StringBuffer();

        Type type = model.getType();

        for(Iterator i = model.properties(); i.hasNext(); )
        {
            Map.Entry entry = (Map.Entry) i.next();
            if (entry.getValue() instanceof BindingExpression)
                continue;

            String propertyName = (String) entry.getKey();

            // Discard if setting _width and _height
            if (propertyName.equals("_width") || propertyName.equals("_height"))
                continue;

            // Discard if setting width and height on an Application
            if (isApplication(type) && (propertyName.equals("width") || propertyName.equals("height")))
                continue;

            // Each remaining property is looked up on the model's type for its declared type and
            // its assignable name.
            Property property = type.getProperty(propertyName);
            Type propertyType = property.getType();
            // Non-function values become props.name = value. Function values that are not events
            // are bound to this with Delegate.create. Event-typed functions are skipped here and
            // registered by setBaseEvents.
            if (!isFunction(propertyType))
            {
                Object propertyValue = entry.getValue();
                // The name goes through createASVarName, so 'x-offset' is assigned as
                // props.x_offset.
                buffer.append(formatPropertyLval(identifier, property));
                String formattedValue;

                // Same ClassReference handling as formatValue, but here only Object-typed
                // properties qualify.
                if (propertyType == BuiltinLoader.ObjectType && property.getAttribute("ClassReference") != null)
                {
                    if (propertyValue instanceof Primitive)
                        formattedValue = ((Primitive)propertyValue).getValue();
                    else if (!(propertyValue instanceof String))
                    {
                        MessageHandler.getThreadLocalMessageHandler().error(0, ((Model) propertyValue).getXmlLineNumber(),
                                                                            doc.path, propertyName + " must be a reference to a Class");
                        formattedValue = "";
                    }
                    else
                        formattedValue = (String)propertyValue;
                }
                else if (propertyValue instanceof Model && !(propertyValue instanceof XML))
                {
                    formattedValue = formatFacelessProperty((Model)propertyValue,doc);
                }
                else
                    formattedValue = formatExpr(propertyType, propertyValue);
                buffer.append(" = ");
                buffer.append(formattedValue);
                buffer.append(";\n");
            }
            else if (!isEvent(propertyType))
            {
                // It's a function that's not an event; bind it to this instance.
                Object propertyValue = entry.getValue();
                buffer.append(formatPropertyLval(identifier, property));
                buffer.append(" = mx.utils.Delegate.create(this, ");
                buffer.append(propertyValue);
                buffer.append(");\n");
            }
        }
        return buffer.toString();
    }

    /**
     * Emits guarded creation of inheritingStyleSheet and nonInheritingStyleSheet, each only when
     * the root sets styles of that kind, so setBaseStyles has sheets to assign to.
     */
    private String initializeBaseStyles(Model model)
    {
        StringBuffer buffer = new StringBuffer();

        Map inheritingStyles = getInheritingStyles(model);
        if (inheritingStyles.size() > 0)
        {
            buffer.append("\t\tif (inheritingStyleSheet == undefined)\n");
            buffer.append("\t\t{\n");
            buffer.append("\t\t\tinheritingStyleSheet = new mx.styles.CSSStyleSheet();\n");
            buffer.append("\t\t}\n\n");
        }
        Map nonInheritingStyles = getNonInheritingStyles(model);
        if (nonInheritingStyles.size() > 0)
        {
            buffer.append("\t\tif (nonInheritingStyleSheet == undefined)\n");
            buffer.append("\t\t{\n");
            buffer.append("\t\t\tnonInheritingStyleSheet = new mx.styles.CSSStyleSheet();\n");
            buffer.append("\t\t}\n\n");
        }
        return buffer.toString();
    }

    /**
     * Assigns defaultFactory functions that return the root's sorted style values, e.g.
     * inheritingStyleSheet.defaultFactory = function() { return {fontSize: 12}; }; and writes
     * nothing for an empty map.
     */
    private String setBaseStyles(Model model)
    {
        StringBuffer buffer = new StringBuffer();

        Map inheritingStyles = getInheritingStyles(model);
        boolean needsMore = false;
        // needsMore is set in the loop's update step, so it is false only during the first pass,
        // which opens the literal; after the loop it tells whether a literal was opened and must
        // be closed.
        for (Iterator i = inheritingStyles.entrySet().iterator(); i.hasNext(); needsMore = true)
        {
            if (!needsMore)
            {
                buffer.append("\t\tinheritingStyleSheet.defaultFactory = function() { return {");
            }
            Map.Entry entry = (Map.Entry) i.next();
            buffer.append(entry.getKey());
            buffer.append(": ");
            buffer.append(entry.getValue());
            if (i.hasNext()) { buffer.append(", "); } 
        }
        if (needsMore) { buffer.append("}; };\n"); }

        Map nonInheritingStyles = getNonInheritingStyles(model);
        needsMore = false;
        for (Iterator i = nonInheritingStyles.entrySet().iterator(); i.hasNext(); needsMore = true)
        {
            if (!needsMore)
            {
                buffer.append("\t\tnonInheritingStyleSheet.defaultFactory = function() { return {");
            }
            Map.Entry entry = (Map.Entry) i.next();
            buffer.append(entry.getKey());
            buffer.append(": ");
            buffer.append(entry.getValue());
            if (i.hasNext()) { buffer.append(", "); } 
        }
        if (needsMore) { buffer.append("}; };\n");
        }

        return buffer.toString();
    }
    
    
    private boolean isFunction(Type propertyType)
    {
        return propertyType.isAssignableTo("Function");
    }
    
    
    /**
     * Event types are Function-assignable types whose class name is Event; plain Function
     * properties are not events.
     */
    private boolean isEvent(Type propertyType)
    {
        return propertyType.getClassName().equals("Event") && isFunction(propertyType);
    }
    
    
    private String setBaseEvents(MxmlDocument doc, int lines)
    {
        StringBuffer buffer = new StringBuffer();
        Model model = doc.root;
        Type type = model.getType();

        int z = lines;
        for (Iterator i = model.properties(); i.hasNext(); )
        {
            Map.Entry entry = (Map.Entry) i.next();
            String propertyName = (String) entry.getKey();
            Property property = type.getProperty(propertyName);
            Type propertyType = property.getType();
            if (isEvent(propertyType))
            {
                z++;
                buffer.append( "\t\taddEventListener(\"" + propertyName +"\", " +
                    eventFunctionName(model.id, propertyName) +
                    ", undefined, mx.events.EventDispatcher.kPriorityClassDefinition);\n");
                
                BaseEvent evt = new BaseEvent(z, model.getXmlLineNumber());
                doc.baseEvents.add(evt);
            }
        }
        return buffer.toString();
    }
    
    /**
     * Registers every color style and inheriting style name known to Styles with the StyleManager;
     * only an Application's init() includes this.
     */
    private String setInheritingStyles()
    {
        StringBuffer buffer = new StringBuffer();

        Map colorStyles = Styles.getColorStyles();
        for (Iterator i = colorStyles.keySet().iterator(); i.hasNext(); )
        {
            buffer.append("\t\tmx.styles.StyleManager.registerColorStyle(\"" + i.next() + "\");\n");
        }

        Map inheritingStyles = Styles.getInheritingStyles();
        for (Iterator i = inheritingStyles.keySet().iterator(); i.hasNext(); )
        {
            buffer.append("\t\tmx.styles.StyleManager.registerInheritingStyle(\"" + i.next() + "\");\n");
        }

        buffer.append("\n");
        return buffer.toString();
    }    

    /**
     * Translates the document's CSS rules into init() code. For each dehyphenized selector,
     * descriptors are sorted into inheriting and non-inheriting maps and a list of effect names.
     * The global selector assigns values directly on _global.styles.global. Any other selector
     * reuses or creates a CSSStyleDeclaration under _global.styles and sets factory functions on
     * its inheriting and nonInheriting sheets.
     */
    private String setStyles(MxmlDocument doc)
    {
        StringBuffer stringBuffer = new StringBuffer();

        // Add styles
        for (Iterator i = doc.getRules(); i.hasNext(); )
        {
            Map.Entry entry = (Map.Entry) i.next();
            // Selector names are camel-cased, so 'my-button' gives the declaration
            // _global.styles.myButton.
            String styleDeclarationName = dehyphenize((String) entry.getKey());

            Map inheritingStyles = new TreeMap();
            Map nonInheritingStyles = new TreeMap();
            List effectStyles = new ArrayList();
            Map arrays = new TreeMap();

            for (Iterator j = ((List) entry.getValue()).iterator(); j.hasNext(); )
            {
                Rule rule = (Rule) j.next();

                for (Iterator k = rule.getStyle().iterator(); k.hasNext(); )
                {
                    String descriptorName = (String) k.next();
                    Descriptor descriptor = rule.getStyle().getPropertyValue(descriptorName);
                    String propertyName = dehyphenize(descriptor.getName());

                    try
                    {
                    	// Mirrors the fontFamily logic of getInheritingStyles, but the font is
                    	// read from the CSS identifier and written through formatExpr as a string.
                    	if (propertyName.equals("fontFamily"))
                    	{
                    		String font = descriptor.getIdentAsString();
                    		FontFaceRule fontFaceRule = doc.getFontFaceRule(font);

                    		if (fontFaceRule != null)
                    		{
                    			if (fontFaceRule.getBuilder() != null)
                    				inheritingStyles.put("embedFonts", "true");
                    			else
                    			{
	                    			font = "_sans";
	                    			inheritingStyles.put("embedFonts", "false");
                    			}
                    		}
                    		else
                    		{
	                			inheritingStyles.put("embedFonts", "false");
                    		}
                    		inheritingStyles.put("fontFamily", formatExpr(font));
                    	}
						else if (Styles.isInheritingStyle(propertyName))
                        {
                            String value = descriptor.getValueAsString();
                            inheritingStyles.put(propertyName, value);
                        }
                        else
                        {
                            // A property ending in Effect adds its prefix to the effect list, so
                            // 'showEffect' adds 'show', and it is still stored as a non-inheriting
                            // style.
                            if (propertyName.endsWith("Effect"))
                            {
                                String effectName = propertyName.substring(0,
                                    propertyName.length() - 6);
                                effectStyles.add(effectName);
                            }

                            String value = descriptor.getValueAsString();
                            nonInheritingStyles.put(propertyName, value);
                        }
                    }
                    catch (IllegalStateException t)
                    {
                        // A descriptor whose value cannot be read is reported at its own CSS file
                        // and line, and the remaining descriptors are still processed.
                        MessageHandler.getThreadLocalMessageHandler().error(0, descriptor.getLineNumber(),
                                                                            descriptor.getPath(), t.getLocalizedMessage());
                    }
                }
            }

            appendArrayElements(arrays, styleDeclarationName, stringBuffer);
            
            if (inheritingStyles.size() > 0 || nonInheritingStyles.size() > 0)
            {
                // For global, both maps merge into one sorted map; on a shared key the
                // non-inheriting value wins because it is put last.
                if (styleDeclarationName.equals("global"))
                {
                    Map globalStyles = new TreeMap();
                    globalStyles.putAll(inheritingStyles);
                    globalStyles.putAll(nonInheritingStyles);

                    stringBuffer.append("\t\tvar global = _global.styles.global;\n");
                    for (Iterator j = globalStyles.entrySet().iterator(); j.hasNext();)
                    {
                        Map.Entry globalStyle = (Map.Entry) j.next();
                        stringBuffer.append("\t\tglobal.");
                        stringBuffer.append(globalStyle.getKey());
                        stringBuffer.append(" = ");
                        stringBuffer.append(globalStyle.getValue());
                        stringBuffer.append(";\n");
                    }

                    Iterator j = effectStyles.iterator();
                    if (j.hasNext())
                    {
                        stringBuffer.append("\n\t\tif (global.effects == undefined)\n");
                        stringBuffer.append("\t\t{\n");
                        stringBuffer.append("\t\t\tglobal.effects = new Array();\n");
                        stringBuffer.append("\t\t}\n");
                        stringBuffer.append("\t\tvar e = global.effects;\n");
                        while(j.hasNext())
                        {
                            stringBuffer.append("\t\te.push(\"" + j.next() + "\");\n");
                        }
                    }

                }
                else
                {
                    // The generated code reuses an existing declaration for the selector and
                    // creates one only when it is undefined.
                    stringBuffer.append("\t\tvar o;\n\n");
                    stringBuffer.append("\t\tif (_global.styles." + styleDeclarationName + " == undefined)\n");
                    stringBuffer.append("\t\t{\n");
                    stringBuffer.append("\t\t\to = _global.styles." + styleDeclarationName + " = new mx.styles.CSSStyleDeclaration();\n");
                    stringBuffer.append("\t\t}\n");
                    stringBuffer.append("\t\telse\n");
                    stringBuffer.append("\t\t{\n");
                    stringBuffer.append("\t\t\to = _global.styles." + styleDeclarationName + ";\n");
                    stringBuffer.append("\t\t}\n\n");

                    boolean needsMore=false;
                    // The first iteration writes the sheet setup and opens the factory literal;
                    // needsMore then tells the code after the loop to close it.
                    for (Iterator j = inheritingStyles.entrySet().iterator(); j.hasNext(); needsMore=true)
                    {
                        if (!needsMore) {
                            stringBuffer.append("\t\tif (o.inheriting == undefined)\n");
                            stringBuffer.append("\t\t{\n");
                            stringBuffer.append("\t\t\to.inheriting = new mx.styles.CSSStyleSheet();\n");
                            stringBuffer.append("\t\t}\n");
                            stringBuffer.append("\t\tvar i = o.inheriting;\n");
                            stringBuffer.append("\n\t\ti.factory = function() { return { "); 
                        }
                            
                        Map.Entry inheritingStyle = (Map.Entry) j.next();
                        stringBuffer.append(inheritingStyle.getKey());
                        stringBuffer.append(": ");
                        stringBuffer.append(inheritingStyle.getValue());
                        if (j.hasNext()) { stringBuffer.append(", ");}
                    }
                    if (needsMore) { stringBuffer.append("}; }\n"); }
            	    
            	    
                    needsMore=false;
                    for (Iterator j = nonInheritingStyles.entrySet().iterator(); j.hasNext(); needsMore=true)
                    {
                        if (!needsMore) {
                            stringBuffer.append("\t\tif (o.nonInheriting == undefined)\n");
                            stringBuffer.append("\t\t{\n");
                            stringBuffer.append("\t\t\to.nonInheriting = new mx.styles.CSSStyleSheet();\n");
                            stringBuffer.append("\t\t}\n");
                            stringBuffer.append("\t\tvar n = o.nonInheriting;\n");
                            stringBuffer.append("\t\tn.factory = function() { return { ");
                        }

                        Map.Entry nonInheritingStyle = (Map.Entry) j.next();
                        stringBuffer.append(nonInheritingStyle.getKey());
                        stringBuffer.append(": ");
                        stringBuffer.append(nonInheritingStyle.getValue());
                        if (j.hasNext()) { stringBuffer.append(", ");}
                    }
                    if (needsMore) { stringBuffer.append("}; }\n"); }
                        
                    Iterator j = effectStyles.iterator();
                    if (j.hasNext())
                    {
                        stringBuffer.append("\n\t\tif (o.effects == undefined)\n");
                        stringBuffer.append("\t\t{\n");
                        stringBuffer.append("\t\t\to.effects = new Array();\n");
                        stringBuffer.append("\t\t}\n");
                        stringBuffer.append("\t\tvar e = o.effects;\n");
                        while(j.hasNext())
                        {
                            stringBuffer.append("\t\te.push(\"" + j.next() + "\");\n");
                        }
                    }
                }
            }
        }

        return stringBuffer.toString() + "\n";
    }

    /**
     * For each array name, writes _global.styles.<selector>.<name> = [v1, v2]; using the
     * descriptors' string values. A descriptor that fails to convert is reported against the
     * document path and left out.
     */
    private void appendArrayElements(Map arrays, String styleDeclarationName, StringBuffer stringBuffer)
    {
        for (Iterator j = arrays.keySet().iterator(); j.hasNext(); )
        {
            String arrayName = (String) j.next();
            stringBuffer.append("\t\t_global.styles." + styleDeclarationName + "." + arrayName + " = [");
            List descriptors = (List) arrays.get(arrayName);

            for (Iterator k = descriptors.iterator(); k.hasNext(); )
            {
                Descriptor descriptor = (Descriptor) k.next();
                try
                {
                    stringBuffer.append(descriptor.getValueAsString());
                    if (k.hasNext())
                        stringBuffer.append(", ");
                }
                catch (IllegalStateException t)
                {
                    MessageHandler.getThreadLocalMessageHandler().error(0, 0, doc.path, t.getLocalizedMessage());
                }
            }
            stringBuffer.append("];\n");
        }
    }

    /**
     * Formats the left-hand side of an assignment to the given property
     * of an instance expression.
     */    
    public static String formatPropertyLval(String instance, Property property)
    {
        // Instance 'props' and property 'x-offset' give 'props.x_offset'.
        return instance + "." + createASVarName(property.getName());        
    }
    
    /**
     * Builds a full statement 'instance.name = value;' with the value formatted by the property's
     * declared type.
     */
    public static String formatPropertyAssignment(Property property,
            String instance, Object value)
    {
        StringBuffer script = new StringBuffer();
        script.append(formatPropertyLval(instance, property));
        script.append(" = ");
        script.append(formatExpr(property.getType(), value));
        script.append(";\n");
        return script.toString();
    }


    // Formats a value as an ActionScript expression according to the target type's id.
    public static String formatExpr(Type type, Object value)
    {
        // Null in, null out. Binding expressions become undefined because the bindings assign
        // their values separately.
        if (value == null)
            return null;

        if( value instanceof BindingExpression )
        {
            return "undefined";
        }

        int typeID = type.getTypeID();
        switch (typeID)
        {
            case AsType.kNumberType:
            case AsType.kBooleanType:
                // Numbers and booleans given as text: '#FF0000' is read as hex, giving 16711680;
                // text whose first '%' is its last character, e.g. '50%', is formatted as a
                // string; anything else is copied as written.
                if (value instanceof String)
                {
                    String valueString = (String) value;
                    if (valueString.startsWith("#"))
                        return Integer.valueOf(valueString.substring(1), 16).toString();
                    else if (valueString.indexOf('%') == valueString.length() - 1)
                        return StringUtils.formatString(valueString);
                    else
                        return value.toString();
                }
                else
                    return value.toString();

            case AsType.kStringType:
                return StringUtils.formatString((String) value);

            // Function values are wrapped in anonymous functions, which take an event parameter
            // when the type is Event.
            case AsType.kFunctionType:
                if ("Event".equals(type.getClassName()))
                    return "function(event) { " + value + " }";
                else
                    return "function() { " + value + " }";
                    
            // Object-typed values pick a literal by runtime class, and anything else falls back to
            // the untyped formatExpr.
            case AsType.kObjectType:
            {
                if (value instanceof XML)
                {
                    return FacelessComponentVisitor.asCreateXML(((XML)value).getLiteralXML());
                }
                else if (value instanceof Array)
                {
                    return formatArrayExpr((Array)value);
                }
                else if (value instanceof Model)
                {
                    return formatObjectExpr((Model)value);
                }
                    
                return formatExpr(value);
            }
            
            case AsType.kArrayType:
                return formatArrayExpr((Array)value);
                
            case BuiltinLoader.COLOR:
                return String.valueOf(((Color)value).color);

            case BuiltinLoader.ACTIONSCRIPT:
                return (String) value;

            case BuiltinLoader.XML:
                return FacelessComponentVisitor.asCreateXML(((XML)value).getLiteralXML());

            // Any other type id is rejected with IllegalArgumentException.
            default:
                throw new IllegalArgumentException();
        }
    }
    

    /**
     * Untyped formatting by runtime class, used for array elements and Object fallbacks; a binding
     * expression becomes null here, where the typed variant gives undefined. Unsupported classes
     * throw IllegalArgumentException.
     */
    public static String formatExpr(Object value)
    {
        if (value instanceof BindingExpression)
        {
            return "null";
        }
        else if (value instanceof String)
            return StringUtils.formatString((String) value);
        else if (value instanceof Number || value instanceof Boolean)
            return value.toString();
        else if (value instanceof Color)
            return String.valueOf(((Color)value).color);
        else if (value instanceof Array)
            return formatArrayExpr((Array)value);
        else if (value instanceof Model)
            return formatObjectExpr((Model)value);

        throw new IllegalArgumentException();
    }
    

    /**
     * Elements are formatted untyped and joined with commas and no spaces, so the numbers 1, 2 and
     * 3 give [1,2,3].
     */
    private static String formatArrayExpr(Array value)
    {
        StringBuffer expr = new StringBuffer();
        expr.append("[");
        for( Iterator i = value.iterator(); i.hasNext(); )
        {
            Object v = i.next();
            expr.append(SwcBuilder.formatExpr(v));
            if( i.hasNext() )
                expr.append( ',' );
        }
        expr.append(']');

        return expr.toString();
    }
    

    /**
     * Writes a plain Object model as a literal in the model's property order. Keys go through
     * createASVarName and values are formatted by declared or inferred type, e.g. {x:1,y:2}.
     * Models of other types should already have gone through formatFacelessProperty.
     */
    private static String formatObjectExpr(Model value)
    {
        StringBuffer expr = new StringBuffer();
        Type type = value.getType();
        
        if ( type == BuiltinLoader.ObjectType )
        {
            expr.append('{');
            boolean needsComma = false;
            for( Iterator i = value.orderedPropertyNames(); i.hasNext(); )
            {
                String propName = (String) i.next();
                Object propValue = value.getProperty( propName );
                Property prop = type.getProperty( propName );
                
                if ( needsComma )
                    expr.append( ',' );
                else
                    needsComma = true;
                    
                expr.append( createASVarName(propName) ).append( ':' );

                Type t = prop != null ? prop.getType() : FacelessComponentVisitor.getPrimitiveType(propValue);
                expr.append( formatExpr(t,propValue) );
            }
            expr.append('}');
            
        }
        else
        {
            Assert.testAssertion(false, "formatObjectExpr called with object subclass, should have gone through FacelessComponentVisitor earlier!");
        }
        
        return expr.toString();
    }
    
    
    /**
     * Wraps the FacelessComponentVisitor instantiation statements in a function called at once
     * with this, so a multi-statement construction can stand where an expression is needed; the
     * statements assign to _tempVal, which is returned.
     */
    public static String formatFacelessProperty(Model componentModel,MxmlDocument d)
    {
        StringBuffer buf    = new StringBuffer();
        buf.append("Function(function () {\n");
        buf.append("var _tempVal;\n");
        buf.append(new FacelessComponentVisitor().instantiateComponent(componentModel, "_tempVal", d, false, false));
        buf.append("return _tempVal;\n}).call(this)");
        return buf.toString();
    }
    
    
    /**
     * Debug output is requested when the stage needs a SWD file; the flag is passed to every
     * compile here and to the watcher pass.
     */
    private boolean debug()
    {
        return this.doc.stage.needSwd();
    }
}
