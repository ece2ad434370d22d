package flex.compiler.parser;

/**
 * The watchers of a repeater's data provider and of its current item.
 */
public class RepeaterWatchers
{
	public static class DataProvider extends PropertyWatcher
	{
		public DataProvider(int id)
		{
			// Fixed property names, so getChild("dataProvider") and getChild("repeaterItem") find
			// these watchers.
			super(id, "dataProvider");
		}
	}

	public static class Item extends PropertyWatcher
	{
		public Item(int id)
		{
			super(id, "repeaterItem");
		}
	}
}
