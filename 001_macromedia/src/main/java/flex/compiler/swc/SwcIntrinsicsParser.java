/*
 * Recursive-descent parser over the tokens of the base IntrinsicsParser that reads one class or
 * interface declaration into the given SwcType. It reads any leading metadata blocks, an optional
 * dynamic word and the header, then reports them through handleClass. It then loops over members
 * up to the closing brace, passing each var and each getter or setter to addProperty and skipping
 * plain functions. The word and name helpers move past a token only when it matches, so a failed
 * optional keyword leaves the position unchanged.
 */
package flex.compiler.swc;

import flex.compiler.parser.Token;
import flex.compiler.reflect.SymbolTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the intrinsic declaration of a class kept in a SWC (its .asi text,
 * as SwcExporter writes it) into its SwcType: the class with its super type,
 * interfaces and metadata, then each variable and getter or setter with the
 * metadata before it.
 */
class SwcIntrinsicsParser extends IntrinsicsParser
{
    private SymbolTable locals;
    private SwcType type;

    SwcIntrinsicsParser(String intrinsics, SymbolTable locals, SwcType type)
    {
        super(intrinsics);
        this.locals = locals;
        this.type = type;
    }

    public void parse()
    {
        next();
        List metadata = metadata();
        boolean dynamic = word("dynamic");
        // After 'intrinsic' the word 'class' is optional, so 'intrinsic Foo' parses too; after
        // 'interface' a following 'class' is consumed as well.
        if (!word("intrinsic") && !word("interface"))
            fail("'intrinsic class' expected");
        word("class");
        String name = name();
        String superName = null;
        List interfaces = new ArrayList();
        if (word("extends"))
            superName = name();
        if (word("implements"))
        {
            do
            {
                interfaces.add(name());
            }
            while (accept(','));
        }
        type.handleClass(locals, name, superName, interfaces, dynamic, metadata);

        expect('{');
        while (!accept('}'))
        {
            List attrs = metadata();
            // Modifiers are read only in the order private, public, static; 'public' is consumed
            // but only a missing 'private' makes a member public.
            boolean isPublic = !word("private");
            word("public");
            boolean isStatic = word("static");
            if (word("var"))
            {
                String var = name();
                String typeName = accept(':') ? name() : null;
                type.addProperty(var, isStatic, isPublic, typeName, attrs, false, false, false);
            }
            else if (word("function"))
            {
                boolean isSetter = word("set");
                boolean isGetter = !isSetter && word("get");
                String function = name();
                expect('(');
                // Parameters are skipped token by token without being read, so the EOF check is
                // what stops a missing ')' from looping forever.
                while (!accept(')'))
                {
                    if (current().kind == EOF)
                        fail("')' expected");
                    next();
                }
                String returnType = accept(':') ? name() : null;
                if (isSetter || isGetter)
                    type.addProperty(function, isStatic, isPublic, returnType, attrs, false, isSetter, isGetter);
            }
            else
            {
                fail("'var' or 'function' expected");
            }
            expect(';');
        }
    }

    private List metadata()
    {
        List list = new ArrayList();
        while (accept('['))
        {
            list.add(attribute());
            expect(']');
        }
        return list;
    }

    private boolean word(String word)
    {
        Token t = current();
        if (t.kind == WORD && t.text.equals(word))
        {
            next();
            return true;
        }
        return false;
    }

    private String name()
    {
        Token t = current();
        if (t.kind != WORD)
            fail("Name expected");
        next();
        return t.text;
    }
}
