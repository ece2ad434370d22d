package flex.data.assemblers;

/**
 * The names of the SQL assembler's settings under a destination's "server" properties.
 */
public interface SQLAssemblerConstants
{
    /**
     * fill and count may each appear several times, told apart by their name element.
     */
    String FILL = "fill";
    String COUNT = "count";
    String GET_ITEM = "get-item";
    String CREATE_ITEM = "create-item";
    String UPDATE_ITEM = "update-item";
    String DELETE_ITEM = "delete-item";
    String ID_QUERY = "id-query";
    String NAME = "name";
    String STATEMENT = "sql";
    String PROCEDURE = "procedure";
    String PARAM = "param";
}
