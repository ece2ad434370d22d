/*
 * Turns the operations under a destination's "server" properties into SQL objects, each holding
 * statement text with "?" place holders and the SQLParam list for them in place-holder order. The
 * generate*(ConfigMap) methods look up one operation's map and pass it to generateStructure. That
 * method builds a CallableStatementHandler when a procedure is given, a PreparedStatementHandler
 * when only sql is given, and null when neither is. The generate*(String) and *ForProcedure
 * methods build the same handlers directly from text or from parsed procedure settings.
 * getStatement prepares the text on a connection, and processOutputParameters copies a procedure's
 * OUT values onto an item through a BeanProxy.
 */
package flex.data.assemblers;

import flex.data.config.SQLProcedureSettings;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.io.BeanProxy;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Makes the statements of a SQL destination from its "server" properties:
 * <pre>
 * &lt;fill&gt;&lt;name&gt;byName&lt;/name&gt;&lt;sql&gt;SELECT * FROM contact WHERE name LIKE #name#&lt;/sql&gt;&lt;/fill&gt;
 * &lt;count&gt;&lt;name&gt;byName&lt;/name&gt;&lt;sql&gt;SELECT COUNT(*) FROM contact WHERE name LIKE #name#&lt;/sql&gt;&lt;/count&gt;
 * &lt;get-item&gt;&lt;sql&gt;SELECT * FROM contact WHERE id = #id#&lt;/sql&gt;&lt;/get-item&gt;
 * &lt;create-item&gt;&lt;sql&gt;INSERT INTO contact (name) VALUES (#name#)&lt;/sql&gt;&lt;id-query&gt;CALL IDENTITY()&lt;/id-query&gt;&lt;/create-item&gt;
 * &lt;update-item&gt;&lt;sql&gt;UPDATE contact SET name = #name# WHERE id = #_PREV.id# AND name = #_PREV.name#&lt;/sql&gt;&lt;/update-item&gt;
 * &lt;delete-item&gt;&lt;sql&gt;DELETE FROM contact WHERE id = #id#&lt;/sql&gt;&lt;/delete-item&gt;
 * </pre>
 * Each #property# outside a quoted literal becomes a "?" place holder whose value is taken from
 * the item (or the fill parameters) when the statement runs. An id-query given before the
 * create sql runs before it. Instead of sql, an operation may name a stored procedure:
 * &lt;procedure name="FIND_CONTACTS"&gt;&lt;param name="city"/&gt;&lt;param name="total"
 * type="OUT" sql-type="INTEGER"/&gt;&lt;/procedure&gt; (type IN, OUT or INOUT; sql-type a name of
 * java.sql.Types), called as {call FIND_CONTACTS(?, ?)}.
 */
public class SQLFactory implements SQLAssemblerConstants
{
    /**
     * Used only to name the destination in the error raised for a bad procedure parameter.
     */
    private final String destinationId;

    public SQLFactory(String destId)
    {
        this.destinationId = destId;
    }

    public Map generateFillSqlStructures(ConfigMap server)
    {
        return generateNamedStructures(server, FILL);
    }

    public Map generateCountSqlStructures(ConfigMap server)
    {
        return generateNamedStructures(server, COUNT);
    }

    /**
     * All the generate*(String) forms parse their text the same way; they differ only in name,
     * apart from the id-query form below.
     */
    public SQL generateFillSqlStructure(String sql)
    {
        return new PreparedStatementHandler(sql, false);
    }

    public SQL generateCountSqlStructure(String sql)
    {
        return new PreparedStatementHandler(sql, false);
    }

    public SQL generateGetSqlStructure(String sql)
    {
        return new PreparedStatementHandler(sql, false);
    }

    public SQL generateCreateSqlStructure(String sql)
    {
        return new PreparedStatementHandler(sql, false);
    }

    public SQL generateUpdateSqlStructure(String sql)
    {
        return new PreparedStatementHandler(sql, false);
    }

    public SQL generateDeleteSqlStructure(String sql)
    {
        return new PreparedStatementHandler(sql, false);
    }

    /**
     * The only text form that flags its handler as an id query, so isIdQuery returns true for it.
     */
    public SQL generateIdQuerySqlStructure(String sql)
    {
        return new PreparedStatementHandler(sql, true);
    }

    /**
     * All the *ForProcedure forms are identical and produce a {call NAME(?, ...)} statement over
     * the given params.
     */
    public SQL generateFillSqlStructureForProcedure(String name, List params)
    {
        return new CallableStatementHandler(name, params);
    }

    public SQL generateCountSqlStructureForProcedure(String name, List params)
    {
        return new CallableStatementHandler(name, params);
    }

    public SQL generateGetSqlStructureForProcedure(String name, List params)
    {
        return new CallableStatementHandler(name, params);
    }

    public SQL generateCreateSqlStructureForProcedure(String name, List params)
    {
        return new CallableStatementHandler(name, params);
    }

    public SQL generateUpdateSqlStructureForProcedure(String name, List params)
    {
        return new CallableStatementHandler(name, params);
    }

    public SQL generateDeleteSqlStructureForProcedure(String name, List params)
    {
        return new CallableStatementHandler(name, params);
    }

    /**
     * The get-item statement; null when none is configured.
     */
    public SQL generateGetSqlStructure(ConfigMap server)
    {
        // The null default means an absent get-item element yields null, which generateStructure
        // passes straight through.
        return generateStructure(server.getPropertyAsMap(GET_ITEM, null));
    }

    public SQL generateUpdateSqlStructure(ConfigMap server)
    {
        return generateStructure(server.getPropertyAsMap(UPDATE_ITEM, null));
    }

    public SQL generateDeleteSqlStructure(ConfigMap server)
    {
        return generateStructure(server.getPropertyAsMap(DELETE_ITEM, null));
    }

    /**
     * The create-item statements and its id-query in the order they run; null when none is
     * configured.
     */
    public List generateCreateSqlStructure(ConfigMap server)
    {
        // An absent create-item yields null, while a create-item that has none of sql, id-query or
        // procedure yields an empty list.
        ConfigMap create = server.getPropertyAsMap(CREATE_ITEM, null);
        if (create == null)
            return null;
        List structures = new ArrayList();
        // Structures are added in the order the keys are iterated, and each sql or id-query key
        // adds one handler for every entry in its list.
        for (Iterator it = create.keySet().iterator(); it.hasNext();)
        {
            String key = (String)it.next();
            // Entries under id-query are flagged so a caller can tell them apart from the insert
            // itself; any other key is ignored.
            if (STATEMENT.equals(key) || ID_QUERY.equals(key))
            {
                List statements = create.getPropertyAsList(key, null);
                for (int i = 0; i < statements.size(); i++)
                    structures.add(new PreparedStatementHandler((String)statements.get(i), ID_QUERY.equals(key)));
            }
            else if (PROCEDURE.equals(key))
            {
                SQLProcedureSettings procedure = getProcedureSettings(create.get(key));
                structures.add(generateCreateSqlStructureForProcedure(procedure.getName(), procedure.getProcedureParamsSettings()));
            }
        }
        return structures;
    }

    private Map generateNamedStructures(ConfigMap server, String kind)
    {
        Map structures = new HashMap();
        // With no fill or count elements, the empty default list produces an empty map.
        List list = server.getPropertyAsList(kind, new ArrayList());
        for (int i = 0; i < list.size(); i++)
        {
            ConfigMap query = (ConfigMap)list.get(i);
            // Keyed by the name the client asks for. In a HashMap a repeated name replaces the
            // earlier entry, a missing name becomes the null key, and an operation with neither
            // sql nor procedure is stored as null.
            structures.put(query.getPropertyAsString(NAME, null), generateStructure(query));
        }
        return structures;
    }

    private SQL generateStructure(ConfigMap operation)
    {
        if (operation == null)
            return null;
        // A procedure takes precedence over sql when an operation gives both.
        if (operation.get(PROCEDURE) != null)
        {
            SQLProcedureSettings procedure = getProcedureSettings(operation.get(PROCEDURE));
            return new CallableStatementHandler(procedure.getName(), procedure.getProcedureParamsSettings());
        }
        String sql = operation.getPropertyAsString(STATEMENT, null);
        return sql == null ? null : new PreparedStatementHandler(sql, false);
    }

    /**
     * Reads &lt;procedure name="..."&gt; and its &lt;param&gt; elements (or &lt;procedure&gt;NAME&lt;/procedure&gt;).
     */
    private SQLProcedureSettings getProcedureSettings(Object procedure)
    {
        // A bare <procedure>NAME</procedure> has no params, so it is called as {call NAME()}.
        if (!(procedure instanceof ConfigMap))
            return new SQLProcedureSettings((String)procedure, new ArrayList());
        ConfigMap map = (ConfigMap)procedure;
        List params = new ArrayList();
        List list = map.getPropertyAsList(PARAM, new ArrayList());
        for (int i = 0; i < list.size(); i++)
        {
            ConfigMap param = (ConfigMap)list.get(i);
            String name = param.getPropertyAsString(NAME, null);
            // Type defaults to IN and sql-type to OTHER; both are upper-cased, so "inout" and
            // "integer" are accepted.
            String type = param.getPropertyAsString("type", "IN").toUpperCase();
            String sqlType = param.getPropertyAsString("sql-type", "OTHER").toUpperCase();
            try
            {
                if (!type.equals("IN") && !type.equals("OUT") && !type.equals("INOUT"))
                    throw new IllegalArgumentException(type);
                // IN and INOUT give input true; OUT and INOUT give output true. The sql-type is
                // resolved by reflection on java.sql.Types, for example "INTEGER" gives
                // Types.INTEGER, and an unknown name throws NoSuchFieldException here.
                params.add(new SQLParam(name, !type.equals("OUT"), !type.equals("IN"), Types.class.getField(sqlType).getInt(null)));
            }
            catch (Exception e)
            {
                // Any bad type or sql-type becomes configuration error 11263, naming the
                // parameter, the procedure and the destination.
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage(11263, new Object[] {name, map.getPropertyAsString(NAME, null), destinationId});
                throw ce;
            }
        }
        return new SQLProcedureSettings(map.getPropertyAsString(NAME, null), params);
    }

    /**
     * A statement with its "?" place holders and the parameters that fill them, in order.
     */
    public abstract static class SQL
    {
        /**
         * Statement text after rewriting, in the form handed to JDBC.
         */
        String sql;
        /**
         * The entry at index i supplies JDBC parameter i + 1.
         */
        List params = new ArrayList();

        public abstract PreparedStatement getStatement(Connection c) throws SQLException;

        /**
         * True only for a PreparedStatementHandler built as an id query.
         */
        public boolean isIdQuery()
        {
            return false;
        }

        /**
         * Sets the values of the OUT parameters on the item; a plain statement has none.
         */
        public void processOutputParameters(PreparedStatement ps, BeanProxy proxy) throws SQLException
        {
        }
    }

    /**
     * A SQL statement whose #property# names become "?" place holders.
     */
    public static class PreparedStatementHandler extends SQL
    {
        private final boolean idQuery;

        /**
         * Rewrites each #name# into "?" and adds a param for it. For example, "WHERE id =
         * #_PREV.id# AND n = 'a#b#'" becomes "WHERE id = ? AND n = 'a#b#'" with params [_PREV.id],
         * because the pair inside the quotes is left alone.
         */
        PreparedStatementHandler(String text, boolean idQuery)
        {
            this.idQuery = idQuery;
            StringBuffer buf = new StringBuffer();
            boolean quoted = false;
            for (int i = 0; i < text.length(); i++)
            {
                char c = text.charAt(i);
                // A closing # is searched for only when the scan is outside a quoted literal;
                // inside quotes end stays -1 and the character is copied.
                int end = c == '#' && !quoted ? text.indexOf('#', i + 1) : -1;
                // Requires at least one character between the two #s, so "##" is not a place
                // holder; a # with no later # is copied as is. Names are trimmed, so "# id #"
                // becomes "id".
                if (end > i + 1)
                {
                    params.add(new SQLParam(text.substring(i + 1, end).trim()));
                    buf.append('?');
                    // Jumps to the closing #; the loop's i++ then moves past it.
                    i = end;
                }
                else
                {
                    // Each apostrophe flips the quoted state, so a doubled '' inside a literal
                    // flips it twice and leaves it unchanged.
                    if (c == '\'')
                        quoted = !quoted;
                    buf.append(c);
                }
            }
            sql = buf.toString();
        }

        public PreparedStatement getStatement(Connection c) throws SQLException
        {
            // Only prepares the text; binding the input values is left to the caller.
            return c.prepareStatement(sql);
        }

        public boolean isIdQuery()
        {
            return idQuery;
        }
    }

    /**
     * A stored procedure call, {call NAME(?, ...)}, with a place holder for each parameter.
     */
    public static class CallableStatementHandler extends SQL
    {
        CallableStatementHandler(String name, List procedureParams)
        {
            // For example, FIND_CONTACTS with two params gives "{call FIND_CONTACTS(?, ?)}", and
            // with none gives "{call FIND_CONTACTS()}".
            StringBuffer buf = new StringBuffer("{call ").append(name).append('(');
            for (int i = 0; i < procedureParams.size(); i++)
                buf.append(i == 0 ? "?" : ", ?");
            sql = buf.append(")}").toString();
            // The params keep call order, so param i matches place holder i + 1.
            params.addAll(procedureParams);
        }

        public PreparedStatement getStatement(Connection c) throws SQLException
        {
            CallableStatement cs = c.prepareCall(sql);
            for (int i = 0; i < params.size(); i++)
            {
                SQLParam param = (SQLParam)params.get(i);
                // OUT and INOUT params are registered with their sql-type before the statement is
                // returned, so they are in place before it runs.
                if (param.output)
                    cs.registerOutParameter(i + 1, param.sqlType);
            }
            return cs;
        }

        /**
         * True when any param is OUT or INOUT.
         */
        public boolean hasOutputParameters()
        {
            for (int i = 0; i < params.size(); i++)
            {
                if (((SQLParam)params.get(i)).output)
                    return true;
            }
            return false;
        }

        /**
         * ps must be the CallableStatement that getStatement returned, because of the cast below.
         * Each OUT or INOUT value is read from position i + 1 and set on the proxy under the
         * param's name.
         */
        public void processOutputParameters(PreparedStatement ps, BeanProxy proxy) throws SQLException
        {
            for (int i = 0; i < params.size(); i++)
            {
                SQLParam param = (SQLParam)params.get(i);
                if (param.output)
                    proxy.setValue(param.name, ((CallableStatement)ps).getObject(i + 1));
            }
        }
    }
}
