/*
 * Pairs a function id with its minimum and maximum parameter counts.
 */
package macromedia.asc;

class Function {
    public int id;
    public int minParams;
    public int maxParams;
    
    public Function(int id, int minParams, int maxParams)
    {
        this.id = id;
        this.minParams = minParams;
        this.maxParams = maxParams;
    }
}
