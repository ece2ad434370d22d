/*
 * Reads ActionScript 2 source files, turns each class or interface and its documented public
 * members into a documentation model, and writes one XML file per class. main builds the driver
 * around a compiler package manager and parses each named class in turn. It stops the program at
 * the first that fails. It then links base and subclass references across everything parsed, and
 * only then writes output, so link must follow all parse calls. The classes and bases maps are the
 * shared state: parse fills them, link walks bases up inheritance chains, and write emits classes
 * in name order because both are TreeMaps.
 */
package macromedia.tools.asdoc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import flex.compiler.ASClassLoader;
import flex.compiler.CompilerPackageManager;
import flex.compiler.ConsoleOutputHandler;
import flex.compiler.MessageHandler;

import macromedia.asc.ActionScriptCompiler;
import macromedia.asc.AsAttributes;
import macromedia.asc.AsClass;
import macromedia.asc.AsDeclareVars;
import macromedia.asc.AsDocComment;
import macromedia.asc.AsError;
import macromedia.asc.AsFunction;
import macromedia.asc.AsList;
import macromedia.asc.AsLocalVar;
import macromedia.asc.AsNode;
import macromedia.asc.AsPackageNode;
import macromedia.asc.AsParse;
import macromedia.asc.AsString;
import macromedia.util.FileUtils;

/**
 * The documentation driver: parses ActionScript 2 class files with their doc comments, builds
 * the documentation model of each class and writes it as one XML file per class.
 * <p>
 * Usage: <code>AsDoc sourceDir outputDir className...</code>; the class <code>a.b.C</code> is read
 * from <code>sourceDir/a/b/C.as</code> and written to <code>outputDir/a/b/C.xml</code>. The classes
 * it uses are loaded from the source directory.
 */
public class AsDoc {

  /**
   * Root against which class names are resolved to .as files.
   */
  private File sourceDir;

  /**
   * Shared by the loader and by every compiler made in parse, so classes a file depends on are
   * found through the same loader.
   */
  private CompilerPackageManager pm;

  /** The documented classes by full name. */
  private Map classes = new TreeMap();

  /** The base class name of each documented class, by full name. */
  private Map bases = new TreeMap();

  public static void main(String[] args) throws IOException {
    // Needs both directories and at least one class name.
    if (args.length < 3) {
      System.out.println("Usage: AsDoc sourceDir outputDir className...");
      System.exit(1);
    }
    AsDoc doc = new AsDoc(new File(args[0]));
    // Class names start at args[2]; args[1] is the output directory, used only by write.
    for (int i = 2; i < args.length; i++) {
      // Exits on the first file that does not parse, so none of the classes parsed so far are
      // written.
      if (!doc.parse(args[i])) {
        System.exit(1);
      }
    }
    // Runs after every class is parsed, so a base that appears later in the arguments still
    // resolves.
    doc.link();
    doc.write(new File(args[1]));
  }

  private AsDoc(File sourceDir) {
    this.sourceDir = sourceDir;
    // set up as the compiler's main does, without toplevel.as
    pm = new CompilerPackageManager(7, null, 0);
    MessageHandler.setThreadLocalMessageHandler(new ConsoleOutputHandler());
    // The loader reads .as files under sourceDir as UTF-8 and is registered with pm, so parsing
    // can pull in the classes a file uses.
    ASClassLoader loader = new ASClassLoader(new String[] {sourceDir.getPath()}, false, "UTF-8");
    loader.pm = pm;
    loader.debug = false;
    loader.setParent(pm);
    pm.addLoader(loader);
  }

  /**
   * Returns the link from the page of the class defined in <code>fromFileName</code> to the page
   * of the class defined in <code>toFileName</code>; both names are relative to the source
   * directory, so "a/B.as" to "c/D.as" gives "../c/D.html".
   */
  public static String makePrototypeFileLink(String fromFileName, String toFileName) {
    String from = fromFileName.replace('\\', '/');
    String to = toFileName.replace('\\', '/');
    // common ends just past the last slash of the shared prefix, so only whole directories count:
    // "a/B.as" and "ab/C.as" share nothing, since they differ at index 1.
    int common = 0;
    for (int i = 0; i < from.length() && i < to.length() && from.charAt(i) == to.charAt(i); i++) {
      if (from.charAt(i) == '/')
        common = i + 1;
    }
    StringBuffer sb = new StringBuffer();
    // One ../ per slash left in from after the shared part; for "a/B.as" to "c/D.as" common is 0
    // and the single slash gives "../".
    for (int i = from.indexOf('/', common); i != -1; i = from.indexOf('/', i + 1)) {
      sb.append("../");
    }
    to = to.substring(common);
    // The text after the last dot is replaced by .html; a name without a dot just gets .html
    // appended.
    int dot = to.lastIndexOf('.');
    return sb.append(dot == -1 ? to : to.substring(0, dot)).append(".html").toString();
  }

  /**
   * Parses one class file and adds its class to the model; false when it does not parse.
   */
  private boolean parse(final String fullName) throws IOException {
    // a.b.C becomes a/b/C.as, relative to sourceDir.
    final String fileName = fullName.replace('.', '/') + ".as";
    // The anonymous subclass prints each error or warning to stderr as file:line: [code] message.
    ActionScriptCompiler asc = new ActionScriptCompiler(7, null, 5, 2048, 2) {
      public void reportError(AsError e) {
        System.err.println((e.isWarningOnly() ? "Warning " : "Error ") + fileName + ":"
                           + e.getLineNumber() + ": [" + e.getErrorCode() + "] " + e.getErrorMessage());
      }
    };
    asc.setPackageManager(pm);
    asc.setFileName(fileName);
    asc.getAsCodeGen().setupForArchives(fullName);
    AsNode root = asc.parseOnly(FileUtils.readFile(new File(sourceDir, fileName), "UTF-8"));
    // Any root other than a list is taken as a failed parse.
    if (!(root instanceof AsList)) {
      return false;
    }
    // One file may yield several types; every AsPackageNode child is documented and added.
    for (int i = 0; i < root.getNumChild(); i++) {
      if (root.getChild(i) instanceof AsPackageNode) {
        AsPackageNode node = (AsPackageNode) root.getChild(i);
        // Only AsClass nodes become DocumentedClass; any other package node is treated as an
        // interface.
        AbstractClass cls = node instanceof AsClass ? (AbstractClass) new DocumentedClass()
                                                    : (AbstractClass) new DocumentedInterface();
        cls.name = node.getClassName();
        // With no dot, lastIndexOf gives -1, so leafName is the whole name and the package is
        // empty.
        int dot = cls.name.lastIndexOf('.');
        cls.leafName = cls.name.substring(dot + 1);
        cls.packageName = dot == -1 ? "" : cls.name.substring(0, dot);
        cls.packagePath = cls.packageName.replace('.', '/');
        cls.relativePath = "";
        // One ../ per slash in the file name, leading from the class's page back to the output
        // root; a/b/C.as gives ../../.
        for (int j = fileName.indexOf('/'); j != -1; j = fileName.indexOf('/', j + 1)) {
          cls.relativePath += "../";
        }
        cls.fileName = fileName;
        // With an empty from, no prefix is shared and no ../ is added, so a/b/C.as gives
        // a/b/C.html.
        cls.href = makePrototypeFileLink("", fileName);
        cls.comment = comment(node.getAsDocComment());
        addSees(cls, node.getAsDocComment());
        cls.superClassName = "";
        // Only classes with an extends clause enter bases, which is the map link follows.
        if (node.getExtends() != null) {
          cls.superClassName = typeName(node.getExtends());
          bases.put(cls.name, cls.superClassName);
        }
        if (node instanceof AsClass && ((AsClass) node).getImplements() != null) {
          AsList list = ((AsClass) node).getImplements();
          for (int j = 0; j < list.getCount(); j++) {
            // Interface references get no link; link resolves only superclasses.
            cls.addInterface(new ClassReference(typeName(list.getElement(j)), null));
          }
        }
        addMembers(cls, node.getBody());
        classes.put(cls.name, cls);
      }
    }
    return true;
  }

  /**
   * Adds the public functions, accessors and variables of a class body.
   */
  private void addMembers(AbstractClass cls, AsList body) {
    // A null body is allowed and adds nothing.
    for (int i = 0; body != null && i < body.getCount(); i++) {
      AsNode member = body.getElement(i);
      if (member instanceof AsFunction) {
        AsFunction f = (AsFunction) member;
        AsAttributes attrs = f.getAttributes();
        if (isHidden(attrs, f.getAsDocComment()))
          continue;
        String name = f.getName().getString();
        // A getter and a setter of one name merge into the Property getProperty returns; the
        // getter supplies the type.
        if (attrs != null && (attrs.hasGet() || attrs.hasSet())) {
          Property p = cls.getProperty(name);
          p.fileName = cls.fileName;
          p.accessLevel = "public";
          p.isStatic = attrs.hasStatic();
          if (attrs.hasGet()) {
            p.canRead = true;
            p.type = f.getReturnTypeName();
          }
          else {
            p.canWrite = true;
          }
          // The first accessor always sets a comment; a later one replaces it only when its own
          // comment is non-empty, so a documented getter followed by an undocumented setter keeps
          // the getter's text.
          if (p.comment == null || !f.getAsDocComment().getIsEmpty()) {
            p.comment = comment(f.getAsDocComment());
          }
          continue;
        }
        AbstractFunction func;
        // In a class, a function named like the leaf name is the constructor; in an interface it
        // stays an ordinary function.
        if (cls instanceof DocumentedClass && name.equals(cls.leafName)) {
          func = new Constructor(name);
          ((DocumentedClass) cls).setConstructor((Constructor) func);
        }
        else {
          Function fn = new Function(name);
          fn.returnType = f.getReturnTypeName();
          // attrs may be null, and then the function counts as not static.
          fn.isStatic = attrs != null && attrs.hasStatic();
          cls.addFunction(fn);
          func = fn;
        }
        func.fileName = cls.fileName;
        func.accessLevel = "public";
        func.comment = comment(f.getAsDocComment());
        addSees(func, f.getAsDocComment());
        AsList params = f.getParameters();
        for (int j = 0; params != null && j < params.getCount(); j++) {
          AsString s = (AsString) params.getElement(j);
          Parameter param = new Parameter(s.getString());
          param.type = s.getTypeName();
          param.comment = new Comment();
          // Each parameter's description is the long text of the function's @param entry for that
          // name.
          param.comment.description = f.getAsDocComment().getAsDocParam(s.getString()).getLongDesc().trim();
          func.addParam(param);
        }
      }
      else if (member instanceof AsDeclareVars) {
        AsDeclareVars decl = (AsDeclareVars) member;
        AsList vars = decl.getVars();
        // One declaration may list several variables; each gets its own Property, sharing the
        // declaration's comment.
        for (int j = 0; j < vars.getCount(); j++) {
          if (!(vars.getElement(j) instanceof AsLocalVar))
            continue;
          AsLocalVar v = (AsLocalVar) vars.getElement(j);
          if (isHidden(v.getAttributes(), decl.getAsDocComment()))
            continue;
          Property p = cls.getProperty(AsParse.getFunctionName(v.getName()));
          p.fileName = cls.fileName;
          p.type = v.getTypeName();
          p.accessLevel = "public";
          p.isStatic = v.getAttributes() != null && v.getAttributes().hasStatic();
          // Only documented variables are written (see AbstractClass.writeProperties).
          if (!decl.getAsDocComment().getIsEmpty())
            p.comment = comment(decl.getAsDocComment());
        }
      }
    }
  }

  /**
   * Private members and members whose comment says @private or @exclude are not documented.
   */
  private static boolean isHidden(AsAttributes attrs, AsDocComment doc) {
    // && binds tighter than ||, so this is (attrs non-null and private) or a hiding tag; with null
    // attrs the comment alone can still hide the member.
    return attrs != null && attrs.hasPrivate() || doc.hasPrivateTag();
  }

  private static String typeName(AsNode node) {
    // Falls back to the parser's name for the node when its type name is null or empty.
    String name = node.getTypeName();
    return name != null && name.length() > 0 ? name : AsParse.getFunctionName(node);
  }

  /**
   * Copies a parsed doc comment into the model.
   */
  private static Comment comment(AsDocComment doc) {
    Comment c = new Comment();
    // Each text is trimmed; each custom tag becomes a Custom carrying only its long description.
    c.description = doc.getLongDesc().trim();
    c.shortDesc = doc.getShortDesc().trim();
    c.returnDesc = doc.getReturnDesc().trim();
    c.prototypes = doc.getPrototypes().trim();
    c.author = doc.getAuthor().trim();
    c.version = doc.getVersion().trim();
    for (Iterator it = doc.getCustoms().iterator(); it.hasNext(); ) {
      AsDocComment custom = (AsDocComment) it.next();
      Custom cc = new Custom(custom.getName());
      cc.comment = new Comment();
      cc.comment.description = custom.getLongDesc().trim();
      c.addCustomComment(cc);
    }
    return c;
  }

  private static void addSees(Documentable d, AsDocComment doc) {
    for (Iterator it = doc.getSeeList().iterator(); it.hasNext(); ) {
      // See entries keep the raw text with no link; nothing later in this class resolves them.
      d.addSee(new See((String) it.next(), null));
    }
  }

  /**
   * Links each documented class to its chain of base classes and each base class to its direct
   * subclasses.
   */
  private void link() {
    // For each class, walk bases upward: every ancestor is added as a superclass, nearest first,
    // but only the direct base records this class as a subclass. For a.B extends c.D extends E, B
    // lists D then E; D lists B as subclass, and E gets D when D is walked.
    for (Iterator it = classes.values().iterator(); it.hasNext(); ) {
      AbstractClass cls = (AbstractClass) it.next();
      String base = (String) bases.get(cls.name);
      boolean direct = true;
      while (base != null) {
        // A base not parsed here gives null: it is still listed, without a link, and the walk
        // stops since its own base is unknown.
        AbstractClass sup = (AbstractClass) classes.get(base);
        // The link is relative from this class's file to the base's file.
        ClassReference ref = new ClassReference(base, sup == null ? null : makePrototypeFileLink(cls.fileName, sup.fileName));
        ref.classRef = sup;
        cls.addSuperClass(ref);
        if (sup == null)
          break;
        if (direct)
          sup.addSubClass(new ClassReference(cls.name, makePrototypeFileLink(sup.fileName, cls.fileName)));
        direct = false;
        base = (String) bases.get(base);
      }
    }
  }

  private void write(File outputDir) throws IOException {
    for (Iterator it = classes.values().iterator(); it.hasNext(); ) {
      AbstractClass cls = (AbstractClass) it.next();
      // The path mirrors the class name: a.b.C goes to outputDir/a/b/C.xml, and mkdirs creates
      // missing directories.
      File f = new File(outputDir, cls.name.replace('.', '/') + ".xml");
      f.getParentFile().mkdirs();
      Writer writer = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
      // The XML declaration says UTF-8 to match the writer's encoding and is written before the
      // class writes its own content.
      writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
      cls.writeXML(writer);
      writer.close();
      System.out.println("Wrote " + f.getPath());
    }
  }
}
