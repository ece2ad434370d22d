/*
 * Model for a validator, holding field and listener strings and an optional Script.
 */
package flex.compiler.parser;

import flex.compiler.reflect.Type;

public class Validator extends Model
{
	public String field;
    public String listener;
    private Script script;
    
	public Validator( Type type )
		{ super( type ); }

    /**
     * With a script set, its class line number is added to the model's own; without one, 0 is
     * added.
     */
    public int getClassLineNumber()
	{
        return super.getClassLineNumber() + (script == null ? 0 : script.getClassLineNumber());
    }

	public void setScript(Script script)
	{
		this.script = script;
	}
}
