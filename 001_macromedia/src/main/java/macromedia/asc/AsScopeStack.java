/*
 * Keeps a stack of AsScope objects. Null scopes are ignored on push. On an empty stack, back
 * returns null and pop leaves the stack unchanged.
 */
package macromedia.asc;

import java.util.Stack;

//
// Class - scope stack
// 


final class AsScopeStack
{
    private final Stack m_vector;

    AsScopeStack() 
    {
        m_vector = new Stack();
    }

    void push(AsScope pScope)
    {
        if( pScope != null )
        {
            m_vector.push(pScope);
        }
    }

    AsScope back()
    {
        if( !empty() )
            return (AsScope) m_vector.peek();
        else
            return null;
    }

    boolean empty()
    {
        return m_vector.isEmpty();
    }

    AsScope get(int idx)
    {
        return (AsScope) m_vector.get(idx);
    }

    int getLength()
    {
        return m_vector.size();
    }

    void pop()
    {
        AsScope pScope = back();

        if( pScope != null )
        {
            m_vector.pop();
        }
    }
    
    /**
     * The copy holds the same AsScope objects, so changes to a scope show through both stacks.
     * Only the push and pop order is independent.
     */
    AsScopeStack cloneScopeStack()
    {
       AsScopeStack   s   = new AsScopeStack();
       s.m_vector.addAll(this.m_vector);
       return s;
    }
   
};
