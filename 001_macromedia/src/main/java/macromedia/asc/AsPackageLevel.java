/*
 * Holds a tree of dotted package names, one segment per level: insertName adds a name, removeName
 * deletes it and prunes emptied levels, lookupName finds where a name would overlap a stored one,
 * and appendChildrenObjects turns interior levels into AST statements that create each
 * intermediate object. The AsPackageName passed to the name methods is popped as the walk
 * descends, so it is consumed.
 */
package macromedia.asc;

import java.util.ArrayList;
import java.util.List;

class AsPackageLevel
{
    String      m_name;
    /**
     * Children are searched linearly by name; a name appears once per level because insertName
     * reuses an existing child.
     */
    List<AsPackageLevel>   m_children = new ArrayList<AsPackageLevel>(5);

    public AsPackageLevel(String name)
    {
        m_name = name;
    }
    
    /**
     * Builds an if statement whose condition applies kCNotOp to aref2 and whose body, marked as a
     * statement expression, assigns a no-argument call of Object to aref1.
     */
    static AsNode getNewObjectNode(AsArrayReference aref1, AsArrayReference aref2, String childName)
    {
	    AsCallFunction expr = new AsCallFunction( new AsVariable( new AsString("Object") ), new AsList(), true );
		AsOper assignExpr = new AsOper(AsOper.kAssignOp, aref1, expr );
		assignExpr.setStatement();
		assignExpr.setUsage(NodeTypes.kUsageStmtExpr);
		AsOper ifCond = new AsOper(AsOper.kCNotOp, aref2);
		AsIf ifState = new AsIf(ifCond, assignExpr, null);
		ifState.setStatement();
		return ifState;
    }
    
    String getString()
    {
        return m_name;
    }
        
    int getNumChildren()
    {
        return m_children.size();
    }
    
    AsPackageLevel getChild(int index)
    {
        if (index < m_children.size())
        {
            return m_children.get(index);
        }
        
        return null;
    }
    
    AsPackageLevel addChild(AsPackageLevel plevel)
    {
        m_children.add(plevel);
        return plevel;
    }
    
    int isChild(String name)
    {
        int numChild = m_children.size();
        
        for (int i = 0; i < numChild; i++)
        {
            AsPackageLevel pl = m_children.get(i);
            String plStr = pl.getString();
            
            if (plStr.equals(name))
                return i;
        }
        
        return -1;
    }
    
    boolean lookupName(AsPackageName pname, StringBuffer conflictName)
    {
        // Each segment is appended to conflictName, dot-separated, before it is matched; with
        // a.b.c stored, a.b returns true with a.b, a.b.c.d stops at leaf c with a.b.c, and x
        // returns false with x.
        if (conflictName.length() > 0)
        {
            conflictName.append('.');
        }
        
        conflictName.append(pname.getAt(0));
        
        int index = isChild(pname.getAt(0));
        if (index > -1)
        {
            if (getChild(index).getNumChildren() == 0)
                return true;
                
            pname.pop();
            
            if (pname.getArraySize() > 0)
                return getChild(index).lookupName(pname, conflictName);
                
            conflictName = new StringBuffer();
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Reuses existing levels and creates missing ones; inserting a prefix of a stored name adds no
     * node.
     */
    void insertName(AsPackageName pname)
    {
        if (pname.getArraySize() > 0)
        {
            int index = isChild(pname.getAt(0));
            AsPackageLevel pl = null;
			
            if (index > -1)
            {
                pl = m_children.get(index);
            }
            else
            {
                 pl = addChild(new AsPackageLevel(pname.getAt(0)));
            }
			
            pname.pop(); 
			
            pl.insertName(pname);
        }
    }
    
    boolean removeName(AsPackageName pname)
    {
        // Returns true when this level is left with no children, telling the caller to remove it
        // too; removing a.b.c from a tree holding only that name empties b, then a, then the root.
        // The child at the last segment is removed with any deeper names beneath it, and an
        // unknown segment removes nothing.
        if (pname.getArraySize() > 0)
        {
            int index = isChild(pname.getAt(0));
            AsPackageLevel pl = null;
			
            if (index > -1)
            {
                pl = m_children.get(index);
            }
            else
            {
                return false;
            }
			
            pname.pop(); 
            
            if (pname.getArraySize() == 0)
            {
                m_children.remove(index);
                return m_children.size() == 0;
            }

            boolean success = pl.removeName(pname);
            
            if (success) 
            {
                m_children.remove(index);
                return m_children.size() == 0;
            }
        }
        
        return false;
    }
    
    void appendChildrenObjects(AsNode node, AsList list)
    {
        // Emits statements in pre-order, so an outer object is created before any inner one, and
        // leaves produce nothing; for a → b → c under node, it adds the statement for node.a, then
        // the one for node.a.b.
        int size = m_children.size();
        
        for (int i = 0; i < size;i++)
        {
            AsPackageLevel child = m_children.get(i);
            
            if (child.getNumChildren() > 0) 
            {
		AsArrayReference aref1 = new AsArrayReference( node, new AsString(child.getString()), '.' );
		AsArrayReference aref2 = new AsArrayReference( node, new AsString(child.getString()), '.' );
		list.addChild( getNewObjectNode(aref1, aref2, child.getString()) );
                // aref2 also serves as the base for the grandchildren's references.
                child.appendChildrenObjects(aref2, list);
            }
        }
    }
}
