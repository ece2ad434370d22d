/*
 * Turns an ActionScript syntax tree back into source text written to a PrintWriter. statement and
 * list handle statement-level nodes: each one starts on a fresh indented line and ends with a
 * newline. node dispatches on the node's type code to a private printer for each expression kind,
 * and those printers recurse back into node, operand or list for their children. One mutable
 * indent counter is shared by all calls: block printers raise it before printing a body through
 * list and lower it before the closing brace, so it must return to its starting value after each
 * block. Node or operator types with no case raise UnsupportedOperationException.
 */
package flex.tools;

import java.io.PrintWriter;

import macromedia.asc.AsArrayReference;
import macromedia.asc.AsCallFunction;
import macromedia.asc.AsClass;
import macromedia.asc.AsConstant;
import macromedia.asc.AsDelete;
import macromedia.asc.AsDoWhile;
import macromedia.asc.AsForIn;
import macromedia.asc.Functions;
import macromedia.asc.AsFunction;
import macromedia.asc.AsGoto;
import macromedia.asc.AsIf;
import macromedia.asc.AsList;
import macromedia.asc.AsLocalVar;
import macromedia.asc.AsNode;
import macromedia.asc.AsNumber;
import macromedia.asc.AsOper;
import macromedia.asc.AsParse;
import macromedia.asc.AsProperties;
import macromedia.asc.AsProperty;
import macromedia.asc.AsReturn;
import macromedia.asc.AsSetProperty;
import macromedia.asc.AsSetVariable;
import macromedia.asc.AsStartDrag;
import macromedia.asc.AsString;
import macromedia.asc.AsStringLength;
import macromedia.asc.AsSubstring;
import macromedia.asc.AsTrace;
import macromedia.asc.AsVariable;
import macromedia.asc.AsWhile;
import macromedia.asc.AsWith;
import macromedia.asc.NodeTypes;
import macromedia.util.Assert;

public class PrettyPrinter
{
    /**
     * Starts at indent level zero, so top-level statements are printed flush left.
     */
    public PrettyPrinter(PrintWriter out)
    {
        this(out, 0);
    }

    /**
     * indent is the number of two-space steps put before each statement line; it must not be
     * negative, which indent() checks with an assertion.
     */
    public PrettyPrinter(PrintWriter out, int indent)
    {
        this.out = out;
        this.indent = indent;
    }

    /**
     * Prints each child as an expression, one after another, with no separator, newline or
     * indentation between them.
     */
    public void listExpr(AsNode list)
    {
        for (int i = 0; i < list.getNumChild(); i++)
        {
            node(list.getChild(i));
        }
    }

    /**
     * Prints each child as a statement; each statement writes its own indentation and line end, so
     * the children come out one per line at the current indent.
     */
    public void list(AsNode list)
    {
        for (int i = 0; i < list.getNumChild(); i++)
        {
            statement(list.getChild(i));
        }
    }

    /**
     * Wraps the children of a group node in parentheses and writes them back to back with no
     * separator.
     */
    private void group(AsNode group)
    {
        out.print("(");

        for (int i = 0; i < group.getNumChild(); i++)
        {
            node(group.getChild(i));
        }

        out.print(")");
    }

    /**
     * Central dispatch for expressions: the type code picks the printer and the node is cast to
     * the matching class, so a node whose type code disagrees with its class fails with
     * ClassCastException.
     */
    public void node(AsNode node)
    {
        switch(node.getType())
        {
            case NodeTypes.kOper:
                oper((AsOper) node);
                break;
            case NodeTypes.kNumber:
                number((AsNumber) node);
                break;
            case NodeTypes.kGroup:
                group(node);
                break;
            case NodeTypes.kString:
                string((AsString) node);
                break;
            case NodeTypes.kProperty:
                getProperty((AsProperty) node);
                break;
            case NodeTypes.kVariable:
                variable((AsVariable) node);
                break;
            case NodeTypes.kArrayReference:
                arrayReference((AsArrayReference) node);
                break;
            case NodeTypes.kSubstring:
                substring((AsSubstring) node);
                break;
            case NodeTypes.kStringLength:
                stringLength((AsStringLength) node);
                break;
            case NodeTypes.kSetVariable:
                setVariable((AsSetVariable) node);
                break;
            case NodeTypes.kSetProperty:
                setProperty((AsSetProperty) node);
                break;
            case NodeTypes.kDelete:
                delete((AsDelete) node);
                break;
            case NodeTypes.kFunction:
                function((AsFunction) node);
                break;
            case NodeTypes.kLocalVar:
                localVar((AsLocalVar) node);
                break;
            case NodeTypes.kCallFunction:
                callFunction((AsCallFunction) node);
                break;
            case NodeTypes.kConstant:
                constant((AsConstant) node);
                break;
            // An action node prints only the name found in Disassembler.actionNames at the
            // action's code.
            case Decompiler.ActionNode.kActionNode:
                out.print(Disassembler.actionNames[((Decompiler.ActionNode) node).action.code]);
                break;
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Prints target.name, where the numeric property id is turned into its name by propertyName.
     */
    private void getProperty(AsProperty property)
    {
        node(property.getTarget());
        out.print('.');

        out.print(propertyName(property.getProperty()));
    }

    /**
     * Printed as the call substring(string, index, count), with the three child expressions in
     * that order.
     */
    private void substring(AsSubstring substr)
    {
        out.print("substring(");
        node(substr.getString());
        out.print(", ");
        node(substr.getIndex());
        out.print(", ");
        node(substr.getCount());
        out.print(")");
    }

    private void stringLength(AsStringLength asStringLength)
    {
        out.print("length(");
        node(asStringLength.getExpr());
        out.print(")");
    }

    /**
     * Each of the three parts goes through operand, so a nested operator is parenthesized, as in a
     * ? (b + 1) : c.
     */
    private void conditional(AsOper cond)
    {
        operand(cond.getExpr1());
        out.print(" ? ");
        operand(cond.getExpr2());
        out.print(" : ");
        operand(cond.getExpr3());
    }

    /**
     * The target goes through printString, so a string target is written as bare text, giving
     * delete foo rather than delete "foo".
     */
    private void delete(AsDelete delete)
    {
        out.print("delete ");
        printString(delete.getTarget());
    }

    private void variable(AsVariable v)
    {
        switch(v.getKeyword())
        {
            // eval keyword
            case Functions.kEVAL:
                out.print("eval(");
                node(v.getVariable());
                out.print(")");
                break;
            // A name that passes isIdentifier is written bare; anything else, such as a computed
            // expression, is written in brackets as [expr].
            default:
                if (isIdentifier(v.getVariable()))
                {
                    printString(v.getVariable());
                }
                else
                {
                    out.print('[');
                    node(v.getVariable());
                    out.print(']');
                }
                break;
        }
    }

    private void constant(AsConstant node)
    {
        out.print(node.getString());
    }

    /**
     * An empty string target means the property is set on the current object, so only name = value
     * is printed; any other target gives target.name = value.
     */
    private void setProperty(AsSetProperty setProperty)
    {
        AsNode target = setProperty.getTarget();
        AsNode value = setProperty.getValue();
        String property = propertyName(setProperty.getProperty());

        if ((target instanceof AsString) && (((AsString)target).getString().length() == 0))
        {
            out.print(property);
            out.print(" = ");
            node(value);
        }
        else
        {
            node(target);
            out.print('.');
            out.print(property);
            out.print(" = ");
            node(value);
        }
    }

    /**
     * Looks up the printable name for a numeric property id in the shared AsProperties instance.
     */
    private String propertyName(int property)
    {
        return AsProperties.getInstance().getPropertyVariable(property);
    }

    /**
     * A '.' operator gives variable.index, with the index printed bare through printString. Any
     * other operator gives variable[index], with the index printed as an expression, so a string
     * index keeps its quotes, as in a["b"].
     */
    private void arrayReference(AsArrayReference arr)
    {
        node(arr.getVariable());
        
        if (arr.getOperator() == '.')
        {
            out.print('.');
            printString(arr.getIndex());
        }
        else
        {
            out.print('[');
            node(arr.getIndex());
            out.print(']');
        }
    }

    /**
     * Writes a string node's raw text without quotes or escapes, which suits names and
     * identifiers; any other node falls back to normal expression printing.
     */
    void printString(AsNode n)
    {
        if (n instanceof AsString)
        {
            out.print(((AsString) n).getString());
        }
        else
        {
            node(n);
        }
    }

    /**
     * Parameter names print bare through printString, separated by a comma and a space. An empty
     * body closes on the same line, as in function f(a) {}. Otherwise the body is printed one
     * level deeper and the closing brace goes on its own line at the outer indent, with no newline
     * after it, so the caller decides how the line ends.
     */
    private void function(AsFunction function)
    {
        out.print("function ");
        printString(function.getName());
        out.print('(');

        AsNode params = function.getParameters();

        for (int i = 0; i < params.getNumChild(); i++)
        {
            if (i > 0)
                out.print(", ");

            printString(params.getChild(i));
        }

        AsList body = function.getBody();

        if (body.getNumChild() == 0)
        {
            out.print(") {}");
        }
        else
        {
            out.println(") {");
            indent++;
            list(body);
            indent--;
            indent();
            out.print('}');
        }
    }

    /**
     * Quotes the value and escapes double quotes, backslashes and the named control characters, so
     * a value holding a"b prints as "a\"b".
     */
    private void string(AsString node)
    {
        String s = node.getString();
        // Sized for the text plus both quotes; escapes only make the buffer grow past that.
        StringBuffer result = new StringBuffer(s.length() + 2);

        result.append('"');

        for (int i = 0; i < s.length(); i++)
        {
            switch (s.charAt(i))
            {
                case '\"':
                    result.append("\\\"");
                    break;
                case '\\':
                    result.append("\\\\");
                    break;
                case '\b':
                    result.append("\\b");
                    break;
                case '\f':
                    result.append("\\f");
                    break;
                case '\n':
                    result.append("\\n");
                    break;
                case '\r':
                    result.append("\\r");
                    break;
                case '\t':
                    result.append("\\t");
                    break;
                default:
                    if (s.charAt(i) < 0x20)
                    {
                        result.append("\\x").append((int) s.charAt(i)).append("X");
                    }
                    else
                    {
                        result.append(s.charAt(i));
                    }
            }
        }

        result.append('"');

        out.print(result);
    }

    /**
     * A set new flag prefixes new. A string name prints bare. A name that is an array reference
     * with an undefined constant index prints only its variable part, so x[undefined](1) comes out
     * as x(1). Any other name prints as an expression. Arguments print as expressions joined by a
     * comma and a space.
     */
    private void callFunction(AsCallFunction callFunction)
    {
        if (callFunction.getNewFlag())
        {
            out.print("new ");
        }

        AsNode name = callFunction.getName();

        if (name instanceof AsString)
        {
            printString(callFunction.getName());
        }
        else if (name instanceof AsArrayReference &&
                 ((AsArrayReference) name).getIndex() instanceof AsConstant &&
                 ((AsConstant) ((AsArrayReference) name).getIndex()).getConstant() == AsConstant.kUndefined)
        {
            node(((AsArrayReference) name).getVariable());
        }
        else
        {
            node(callFunction.getName());
        }

        out.print('(');
        
        for (int i = 0; i < callFunction.getParameters().getNumChild(); i++)
        {
            if (i > 0)
            {
                out.print(", ");
            }
            
            node(callFunction.getParameters().getChild(i));
        }

        out.print(')');
    }

    /**
     * Whole values print without a decimal part: 3.0 prints 3, while 2.5 prints 2.5. Values
     * outside the int range fail the comparison because the cast saturates, so 1e10 prints as
     * 1.0E10.
     */
    private void number(AsNumber node)
    {
        double number = node.getNumber();

        if (number == (int) number)
            out.print((int) number);
        else
            out.print(number);
    }

    /**
     * Chooses infix, prefix or postfix layout by operator, taking the operator text from
     * AsParse.getOperatorStr; the remaining cases are built-in functions printed as calls.
     */
    private void oper(AsOper oper)
    {
        switch (oper.getOperator())
        {
            // binary operators
            case AsOper.kAddOp:
            case AsOper.kArithmeticAddOp:
            case AsOper.kSubtractOp:
            case AsOper.kMultiplyOp:
            case AsOper.kDivideOp:
            case AsOper.kModuloOp:
            case AsOper.kEqualsOp:
            case AsOper.kCEqualsOp:
            case AsOper.kNotEqualsOp:
            case AsOper.kCNotEqualsOp:
            case AsOper.kLessOp:
            case AsOper.kGreaterOp:
            case AsOper.kLessEqualsOp:
            case AsOper.kGreaterEqualsOp:
            case AsOper.kAndOp:
            case AsOper.kCAndOp:
            case AsOper.kOrOp:
            case AsOper.kCOrOp:
            case AsOper.kStringEqualsOp:
            case AsOper.kStringAddOp:
            case AsOper.kStringNotEqualsOp:
            case AsOper.kStringLessOp:
            case AsOper.kStringGreaterOp:
            case AsOper.kStringLessEqualsOp:
            case AsOper.kStringGreaterEqualsOp:
            case AsOper.kAssignOp:
            case AsOper.kAssignAddOp:
            case AsOper.kAssignSubtractOp:
            case AsOper.kAssignMultiplyOp:
            case AsOper.kAssignDivideOp:
            case AsOper.kAssignModuloOp:
            case AsOper.kAssignBitAndOp:
            case AsOper.kAssignBitOrOp:
            case AsOper.kAssignBitXorOp:
            case AsOper.kCommaOp:
            case AsOper.kBitAndOp:
            case AsOper.kBitOrOp:
            case AsOper.kBitXorOp:
            case AsOper.kBitComplementOp:
            case AsOper.kVoidOp:
            case AsOper.kBitLShiftOp:
            case AsOper.kBitRShiftOp:
            case AsOper.kBitURShiftOp:
            case AsOper.kAssignBitLShiftOp:
            case AsOper.kAssignBitRShiftOp:
            case AsOper.kAssignBitURShiftOp:
            case AsOper.kStrictEqualsOp:
            case AsOper.kStrictNotEqualsOp:
            case AsOper.kInstanceOfOp:
                // Infix form puts one space on each side of the operator; both sides go through
                // operand, so a * b used as the left side of + prints as (a * b) + c.
                operand(oper.getExpr1());
                out.print(' ');
                out.print(AsParse.getOperatorStr(oper.getOperator()));
                out.print(' ');
                operand(oper.getExpr2());
                break;
            // prefix operators
            case AsOper.kNegateOp:
            case AsOper.kNotOp:
            case AsOper.kCNotOp:
            case AsOper.kUnaryPlusOp:
            case AsOper.kPreIncrementOp:
            case AsOper.kPreDecrementOp:
                // Prefix operators sit directly against their operand with no space, so an
                // operator operand gets its parentheses right after the operator text.
                out.print(AsParse.getOperatorStr(oper.getOperator()));
                operand(oper.getExpr1());
                break;
            // postfix operators
            case AsOper.kPostIncrementOp:
            case AsOper.kPostDecrementOp:
                operand(oper.getExpr1());
                out.print(AsParse.getOperatorStr(oper.getOperator()));
                break;
            case AsOper.kConditionalOp:
                conditional(oper);
                break;
            case AsOper.kGetTimerOp:
                out.print("getTimer()");
                break;
            // A cast prints as TypeName(expr), using the type name carried on the operator node.
            case AsOper.kCastOp:
                out.print(oper.getTypeName());
                out.print('(');
                node(oper.getExpr1());
                out.print(')');
                break;
            case AsOper.kIntOp:
                out.print("int(");
                node(oper.getExpr1());
                out.print(")");
                break;
            case AsOper.kToNumberOp:
                out.print("Number(");
                node(oper.getExpr1());
                out.print(")");
                break;
            case AsOper.kToStringOp:
                out.print("String(");
                node(oper.getExpr1());
                out.print(")");
                break;
            case AsOper.kGetVersionOp:
                out.print("getVersion()");
                break;
            case AsOper.kRandomOp:
                out.print("random(");
                // random takes an optional argument; when it is missing the output is random().
                if (oper.getExpr1() != null)
                {
                    node(oper.getExpr1());
                }
                out.print(')');
                break;
            case AsOper.kTypeOfOp:
                out.print("typeof ");
                operand(oper.getExpr1());
                break;
            case AsOper.kTargetPathOp:
                out.print("targetPath(");
                node(oper.getExpr1());
                out.print(')');
                break;
            case AsOper.kInitArrayOp:
                initArray(oper);
                break;
            case AsOper.kInitObjectOp:
                initObject(oper);
                break;
            default:
                throw new UnsupportedOperationException();
        }
    }

    // Operators and assignments are parenthesized when used as operands.
    private void operand(AsNode node)
    {
        // No precedence is compared: a + b as an operand of * and a * b as an operand of + both
        // gain parentheses.
        if (node.getType() == NodeTypes.kOper ||
            node.getType() == NodeTypes.kSetVariable)
        {
            out.print('(');
            node(node);
            out.print(')');
        }
        else
        {
            node(node);
        }
    }

    /**
     * Object literals span several lines: { stays on the current line, then one name: value entry
     * per line one level deeper, a comma after all but the last entry, and } back at the outer
     * level. The child list must hold local-variable nodes, whose name and value give each entry;
     * any other node type fails the cast.
     */
    private void initObject(AsOper oper)
    {
        out.println('{');
        indent++;

        AsList args = (AsList) oper.getExpr1();

        for (int i = 0; i < args.getNumChild(); i++)
        {
            AsLocalVar var = (AsLocalVar) args.getChild(i);
            indent();
            printString(var.getName());
            out.print(": ");
            node(var.getValue());
            if (i < args.getNumChild() - 1)
            {
                out.print(", ");
            }
            out.println("");
        }

        indent--;
        indent();
        out.print('}');
    }

    /**
     * Array elements print on one line joined by a comma and a space; indent is raised only so
     * that an object literal inside an element lays out its lines one level deeper.
     */
    private void initArray(AsOper oper)
    {
        out.print('[');
        indent++;

        AsList args = (AsList) oper.getExpr1();

        for (int i = 0; i < args.getNumChild(); i++)
        {
            if (i > 0)
                out.print(", ");

            node(args.getChild(i));
        }

        indent--;
        out.print(']');
    }

    /**
     * Writes the indentation first, then the statement. Simple expressions end with a semicolon
     * and a newline, while block statements print their own closing lines. A function statement
     * ends with only a newline because its closing brace already ends it.
     */
    public void statement(AsNode node)
    {
        // A nested list is printed as its statements.
        if (node.getType() == NodeTypes.kList)
        {
            list(node);
            return;
        }

        indent();

        switch (node.getType())
        {
            case NodeTypes.kSetVariable:
            case NodeTypes.kLocalVar:
            case NodeTypes.kCallFunction:
            case NodeTypes.kSetProperty:
            case NodeTypes.kDelete:
            case NodeTypes.kNumber:
            case NodeTypes.kString:
            case NodeTypes.kOper:
            case NodeTypes.kArrayReference:
            case NodeTypes.kProperty:
            case NodeTypes.kVariable:
            case NodeTypes.kConstant:
            case Decompiler.ActionNode.kActionNode:
                node(node);
                out.println(";");
                break;
            case NodeTypes.kFunction:
                node(node);
                out.println();
                break;
            case NodeTypes.kWith:
                with((AsWith) node);
                break;
            case NodeTypes.kIf:
                ifnode((AsIf) node);
                break;
            case NodeTypes.kWhile:
                whilenode((AsWhile) node);
                break;
            case NodeTypes.kDoWhile:
                doWhile((AsDoWhile) node);
                break;
            case NodeTypes.kForIn:
                forin((AsForIn) node);
                break;
            case NodeTypes.kClass:
                classDecl((AsClass) node);
                break;
            case NodeTypes.kReturn:
                // The return statement always prints a space and its expression, so getExpr must
                // give a node here.
                AsReturn asReturn = (AsReturn) node;
                out.print("return ");
                node(asReturn.getExpr());
                out.println(";");
                break;
            case NodeTypes.kGoto:
                gotoFrame((AsGoto) node);
                break;
            case NodeTypes.kStop:
                out.println("stop();");
                break;
            case NodeTypes.kTrace:
                out.print("trace(");
                node(((AsTrace) node).getExpr());
                out.println(");");
                break;
            case NodeTypes.kStartDrag:
                startDrag((AsStartDrag) node);
                break;
            case NodeTypes.kCloneSprite:
                out.println("cloneSprite()");
                break;
            case NodeTypes.kRemoveSprite:
                out.println("removeSprite()");
                break;
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Prints class Name extends Base { with the body one level deeper; the extends clause is
     * always written, so getExtends must give a node.
     */
    private void classDecl(AsClass asClass)
    {
        AsNode name = asClass.getName();

        out.print("class ");
        node(name);
        out.print(" extends ");
        node(asClass.getExtends());
        out.println(" {");
        indent++;
        list(asClass.getBody());
        indent--;
        indent();
        out.println("}");
    }

    /**
     * The frame expression goes inside gotoFrame(...) and the statement ends with ); and a
     * newline.
     */
    private void gotoFrame(AsGoto asGoto)
    {
        out.print("gotoFrame(");
        node(asGoto.getFrame());
        out.println(");");
    }

    private void forin(AsForIn asForIn)
    {
        out.print("for (");
        node(asForIn.getVariable());
        out.print(" in ");
        node(asForIn.getIterator());
        out.println(") {");
        indent++;
        list(asForIn.getBody());
        indent--;
        indent();
        out.println("}");
    }

    /**
     * The closing brace and the condition share one line, as in } while (cond);.
     */
    private void doWhile(AsDoWhile dowhile)
    {
        out.println("do {");
        indent++;
        list(dowhile.getBody());
        indent--;
        indent();
        out.print("} while (");
        node(dowhile.getCondition());
        out.println(");");
    }

    private void whilenode(AsWhile node)
    {
        out.print("while (");
        node(node.getCondition());
        out.println(") {");
        indent++;
        list(node.getBody());
        indent--;
        indent();
        out.println("}");
    }

    /**
     * The else branch is printed only when an else body exists. The level is lowered for the }
     * else { line and raised again, so both bodies sit one level deeper than the if, and the final
     * decrement balances the first increment.
     */
    private void ifnode(AsIf node)
    {
        out.print("if (");
        node(node.getCondition());
        out.println(") {");
        indent++;
        list(node.getBody());
        if (node.getElseBody() != null)
        {
            indent--;
            indent();
            out.println("} else {");
            indent++;
            list(node.getElseBody());
        }
        indent--;
        indent();
        out.println("}");
    }

    private void with(AsWith with)
    {
        out.print("with (");
        node(with.getTarget());
        out.println(") {");
        indent++;
        list(with.getBody());
        indent--;
        indent();
        out.println("}");
    }

    /**
     * An assignment prints as left = right, with both sides as plain expressions; parentheses for
     * an assignment used inside an operator come from operand.
     */
    private void setVariable(AsSetVariable setVariable)
    {
        node(setVariable.getLeftValue());
        out.print(" = ");
        node(setVariable.getRightValue());
    }

    /**
     * Prints var name and adds = value only when a value is present, so a bare declaration gives
     * var x.
     */
    private void localVar(AsLocalVar localVar)
    {
        out.print("var ");
        printString(localVar.getName());
        
        if (localVar.getValue() != null)
        {
            out.print(" = ");
            node(localVar.getValue());
        }
    }

    /**
     * The lock-center flag is printed as its value straight after the comma. The four bounds
     * follow only when the drag is constrained, in left, top, right, bottom order.
     */
    private void startDrag(AsStartDrag startDrag)
    {
        out.print("startDrag(");
        node(startDrag.getTarget());
        out.print(',');
        out.print(startDrag.getLockCenter());
        if (startDrag.getConstrain())
        {
            out.print(", ");
            node(startDrag.getLeft());
            out.print(", ");
            node(startDrag.getTop());
            out.print(", ");
            node(startDrag.getRight());
            out.print(", ");
            node(startDrag.getBottom());
        }
        out.println(");");
    }

    /**
     * Writes two spaces per level, so level 3 gives six spaces; a negative level means the
     * increments and decrements around some block did not balance, and it trips the assertion.
     */
    private void indent()
    {
        if (indent < 0)
        {
            Assert.testAssertion(false, "indent is " + indent);
        }

        for (int i = 0; i < indent; i++)
        {
            out.print("  ");
        }
    }

    private boolean isIdentifier(AsNode n)
    {
        if (n instanceof AsString && ((AsString)n).shouldForceIdentifier())
        {
            return true;
        }
        else
        {
            return Decompiler.isIdentifier(n);
        }
    }

    /**
     * Destination for all output; every printer writes straight to it.
     */
    private PrintWriter out;
    /**
     * Current nesting depth, shared and changed by all block printers.
     */
    private int indent;
}
