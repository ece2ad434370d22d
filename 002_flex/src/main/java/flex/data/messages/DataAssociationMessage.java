/*
 * Holds the links of one association between a parent message and a child message: both message
 * ids, the parent property the child belongs to, the child's sequence id and its position in that
 * sequence. Every field is read and written through a plain getter and setter pair. toStringFields
 * adds these values to the text produced by the superclass.
 */
package flex.data.messages;

/**
 * Data associations tie objects together, such as the set of objects that are
 * in a collection.
 */
public class DataAssociationMessage extends DataMessage
{
    private static final long serialVersionUID = 4699505671291869808L;
    
    private String childMessageId;
    private int childSequenceId;
    private String parentMessageId;
    private String parentPropertyName;
    /**
     * Unlike childSequenceId, which starts at 0, this field starts at -1 until setSequencePosition
     * is called.
     */
    private int sequencePosition = -1;

    public String getChildMessageId()
    {
        return childMessageId;
    }

    public void setChildMessageId(String childMessageId)
    {
        this.childMessageId = childMessageId;
    }

    public int getChildSequenceId()
    {
        return childSequenceId;
    }

    public void setChildSequenceId(int childSequenceId)
    {
        this.childSequenceId = childSequenceId;
    }

    public String getParentMessageId()
    {
        return parentMessageId;
    }

    public void setParentMessageId(String parentMessageId)
    {
        this.parentMessageId = parentMessageId;
    }

    public String getParentPropertyName()
    {
        return parentPropertyName;
    }

    public void setParentPropertyName(String parentPropertyName)
    {
        this.parentPropertyName = parentPropertyName;
    }

    public int getSequencePosition()
    {
        return sequencePosition;
    }

    public void setSequencePosition(int sequencePosition)
    {
        this.sequencePosition = sequencePosition;
    }
    
  /**
     * Do not invoke this method externally, it is internal only.
     *
     * @param indentLevel The number of tabs to indent.
     * @return string representation of the fields
     */
    protected String toStringFields(int indentLevel)
    {
        // The superclass text is kept here and appended last, so this class's five fields come
        // first and the inherited fields follow.
        String s = super.toStringFields(indentLevel);
        String sep = getFieldSeparator(indentLevel);
        // Each field is preceded by the indent separator, e.g. sep + "childMessageId = m1" ... sep
        // + "sequencePosition = -1", then the inherited text; a null id is written as "null".
        s = new StringBuffer().append(sep).append("childMessageId = ").append(childMessageId).append(sep)
                .append("childSequenceId = ").append(childSequenceId).append(sep)
                .append("parentMessageId = ").append(parentMessageId).append(sep)
                .append("parentPropertyName = ").append(parentPropertyName).append(sep).append("sequencePosition = ").append(sequencePosition).append(s).toString();
        return s;
    }
}
