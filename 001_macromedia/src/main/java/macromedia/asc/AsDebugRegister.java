package macromedia.asc;

// Stores variable names and their associated register numbers
public class AsDebugRegister
{
    int[] m_registerNumbers;    // maps index to variable's register number
    String[] m_variableNames;   // maps index to variable's name
    int m_offset;               // base locals register + indexToRegisterNumberOffset == register number
    int m_next;                 // index for next entry

    public AsDebugRegister(int offset, int numRegisters)
    {
        m_registerNumbers = new int[numRegisters];
        m_variableNames = new String[numRegisters];
        m_offset = offset;
        m_next = 0;
    }

     /**
      * The arrays are shared with the source rather than copied, so entries added through either
      * object show up in both, while m_next advances separately.
      */
     public AsDebugRegister(AsDebugRegister toCopy)
    {
        m_registerNumbers = toCopy.m_registerNumbers;
        m_variableNames = toCopy.m_variableNames;
        m_offset = toCopy.m_offset;
        m_next = toCopy.m_next;
    }

    public void addRegister(int regNbr, String variableName)
    {
        // Throws ArrayIndexOutOfBoundsException once more than numRegisters entries are added.
        m_registerNumbers[m_next] = regNbr;
        m_variableNames[m_next] = variableName;
        m_next++;
    }
}
