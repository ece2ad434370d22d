/*
 * Recursive-descent parser that turns scanner tokens into the AsNode tree of one compile. Each
 * public compile method calls begin, which resets all tables through clearForRecompile and needs
 * setScan to have been called; it then parses and calls end. Statements go through parseStatement,
 * expressions down a precedence ladder from parseExpression to parsePrimary, and classes through
 * parseClassDefinition and parseMember. Each function gets a Context that records identifiers as
 * Ref objects; endContext passes undeclared ones outwards, and resolveRefs binds them to class
 * members or loaded classes. A syntax error is reported to the compiler, and a ParseError unwinds
 * to the entry method.
 */
package macromedia.asc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Recursive-descent parser for ActionScript 1 and 2. It pulls tokens from
 * the scanner, builds the AsNode tree the code generator expects, and fills
 * the symbol table, class scopes and import tables of the compilation.
 * Names that are not local are resolved when their function, class or
 * script ends: class members get their scope, class names load the class
 * through the package manager and become dependencies.
 */
public class AsParse implements TokenConstants, Functions
{
    /**
     * Thrown after a syntax error has been reported; parsing stops there.
     */
    private static class ParseError extends RuntimeException
    {
    }

    /**
     * A name used in a function body, kept until it is known whether it is
     * local to that function.
     */
    private static class Ref
    {
        String name;            // first identifier of the name
        String path;            // dotted name (same as name for a plain identifier)
        /**
         * This is the node resolveRefs later updates: it gets a type name or a scope and
         * definition, or, for a called member function, it is replaced as the call's callee.
         */
        AsNode node;            // the AsVariable, or the AsArrayReference of a dotted name
        AsCallFunction call;    // a call of this name with one argument (possible cast)
        boolean inStatic;       // used in a static member function
    }

    /**
     * Names declared in a function (or the script) and names it uses.
     */
    private static class Context
    {
        /**
         * Names declared by var, function, parameters, catch and for-in in this function;
         * endContext drops any Ref whose name is in here as local.
         */
        Set locals = new HashSet();
        Map types = new HashMap();      // local name -> type name
        /**
         * Refs made while this function was parsed, plus those handed up by nested functions, in
         * source order.
         */
        List refs = new ArrayList();
        /**
         * The enclosing function's context; null for the script-level context made by begin.
         */
        Context outer;
        /**
         * True inside a static class member function; nested functions inherit it, so an instance
         * member used there gives error 1025.
         */
        boolean inStatic;
        String returnType;              // declared return type of the function
    }

    private AsCompiler m_compiler;
    private AsScan m_scan;
    /**
     * Used as a stack: peek pushes a scanned token, next pops the newest, and unget pushes one
     * back; several tokens given back come out in reverse order.
     */
    private ArrayList m_pushed = new ArrayList();   // tokens given back to the parser
    private Token m_last;                           // last token taken
    /**
     * Count of include files opened by include statements and not yet ended; scanToken and end
     * close them.
     */
    private int m_includeDepth;
    /**
     * m_loopDepth counts the enclosing loops and m_breakDepth the enclosing loops and switches of
     * the current function; break needs the second, continue the first.
     */
    private int m_loopDepth;
    private int m_breakDepth;
    private boolean m_parsingClass;
    /**
     * The class or interface being defined. Once it is set, a second class definition in the same
     * compile is rejected with 1022, and members and names resolve against it.
     */
    private AsClassScope m_classScope;
    private Context m_context;
    private AsSymbolTable m_symbolTable;
    private AsImportTable m_importTable;
    private AsImportTable m_classnameTable;
    /**
     * Package names from import statements ending in .*, stored without the .*.
     */
    private ArrayList m_wildcards = new ArrayList();
    /**
     * Maps a full class name to the Boolean result of loadClass, failures included, so each name
     * is loaded at most once per compile; isClassCandidate also reads it.
     */
    private Map m_classCache = new HashMap();
    private AsScope m_globals;                      // intrinsic globals of toplevel.as
    private AsCaseCheck m_caseCheck;

    /**
     * Indexed by AsOper operator code; empty entries are codes with no source text.
     */
    private static final String[] s_operators = {
        "+", "+", "-", "*", "/", "%", "-", "==", "==", "<>", "!=", "<", ">", "<=", ">=", "and", "&&", "or", "||", "!",
        "!", "", "", "eq", "add", "ne", "lt", "gt", "le", "ge", "", "", "", "", "", "", "=", "+=", "-=", "*=",
        "/=", "%=", "&=", "|=", "^=", "+", "++", "--", "++", "--", "", "", "", "", "", "", ",", "&", "|", "^",
        "~", "void", "<<", ">>", ">>>", "<<=", ">>=", ">>>=", "===", "!==", "instanceof", ""
    };

    /**
     * clearForRecompile gives the getters tables at once; setScan must still follow before any
     * compile method, as begin and end use the scanner.
     */
    public AsParse(AsCompiler compiler)
    {
        m_compiler = compiler;
        m_caseCheck = new AsCaseCheck(this);
        clearForRecompile();
    }

    public void setScan(AsScan scan)
    {
        m_scan = scan;
    }

    /**
     * Replaces the tables with new objects rather than emptying them, so tables fetched through
     * the getters before a compile keep their old contents. begin calls this at the start of every
     * compile.
     */
    public void clearForRecompile()
    {
        m_symbolTable = new AsSymbolTable();
        m_importTable = new AsImportTable();
        m_classnameTable = new AsImportTable();
        m_wildcards.clear();
        m_classCache.clear();
        m_globals = null;
        m_pushed.clear();
        m_includeDepth = 0;
        m_loopDepth = 0;
        m_breakDepth = 0;
        m_parsingClass = false;
        m_classScope = null;
        m_context = null;
    }

    public AsSymbolTable getSymbolTable()
    {
        return m_symbolTable;
    }

    public AsImportTable getClassnameTable()
    {
        return m_classnameTable;
    }

    public AsImportTable getImportTable()
    {
        return m_importTable;
    }

    public boolean isParsingClass()
    {
        return m_parsingClass;
    }

    public AsCompiler getCompiler()
    {
        return m_compiler;
    }

    /**
     * Returns the class name when it belongs to a package imported with a
     * wildcard in this compilation, else null.
     */
    public String isWildcard(String classname, AsStrStream stream, int lineno)
    {
        // Only the part before the last dot is compared. With mx.controls in m_wildcards,
        // mx.controls.Button is returned; Button has no dot and gives null, and a leading dot (dot
        // 0) is excluded. The stream and line are not used.
        int dot = classname.lastIndexOf('.');
        if (dot > 0 && m_wildcards.contains(classname.substring(0, dot)))
            return classname;
        return null;
    }

    /**
     * Returns the dotted name of a name expression, e.g. "a.b.C" for
     * AsArrayReference(AsArrayReference(AsVariable(a), b), C).
     */
    public static String getFunctionName(AsNode node)
    {
        // A string or a plain variable gives its text; any other node, such as a variable holding
        // an expression, gives an empty string, which can also appear as an empty piece inside a
        // dotted result.
        if (node instanceof AsString)
            return ((AsString)node).getString();
        if (node instanceof AsVariable)
        {
            AsNode name = ((AsVariable)node).getVariable();
            return (name instanceof AsString) ? ((AsString)name).getString() : "";
        }
        if (node instanceof AsArrayReference)
        {
            AsArrayReference ref = (AsArrayReference)node;
            return getFunctionName(ref.getVariable()) + "." + getFunctionName(ref.getIndex());
        }
        return "";
    }

    /**
     * Returns the source text of an AsOper operator code.
     */
    public static String getOperatorStr(int oper)
    {
        // Codes outside the table give an empty string rather than an exception.
        return (oper >= 0 && oper < s_operators.length) ? s_operators[oper] : "";
    }

    //------------------------------------------------------------------
    // Entry points
    //------------------------------------------------------------------

    public AsNode compileScript()
    {
        // Statements are parsed until end of input, and endContext(true) then resolves the
        // script's leftover names. On a ParseError the statements built so far are still returned.
        AsList list = new AsList();
        begin();
        try
        {
            loadTopLevel();
            while (peek().type != kEofToken)
                addStatement(list, parseStatement(true));
            endContext(true);
            finishScript(list);
        }
        catch (ParseError e)
        {
        }
        end();
        return list;
    }

    public AsNode compileExpression()
    {
        return compileOne(0);
    }

    public AsNode compileParameterList()
    {
        return compileOne(1);
    }

    public AsNode compileTarget()
    {
        return compileOne(2);
    }

    public AsNode compileLValue()
    {
        return compileOne(3);
    }

    /**
     * kind is 0 for an expression, 1 for a comma-separated argument list that may be empty, 2 for
     * a target and 3 for an assignable expression. A token left over before end of input is an
     * error, and any error makes the result null.
     */
    private AsNode compileOne(int kind)
    {
        AsNode node = null;
        begin();
        try
        {
            if (kind == 1)
            {
                AsList list = new AsList();
                if (peek().type != kEofToken)
                {
                    do
                        list.append(parseAssign());
                    while (accept(','));
                }
                node = list;
            }
            else
            {
                // A target is parsed only to unary level, so 'a + b' given as a target stops at
                // '+', and that token is reported as unexpected.
                node = (kind == 2) ? parseUnary() : parseAssign();
                // An expression isLValue rejects, such as f(), gives error 1013 at the last token
                // read.
                if (kind == 3 && !isLValue(node))
                    error(1013, m_last);
            }
            if (peek().type != kEofToken)
                unexpected(next());
            endContext(true);
        }
        catch (ParseError e)
        {
            node = null;
        }
        end();
        return node;
    }

    private void begin()
    {
        // Every compile starts from empty tables and a fresh script-level Context whose outer is
        // null.
        clearForRecompile();
        m_context = new Context();
        // No-prefix mode starts off for ActionScript 1; case labels, conditional branches and
        // object literals turn it on while they are scanned.
        if (m_compiler.getActionScriptVersion() < 2)
            m_scan.setNoPrefixMode(false);
        // Clearing the scanner's last comment stops a doc comment left from an earlier compile
        // being attached to a class in this one.
        m_scan.lastComment = null;
    }

    private void end()
    {
        // Each include still open is ended before the stream is popped, and pushed tokens are
        // dropped, so the next compile starts clean even after a ParseError.
        while (m_includeDepth > 0 && m_scan.endInclude())
            m_includeDepth--;
        m_scan.popStream();
        m_pushed.clear();
        m_context = null;
    }

    /**
     * Reads the intrinsic global declarations of toplevel.as, so that their
     * types are known to the compilation.
     */
    private void loadTopLevel()
    {
        AsPackageManager pm = m_compiler.getPackageManager();
        // Nothing is loaded without a package manager or top-level text, or while toplevel.as
        // itself is being parsed, which keeps the nested compile from recursing.
        if (pm == null || pm.isInTopLevel() || pm.getTopLevelString() == null)
            return;
        // A separate compiler sharing the package manager parses the text; its isInTopLevel flag
        // makes intrinsic statements global declarations, and the finally clears the flag even
        // when parsing throws.
        AsCompiler compiler = new AsCompiler();
        compiler.setPackageManager(pm);
        pm.setInTopLevel(true);
        try
        {
            compiler.parseString(1, pm.getTopLevelString(), 1, m_compiler.getVersion(), 2);
        }
        finally
        {
            pm.setInTopLevel(false);
        }
        // Its global scope becomes m_globals, which declaredType and staticType consult for global
        // variable types and function return types.
        m_globals = compiler.getSymbolTable().getGlobalScope();
    }

    /**
     * At the end of a script that defines no class, the classes it loaded
     * are ordered for linking.
     */
    private void finishScript(AsList root)
    {
        // Skipped for toplevel.as and for any script whose top level holds a class or interface
        // node. Otherwise the package manager fills both sets, and each name in toTypecheck has
        // its kFlagTypechecked flag cleared.
        AsPackageManager pm = m_compiler.getPackageManager();
        if (pm == null || pm.isInTopLevel())
            return;
        for (int i = 0; i < root.getCount(); i++)
        {
            if (root.getElement(i) instanceof AsPackageNode)
                return;
        }
        Set deps = new HashSet();
        Set toTypecheck = new HashSet();
        pm.registerDependencies(deps, toTypecheck);
        for (Iterator it = toTypecheck.iterator(); it.hasNext();)
            pm.modifyPackageFlags((String)it.next(), AsPackage.kFlagTypechecked, false);
    }

    //------------------------------------------------------------------
    // Tokens
    //------------------------------------------------------------------

    private Token scanToken()
    {
        Token t = m_scan.getToken();
        // End of input inside an include ends that include and continues with the including text,
        // so statements never see include boundaries.
        while (t.type == kEofToken && m_includeDepth > 0 && m_scan.endInclude())
        {
            m_includeDepth--;
            t = m_scan.getToken();
        }
        // A token from a stream with neither a file nor a module name gets the compiler's file
        // name, so node debug info made from it names the file.
        if (t.stream != null && (t.stream.getFileName() == null || t.stream.getFileName().length() == 0)
            && t.stream.getModuleName().length() == 0 && m_compiler.getFileName() != null)
            t.stream.setFileName(m_compiler.getFileName());
        return t;
    }

    private Token peek()
    {
        // A token seen by peek stays on the stack and is the one next returns.
        if (m_pushed.isEmpty())
            m_pushed.add(scanToken());
        return (Token)m_pushed.get(m_pushed.size() - 1);
    }

    private Token next()
    {
        // m_last holds the token most recently taken, which error locations and closing-brace
        // offsets use.
        m_last = m_pushed.isEmpty() ? scanToken() : (Token)m_pushed.remove(m_pushed.size() - 1);
        return m_last;
    }

    private void unget(Token t)
    {
        m_pushed.add(t);
    }

    private boolean accept(int type)
    {
        if (peek().type == type)
        {
            next();
            return true;
        }
        return false;
    }

    private Token expect(int type)
    {
        Token t = next();
        // error throws, so the token returned has the expected type.
        if (t.type != type)
        {
            error(1005, t, (type == kIdentifierToken) ? "identifier" : tokenText(type));
        }
        return t;
    }

    private static String tokenText(int type)
    {
        Token t = new Token();
        t.type = type;
        return AsScan.getTokenStr(t);
    }

    private String identifier()
    {
        Token t = next();
        if (t.type != kIdentifierToken)
            error(1005, t, "identifier");
        return t.strval;
    }

    /**
     * Ends a simple statement: a ';', or the end of the line, block or input.
     */
    private void semicolon()
    {
        // A ';' is optional before '}', end of input or a token at the start of a line: 'x = 1'
        // and then 'y = 2' on the next line parses, while 'x = 1 y = 2' on one line reports y as
        // unexpected.
        Token t = peek();
        if (t.type == ';')
            next();
        else if (t.type != '}' && t.type != kEofToken && !t.atLineStart)
            unexpected(next());
    }

    private void unexpected(Token t)
    {
        // End of input is named 'end of file'; since error throws, the text below is built only
        // for other tokens, with strings shown in quotes.
        if (t.type == kEofToken)
            error(1004, t, "end of file");
        String text = t.type == kIdentifierToken ? t.strval
            : t.type == kStringToken ? "\"" + t.strval + "\""
            : t.type == kNumberToken ? t.strval
            : t.type == kLeftBracketToken ? "[" : AsScan.getTokenStr(t);
        error(1004, t, text);
    }

    /**
     * Both forms report and then throw, so the first error ends parsing; ParseError is caught only
     * by compileScript and compileOne.
     */
    private void error(int code, Token t)
    {
        m_compiler.reportError(code, t);
        throw new ParseError();
    }

    private void error(int code, Token t, String p1)
    {
        m_compiler.reportError(code, t, p1);
        throw new ParseError();
    }

    private void node(AsNode node, Token t)
    {
        // A null token leaves the node without stream and line information.
        if (t != null)
            node.setDebugInfo(t.stream, t.lineno);
    }

    //------------------------------------------------------------------
    // Statements
    //------------------------------------------------------------------

    private static void addStatement(AsList list, AsNode stmt)
    {
        // parseStatement returns null for include statements, which add nothing to the list.
        if (stmt != null)
            list.append(stmt);
    }

    /**
     * Parses one statement; top is true directly in a script or function
     * body, where named functions are declarations.
     */
    private AsNode parseStatement(boolean top)
    {
        Token t = next();
        AsNode result;
        // Most cases break to the shared tail, which attaches the first token's line and marks the
        // node as a statement; blocks, include and class definitions return at once.
        switch (t.type)
        {
        case '{':
            // The '{' is given back so parseBlock can expect it and take its line.
            unget(t);
            return parseBlock(false);
        case ';':
            result = new AsEmpty();
            break;
        case kVarToken:
            result = parseVar(t, null, null);
            semicolon();
            break;
        case kIfToken:
        {
            AsNode cond = parseCondition();
            AsNode body = parseBody();
            // An inner if consumes an else first, so 'if (a) if (b) x; else y;' gives y to the
            // inner if.
            AsNode elseBody = accept(kElseToken) ? parseBody() : null;
            result = new AsIf(cond, body, elseBody);
            break;
        }
        case kWhileToken:
        {
            AsNode cond = parseCondition();
            result = new AsWhile(cond, parseLoopBody());
            break;
        }
        case kDoToken:
        {
            AsNode body = parseLoopBody();
            // The do body is parsed as a loop body before its while condition is read.
            expect(kWhileToken);
            result = new AsDoWhile(parseCondition(), body);
            semicolon();
            break;
        }
        case kForToken:
            result = parseFor();
            break;
        case kSwitchToken:
            result = parseSwitch();
            break;
        case kBreakToken:
            // break needs an enclosing loop or switch and continue an enclosing loop, counted only
            // within the current function.
            if (m_breakDepth == 0)
                error(1008, t, "break");
            result = new AsBreak();
            semicolon();
            break;
        case kContinueToken:
            if (m_loopDepth == 0)
                error(1008, t, "continue");
            result = new AsContinue();
            semicolon();
            break;
        case kReturnToken:
        {
            Token n = peek();
            // A return value is read only if the next token neither ends the statement nor starts
            // a new line, so 'return' with its expression on the next line returns nothing.
            AsNode expr = (n.type == ';' || n.type == '}' || n.type == kEofToken || n.atLineStart) ? null : parseExpression();
            String type = m_context.returnType;
            if (expr != null && type != null)
            {
                // A value returned from a function declared :Void is reported as 1027 without
                // stopping the parse; any other declared type is checked like an assignment.
                if (type.equals("Void"))
                    m_compiler.reportError(1027, t);
                else
                    checkAssignType(type, expr, t);
            }
            result = new AsReturn(expr);
            semicolon();
            break;
        }
        case kWithToken:
        {
            AsNode target = parseCondition();
            result = new AsWith(target, parseBody());
            // with needs Flash 5; the check runs after its body is parsed.
            m_compiler.requireFlash(5, t);
            break;
        }
        case kTellTargetToken:
        {
            AsNode target = parseCondition();
            result = new AsTellTarget(target, parseBody());
            break;
        }
        case kIfFrameLoadedToken:
        {
            expect('(');
            AsNode frame = parseAssign();
            AsNode scene = null;
            // With two arguments the first is the scene and the second the frame: ifFrameLoaded(s,
            // 10) gives scene s and frame 10.
            if (accept(','))
            {
                scene = frame;
                frame = parseAssign();
            }
            expect(')');
            result = new AsIfFrameLoaded(frame, scene, parseBody());
            break;
        }
        case kThrowToken:
            m_compiler.requireFlash(7, t);
            result = new AsThrow(parseExpression());
            semicolon();
            break;
        case kTryToken:
            result = parseTry(t);
            break;
        case kFunctionToken:
        {
            // Any name is declared as a Function local of the current context before parseFunction
            // opens the function's own context.
            AsFunction f = parseFunction(t, null, null, true);
            if (top)
            {
                result = f;
                break;
            }
            // named functions are only generated at the top of a body: elsewhere
            // the function is assigned to its name when the statement runs
            AsNode name = nameVariable(f.getName().getString(), t);
            AsFunction anon = new AsFunction(null, f.getParameters(), f.getBody(), f.getAttributes());
            anon.setEndLineno(f.getEndLineno());
            node(anon, t);
            result = new AsOper(AsOper.kAssignOp, name, anon);
            result.setUsage(NodeTypes.kUsageStmtExpr);
            break;
        }
        case kOnToken:
            result = parseOn(t);
            break;
        case kOnClipEventToken:
            result = parseOnClipEvent(t);
            break;
        case kIncludeToken:
        {
            // startInclude switches the scanner to the file and returns its name, or null. The
            // file's modification time is recorded in the package manager's includes map, and null
            // is returned so the list gets no node.
            String file = m_scan.startInclude(t);
            if (file != null)
            {
                m_includeDepth++;
                AsPackageManager pm = m_compiler.getPackageManager();
                if (pm != null)
                    pm.m_includesMap.put(file, new Long(new java.io.File(file).lastModified()));
            }
            return null;
        }
        case kInitClipToken:
            // The token's numeric value is cast to int.
            result = new AsInitClip((int)t.dblval);
            break;
        case kEndInitClipToken:
            result = new AsEndClip();
            break;
        case kStrictToken:
            m_compiler.setStrictMode();
            result = new AsStrict();
            break;
        case kImportToken:
            result = parseImport(t);
            break;
        case kLeftBracketToken:
            // A '[' starting a statement is class metadata only for ActionScript 2 with an archive
            // package name; otherwise it begins an array literal expression.
            if (m_compiler.getActionScriptVersion() >= 2 && m_compiler.getArchivePackageName().length() > 0)
                return parseClassDefinition(t);
            unget(t);
            result = parseExpressionStatement();
            break;
        case kClassToken:
        case kInterfaceToken:
        case kDynamicToken:
        case kIntrinsicToken:
            // While toplevel.as is parsed, intrinsic introduces a global variable or function
            // declaration rather than a class.
            if (t.type == kIntrinsicToken && m_compiler.getPackageManager() != null
                && m_compiler.getPackageManager().isInTopLevel())
            {
                result = parseIntrinsicGlobal();
                break;
            }
            // The keyword is given back so parseClassDefinition reads it in its modifier loop.
            unget(t);
            return parseClassDefinition(t);
        default:
            unget(t);
            result = parseExpressionStatement();
            break;
        }
        node(result, t);
        result.setStatement();
        return result;
    }

    private AsNode parseExpressionStatement()
    {
        Token first = peek();
        AsNode expr = parseExpression();
        // The node's line is reset to the first token's, since binary operator nodes carry their
        // operator token's line.
        node(expr, first);
        expr.setUsage(NodeTypes.kUsageStmtExpr);
        semicolon();
        return expr;
    }

    /**
     * A block in braces; top is true for handler bodies, which are bodies of
     * their own: named functions are declared in them.
     */
    private AsList parseBlock(boolean top)
    {
        // top is passed on so handler bodies keep named functions as declarations.
        Token open = expect('{');
        AsList list = new AsList();
        node(list, open);
        while (!accept('}'))
        {
            // End of input before the closing brace is reported as a missing '}'.
            if (peek().type == kEofToken)
                error(1005, peek(), "}");
            addStatement(list, parseStatement(top));
        }
        return list;
    }

    /**
     * The body of if/while/for/with: always a list.
     */
    private AsList parseBody()
    {
        // A single-statement body is parsed with top false, so a named function there becomes an
        // assignment of an anonymous function.
        if (peek().type == '{')
            return parseBlock(false);
        AsList list = new AsList();
        addStatement(list, parseStatement(false));
        return list;
    }

    private AsList parseLoopBody()
    {
        // The finally restores both depths even when a ParseError passes through.
        m_loopDepth++;
        m_breakDepth++;
        try
        {
            return parseBody();
        }
        finally
        {
            m_loopDepth--;
            m_breakDepth--;
        }
    }

    private AsNode parseCondition()
    {
        expect('(');
        AsNode cond = parseExpression();
        expect(')');
        return cond;
    }

    /**
     * var a[:T] [= v], b ...  - attrs and customAttrs are given for class members.
     */
    private AsNode parseVar(Token start, AsAttributes attrs, AsList customAttrs)
    {
        // Items are read with parseAssign, so commas separate declarations rather than forming
        // comma expressions.
        AsList vars = new AsList();
        do
            vars.append(parseVarItem(attrs, customAttrs));
        while (accept(','));
        AsDeclareVars decl = new AsDeclareVars(vars);
        node(decl, start);
        return decl;
    }

    private AsLocalVar parseVarItem(AsAttributes attrs, AsList customAttrs)
    {
        Token nameTok = next();
        if (nameTok.type != kIdentifierToken)
            error(1005, nameTok, "identifier");
        // The name goes to the case checker; the annotation is resolved to a full class name and,
        // when there is an initial value, checked like an assignment.
        m_caseCheck.checkIdentifier(nameTok.strval, nameTok.stream, nameTok.lineno);
        String type = parseTypeAnnotation();
        AsNode init = null;
        if (accept('='))
            init = parseAssign();
        AsLocalVar var = (customAttrs != null)
            ? new AsLocalVar(new AsString(nameTok.strval, nameTok.offset), init, attrs, customAttrs)
            : new AsLocalVar(new AsString(nameTok.strval, nameTok.offset), init, attrs);
        node(var, nameTok);
        if (type != null)
        {
            var.setType(typeID(type), type);
            if (init != null)
                checkAssignType(type, init, nameTok);
        }
        // A class member variable, parsed in the class body's outermost context with attributes,
        // is not a local; parseMember adds it to the class scope instead. Locals, extra for-loop
        // variables and toplevel.as variables are declared here.
        if (m_classScope == null || m_context.outer != null || attrs == null)
            declare(nameTok.strval, type);
        // At the outermost level of toplevel.as the variable also becomes a property of the global
        // scope, which loadTopLevel reads as m_globals.
        if (m_context.outer == null && m_compiler.getPackageManager() != null && m_compiler.getPackageManager().isInTopLevel())
            m_symbolTable.getGlobalScope().addProperty(nameTok.strval, var);
        return var;
    }

    /**
     * Records a local name (and its type) in the current function.
     */
    private void declare(String name, String type)
    {
        m_context.locals.add(name);
        // A name declared without a type is kept in locals only, so declaredType returns null for
        // it.
        if (type != null)
            m_context.types.put(name, type);
    }

    /**
     * The declared type of a name: local, member or intrinsic global.
     */
    private String declaredType(String name)
    {
        // Innermost function first; a local found without a type gives null rather than falling
        // back to members or globals. Then members of this class and its bases, then variables
        // declared in toplevel.as.
        for (Context c = m_context; c != null; c = c.outer)
        {
            if (c.locals.contains(name))
                return (String)c.types.get(name);
        }
        if (m_classScope != null)
        {
            AsClassScope owner = findMember(m_classScope, name);
            if (owner != null)
                return typeOfMember(owner, name);
        }
        AsNode global = (m_globals != null) ? m_globals.lookupProperty(name) : null;
        return (global instanceof AsLocalVar) ? global.getTypeName() : null;
    }

    /**
     * Reads ":Type" if present and returns the full class name.
     */
    private String parseTypeAnnotation()
    {
        if (!accept(':'))
            return null;
        // The whole dotted name is read, e.g. ':mx.core.UIObject', before resolveType expands a
        // simple name through the imports and loads the class.
        Token t = peek();
        StringBuffer name = new StringBuffer(identifier());
        while (accept('.'))
            name.append('.').append(identifier());
        return resolveType(name.toString(), t);
    }

    private AsNode parseFor()
    {
        expect('(');
        AsNode init = null;
        Token t = peek();
        // The first variable is parsed here rather than by parseVarItem, because the token after
        // its name and type decides between for-in and a counting loop; further variables go
        // through parseVarItem.
        if (t.type == kVarToken)
        {
            next();
            Token nameTok = expect(kIdentifierToken);
            String type = parseTypeAnnotation();
            if (accept(kInToken))
            {
                // The for-in variable is declared as a local of the current function.
                declare(nameTok.strval, type);
                AsVariable var = new AsVariable(new AsString(nameTok.strval, nameTok.offset));
                node(var, nameTok);
                return finishForIn(var, true);
            }
            AsList vars = new AsList();
            AsLocalVar first = new AsLocalVar(new AsString(nameTok.strval, nameTok.offset), accept('=') ? parseAssign() : null);
            node(first, nameTok);
            if (type != null)
                first.setType(typeID(type), type);
            declare(nameTok.strval, type);
            vars.append(first);
            while (accept(','))
                vars.append(parseVarItem(null, null));
            init = new AsDeclareVars(vars);
            node(init, t);
        }
        else if (t.type != ';')
        {
            // in is not among binaryOp's operators, so the expression stops before it; an in then
            // turns the loop into a for-in over that expression, which must be assignable.
            init = parseExpression();
            if (accept(kInToken))
            {
                if (!isLValue(init))
                    error(1013, t);
                return finishForIn(init, false);
            }
        }
        expect(';');
        // Condition and update may each be empty: 'for (;;)' gives null for both.
        AsNode cond = (peek().type == ';') ? null : parseExpression();
        expect(';');
        AsNode post = (peek().type == ')') ? null : parseExpression();
        expect(')');
        return new AsFor(init, cond, post, parseLoopBody());
    }

    private AsNode finishForIn(AsNode var, boolean isVar)
    {
        // isVar records whether the variable was declared with var in the loop head.
        AsNode object = parseExpression();
        expect(')');
        return new AsForIn(var, object, parseLoopBody(), isVar);
    }

    private AsNode parseSwitch()
    {
        AsSwitch sw = new AsSwitch(parseCondition());
        expect('{');
        // Only the break depth grows, so a continue inside a switch still needs an enclosing loop.
        m_breakDepth++;
        boolean hasDefault = false;
        while (!accept('}'))
        {
            Token t = peek();
            // case and default labels become AsCase nodes in the switch's flat statement list,
            // with the statements after them as siblings.
            if (t.type == kCaseToken || t.type == kDefaultToken)
            {
                next();
                AsNode label = null;
                if (t.type == kCaseToken)
                {
                    // No-prefix mode is on while the case expression and its ':' are scanned, and
                    // is switched off again only for ActionScript 1.
                    m_scan.setNoPrefixMode(true);
                    label = parseExpression();
                }
                else if (hasDefault)
                    error(1005, t, "}");
                else
                {
                    // The first default is remembered and counted on the switch; a second one is
                    // reported as an expected '}'.
                    hasDefault = true;
                    sw.addDefCaseCount();
                }
                expect(':');
                if (m_compiler.getActionScriptVersion() < 2)
                    m_scan.setNoPrefixMode(false);
                AsCase c = new AsCase(label);
                node(c, t);
                sw.addStatement(c);
            }
            else if (t.type == kEofToken)
                error(1005, t, "}");
            else
            {
                AsNode s = parseStatement(false);
                if (s != null)
                    sw.addStatement(s);
            }
        }
        m_breakDepth--;
        return sw;
    }

    private AsNode parseTry(Token t)
    {
        // try needs Flash 7. Any number of catch clauses may follow, each declaring its variable
        // as a local of the current function; with neither catch nor finally, a missing 'catch' is
        // reported.
        m_compiler.requireFlash(7, t);
        AsList tryBody = parseBlock(false);
        AsList catches = new AsList();
        AsList finallyBody = null;
        while (peek().type == kCatchToken)
        {
            Token c = next();
            expect('(');
            Token nameTok = expect(kIdentifierToken);
            String type = parseTypeAnnotation();
            expect(')');
            AsVariable var = new AsVariable(new AsString(nameTok.strval, nameTok.offset));
            node(var, nameTok);
            if (type != null)
                var.setType(typeID(type), type);
            declare(nameTok.strval, type);
            AsCatch handler = new AsCatch(var, parseBlock(false));
            node(handler, c);
            catches.append(handler);
        }
        if (accept(kFinallyToken))
            finallyBody = parseBlock(false);
        if (catches.getCount() == 0 && finallyBody == null)
            error(1005, peek(), "catch");
        return new AsTryCatch(tryBody, catches, finallyBody);
    }

    private AsNode parseImport(Token t)
    {
        // import needs ActionScript 2. 'import a.b.*' records package a.b and yields an AsImport
        // with text 'a.b.*'; 'import a.b.C' registers the simple name C, loads the class and
        // reports 1015 without stopping when it is not found.
        m_compiler.requireASVersion(2, t);
        StringBuffer name = new StringBuffer(identifier());
        boolean wildcard = false;
        while (accept('.'))
        {
            if (accept('*'))
            {
                wildcard = true;
                break;
            }
            name.append('.').append(identifier());
        }
        semicolon();
        String full = name.toString();
        if (wildcard)
            m_wildcards.add(full);
        else
        {
            m_importTable.registerFullName(full);
            if (!loadClass(full, t))
                m_compiler.reportError(1015, t, full);
        }
        return new AsImport(wildcard ? full + ".*" : full, buildName(full, t));
    }

    //------------------------------------------------------------------
    // Functions and event handlers
    //------------------------------------------------------------------

    /**
     * Parses "function [name](params)[:R] {body}" after the function token.
     * A function without a name is an expression.
     */
    private AsFunction parseFunction(Token start, AsAttributes attrs, AsList customAttrs, boolean named)
    {
        AsString name = null;
        // In a member, get or set followed by another identifier marks an accessor: 'function get
        // x()' adds the get attribute and names x, while 'function get()' names get. A refused
        // attribute gives 1024.
        if (peek().type == kIdentifierToken)
        {
            Token n = next();
            if (attrs != null && (n.strval.equals("get") || n.strval.equals("set")) && peek().type == kIdentifierToken)
            {
                if (!attrs.addAttribute(n.strval.equals("get") ? AsAttributes.kGet : AsAttributes.kSet))
                    error(1024, n, n.strval);
                n = next();
            }
            name = new AsString(n.strval, n.offset);
            node(name, n);
            // Only non-member functions become locals of the enclosing function; members are added
            // to the class scope by parseMember.
            if (attrs == null)
                declare(n.strval, "Function");
        }
        else if (named)
            error(1005, peek(), "identifier");

        Context ctx = new Context();
        ctx.outer = m_context;
        // A member takes its static flag from its attributes; a nested function inherits the
        // enclosing one's.
        ctx.inStatic = (attrs != null) ? attrs.hasStatic() : m_context.inStatic;
        m_context = ctx;
        // Loop and break depths are saved and zeroed so break or continue inside the function
        // cannot refer to a loop around it; they are restored after the body.
        int loops = m_loopDepth, breaks = m_breakDepth;
        m_loopDepth = 0;
        m_breakDepth = 0;

        expect('(');
        AsList params = new AsList();
        if (peek().type != ')')
        {
            do
            {
                Token p = expect(kIdentifierToken);
                AsString param = new AsString(p.strval, p.offset);
                node(param, p);
                String type = parseTypeAnnotation();
                // An untyped parameter gets kNoType with an empty type name, and each parameter
                // becomes a local of the new context.
                if (type != null)
                    param.setType(typeID(type), type);
                else
                    param.setType(AsType.kNoType, "");
                declare(p.strval, type);
                params.append(param);
            }
            while (accept(','));
        }
        expect(')');
        String returnType = parseTypeAnnotation();
        ctx.returnType = returnType;
        AsList body;
        boolean noBody = false;
        Token endTok;
        if (peek().type == '{')
        {
            body = parseBlock(true);
            // m_last is the closing '}' here, whose line ends the function.
            endTok = m_last;
        }
        else if (attrs != null && (m_classScope.isInterface() || m_classScope.getIntrinsicFlag() || attrs.hasIntrinsic()))
        {
            semicolon();
            body = new AsList();
            noBody = true;
            endTok = m_last;
        }
        else
        {
            // The next token here is not '{', so expect reports it and throws; the null return is
            // not reached.
            expect('{');
            return null;
        }
        m_loopDepth = loops;
        m_breakDepth = breaks;

        AsFunction f = (customAttrs != null) ? new AsFunction(name, params, body, attrs, customAttrs)
                                             : new AsFunction(name, params, body, attrs);
        node(f, start);
        f.setEndLineno(endTok.lineno);
        f.setHasNoBody(noBody);
        if (returnType != null)
            f.setReturnType(typeID(returnType), returnType);
        // The function's scope maps each parameter name to its AsString node.
        AsScope scope = new AsScope();
        for (int i = 0; i < params.getCount(); i++)
            scope.addProperty(((AsString)params.getElement(i)).getString(), params.getElement(i));
        f.setScope(scope);
        // endContext moves names not declared here to the enclosing context and makes that context
        // current again.
        endContext(false);
        return f;
    }

    /**
     * on (press, release, keyPress "<Enter>") { body }
     */
    private AsNode parseOn(Token t)
    {
        int type = m_compiler.getActionListType();
        // on handlers are allowed only in button and movie clip action lists; other lists give
        // 1011.
        if (type != ActionType.kButtonActions && type != ActionType.kSpriteActions)
            error(1011, t, "on");
        expect('(');
        int flags = 0;
        int keyCode = 0;
        String custom = null;
        do
        {
            Token e = next();
            // Keyword tokens are matched by their text. Flags are OR'ed together: on(press,
            // release) gives kEventPress | kEventRelease.
            String name = e.type == kIdentifierToken ? e.strval : AsScan.getTokenStr(e);
            int flag = 0;
            if (name.equals("press"))
                flag = AsOnMouseEvent.kEventPress;
            else if (name.equals("release"))
                flag = AsOnMouseEvent.kEventRelease;
            else if (name.equals("releaseOutside"))
                flag = AsOnMouseEvent.kEventReleaseOutside;
            else if (name.equals("rollOver"))
                flag = AsOnMouseEvent.kEventRollOver;
            else if (name.equals("rollOut"))
                flag = AsOnMouseEvent.kEventRollOut;
            else if (name.equals("dragOver"))
                flag = AsOnMouseEvent.kEventDragOver;
            else if (name.equals("dragOut"))
                flag = AsOnMouseEvent.kEventDragOut;
            else if (name.equals("keyPress"))
            {
                Token k = expect(kStringToken);
                // The key name string is looked up in the keyboard table; an unknown key gives
                // 1012 at the string.
                keyCode = AsKeyboard.getInstance().lookupKeyCode(k.strval);
                if (keyCode == -1)
                    error(1012, k, k.strval);
                flag = AsOnMouseEvent.kEventKeyPress;
            }
            else if (e.type == kIdentifierToken && m_compiler.getActionScriptVersion() >= 2)
            {
                // In ActionScript 2 any other identifier is a custom event; only the last such
                // name is kept.
                flag = AsOnMouseEvent.kEventCustom;
                custom = name;
            }
            else
                error(1012, e, name);
            flags |= flag;
        }
        while (accept(','));
        expect(')');
        // The body is parsed as a body of its own, so named functions inside are declarations.
        AsOnMouseEvent on = new AsOnMouseEvent(flags, keyCode, parseBlock(true));
        if (custom != null)
        {
            // this.addEventListener("name", __f_name) registers the handler function
            AsList args = new AsList();
            args.append(new AsString(custom));
            args.append(new AsVariable(new AsString("__f_" + custom)));
            AsCallFunction listen = new AsCallFunction(new AsArrayReference(new AsVariable(new AsString("this")),
                                                       new AsString("addEventListener"), '.'), args, false);
            listen.setUsage(NodeTypes.kUsageStmtExpr);
            listen.setStatement();
            node(listen, t);
            on.setEventName(custom);
            on.setEventNode(listen);
        }
        return on;
    }

    private AsNode parseOnClipEvent(Token t)
    {
        // Only movie clip action lists may hold onClipEvent.
        if (m_compiler.getActionListType() != ActionType.kSpriteActions)
            error(1011, t, "onClipEvent");
        expect('(');
        Token e = next();
        String name = e.type == kIdentifierToken ? e.strval : "";
        String[] names = { "load", "enterFrame", "unload", "mouseMove", "mouseDown", "mouseUp", "keyDown",
                           "keyUp", "data", "initialize", "construct" };
        // The flag is 1 shifted by the name's position in names: load gives 1, enterFrame 2, data
        // 256, construct 1024. A non-identifier gives the empty name, no flag and so error 1012.
        int flag = 0;
        for (int i = 0; i < names.length; i++)
        {
            if (names[i].equals(name))
                flag = 1 << i;
        }
        if (flag == 0)
            error(1012, e, name);
        expect(')');
        return new AsOnClipEvent(flag, parseBlock(true));
    }

    //------------------------------------------------------------------
    // Classes and interfaces
    //------------------------------------------------------------------

    /**
     * [Meta] [dynamic] [intrinsic] class a.b.C [extends B] [implements I, J] { members }
     * or interface a.b.I [extends J] { function f(); }
     */
    private AsNode parseClassDefinition(Token start)
    {
        // Class definitions need ActionScript 2. A doc comment is taken before the metadata and
        // modifiers or, if none was waiting, after them.
        m_compiler.requireASVersion(2, start);
        AsList customAttrs = new AsList();
        AsNode doc = docComment();
        boolean dynamic = false;
        // Classes read from an intrinsic archive file start as intrinsic; the intrinsic modifier
        // sets the same flag.
        boolean intrinsic = m_compiler.m_archiveIsASI;
        if (start.type == kLeftBracketToken)
            customAttrs.append(parseMetadata(start));
        Token t = next();
        while (true)
        {
            if (t.type == kLeftBracketToken)
                customAttrs.append(parseMetadata(t));
            else if (t.type == kDynamicToken)
                dynamic = true;
            else if (t.type == kIntrinsicToken)
                intrinsic = true;
            else
                break;
            t = next();
        }
        if (doc == null)
            doc = docComment();
        if (t.type != kClassToken && t.type != kInterfaceToken)
            unexpected(t);
        boolean isInterface = t.type == kInterfaceToken;
        String archive = m_compiler.getArchivePackageName();
        // The compile must have an archive package name, and the written class name must equal it
        // exactly: compiling mx.controls.Button, 'class Button' gives 1014.
        if (archive.length() == 0)
            error(1145, t);

        Token nameTok = peek();
        StringBuffer buf = new StringBuffer(identifier());
        while (accept('.'))
            buf.append('.').append(identifier());
        String fullName = buf.toString();
        if (!fullName.equals(archive))
            error(1014, nameTok, fullName);
        // A class already defined in this compile makes this one error 1022.
        if (m_classScope != null)
            error(1022, t);

        AsTypeTable typeTable = m_symbolTable.getTypeTable();
        AsClassScope cs = new AsClassScope();
        // The class is registered in the type table and class scope map, and its full name in the
        // import and class name tables, before its members are parsed, so they can refer to it.
        int id = typeTable.registerType(fullName);
        cs.setClassTypeName(fullName);
        cs.setClassTypeID(id);
        cs.setInterface(isInterface);
        cs.setDynamicFlag(dynamic);
        cs.setIntrinsicFlag(intrinsic);
        m_symbolTable.getClassScopeMap().insertClassScope(id, cs);
        m_importTable.registerFullName(fullName);
        m_classnameTable.registerFullName(fullName);
        // From here on, members, type names and refs resolve against this scope.
        m_classScope = cs;

        AsNode extendsNode = null;
        AsList implementsList = null;
        if (accept(kExtendsToken))
        {
            Token b = peek();
            // The base name is resolved through the imports and loaded; a class extending itself
            // gives 1021. A class without extends, other than Object and interfaces, gets Object
            // as its base.
            String base = resolveType(dottedName(), b);
            if (base.equals(fullName))
                error(1021, b, base);
            extendsNode = buildName(base, b);
            extendsNode.setTypeName(base);
            cs.setBaseClassTypeName(base);
            cs.setBaseClassTypeID(typeTable.registerType(base));
            cs.registerDependency(base, -1);
        }
        else if (!isInterface && !fullName.equals("Object"))
        {
            cs.setBaseClassTypeName("Object");
            cs.setBaseClassTypeID(AsType.kObjectType);
        }
        // implements is accepted only on classes; on an interface the token is left, and the '{'
        // expected next reports it.
        if (!isInterface && accept(kImplementsToken))
        {
            implementsList = new AsList();
            do
            {
                Token i = peek();
                String iname = resolveType(dottedName(), i);
                implementsList.append(buildName(iname, i));
                cs.registerImplementedName(iname, typeTable.registerType(iname));
                cs.registerDependency(iname, -1);
            }
            while (accept(','));
        }

        // isParsingClass reports true while the members are parsed.
        m_parsingClass = true;
        Token open = expect('{');
        AsList body = new AsList();
        node(body, open);
        while (!accept('}'))
        {
            if (peek().type == kEofToken)
                error(1005, peek(), "}");
            AsNode member = parseMember(fullName, cs);
            if (member != null)
                body.append(member);
        }
        Token close = m_last;
        // Intrinsic classes are not checked against their interfaces.
        if (implementsList != null && !intrinsic)
            checkImplemented(cs, cs, t, new HashSet());
        // Refs left by member functions were passed up to the script-level context by endContext;
        // they are resolved here against the finished class scope and then cleared.
        resolveRefs(m_context.refs, cs);
        m_context.refs.clear();
        m_parsingClass = false;
        // empty statements may follow the class body, as the .asi files of a SWC end in "};"
        while (accept(';'))
            ;
        // Anything other than end of input after the class body is error 1022.
        if (peek().type != kEofToken)
            error(1022, peek());

        // The generated name is the class's path under _global, e.g. _global.mx.controls.Button.
        AsNode nameNode = AsCodeGen.buildArrayReference("_global." + fullName);
        AsPackageNode result;
        if (isInterface)
        {
            AsInterface iface = new AsInterface(fullName, nameNode, extendsNode, body);
            iface.setIntrinsicFlag(intrinsic);
            result = iface;
        }
        else
        {
            AsClass cls = new AsClass(fullName, nameNode, extendsNode, implementsList, body, customAttrs);
            cls.setDynamicFlag(dynamic);
            cls.setIntrinsicFlag(intrinsic);
            result = cls;
        }
        node(result, t);
        result.setType(id, fullName);
        result.setStartBraceOffset(open.offset);
        // The brace offsets, type id and doc comment go on the result node.
        result.setEndBraceOffset(close.offset);
        if (doc != null)
            result.setAsDocComment(doc);
        return result;
    }

    private String dottedName()
    {
        StringBuffer buf = new StringBuffer(identifier());
        while (accept('.'))
            buf.append('.').append(identifier());
        return buf.toString();
    }

    /**
     * One member of a class or interface body.
     */
    private AsNode parseMember(String className, AsClassScope cs)
    {
        AsList customAttrs = null;
        AsAttributes attrs = new AsAttributes();
        // Modifiers and metadata may come in any order; private and protected both give kPrivate,
        // and a repeated or refused modifier gives 1024. A doc comment not found before the first
        // token may follow the metadata.
        AsNode doc = docComment();
        Token t = next();
        while (true)
        {
            int attr = 0;
            if (t.type == kLeftBracketToken)
            {
                if (customAttrs == null)
                    customAttrs = new AsList();
                customAttrs.append(parseMetadata(t));
                if (doc == null)
                    doc = docComment();
            }
            else if (t.type == kPublicToken)
                attr = AsAttributes.kPublic;
            else if (t.type == kPrivateToken || t.type == kProtectedToken)
                attr = AsAttributes.kPrivate;
            else if (t.type == kStaticToken)
                attr = AsAttributes.kStatic;
            else if (t.type == kIntrinsicToken)
                attr = AsAttributes.kIntrinsic;
            else
                break;
            if (attr != 0 && !attrs.addAttribute(attr))
                error(1024, t, AsScan.getTokenStr(t));
            t = next();
        }
        // Members of an intrinsic class are intrinsic whether or not they say so.
        if (cs.getIntrinsicFlag() && !attrs.hasIntrinsic())
            attrs.addAttribute(AsAttributes.kIntrinsic);
        // A lone ';' in a class body yields no member.
        if (t.type == ';')
            return null;
        Context ctx = m_context;
        if (t.type == kVarToken)
        {
            if (cs.isInterface())
                error(1004, t, "var");
            AsDeclareVars decl = (AsDeclareVars)parseVar(t, attrs, customAttrs);
            semicolon();
            AsList vars = decl.getVars();
            for (int i = 0; i < vars.getCount(); i++)
            {
                AsLocalVar var = (AsLocalVar)vars.getElement(i);
                String name = ((AsString)var.getName()).getString();
                // A member name already in the scope is reported as 1028, but the variable is
                // still added.
                if (cs.lookupProperty(name) != null)
                    m_compiler.reportError(1028, var, name);
                cs.addProperty(name, var);
            }
            if (doc != null)
                decl.setAsDocComment(doc);
            decl.setStatement();
            return decl;
        }
        if (t.type != kFunctionToken)
            unexpected(t);
        AsFunction f = parseFunction(t, attrs, customAttrs, true);
        // Interface methods may have no body or an empty one; a non-empty body is error 1004.
        if (cs.isInterface() && f.hasBody() && f.getBody().getCount() > 0)
            error(1004, t, "{");
        String name = f.getName().getString();
        String leaf = className.substring(className.lastIndexOf('.') + 1);
        // A non-static, non-accessor function named after the last part of the class name is the
        // constructor: in mx.controls.Button that is Button.
        if (name.equals(leaf) && !attrs.hasStatic() && !attrs.hasGet() && !attrs.hasSet())
            f.setConstructorFlag(true);
        List same = cs.lookupPropertyList(name);
        // Each earlier member of the same name is checked; only a get and set pair may share it.
        // Two getters for x, or a var x and a function x, give 1028.
        for (int i = 0; same != null && i < same.size(); i++)
        {
            AsAttributes other = (same.get(i) instanceof AsFunction) ? ((AsFunction)same.get(i)).getAttributes() : null;
            if (other == null || !((attrs.hasGet() && other.hasSet()) || (attrs.hasSet() && other.hasGet())))
                m_compiler.reportError(1028, f, name);
        }
        cs.addProperty(name, f);
        if (doc != null)
            f.setAsDocComment(doc);
        // The caller's context is put back after the member.
        m_context = ctx;
        return f;
    }

    /**
     * Reports each method of the implemented interfaces (and the interfaces
     * they extend) that the class does not define.
     */
    private void checkImplemented(AsClassScope cs, AsClassScope scope, Token t, Set seen)
    {
        List names = new ArrayList();
        // The first call lists the class's implemented interfaces; recursive calls report each
        // member of an interface not found in the class or its bases as 1029, then follow the
        // interface's extends. seen visits each interface once, and names that are not loaded
        // interfaces are skipped.
        if (scope == cs)
        {
            for (int i = 0; i < cs.getNumImplemented(); i++)
                names.add(m_symbolTable.getTypeTable().getTypeName(cs.getImplemented(i)));
        }
        else
        {
            MultiMap members = scope.getScopeMap();
            for (Iterator it = (members != null) ? members.entryIterator() : null; it != null && it.hasNext();)
            {
                Map.Entry entry = (Map.Entry)it.next();
                if (findMember(cs, (String)entry.getKey()) == null)
                    m_compiler.reportError(1029, t, (String)entry.getKey(), scope.getClassTypeName());
            }
            if (scope.getBaseClassTypeName().length() > 0)
                names.add(scope.getBaseClassTypeName());
        }
        for (int i = 0; i < names.size(); i++)
        {
            AsClassScope iface = classScope((String)names.get(i));
            if (iface != null && iface.isInterface() && seen.add(names.get(i)))
                checkImplemented(cs, iface, t, seen);
        }
    }

    /**
     * Reads the text of [Meta(...)] up to the closing bracket, straight from
     * the scanner.
     */
    private AsNode parseMetadata(Token open)
    {
        // Metadata is read as raw characters from the scanner, so a token already given back would
        // be out of order and is reported as unexpected.
        if (!m_pushed.isEmpty())
            unexpected(open);
        StringBuffer text = new StringBuffer();
        int depth = 0;
        char quote = 0;
        int ch;
        while ((ch = m_scan.getChar()) != -1)
        {
            // Inside quotes a backslash keeps the next character whatever it is, and brackets do
            // not count. Nested brackets are counted, so [Inspectable(enumeration=[a])] ends at
            // its own closing bracket, which is not kept; the text is trimmed.
            if (quote != 0)
            {
                if (ch == quote)
                    quote = 0;
                else if (ch == '\\')
                {
                    text.append((char)ch);
                    ch = m_scan.getChar();
                }
            }
            else if (ch == '"' || ch == '\'')
                quote = (char)ch;
            else if (ch == '[')
                depth++;
            else if (ch == ']' && depth-- == 0)
                break;
            text.append((char)ch);
        }
        // End of input before the closing bracket is reported as a missing ']'.
        if (ch == -1)
            error(1005, open, "]");
        AsCustomAttribute attr = new AsCustomAttribute(text.toString().trim());
        node(attr, open);
        return attr;
    }

    private AsNode docComment()
    {
        // Each scanner comment is handed out once; later calls get null until the scanner reads
        // another.
        String text = m_scan.lastComment;
        if (text == null)
            return null;
        m_scan.lastComment = null;
        return new AsDocComment(text, true);
    }

    /**
     * intrinsic var x:T;  intrinsic function f(...):R;  (toplevel.as)
     */
    private AsNode parseIntrinsicGlobal()
    {
        // A var goes through parseVar, which adds it to the global scope. For a function only the
        // name and return type are kept: parameters are read and dropped, the global scope gets a
        // body-less function without parameters, and the statement becomes an empty node.
        Token t = next();
        if (t.type == kVarToken)
        {
            AsNode decl = parseVar(t, null, null);
            semicolon();
            return decl;
        }
        if (t.type != kFunctionToken)
            unexpected(t);
        String name = identifier();
        expect('(');
        if (!accept(')'))
        {
            do
            {
                identifier();
                parseTypeAnnotation();
            }
            while (accept(','));
            expect(')');
        }
        String type = parseTypeAnnotation();
        semicolon();
        m_context.locals.add(name);
        AsFunction f = new AsFunction(new AsString(name), new AsList(), new AsList());
        f.setHasNoBody(true);
        if (type != null)
            f.setReturnType(typeID(type), type);
        m_symbolTable.getGlobalScope().addProperty(name, f);
        return new AsEmpty();
    }

    //------------------------------------------------------------------
    // Expressions
    //------------------------------------------------------------------

    private AsNode parseExpression()
    {
        AsNode left = parseAssign();
        // Comma operators associate left: 'a, b, c' becomes ((a, b), c).
        while (peek().type == ',')
        {
            Token t = next();
            AsNode op = oper(AsOper.kCommaOp, left, parseAssign(), null, t);
            left = op;
        }
        return left;
    }

    private static int assignOp(int type)
    {
        switch (type)
        {
        case '=': return AsOper.kAssignOp;
        case kPlusEqualsToken: return AsOper.kAssignAddOp;
        case kMinusEqualsToken: return AsOper.kAssignSubtractOp;
        case kTimesEqualsToken: return AsOper.kAssignMultiplyOp;
        case kDivideEqualsToken: return AsOper.kAssignDivideOp;
        case kModuloEqualsToken: return AsOper.kAssignModuloOp;
        case kBitAndEqualsToken: return AsOper.kAssignBitAndOp;
        case kBitOrEqualsToken: return AsOper.kAssignBitOrOp;
        case kBitXorEqualsToken: return AsOper.kAssignBitXorOp;
        case kBitLShiftEqualsToken: return AsOper.kAssignBitLShiftOp;
        case kBitRShiftEqualsToken: return AsOper.kAssignBitRShiftOp;
        case kBitURShiftEqualsToken: return AsOper.kAssignBitURShiftOp;
        }
        return -1;
    }

    private AsNode parseAssign()
    {
        Token first = peek();
        AsNode left = parseConditional();
        // Assignment associates right: 'a = b = c' gives a = (b = c). Only a plain '=' has its
        // types checked; compound assignments do not.
        int op = assignOp(peek().type);
        if (op == -1)
            return left;
        Token t = next();
        if (!isLValue(left))
            error(1013, t);
        AsNode right = parseAssign();
        if (op == AsOper.kAssignOp)
            checkAssign(left, right, t);
        return oper(op, left, right, null, first);
    }

    private boolean isLValue(AsNode node)
    {
        // Parentheses are looked through, so '(a) = 1' is accepted while 'f() = 1' is not; an
        // eval(...) target needs the compiler's permission.
        if (node instanceof AsGroup)
            return isLValue(((AsGroup)node).getExpr());
        if (node instanceof AsVariable)
            return ((AsVariable)node).getKeyword() != kEVAL || m_compiler.allowEvalOnLeftSide();
        return node instanceof AsArrayReference || node instanceof AsProperty;
    }

    private AsNode parseConditional()
    {
        AsNode cond = parseBinary(0);
        if (peek().type != '?')
            return cond;
        Token t = next();
        // Both branches are parsed with parseAssign, so 'a ? b : c ? d : e' nests in the else
        // branch. In ActionScript 1 no-prefix mode is on while the first branch and its ':' are
        // scanned.
        boolean as1 = m_compiler.getActionScriptVersion() < 2;
        if (as1)
            m_scan.setNoPrefixMode(true);
        AsNode a = parseAssign();
        expect(':');
        if (as1)
            m_scan.setNoPrefixMode(false);
        AsNode b = parseAssign();
        return oper(AsOper.kConditionalOp, cond, a, b, t);
    }

    /**
     * Operator code of a binary operator token at the given precedence
     * level, or -1.
     */
    private static int binaryOp(int level, int type)
    {
        // Level 0 binds loosest and 9 tightest: or, and, |, ^, &, equality, relational, shifts,
        // additive, multiplicative. kOrToken and kAndToken share their levels with || and &&.
        switch (level)
        {
        case 0:
            return type == kOrOrToken ? AsOper.kCOrOp : type == kOrToken ? AsOper.kOrOp : -1;
        case 1:
            return type == kAndAndToken ? AsOper.kCAndOp : type == kAndToken ? AsOper.kAndOp : -1;
        case 2:
            return type == '|' ? AsOper.kBitOrOp : -1;
        case 3:
            return type == '^' ? AsOper.kBitXorOp : -1;
        case 4:
            return type == '&' ? AsOper.kBitAndOp : -1;
        case 5:
            switch (type)
            {
            case kEqualsToken: return AsOper.kCEqualsOp;
            case kCNotEqualsToken: return AsOper.kCNotEqualsOp;
            case kNotEqualsToken: return AsOper.kNotEqualsOp;
            case kStrictEqualsToken: return AsOper.kStrictEqualsOp;
            case kStrictNotEqualsToken: return AsOper.kStrictNotEqualsOp;
            case kStringEqualsToken: return AsOper.kStringEqualsOp;
            case kStringNotEqualsToken: return AsOper.kStringNotEqualsOp;
            }
            return -1;
        case 6:
            switch (type)
            {
            case '<': return AsOper.kLessOp;
            case '>': return AsOper.kGreaterOp;
            case kLessEqualsToken: return AsOper.kLessEqualsOp;
            case kGreaterEqualsToken: return AsOper.kGreaterEqualsOp;
            case kInstanceOfToken: return AsOper.kInstanceOfOp;
            case kStringLessToken: return AsOper.kStringLessOp;
            case kStringGreaterToken: return AsOper.kStringGreaterOp;
            case kStringLessEqualsToken: return AsOper.kStringLessEqualsOp;
            case kStringGreaterEqualsToken: return AsOper.kStringGreaterEqualsOp;
            }
            return -1;
        case 7:
            return type == kBitLShiftToken ? AsOper.kBitLShiftOp : type == kBitRShiftToken ? AsOper.kBitRShiftOp : type == kBitURShiftToken ? AsOper.kBitURShiftOp : -1;
        case 8:
            return type == '+' ? AsOper.kAddOp : type == '-' ? AsOper.kSubtractOp : type == kStringAddToken ? AsOper.kStringAddOp : -1;
        case 9:
            return type == '*' ? AsOper.kMultiplyOp : type == '/' ? AsOper.kDivideOp : type == '%' ? AsOper.kModuloOp : -1;
        }
        return -1;
    }

    private AsNode parseBinary(int level)
    {
        if (level > 9)
            return parseUnary();
        // Each level first parses the next tighter level and then loops, so operators on one level
        // associate left: '1 - 2 - 3' is (1 - 2) - 3, and in 'a + b * c' the right side of + is b
        // * c from level 9.
        AsNode left = parseBinary(level + 1);
        while (true)
        {
            int op = binaryOp(level, peek().type);
            if (op == -1)
                return left;
            Token t = next();
            // In expressions strict equality needs Flash 5 and instanceof Flash 6.
            if (op == AsOper.kStrictEqualsOp || op == AsOper.kStrictNotEqualsOp)
                m_compiler.exprRequireFlash(5, t);
            if (op == AsOper.kInstanceOfOp)
                m_compiler.exprRequireFlash(6, t);
            left = oper(op, left, parseBinary(level + 1), null, t);
        }
    }

    private AsNode parseUnary()
    {
        Token t = next();
        switch (t.type)
        {
        case '!':
        case kNotToken:
            return oper(AsOper.kNotOp, parseUnary(), null, null, t);
        case '-':
        {
            AsNode e = parseUnary();
            // A minus before a number literal is folded into it: '-5' becomes the number -5, and
            // '- -5' the number 5.
            if (e instanceof AsNumber)
            {
                AsNumber n = new AsNumber(-((AsNumber)e).getNumber());
                node(n, t);
                return n;
            }
            return oper(AsOper.kNegateOp, e, null, null, t);
        }
        case '+':
            return oper(AsOper.kUnaryPlusOp, parseUnary(), null, null, t);
        case '~':
            return oper(AsOper.kBitComplementOp, parseUnary(), null, null, t);
        case kPlusPlusToken:
        case kMinusMinusToken:
        {
            AsNode e = parseUnary();
            // Prefix ++ and -- need an assignable operand, else 1013.
            if (!isLValue(e))
                error(1013, t);
            return oper(t.type == kPlusPlusToken ? AsOper.kPreIncrementOp : AsOper.kPreDecrementOp, e, null, null, t);
        }
        case kTypeOfToken:
            return oper(AsOper.kTypeOfOp, parseUnary(), null, null, t);
        case kVoidToken:
            return oper(AsOper.kVoidOp, parseUnary(), null, null, t);
        case kDeleteToken:
        {
            AsNode d = new AsDelete(parseUnary());
            node(d, t);
            return d;
        }
        }
        unget(t);
        return parsePostfix();
    }

    private AsNode parsePostfix()
    {
        AsNode e = parseMember(true);
        Token t = peek();
        // A ++ or -- at the start of a line belongs to the next statement: 'a' followed by '++b'
        // on the next line is not a++.
        if ((t.type == kPlusPlusToken || t.type == kMinusMinusToken) && !t.atLineStart)
        {
            next();
            if (!isLValue(e))
                error(1013, t);
            e = oper(t.type == kPlusPlusToken ? AsOper.kPostIncrementOp : AsOper.kPostDecrementOp, e, null, null, t);
        }
        return e;
    }

    /**
     * Primary expression followed by member accesses and (if calls) calls.
     */
    private AsNode parseMember(boolean calls)
    {
        AsNode e;
        Token t = peek();
        if (t.type == kNewToken)
        {
            next();
            // The callee is parsed without calls, so in 'new a.B(x).c' the arguments go to new and
            // .c applies to the new object. A named callee gives the call its type name, e.g. a.B.
            AsNode callee = parseMember(false);
            AsList args = (peek().type == '(') ? parseArguments() : new AsList();
            AsCallFunction call = new AsCallFunction(callee, args, true);
            node(call, t);
            if (callee instanceof AsVariable || callee instanceof AsArrayReference)
            {
                String name = getFunctionName(callee);
                if (name.length() > 0)
                    call.setTypeName(name);
            }
            e = call;
        }
        else
            e = parsePrimary(calls);

        while (true)
        {
            t = peek();
            if (t.type == '.')
            {
                next();
                Token n = next();
                // After '.', a keyword token is accepted as a property name by its keyword text; a
                // token with no such text gives 1006.
                String name = (n.type == kIdentifierToken) ? n.strval : AsKeywords.getInstance().getKeyword(n.type);
                if (name == null)
                    error(1006, n);
                AsString index = new AsString(name, n.offset);
                node(index, n);
                AsArrayReference ref = new AsArrayReference(e, index, '.');
                node(ref, t);
                // Dotted references are remembered as possible class names; bracket references are
                // not.
                addPathRef(ref);
                e = ref;
            }
            else if (t.type == kLeftBracketToken)
            {
                next();
                AsNode index = parseExpression();
                expect(']');
                AsArrayReference ref = new AsArrayReference(e, index, '[');
                node(ref, t);
                e = ref;
            }
            else if (t.type == '(' && calls)
            {
                AsList args = parseArguments();
                AsCallFunction call = new AsCallFunction(e, args, false);
                node(call, t);
                // The call is linked to its callee's Ref, if any, so resolveRefs can rewrite a
                // member call or turn a one-argument class call into a cast.
                addCallRef(e, call);
                e = call;
            }
            else
                return e;
        }
    }

    private AsList parseArguments()
    {
        expect('(');
        AsList args = new AsList();
        if (!accept(')'))
        {
            do
                args.append(parseAssign());
            while (accept(','));
            expect(')');
        }
        return args;
    }

    private AsNode parsePrimary(boolean calls)
    {
        Token t = next();
        AsNode e;
        switch (t.type)
        {
        case kNumberToken:
            e = new AsNumber(t.dblval);
            break;
        case kStringToken:
            e = new AsString(t.strval);
            break;
        case kThisToken:
            e = new AsVariable(new AsString("this", t.offset));
            break;
        case '(':
        {
            // Group, array and object literal nodes are typechecked on creation so staticType can
            // read their type id.
            AsGroup g = new AsGroup(parseExpression());
            expect(')');
            g.typecheck();
            e = g;
            break;
        }
        case kLeftBracketToken:
        {
            AsList elements = new AsList();
            if (!accept(']'))
            {
                do
                    elements.append(parseAssign());
                while (accept(','));
                expect(']');
            }
            e = new AsOper(AsOper.kInitArrayOp, elements);
            ((AsOper)e).typecheck();
            break;
        }
        case '{':
        {
            boolean as1 = m_compiler.getActionScriptVersion() < 2;
            AsList pairs = new AsList();
            if (as1)
                m_scan.setNoPrefixMode(true);
            // Object keys may be identifiers, strings, numbers or keywords; duplicate keys are not
            // checked. In ActionScript 1 no-prefix mode is on during the literal.
            if (!accept('}'))
            {
                do
                {
                    Token k = next();
                    String key = (k.type == kIdentifierToken || k.type == kStringToken || k.type == kNumberToken)
                        ? k.strval : AsKeywords.getInstance().getKeyword(k.type);
                    if (key == null)
                        unexpected(k);
                    expect(':');
                    AsLocalVar pair = new AsLocalVar(new AsString(key, k.offset), parseAssign());
                    node(pair, k);
                    pairs.append(pair);
                }
                while (accept(','));
                expect('}');
            }
            if (as1)
                m_scan.setNoPrefixMode(false);
            e = new AsOper(AsOper.kInitObjectOp, pairs);
            ((AsOper)e).typecheck();
            break;
        }
        case kFunctionToken:
            // A function expression may be anonymous; a name, if given, is declared as a local of
            // the enclosing function.
            e = parseFunction(t, null, null, false);
            break;
        case kIdentifierToken:
            e = parseIdentifier(t, calls);
            break;
        default:
            unexpected(t);
            return null;
        }
        node(e, t);
        return e;
    }

    private AsNode parseIdentifier(Token t, boolean calls)
    {
        String name = t.strval;
        // These five words are constants, never variables.
        if (name.equals("true"))
            return new AsConstant(AsConstant.kTrue);
        if (name.equals("false"))
            return new AsConstant(AsConstant.kFalse);
        if (name.equals("null"))
            return new AsConstant(AsConstant.kNull);
        if (name.equals("undefined"))
            return new AsConstant(AsConstant.kUndefined);
        if (name.equals("newline"))
            return new AsConstant(AsConstant.kNewline);
        // A name followed by '(' is a built-in only if the current function has not declared it,
        // so a function named trace declared there is called as written.
        if (calls && peek().type == '(' && !m_context.locals.contains(name))
        {
            int code = AsKeywords.getInstance().lookupFunction(name);
            if (code != -1)
            {
                AsNode builtin = parseBuiltin(t, code, name);
                if (builtin != null)
                    return builtin;
            }
        }
        m_caseCheck.checkIdentifier(name, t.stream, t.lineno);
        // In ActionScript 2, a name that is neither local nor a member of this class or its bases
        // is looked up among the imports, then in the wildcard packages in order; the first class
        // that loads wins and is registered as an import.
        if (m_compiler.getActionScriptVersion() >= 2 && !m_context.locals.contains(name)
            && (m_classScope == null || findMember(m_classScope, name) == null))
        {
            String full = m_importTable.lookupSimpleName(name);
            for (int i = 0; full == null && i < m_wildcards.size(); i++)
            {
                if (loadClass(m_wildcards.get(i) + "." + name, t))
                {
                    full = m_wildcards.get(i) + "." + name;
                    m_importTable.registerFullName(full);
                }
            }
            // An imported class is replaced by its full dotted name, e.g. Button by
            // mx.controls.Button, and remembered as a Ref with that path; a class imported under
            // its own name stays a plain variable.
            if (full != null && !full.equals(name))
            {
                // an imported class is named by its full name
                AsNode ref = buildName(full, t);
                Ref r = new Ref();
                r.name = name;
                r.path = full;
                r.node = ref;
                r.inStatic = m_context.inStatic;
                m_context.refs.add(r);
                return ref;
            }
        }
        return nameVariable(name, t);
    }

    /**
     * An AsVariable for an identifier, remembered for resolution.
     */
    private AsVariable nameVariable(String name, Token t)
    {
        AsVariable var = new AsVariable(new AsString(name, t.offset));
        node(var, t);
        // this, super and arguments are never resolved, so they get no Ref.
        if (!name.equals("this") && !name.equals("super") && !name.equals("arguments"))
        {
            Ref ref = new Ref();
            ref.name = name;
            ref.path = name;
            ref.node = var;
            ref.inStatic = m_context.inStatic;
            m_context.refs.add(ref);
        }
        return var;
    }

    /**
     * Remembers a dotted name a.b.C whose root is an identifier: it may
     * name a class.
     */
    private void addPathRef(AsArrayReference ref)
    {
        // Walks down '.' references with name parts to the root; a root that is not a plain
        // identifier, is this or super, starts with '_' or is local here is skipped. For a.b.C
        // parseMember calls this at a.b and at a.b.C, giving Refs with paths 'a.b' and 'a.b.C' and
        // root name a, after the Ref nameVariable made for a.
        AsNode root = ref;
        while (root instanceof AsArrayReference && ((AsArrayReference)root).getIndex() instanceof AsString
               && ((AsArrayReference)root).getOperator() == '.')
            root = ((AsArrayReference)root).getVariable();
        if (!(root instanceof AsVariable) || !(((AsVariable)root).getVariable() instanceof AsString))
            return;
        String name = getFunctionName(root);
        if (name.equals("this") || name.equals("super") || name.startsWith("_") || m_context.locals.contains(name))
            return;
        Ref r = new Ref();
        r.name = name;
        r.path = getFunctionName(ref);
        r.node = ref;
        r.inStatic = m_context.inStatic;
        m_context.refs.add(r);
    }

    private void addCallRef(AsNode callee, AsCallFunction call)
    {
        // Searched newest first, as the callee's Ref was just added; a callee without a Ref, such
        // as a[i], gets nothing.
        for (int i = m_context.refs.size() - 1; i >= 0; i--)
        {
            Ref r = (Ref)m_context.refs.get(i);
            if (r.node == callee)
            {
                r.call = call;
                return;
            }
        }
    }

    private AsNode oper(int op, AsNode e1, AsNode e2, AsNode e3, Token t)
    {
        // The arity follows the non-null operands; typecheck sets the type id staticType later
        // reads.
        AsOper node = (e3 != null) ? new AsOper(op, e1, e2, e3) : (e2 != null) ? new AsOper(op, e1, e2) : new AsOper(op, e1);
        node(node, t);
        node.typecheck();
        return node;
    }

    /**
     * Builds the node of a built-in function call, or null when the name is
     * an event name or another word that is not called as a built-in.
     */
    private AsNode parseBuiltin(Token t, int code, String name)
    {
        int min, max;
        switch (code)
        {
        case kGOTOANDPLAY: case kGOTOANDSTOP: min = 1; max = 2; break;
        case kPREVFRAME: case kNEXTFRAME: case kPREVSCENE: case kNEXTSCENE: case kTOGGLEQUALITY:
        case kSTOPSOUNDS: case kPLAY: case kSTOP: case kSTOPDRAG: case kGETTIMER: case kGETVERSION:
            min = 0; max = 0; break;
        case kTRACE: case kREMOVEMOVIECLIP: case kUNLOADMOVIE: case kUNLOADMOVIENUM: case kCALL: case kEVAL:
        case kGET: case kLENGTH: case kMBLENGTH: case kORD: case kCHR: case kMBORD: case kMBCHR: case kINT:
        case kRANDOM: case kTARGETPATH: case kNUMBER: case kSTRING:
            min = 1; max = 1; break;
        case kFSCOMMAND: min = 1; max = 2; break;
        case kSTARTDRAG: min = 1; max = 6; break;
        case kDUPLICATEMOVIECLIP: case kSETPROPERTY: min = 3; max = 3; break;
        case kSET: case kGETPROPERTY: case kPRINT: case kPRINTNUM: case kPRINTASBITMAP: case kPRINTASBITMAPNUM:
            min = 2; max = 2; break;
        case kGETURL: min = 1; max = 3; break;
        case kLOADMOVIE: case kLOADMOVIENUM: case kLOADVARIABLES: case kLOADVARIABLESNUM: min = 2; max = 3; break;
        case kSUBSTRING: case kMBSUBSTRING: min = 2; max = 3; break;
        default:
            return null;
        }
        AsList args = parseArguments();
        int n = args.getCount();
        // Argument counts are checked against each built-in's range; startDrag takes 1, 2 or 6
        // arguments, so 3 to 5 give 1009.
        if (n < min || n > max || (code == kSTARTDRAG && n != 1 && n != 2 && n != 6))
            error(1009, t, name);
        AsNode a0 = args.getElement(0), a1 = args.getElement(1), a2 = args.getElement(2);
        boolean mb = m_compiler.isFlagSet(CompileFlags.kCompileDoubleByteSystem);
        AsNode e;
        switch (code)
        {
        case kGOTOANDPLAY:
        case kGOTOANDSTOP:
            // With two arguments the first is the scene: gotoAndPlay(s, 5) goes to frame 5 of
            // scene s.
            e = new AsGoto(code == kGOTOANDPLAY ? AsGoto.eGotoPlay : AsGoto.eGotoStop, n == 2 ? a1 : a0, n == 2 ? a0 : null);
            break;
        case kPREVFRAME: e = new AsGoto(AsGoto.ePrevFrame); break;
        case kNEXTFRAME: e = new AsGoto(AsGoto.eNextFrame); break;
        case kPREVSCENE: e = new AsGoto(AsGoto.ePrevScene); break;
        case kNEXTSCENE: e = new AsGoto(AsGoto.eNextScene); break;
        case kTOGGLEQUALITY: e = new AsToggleQuality(); break;
        case kSTOPSOUNDS: e = new AsStopSounds(); break;
        case kPLAY: e = new AsPlay(); break;
        case kSTOP: e = new AsStop(); break;
        case kSTOPDRAG: e = new AsStopDrag(); break;
        case kTRACE: e = new AsTrace(a0); break;
        // fscommand without a second argument sends an empty string.
        case kFSCOMMAND: e = new AsFSCommand(a0, a1 != null ? a1 : new AsString("")); break;
        case kSTARTDRAG:
        {
            // The lock argument counts only when it is the literal true or a non-zero number
            // literal.
            boolean lock = a1 != null && constantTrue(a1);
            e = (n == 6) ? new AsStartDrag(a0, lock, args.getElement(2), args.getElement(3), args.getElement(4), args.getElement(5))
                         : new AsStartDrag(a0, lock);
            break;
        }
        case kDUPLICATEMOVIECLIP: e = new AsCloneSprite(a0, a1, a2); break;
        case kREMOVEMOVIECLIP: e = new AsRemoveSprite(a0); break;
        case kSET: e = new AsSetVariable(a0, a1, true); break;
        // The property argument must name a known property; property turns its name into the
        // property's id.
        case kSETPROPERTY: e = new AsSetProperty(a0, property(a1, t), a2); break;
        case kGETPROPERTY: e = new AsProperty(a0, property(a1, t), true); break;
        case kGETURL:
            e = new AsGetURL(a0, a1, method(a2));
            break;
        case kLOADMOVIE: case kLOADMOVIENUM: case kLOADVARIABLES: case kLOADVARIABLESNUM:
            e = new AsLoadMovie(a0, a1, method(a2), code == kLOADVARIABLES || code == kLOADVARIABLESNUM,
                                code == kLOADMOVIENUM || code == kLOADVARIABLESNUM, args);
            break;
        case kUNLOADMOVIE: e = new AsUnloadMovie(a0, false); break;
        case kUNLOADMOVIENUM: e = new AsUnloadMovie(a0, true); break;
        case kPRINT: case kPRINTNUM: case kPRINTASBITMAP: case kPRINTASBITMAPNUM:
        {
            // The bounds argument is read only as a literal: 'bframe' and 'bmax' choose frame and
            // maximum bounds, anything else the movie's bounds.
            String bounds = (a1 instanceof AsString) ? ((AsString)a1).getString() : "";
            int b = bounds.equals("bframe") ? AsPrint.kBoundsFrame : bounds.equals("bmax") ? AsPrint.kBoundsMax : AsPrint.kBoundsMovie;
            e = new AsPrint(code == kPRINTASBITMAP || code == kPRINTASBITMAPNUM ? AsPrint.kPrintAsBitmap : AsPrint.kPrintAsVector,
                            a0, b, code == kPRINTNUM || code == kPRINTASBITMAPNUM);
            break;
        }
        case kCALL: e = new AsCall(a0); break;
        case kEVAL: e = new AsVariable(a0, kEVAL); break;
        case kGET: e = new AsVariable(a0, kGET); break;
        // On a double-byte system every string built-in uses its multibyte form.
        case kSUBSTRING: case kMBSUBSTRING: e = new AsSubstring(a0, a1, a2, mb || code == kMBSUBSTRING); break;
        case kLENGTH: case kMBLENGTH: e = new AsStringLength(a0, mb || code == kMBLENGTH); break;
        case kORD: case kMBORD: e = new AsCharToAscii(a0, mb || code == kMBORD); break;
        case kCHR: case kMBCHR: e = new AsAsciiToChar(a0, mb || code == kMBCHR); break;
        case kINT: e = new AsOper(AsOper.kIntOp, a0); break;
        case kRANDOM: e = new AsOper(AsOper.kRandomOp, a0); break;
        case kTARGETPATH: e = new AsOper(AsOper.kTargetPathOp, a0); break;
        case kNUMBER: e = new AsOper(AsOper.kToNumberOp, a0); break;
        case kSTRING: e = new AsOper(AsOper.kToStringOp, a0); break;
        case kGETTIMER: e = new AsOper(AsOper.kGetTimerOp); break;
        // Of the codes accepted above, only kGETVERSION reaches this default.
        default: e = new AsOper(AsOper.kGetVersionOp); break;
        }
        if (e instanceof AsOper)
            ((AsOper)e).typecheck();
        node(e, t);
        return e;
    }

    private static boolean constantTrue(AsNode node)
    {
        // Only true or a non-zero number literal counts; any other expression counts as false.
        if (node instanceof AsConstant)
            return ((AsConstant)node).getConstant() == AsConstant.kTrue;
        if (node instanceof AsNumber)
            return ((AsNumber)node).getNumber() != 0;
        return false;
    }

    private int property(AsNode node, Token t)
    {
        // An unknown property name gives 1010. The Ref made for a plain variable name is dropped,
        // so the property name is not later resolved as a variable or class.
        String name = getFunctionName(node);
        int id = AsProperties.getInstance().lookupProperty(name);
        if (id == -1)
            error(1010, t, name);
        if (node instanceof AsVariable)
            dropRef(node);
        return id;
    }

    private void dropRef(AsNode node)
    {
        for (int i = m_context.refs.size() - 1; i >= 0; i--)
        {
            if (((Ref)m_context.refs.get(i)).node == node)
                m_context.refs.remove(i);
        }
    }

    private static int method(AsNode node)
    {
        // GET and POST are matched in any case; any other or non-literal value means the variables
        // are not sent.
        String s = (node instanceof AsString) ? ((AsString)node).getString() : "";
        return s.equalsIgnoreCase("GET") ? AsNet.kSendGET : s.equalsIgnoreCase("POST") ? AsNet.kSendPOST : AsNet.kDontSend;
    }

    //------------------------------------------------------------------
    // Names, classes and types
    //------------------------------------------------------------------

    /**
     * A name expression for a dotted name: AsVariable(a).b.C
     */
    private AsNode buildName(String fullName, Token t)
    {
        AsNode n = AsCodeGen.buildArrayReference(fullName);
        node(n, t);
        return n;
    }

    /**
     * Leaves a function body: names not declared in it go to the enclosing
     * function; at the outermost level they are resolved.
     */
    private void endContext(boolean outermost)
    {
        // Refs whose root name is declared in this function are dropped and the others are open.
        // At the outermost level with no class they are resolved now; with a class they stay here
        // for parseClassDefinition. Otherwise they join the enclosing context's refs and that
        // context becomes current.
        Context ctx = m_context;
        List open = new ArrayList();
        for (int i = 0; i < ctx.refs.size(); i++)
        {
            Ref r = (Ref)ctx.refs.get(i);
            if (!ctx.locals.contains(r.name))
                open.add(r);
        }
        if (outermost || ctx.outer == null)
        {
            if (m_classScope == null)
                resolveRefs(open, null);
            ctx.refs = (m_classScope == null) ? new ArrayList() : open;
            return;
        }
        m_context = ctx.outer;
        m_context.refs.addAll(open);
    }

    /**
     * Resolves names that are not local: class members get their scope,
     * class names load their class.
     */
    private void resolveRefs(List refs, AsClassScope cs)
    {
        for (int i = 0; i < refs.size(); i++)
        {
            Ref r = (Ref)refs.get(i);
            // A plain name found as a member of the class or its bases is bound to that member.
            // Using an instance member inside a static function gives 1025, and resolving goes on.
            if (cs != null && r.node instanceof AsVariable)
            {
                AsClassScope owner = findMember(cs, r.name);
                if (owner != null)
                {
                    AsNode member = owner.lookupProperty(r.name);
                    boolean isStatic = isStatic(member);
                    AsVariable var = (AsVariable)r.node;
                    if (!isStatic && r.inStatic)
                        m_compiler.reportError(1025, r.node, r.name);
                    // E.g. a call 'f(1)' of an instance method becomes 'this.f(1)', and of a
                    // static method of mx.Foo becomes 'mx.Foo.f(1)'.
                    if (r.call != null && r.call.getName() == var)
                    {
                        // a member function is called as a method of this or of its class
                        AsNode object = isStatic ? AsCodeGen.buildArrayReference(owner.getClassTypeName())
                                                 : new AsVariable(new AsString("this"));
                        AsArrayReference callee = new AsArrayReference(object, new AsString(r.name), '.');
                        callee.setDebugInfo(var.getStream(), var.getLineNumber());
                        callee.setDefinition(member);
                        r.call.setChild(0, callee);
                        continue;
                    }
                    // A static variable gets base-class scope with its class path as prefix, an
                    // instance one instance scope; the member's type, where known, becomes the
                    // name's type.
                    if (isStatic)
                    {
                        var.setScope(AsVariable.kBaseClassScope);
                        var.setBasePath(owner.getClassTypeName() + ".");
                    }
                    else
                        var.setScope(AsVariable.kInstanceScope);
                    var.setDefinition(member);
                    String type = typeOfMember(owner, r.name);
                    if (type != null && type.length() > 0)
                        var.setTypeName(type);
                    continue;
                }
            }
            // A dotted reference whose root is a member is left alone.
            if (cs != null && findMember(cs, r.name) != null)
                continue;
            // Names are tried as classes only in ActionScript 2, never when they start with '_',
            // and only while no shorter prefix is a known class.
            if (m_compiler.getActionScriptVersion() < 2 || r.name.startsWith("_") || !isClassCandidate(r))
                continue;
            String full = r.path;
            // A plain name is expanded through the imports before loading.
            if (r.node instanceof AsVariable)
            {
                String imported = m_importTable.lookupSimpleName(r.name);
                if (imported != null)
                    full = imported;
            }
            // A found class becomes the node's type and a dependency of the class being defined,
            // unless it is that class. A one-argument call of a non-intrinsic class, such as
            // Button(o), is marked as a cast to it.
            if (loadClass(full, null))
            {
                r.node.setTypeName(full);
                if (cs != null && !full.equals(cs.getClassTypeName()))
                    cs.registerDependency(full, 0);
                AsClassScope target = classScope(full);
                if (r.call != null && r.call.getName() == r.node && r.call.getParameters().getCount() == 1
                    && target != null && !target.getIntrinsicFlag())
                {
                    r.call.setCastFlag(true);
                    r.call.setTypeName(full);
                }
            }
        }
    }

    /**
     * A name is tried as a class only if no shorter part of it was found to
     * be one.
     */
    private boolean isClassCandidate(Ref r)
    {
        // Refs arrive in source order, so for mx.controls.Button.x the names mx, mx.controls and
        // mx.controls.Button are tried first; once mx.controls.Button loads, its cached true makes
        // mx.controls.Button.x no candidate. A prefix cached as false does not stop the longer
        // name.
        String path = r.path;
        int dot = path.indexOf('.');
        while (dot > 0)
        {
            Boolean known = (Boolean)m_classCache.get(path.substring(0, dot));
            if (known != null && known.booleanValue())
                return false;
            dot = path.indexOf('.', dot + 1);
        }
        return true;
    }

    private static boolean isStatic(AsNode member)
    {
        AsAttributes attrs = null;
        if (member instanceof AsFunction)
            attrs = ((AsFunction)member).getAttributes();
        else if (member instanceof AsLocalVar)
            attrs = ((AsLocalVar)member).getAttributes();
        // A node that is neither a function nor a variable counts as not static.
        return attrs != null && attrs.hasStatic();
    }

    private String typeOfMember(AsClassScope owner, String name)
    {
        // A variable gives its declared type, a plain function 'Function', and an accessor the
        // return type of its getter; with only a setter the result is null.
        AsNode member = owner.lookupProperty(name);
        if (member instanceof AsLocalVar)
            return member.getTypeName();
        if (member instanceof AsFunction)
        {
            AsFunction f = (AsFunction)member;
            AsAttributes attrs = f.getAttributes();
            if (attrs != null && (attrs.hasGet() || attrs.hasSet()))
            {
                List list = owner.lookupPropertyList(name);
                for (int i = 0; i < list.size(); i++)
                {
                    AsFunction g = (AsFunction)list.get(i);
                    if (g.getAttributes().hasGet())
                        return g.getReturnTypeName();
                }
                return null;
            }
            return "Function";
        }
        return null;
    }

    /**
     * The class scope (this class or a base class) that declares a member;
     * a constructor is not a member, its name stands for the class.
     */
    private AsClassScope findMember(AsClassScope cs, String name)
    {
        Set seen = new HashSet();
        // Bases are followed until a declaring class, a class with no base name, or a base with no
        // loaded scope; seen stops a cycle of bases.
        while (cs != null && seen.add(cs.getClassTypeName()))
        {
            AsNode member = cs.lookupProperty(name);
            // A constructor under this name does not count, so the search goes on into the base
            // classes.
            if (member != null && !(member instanceof AsFunction && ((AsFunction)member).isConstructor()))
                return cs;
            String base = cs.getBaseClassTypeName();
            if (base.length() == 0)
                return null;
            cs = classScope(base);
        }
        return null;
    }

    private AsClassScope classScope(String name)
    {
        int id = m_symbolTable.getTypeTable().lookupType(name);
        // Null when the name was never registered as a type or has no class scope.
        return (id == AsType.kNoType) ? null : m_symbolTable.getClassScopeMap().lookupClassScope(id);
    }

    /**
     * Loads a class through the package manager; true when it exists.
     */
    private boolean loadClass(String name, Token t)
    {
        // Results, failures included, are cached for the compile. The class being defined counts
        // as found without loading, and with no package manager nothing is found. A found class is
        // registered in the class name table; the token's stream and line, when given, are passed
        // to the loader.
        Boolean known = (Boolean)m_classCache.get(name);
        if (known != null)
            return known.booleanValue();
        boolean found = false;
        AsPackageManager pm = m_compiler.getPackageManager();
        if (m_classScope != null && name.equals(m_classScope.getClassTypeName()))
            found = true;
        else if (pm != null)
        {
            AsStrStream stream = (t != null) ? t.stream : null;
            int error = m_compiler.loadSymbolTable(name, stream, (t != null) ? t.lineno : 0);
            found = error != AsPackageManager.kLoadErrorNotLoaded;
            if (found)
                m_classnameTable.registerFullName(name);
        }
        m_classCache.put(name, found ? Boolean.TRUE : Boolean.FALSE);
        return found;
    }

    /**
     * Resolves a type name written in the source to a full class name,
     * loading the class; reports an error when it can't be found.
     */
    private String resolveType(String name, Token t)
    {
        String full = name;
        // A simple name is expanded through the imports, then through the wildcard packages in
        // order, the first class that loads being registered as an import.
        if (name.indexOf('.') == -1)
        {
            String imported = m_importTable.lookupSimpleName(name);
            if (imported != null)
                full = imported;
            else
            {
                for (int i = 0; i < m_wildcards.size(); i++)
                {
                    String candidate = m_wildcards.get(i) + "." + name;
                    if (loadClass(candidate, t))
                    {
                        m_importTable.registerFullName(candidate);
                        full = candidate;
                        break;
                    }
                }
            }
        }
        AsPackageManager pm = m_compiler.getPackageManager();
        // While toplevel.as is parsed, names are returned without loading or dependencies.
        if (pm != null && pm.isInTopLevel())
            return full;
        // A fresh AsTypeTable is asked whether the name is a built-in type. Void, built-in types
        // and loadable classes pass; others give 1015 only when a package manager exists.
        boolean builtin = new AsTypeTable().lookupType(full) != AsType.kNoType;
        if (!full.equals("Void") && !loadClass(full, t) && !builtin && pm != null)
            m_compiler.reportError(1015, t, name);
        // Each resolved type is registered, and any other than Void or the class itself becomes a
        // dependency of the class being defined.
        m_symbolTable.getTypeTable().registerType(full);
        if (m_classScope != null && !full.equals(m_classScope.getClassTypeName()) && !full.equals("Void"))
            m_classScope.registerDependency(full, 0);
        return full;
    }

    private int typeID(String name)
    {
        // Gets the type id of a name by registering it in this compile's type table.
        return m_symbolTable.getTypeTable().registerType(name);
    }

    //------------------------------------------------------------------
    // Type checks
    //------------------------------------------------------------------

    /**
     * The type of an expression when it is known at compile time, else null.
     */
    private String staticType(AsNode node)
    {
        // Literals give their primitive type, and operators the type their typecheck set, but only
        // Number, String or Boolean. Plain names use declaredType and member references
        // memberType; 'new X' gives X, method calls their declared return type, and global
        // function calls the return type declared in toplevel.as.
        if (node instanceof AsGroup)
            return staticType(((AsGroup)node).getExpr());
        if (node instanceof AsNumber)
            return "Number";
        if (node instanceof AsString)
            return "String";
        if (node instanceof AsConstant)
        {
            int c = ((AsConstant)node).getConstant();
            return (c == AsConstant.kTrue || c == AsConstant.kFalse) ? "Boolean" : (c == AsConstant.kNewline) ? "String" : null;
        }
        if (node instanceof AsOper)
        {
            switch (node.getTypeID())
            {
            case AsType.kNumberType: return "Number";
            case AsType.kStringType: return "String";
            case AsType.kBooleanType: return "Boolean";
            }
            return null;
        }
        if (node instanceof AsFunction)
            return "Function";
        if (node instanceof AsVariable && ((AsVariable)node).getVariable() instanceof AsString)
        {
            String type = declaredType(getFunctionName(node));
            return (type != null && type.length() > 0) ? type : null;
        }
        if (node instanceof AsArrayReference)
            return memberType((AsArrayReference)node, false);
        if (node instanceof AsCallFunction)
        {
            AsCallFunction call = (AsCallFunction)node;
            if (call.getNewFlag())
                return (call.getTypeName() != null && call.getTypeName().length() > 0) ? call.getTypeName() : null;
            if (call.getName() instanceof AsArrayReference)
                return memberType((AsArrayReference)call.getName(), true);
            AsNode f = (m_globals != null && call.getName() instanceof AsVariable) ? m_globals.lookupProperty(getFunctionName(call.getName())) : null;
            if (f instanceof AsFunction && ((AsFunction)f).getReturnTypeName() != null
                && ((AsFunction)f).getReturnTypeName().length() > 0)
                return ((AsFunction)f).getReturnTypeName();
        }
        return null;
    }

    /**
     * The type of obj.m (or the return type of obj.m(...)) when the class of
     * obj is known and declares m, else null.
     */
    private String memberType(AsArrayReference ref, boolean called)
    {
        String objectType = staticType(ref.getVariable());
        // Only '.' references on an expression of known class type are looked up; a[b] gives null.
        AsClassScope cs = (objectType != null && ref.getOperator() == '.') ? classScope(objectType) : null;
        String name = getFunctionName(ref.getIndex());
        AsClassScope owner = (cs != null) ? findMember(cs, name) : null;
        if (owner == null)
            return null;
        AsNode member = owner.lookupProperty(name);
        String type;
        if (called)
        {
            // For a call, an accessor gives null and a method its return type: with o:Foo and Foo
            // declaring 'function size():Number', o.size() is Number.
            AsAttributes attrs = (member instanceof AsFunction) ? ((AsFunction)member).getAttributes() : null;
            type = (member instanceof AsFunction && (attrs == null || (!attrs.hasGet() && !attrs.hasSet())))
                ? ((AsFunction)member).getReturnTypeName() : null;
        }
        else
            type = typeOfMember(owner, name);
        return (type != null && type.length() > 0) ? type : null;
    }

    private void checkAssign(AsNode left, AsNode right, Token t)
    {
        // Only assignments to plain names are checked: with 'var n:Number', the assignment 'n =
        // "a"' gives 1016.
        if (left instanceof AsVariable && ((AsVariable)left).getVariable() instanceof AsString)
        {
            String type = declaredType(getFunctionName(left));
            if (type != null && type.length() > 0)
                checkAssignType(type, right, t);
        }
    }

    /**
     * Reports a value of a primitive type stored where another primitive
     * type is required.
     */
    private void checkAssignType(String required, AsNode value, Token t)
    {
        String found = staticType(value);
        // Nothing is reported when the value's type is unknown or equal to the required one, or
        // when type checking is turned off.
        if (found == null || found.equals(required) || m_compiler.isFlagSet(CompileFlags.kCompileNoTypeCheck))
            return;
        // Only primitive targets are checked: a String, a Boolean or a Function put where Number
        // is required gives 1016, while any value put into a class type passes.
        if (isPrimitive(required) && (isPrimitive(found) || found.equals("Function")))
            m_compiler.reportError(1016, t, found, required);
    }

    private static boolean isPrimitive(String type)
    {
        return type.equals("Number") || type.equals("String") || type.equals("Boolean");
    }
}
