/*
 * Tracks per-function state: which register numbers hold which variable names, which names are
 * defined as locals, and positions recorded as return fix-ups. Registers are stored both by number
 * in arrays and by name in a TreeMap, and setRegister keeps the two in step. With registers
 * enabled, numbers 1 to 254 may be assigned; otherwise only 1 to 3. Names are compared with a
 * VariableComparator whose flag is set for language version 7 and above.
 */
package macromedia.asc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class AsStackFrame
{
    static final int kMinRegister = 1;    
    static final int kMaxBasicRegister = 3;
    static final int kBasicRegisterCount = kMaxBasicRegister + 1;
    static final int kMaxAllocRegister = 254;
    static final int kAllocRegisterCount = kMaxAllocRegister + 1;
    
    AsStackFrame(int languageVersion, boolean useRegisters)
    {
        m_version = languageVersion;
        // With registers enabled, 255 slots cover indices 0..254; without, 4 slots cover 0..3.
        // Index 0 lies below kMinRegister, so it is never assigned.
        m_registerCount = (useRegisters ? kAllocRegisterCount : kBasicRegisterCount);
        m_minRegister = kMinRegister;
        m_maxRegister = (useRegisters ? kMaxAllocRegister : kMaxBasicRegister);
        m_usedCount = 0;
        
        // The arrays are always allocated at the full 255 entries; only the first m_registerCount
        // entries are reset here.
        for (int i = 0; i < m_registerCount; ++i)
            m_preload[i] = m_active[i] = false;

        // Both maps get the same comparator, so locals and register names follow the same matching
        // rule for a given language version.
        m_definedLocalsMap = new TreeMap(new VariableComparator(languageVersion >= 7));
        m_registersMap = new TreeMap(new VariableComparator(languageVersion >= 7));
    }

    /**
     * Resolves a variable or local-variable node to its name, then looks up the register holding
     * that name. Returns -1 for a null node, any other node kind, or a name that is not an
     * AsString.
     */
    int lookupRegisterVariable(AsNode pExpressionSemantic)
    {
        if( pExpressionSemantic == null )
            return -1;

        AsNode pExpr = null;

        switch( pExpressionSemantic.getType() )
        {
            case NodeTypes.kVariable:
            {
                AsVariable pVariableSemantic = (AsVariable) pExpressionSemantic;
                pExpr = pVariableSemantic.getVariable();
                break;
            }

            case NodeTypes.kLocalVar:
            {
                AsLocalVar pVariableSemantic = (AsLocalVar) pExpressionSemantic;
                pExpr = pVariableSemantic.getName();
                break;
            }
        }

        if( pExpr == null )
            return -1;

        if( pExpr instanceof AsString )
        {
            AsString pString = (AsString) pExpr;
            return lookupRegisterVariable(pString.getString());
        }
        else
            return -1;
    }

    /**
     * Returns -1 when the name has no register; otherwise the stored Integer is unboxed.
     */
    int lookupRegisterVariable(String str)
    {
        Integer value = (Integer) m_registersMap.get(str);
        if ( value == null ) return -1;
        return value;
    }

    /**
     * No bounds check here: regno must lie within 0..254 or the array access throws.
     */
    boolean isRegisterAssigned(int regno)
    {
        return m_registers[regno] != null;
    }

    boolean isRegisterActive(int regno) 
    {
        return isRegisterAssigned(regno) && m_active[regno];
    }

    /**
     * Out-of-range numbers are ignored. isRegisterActive also requires the slot to be assigned, so
     * a flag set on an empty slot still reads as false.
     */
    void setRegisterActive(int regno, boolean active)
    {
        if( regno >= m_minRegister && regno <= m_maxRegister)
        {
            m_active[regno] = active;
        }
    }

    boolean isRegisterPreload(int regno) 
    {
        return isRegisterAssigned(regno) && m_preload[regno];
    }

    /**
     * True once any register has been set, since m_usedCount only grows, and only in setRegister.
     */
    boolean registersAllocated()
    {
        return getUsedCount() != 0;
    }

    /**
     * Out-of-range numbers are ignored without error. m_usedCount becomes one past the highest
     * number set; for example, setting register 5 after register 2 makes it 6. If the slot already
     * held a name, that name's map entry is removed first, so the old name no longer resolves to
     * this register. Each newly set register starts inactive.
     */
    void setRegister(int regno, String str, boolean preload)
    {
        if( regno >= m_minRegister && regno <= m_maxRegister)
        {
            if (m_usedCount <= regno)
                m_usedCount = regno + 1;

            if (isRegisterAssigned(regno))
                m_registersMap.remove(getRegister(regno));
            
            m_registersMap.put(str, new Integer(regno));
            m_registers[regno] = str;
            m_preload[regno] = preload;
            m_active[regno] = false;
        }
    }

    /**
     * Returns the empty string for out-of-range numbers and for slots that are unassigned or hold
     * an empty name.
     */
    String getRegister(int regno)
    {
        if( regno >= m_minRegister && regno <= m_maxRegister )
        {
            if( m_registers[regno] != null && m_registers[regno].length() != 0 )
                return m_registers[regno];
        }
        return "";
    }

    void addReturnFixUp(int pos) 
    {
        m_returnFixUps.add(new Integer(pos));
    }

    void addEmptyReturnFixUp(int pos)
    {
        m_emptyReturnFixUps.add(new Integer(pos));
    }

    List getReturnFixUps()
    {
        return m_returnFixUps;
    }

    List getEmptyReturnFixUps()
    {
        return m_emptyReturnFixUps;
    }

    boolean isLocalDefined(AsNode pExpressionSemantic)
    {
        String name = getNameFromNode(pExpressionSemantic);

        if( name != null )
            return isLocalDefined(name);

        return false;
    }

    boolean isLocalDefined(String name)
    {
        return m_definedLocalsMap.get(name) != null;
    }

    /**
     * Stores a placeholder true; only the key's presence matters to isLocalDefined.
     */
    void addDefinedLocal(String str)
    {
        if( isLocalDefined(str) == false )
            m_definedLocalsMap.put(str, new Boolean(true));
    }

    void addDefinedLocal(AsNode pExpressionSemantic)
    {
        String   name = getNameFromNode(pExpressionSemantic);

        if( name != null )
            addDefinedLocal(name);
    }

    int getMinRegister()
    {
        return m_minRegister;
    }

    int getMaxRegister()
    {
        return m_maxRegister;
    }

    int getUsedCount()
    {
        return m_usedCount;
    }

    private                     int m_version;
    private                     int m_registerCount;
    private                     int m_minRegister;
    private                     int m_maxRegister;
    private                     int m_usedCount;
    private String[]            m_registers = new String[kAllocRegisterCount];
    private Map                 m_definedLocalsMap;
    private Map                 m_registersMap;
    private boolean[]           m_active = new boolean[kAllocRegisterCount];
    private boolean[]           m_preload = new boolean[kAllocRegisterCount];
    /**
     * The getters return these live lists, so callers see and affect later additions.
     */
    private ArrayList <Integer> m_returnFixUps = new ArrayList<Integer>(); // pos
    private ArrayList <Integer> m_emptyReturnFixUps = new ArrayList<Integer>(); // pos

    /**
     * Resolves names the same way as lookupRegisterVariable, but yields the empty string where
     * that method yields -1. So callers checking for null always proceed, using the empty name.
     */
    private String getNameFromNode(AsNode pExpressionSemantic)
    {
        if( pExpressionSemantic == null )
            return "";

        AsNode   pExpr = null;

        switch( pExpressionSemantic.getType() )
        {
            case NodeTypes.kVariable:
            {
                AsVariable pVariableSemantic = (AsVariable) pExpressionSemantic;
                pExpr = pVariableSemantic.getVariable();
                break;
            }

            case NodeTypes.kLocalVar:
            {
                AsLocalVar pVariableSemantic = (AsLocalVar) pExpressionSemantic;
                pExpr = pVariableSemantic.getName();
                break;
            }
        }

        if( pExpr == null )
            return "";

        if( pExpr instanceof AsString )
        {
            AsString pString = (AsString) pExpr;
            return pString.getString();
        }
        else
            return "";
    }

    //
    //      BYTE CODE OPTIMIZATION FLAGS
    //
    public static final int     ClassRefSpeedUp1 = 0x1;
    public static final int     ClassRefSpeedUp2 = 0x2;
    public static final int     ClassRefSpeedUp3 = 0x4;
    public static final int     ClassRefSpeedUp4 = 0x8;


    /**
     * Bit set of the ClassRefSpeedUp flags. addBytecodeOpFlag ORs bits in and nothing here clears
     * them; adding 0x1 and then 0x4 gives 0x5.
     */
    private int         bytecodeOpFlag = 0;
    public void     addBytecodeOpFlag(int pFlag)  {  bytecodeOpFlag |= pFlag; }
    public int          getBytecodeOpFlag() { return bytecodeOpFlag; }
};
