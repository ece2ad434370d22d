/*
 * Node for a switch statement that is built one statement at a time. Case nodes go into a case
 * list, statements after a case attach to the latest case, and statements before any case are kept
 * separately. Reading uses cursor pairs: reset, then call next until it returns null. getChildren
 * resets both cursors itself, so it disturbs any iteration in progress.
 */
package macromedia.asc;

import java.util.ArrayList;
import java.util.List;

public final class AsSwitch extends AsNode
{
    public AsSwitch(AsNode switchVal)
    {
        m_caseIdx = 0;
        m_preCaseIdx = 0;
        m_defaultCase = null;
        m_defCaseCount = 0;
        m_switchVal = switchVal;
    }

    public AsNode getSwitchVal()
    {
        return m_switchVal;
    }

    public void resetCases()
    {
        m_caseIdx = 0;
    }

    /**
     * Returns null once the cursor passes the last case; call resetCases to start over.
     */
    public AsCase getNextCase()
    {
        AsCase retVal = null;

        if( m_caseIdx < m_caseList.size() )
        {
            retVal = (AsCase) m_caseList.get(m_caseIdx++);
        }

        return retVal;
    }

    public AsCase getDefaultCase()
    {
        return m_defaultCase;
    }

    public void resetPreCaseStatements()
    {
        m_preCaseIdx = 0;
    }

    AsNode getNextPreCaseStatement()
    {
        AsNode retVal = null;

        if( m_preCaseIdx < m_preCaseStatements.size() )
        {
            retVal = (AsNode) m_preCaseStatements.get(m_preCaseIdx++);
        }

        return retVal;
    }

    /**
     * Order of calls matters: a non-case statement is attached to whichever case was added last. A
     * default case is both stored in the list and remembered, and a later default replaces the
     * remembered one.
     */
    void addStatement(AsNode pStmt)
    {
        if (pStmt.getType() == kCase)
        {
            AsCase pCase = (AsCase) pStmt;

            if( pCase.isDefaultCase() )
                m_defaultCase = pCase;

            m_caseList.add(pCase);
        }
        else if( m_caseList.size() != 0 )
        {
            AsCase pCase = (AsCase) m_caseList.get( m_caseList.size() - 1 );
            pCase.addStatement(pStmt);
        }
        else
        {
            m_preCaseStatements.add(pStmt);
        }
    }

    public int getType()        { return kSwitch; }
    int getCaseCount()          { return m_caseList.size(); }

    public boolean casesExist() { return m_caseList.size() != 0; }
    /**
     * Increments before returning, so the first call returns 1.
     */
    public int addDefCaseCount()    { return ++m_defCaseCount; }

    /**
     * Lists the switch value if present, then pre-case statements, then cases.
     */
    List getChildren()
    {
        List children = new ArrayList();

        if( m_switchVal != null )
            children.add(m_switchVal);

        resetPreCaseStatements();
        AsNode pStmt = getNextPreCaseStatement();

        while( pStmt != null )
        {
            children.add(pStmt);    
            pStmt = getNextPreCaseStatement();
        }
        
        resetCases();
        AsCase pCase = getNextCase();
        
        while( pCase != null )
        {
            children.add(pCase);
            pCase = getNextCase();
        }
        
        return children;
    }

    /*      performed to support visitors    */
    public int getNumChild()
    {
        return 1 + m_caseList.size() + m_preCaseStatements.size();
    }
    
    /**
     * Index 0 is the switch value, then the cases, then the pre-case statements. For example, with
     * 2 cases and 1 pre-case statement, index 3 is that statement. This differs from the order
     * used by getChildren.
     */
    public AsNode getChild(int idx)
    {
        if ( idx == 0 ) return m_switchVal; idx--;
        if ( idx >= 0 && idx < m_caseList.size() ) return (AsNode) m_caseList.get(idx); idx -= m_caseList.size();
        if ( idx >= 0 && idx < m_preCaseStatements.size() ) return (AsNode) m_preCaseStatements.get(idx);
        return null;
    }
    
    public void setChild(int idx, AsNode val)
    {
        if ( idx == 0 ) { if ( m_switchVal != val ) { m_switchVal = val; }; return; } idx--;
        // In a case slot, a value that is not an AsCase is stored as null. Indexes past the end
        // are ignored.
        if ( idx >= 0 && idx < m_caseList.size() ) { if ( m_caseList.get(idx) != val ) m_caseList.set(idx, (val instanceof AsCase) ? (AsCase) val : null ); return; } idx -= m_caseList.size();
        if ( idx >= 0 && idx < m_preCaseStatements.size() ) { if ( m_preCaseStatements.get(idx) != val ) m_preCaseStatements.set(idx, val ); return; }
    }
    
    private AsNode    m_switchVal;
    private final ArrayList /*<ASDomNode>*/ m_caseList = new ArrayList();
    private final ArrayList /*<ASDomNode>*/ m_preCaseStatements = new ArrayList();
    private int         m_caseIdx;
    private int         m_preCaseIdx;
    private AsCase    m_defaultCase;
    private int         m_defCaseCount;
}
