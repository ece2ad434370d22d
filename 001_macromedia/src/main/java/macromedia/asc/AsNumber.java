/*
 * Numeric literal node that marks itself as the Number type by both name and id when it is built.
 */
package macromedia.asc;

public class AsNumber extends AsNode
{
	private double m_number;

	public AsNumber(double number)
	{
		m_number = number;
		setTypeName("Number");
		setTypeID(AsType.kNumberType);
	}

	public double getNumber()
	{
		return m_number;
	}

	public int getType()
	{
		return kNumber;
	}
}
