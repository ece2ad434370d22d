package flex.data.assemblers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Hands the SQL assembler a connection to its database for each operation.
 */
public abstract class AbstractConnectionHelper
{
    /**
     * Each call may hand out a new connection, which the caller closes with closeConnection.
     */
    public abstract Connection getConnection() throws SQLException;

    /**
     * Closes the statement and the connection, either of which may be null; errors while
     * closing are ignored.
     */
    public static void closeConnection(PreparedStatement ps, Connection c)
    {
        // The statement is closed first. A failure while closing it still lets the connection
        // close.
        if (ps != null)
            try {ps.close();} catch (SQLException e){}
        if (c != null)
            try {c.close();} catch (SQLException e){}
    }
}
