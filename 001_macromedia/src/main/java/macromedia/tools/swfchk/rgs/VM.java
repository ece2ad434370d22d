/*
 * Runs script atoms on a stack of call contexts, one per active call, each with its own operand
 * stack, current argument, source position and returned flag. Stack operations and position
 * queries act on the top context, so a call must have pushed one first. Variables live in one
 * shared dictionary, where the key @ is kept pointing at the current call's argument.
 */
package macromedia.tools.swfchk.rgs;

import java.util.Stack;

public class VM
{
    class Context
    {
        public Context(Atom arg)
        {
            this.arg = arg;
        }

        public Stack runtime = new Stack();
        public Atom arg = new NullValue();
        public String path = null;
        public int line = -1;
        public boolean returned = false;
    }

    Stack contextStack = new Stack();
    AtomContainer dict = new AtomContainer();

    public String getCurrentFile()
    {
        Context context = (Context) contextStack.peek();
        return context.path;
    }

    public void setReturned()
    {
        Context context = (Context) contextStack.peek();
        context.returned = true;
    }

    public boolean returned()
    {
        Context context = (Context) contextStack.peek();
        return context.returned;    
    }

    public int getCurrentLine()
    {
        Context context = (Context) contextStack.peek();
        return context.line;
    }

    public Stack getRuntimeStack()
    {
        Context context = (Context) contextStack.peek();
        return context.runtime;
    }

    public Atom pop()
    {
        return (Atom) getRuntimeStack().pop();
    }

    public void push(Atom atom)
    {
        getRuntimeStack().push(atom);
    }

    public Atom peek()
    {
        return (Atom) getRuntimeStack().peek();
    }

    public AtomContainer getDict()
    {
        return dict;
    }

    void execute(Atom atom)
    {
        // Atoms without a source path leave the last known position in place, so errors still
        // report a location.
        if (atom.path != null)
        {
            Context context = (Context) contextStack.peek();
            context.path = atom.path;
            context.line = atom.line;
        }

        atom.execute(this);
    }

    public Atom call(Atom f, Atom arg, boolean function) throws Kaboom
    {
        // A non-callable is reported at the caller's position when inside a call, otherwise at the
        // atom's own position.
        if (!(f instanceof Atom.Call))
        {
            Context oldContext = null;
            String path = f.path;
            int line = f.line;
            if (depth > 0)
            {
                oldContext = (Context) contextStack.peek();
                path = oldContext.path;
                line = oldContext.line;
            }
            throw new Kaboom("not a callable", path, line);
        }

        // A null arg makes the callee inherit the caller's argument, or a NullValue at top level.
        if (arg == null)
        {
            if (depth > 0)
                arg = ((Context) contextStack.peek()).arg;
            else
                arg = new NullValue();
        }

        Atom.Call func = (Atom.Call) f;
        Atom retval;

        Context context = new Context(arg);

        if (depth > 0)
        {
            context.path = ((Context) contextStack.peek()).path;
            context.line = ((Context) contextStack.peek()).line;
        }

        depth++;
        contextStack.push(context);
        // Rebinds @ for the callee; it is restored to the caller's argument after the call.
        getDict().put("@", context.arg);

        retval = func.call(this, arg);

        // Read before popping, since the context is discarded right after.
        boolean returned = context.returned;

        depth--;

        contextStack.pop();

        if (depth > 0)
        {
            context = (Context) contextStack.peek();
            getDict().put("@", context.arg);
            // A returned flag from a non-function call passes to the caller, so a return inside
            // such a block also ends the enclosing call.
            if (!function && returned)
                context.returned = true;
        }

        return retval;
    }

    /**
     * Static, so shared by every VM instance; it counts nested calls and decides whether a caller
     * context exists.
     */
    static int depth = 0;
}
