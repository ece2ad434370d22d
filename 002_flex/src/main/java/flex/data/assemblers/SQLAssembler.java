package flex.data.assemblers;

import flex.data.DataDestination;
import flex.data.DataSyncException;
import flex.data.adapters.AdapterException;
import flex.data.config.DatabaseDriverSettings;
import flex.data.config.DatabaseTimeoutSettings;
import flex.data.config.DatasourceSettings;
import flex.data.config.NamedSQLProcedureSettings;
import flex.data.config.NamedSQLSettings;
import flex.data.config.SQLProcedureSettings;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.io.BeanProxy;
import flex.messaging.io.MapProxy;
import flex.messaging.io.amf.ASObject;
import flex.messaging.log.Log;
import flex.messaging.util.ExceptionUtil;
import flex.messaging.util.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Assembler for SQL. Items are accessed through a flex.messaging.io.BeanProxy
 * and query results are returned as ASObject instances, typed with either the
 * configured java-class or actionscript-class.
 */
public class SQLAssembler extends AbstractAssembler implements SQLAssemblerConstants
{
    public static final String LOG_CATEGORY = "Service.Data.SQL"; 

    //----------------------------------------------------
    //
    // Other Fields
    //
    //----------------------------------------------------

    /**
     *  The data destination this assembler serves.
     */
    protected DataDestination dataDestination;

    /**
     *  The id of the destination, for convenience
     */
    protected String destinationId;

    /**
     *  The connection helper used to retrieve connections.
     */
    protected AbstractConnectionHelper connectionHelper;

    /**
     *  The driver settings. Only set if the destination uses driver-class
     *  instead of datasource.
     */
    protected DatabaseDriverSettings databaseDriverSettings;
    
    /**
     *  The datasource settings. Only set if the destination is using a datasource.
     */
    protected DatasourceSettings datasourceSettings;

    /**
     *  The instance of SQLFactory that is responsible for creating
     *  the various SQL statement templates used when processing the
     *  different operations on this destination.
     */
    protected SQLFactory sqlFactory;
    
    /**
     *  The fill sql statement structures generated for this destination.
     *  @see SQLFactory#generateFillSqlStructures(ConfigMap)
     */    
    protected Map fillSqlStructures;

    /**
     *  The count sql statement structures generated for this destination.
     *  @see SQLFactory#generateCountSqlStructures(ConfigMap)
     */  
    protected Map countSqlStructures;
    
    /**
     *  The get-item sql statement structure generated for this destination.
     *  @see SQLFactory#generateGetSqlStructure(ConfigMap)
     */  
    protected SQLFactory.SQL getSqlStructure;

    /**
     *  The delete-item sql statement structure generated for this destination.
     *  @see SQLFactory#generateDeleteSqlStructure(ConfigMap)
     */      
    protected SQLFactory.SQL deleteSqlStructure;
    
    /**
     *  The create-item sql statement structures generated for this destination.
     *  @see SQLFactory#generateCreateSqlStructure(ConfigMap)
     */     
    protected List createSqlStructure;
    
    /**
     *  The update-item sql statement structure generated for this destination.
     *  @see SQLFactory#generateUpdateSqlStructure(ConfigMap)
     */         
    protected SQLFactory.SQL updateSqlStructure;
    
    /**
     *  The return type in the form &gt;TYPE
     */
    protected String returnType;
      
    /**
     *  The actionscript-class for the return type when using anonymous objects.
     */
    protected String actionscriptClass;
    
    /**
     *  The java-class for the return type when using typed objects.
     */    
    protected String javaClass;
    
    //----------------------------------------------------
    //
    // Initialization methods
    //
    //----------------------------------------------------    
   
    /**
     * Initializes this SQLAssembler.
     */    
     public void initialize(String id, ConfigMap properties)
     {
    	 destinationId = id;
    	 sqlFactory = new SQLFactory(destinationId);
     	
     	// With no properties only the id and factory are set; the connection helper and SQL
     	// structures stay null until the setters supply them.
     	if (properties == null || properties.size() == 0)
    		return;
     	
     	// If server block exists, initialize from it.
        ConfigMap serverSettings = properties.getPropertyAsMap("server", null);
        if (serverSettings != null)
        {
        	// The connection helper is built first, and a missing or ambiguous database block
        	// throws before any SQL is generated.
        	generateConnectionHelper(serverSettings); 
        	initSQLQueryFactory(serverSettings);
            String javaReturnClass = serverSettings.getPropertyAsString("java-class", null);
            String actionscriptReturnClass = serverSettings.getPropertyAsString("actionscript-class", null);
            
            // java-class and actionscript-class cannot be used together; the setters apply the
            // same rule by clearing the other value.
            if( javaReturnClass != null && 
            	actionscriptReturnClass != null )
            {
            	AdapterException ae = new AdapterException();
            	ae.setMessage(11262, new Object[]{destinationId});
            	throw ae;
            } 
            
            // Only the field is stored here. setJavaClass/setActionscriptClass run in start(),
            // because they need the destination's item class, so returnType stays unset until
            // then.
            if(javaReturnClass != null)
            	javaClass = javaReturnClass;
            else if (actionscriptReturnClass != null)
            	actionscriptClass = actionscriptReturnClass;
        }        
        
        // Association metadata is not supported by this assembler; if any of the four kinds is
        // present, initialization fails and the message lists them all.
        ConfigMap metadata = properties.getPropertyAsMap("metadata", null);
        if( metadata != null ) {
        	StringBuffer associations = new StringBuffer();

        	if( metadata.getPropertyAsList("one-to-many", null) != null )
        	{
        		associations.append("one-to-many ");
        	}

        	if( metadata.getPropertyAsList("many-to-many", null) != null ) 
        	{
        		associations.append("many-to-many ");
        	}

        	if( metadata.getPropertyAsList("one-to-one", null) != null ) 
        	{
        		associations.append("one-to-one ");
        	}

        	if( metadata.getPropertyAsList("many-to-one", null) != null ) 
        	{
        		associations.append("many-to-one ");
        	}

        	if( associations.length() != 0)
        	{
        		ConfigurationException ce = new ConfigurationException();
        		ce.setMessage(11268, new Object[]{destinationId, 
        				associations.toString()});
        		throw ce; 
        	}

        }
     }


    //----------------------------------------------------
    //
    // Lifecycle methods
    //
    //----------------------------------------------------    
    /**
     *  Starts this SQLAssembler.
     */
    public void start()
    {
        if (!isStarted())
        {
            super.start();
            // The destination is looked up here, not in initialize, so it is available to the
            // setters below and to the identity lookups.
            dataDestination = DataDestination.getDataDestination(destinationId);
            // We couldn't set the class types in the assembly until now because item class
            // had not been configured. Now we can use it to verify if there is only one
            // class specified for assembly to use.
            if( javaClass != null )
            	setJavaClass(javaClass);
            if( actionscriptClass != null )
            	setActionscriptClass(actionscriptClass);            
        } 
    }

    /**
     *  Stops this SQLAssembler.
     */
    public void stop()
    {
        if (isStarted())
        {
            super.stop();
        } 
    }
    
    
    //----------------------------------------------------
    //
    // Connection methods
    //
    //----------------------------------------------------    
    

    /**
     *  Gets the DatasourceSettings if this assembler is using a datasource.
     * 
     */    
    public DatasourceSettings getDatasourceSettings()
    {
        return datasourceSettings;
    }
    

    /**
     *  Set the DatasourceSettings for this assembler.
     */    
    public void setDatasourceSettings(DatasourceSettings ds)
    {
    	// a destination should use only one of datasource or driver-class at one time.
    	this.databaseDriverSettings = null; 
        this.datasourceSettings = ds;
        this.connectionHelper = new DataSourceConnectionHelper(datasourceSettings);
    }
    
    /**
     *  Gets the DatabaseDriverSettings if this assembler is using a driver.
     */     
    public DatabaseDriverSettings getDatabaseDriverSettings()
    {
    	return this.databaseDriverSettings;
    }
    
    
    /**
     *  Set the DatabaseDriverSettings for this assembler.
     */     
    public void setDatabaseDriverSettings(DatabaseDriverSettings ds)
    {
       	// a destination should use only one of datasource or driver-class at one time.
    	this.datasourceSettings = null; 
    	this.databaseDriverSettings = ds;
        this.connectionHelper = new DriverConnectionHelper(databaseDriverSettings);
    }
    

    /**
     * Returns the value of the actionscript-class that we are mapping to on the client.
     * If the value is null, we're mapping to an anonymous type which we return as a java.lang.Map,
     * in particular flex.messaging.io.amf.ASObject.
     */    
    public String getActionscriptClass() {
		return actionscriptClass;
	}

	/**
	 * Sets the actionscript-class for the destination. If the value is null, we map to an anonymous ActionScript type
	 * which is returned in Java as a java.lang.Map.
	 * @param actionscriptClass
	 */
	
	public void setActionscriptClass(String actionscriptClass)
	{
		
		// Setting one class type always clears the other, so returnType reflects only the last
		// setter called.
		if( javaClass != null )  // Can only specify one class type
			javaClass = null;
		
		if(this.isStarted())
		{
			// Log warning if they're mixing strong and anonymous types.
            if( Log.isWarn() && dataDestination.getItemClass() != null )
	        {
	            Log.getLogger(LOG_CATEGORY).warn(
	                destinationId + " specifies both item-class" + 
	                	" and actionscript-class which means you're mixing strong and anonymous types. " + 
	                	"Please restrict anonymous types to server using item-class" + 
	                	" or client using actionscript-class. If strong types are used on both client and server, " +
	                	"you must use RemoteClass[alias=('server.Object')] on the ActionScript class and remove item-class" + 
	                	" from the destination.");
	        }
		}
		
    	this.actionscriptClass = actionscriptClass;   
    	
		// The ">" prefix marks the type as an ActionScript class name; a null class produces the
		// string ">null", not a null type.
		this.returnType = ">" + actionscriptClass;
	}

	/**
	 * Returns the value of the java-class that we are mapping to on the server.
	 */
	public String getJavaClass() {
		return javaClass;
	}

	/**
	 * Sets the class name to map to on the server.
	 * 
	 * @param javaClass
	 */
	public void setJavaClass(String javaClass) {
	
		if( actionscriptClass != null ) // Can only specify one class type
			actionscriptClass = null;
		
		if(this.isStarted())
		{
			// Log warning if they're mixing strong and anonymous types.
            if( Log.isWarn() && dataDestination.getItemClass() != null )
	        {
	            Log.getLogger(LOG_CATEGORY).warn(
	                destinationId + " specifies both item-class" + 
	                	" and java-class which means you're mixing strong and anonymous types. " + 
	                	"Please restrict anonymous types to server using item-class" + 
	                	" or client using java-class. If strong types are used on both client and server, " +
	                	"you must use RemoteClass[alias=('server.Object')] on the ActionScript class and remove item-class" + 
	                	" from the destination.");
	        }
		}
		
		this.javaClass = javaClass;
		// A java-class is used as the type name as it stands, with no prefix.
		this.returnType = javaClass;
	}

    
    //----------------------------------------------------
    //
    // SQL Query Handling 
    //
    //----------------------------------------------------    

	/**
	 * Return the fill-query sql structures that exist for the destination.
	 */
    public Map getFillSQLStructure()
    {
        return fillSqlStructures;
    }

	/**
	 * Create a Map containing a SQLQueryStructure for the given SQL settings.
	 * 
	 * @param sqlSettings
	 * 			The NamedSQLSettings object for this destination.
	 */
    public void addFillSQL(NamedSQLSettings sqlSettings)
    {
        // The map is created lazily, so fill queries can be added before or without
        // initSQLQueryFactory. A null setting still creates the map.
        if (fillSqlStructures == null)
            fillSqlStructures = new HashMap();        
        if (sqlSettings != null)
        	fillSqlStructures.put(sqlSettings.getName(), sqlFactory.generateFillSqlStructure(sqlSettings.getSQL()));
    }
    
	/**
	 * Create a Map containing a fill procedure SQLQueryStructure for the given SQL procedure settings.
	 * 
	 * @param sqlSettings
	 * 			The NamedSQLProcedureSettings object for this destination.
	 */
    public void addFillProcedure(NamedSQLProcedureSettings sqlSettings)
    {
        // Unlike addFillSQL, a null setting here fails with a NullPointerException.
        if (fillSqlStructures == null)
            fillSqlStructures = new HashMap();
        SQLProcedureSettings procedureSettings = sqlSettings.getProcedureSettings();        
        fillSqlStructures.put(sqlSettings.getName(), (sqlFactory.generateFillSqlStructureForProcedure(
        		procedureSettings.getName(), procedureSettings.getProcedureParamsSettings())));
    }

	/**
	 * Remove the Map of SQLQueryStructure for the given SQL settings.
	 * 
	 * @param queryName
	 * 			The String name of the query configured for this destination.
	 */
    public void removeFillSQL(String queryName)
    {
        // Throws NullPointerException if no fill query was ever configured or added.
        if (fillSqlStructures.containsKey(queryName))
            fillSqlStructures.remove(queryName);
    }

	/**
	 * Create a Map containing a SQLQueryStructure for the given SQL structure.
	 * 
	 * @param sqlSettings
	 * 			The NamedSQLSettings object for this destination.
	 */
    public void addCountSQL(NamedSQLSettings sqlSettings)
    {
        if (countSqlStructures == null)
            countSqlStructures = new HashMap();
        if (sqlSettings != null)
        	countSqlStructures.put(sqlSettings.getName(), sqlFactory.generateCountSqlStructure(sqlSettings.getSQL()));
    }
    
	/**
	 * Return the count sql structures that exist for the destination.
	 */
    public Map getCountSQLStructure()
    {
        return countSqlStructures;
    }
    
	/**
	 * Create a Map containing a count procedure SQLQueryStructure for the given SQL procedure settings.
	 * 
	 * @param sqlSettings
	 * 			The NamedSQLProcedureSettings object for this destination.
	 */
    public void addCountProcedure(NamedSQLProcedureSettings sqlSettings)
    {
        if (countSqlStructures == null)
            countSqlStructures = new HashMap();
        SQLProcedureSettings procedureSettings = sqlSettings.getProcedureSettings();        
        countSqlStructures.put(sqlSettings.getName(), sqlFactory.generateCountSqlStructureForProcedure(
        		procedureSettings.getName(), procedureSettings.getProcedureParamsSettings()));
    }

	/**
	 * Remove the Map of SQLQueryStructure for the given SQL settings.
	 * 
	 * @param queryName
	 * 			The String name of the query configured for this destination.
	 */
    public void removeCountSQL(String queryName)
    {
        // Throws NullPointerException if no count query was ever configured or added.
        if (countSqlStructures.containsKey(queryName))
            countSqlStructures.remove(queryName);
    }

	/**
	 * Return the SQLQueryStructure to be used for this query configuration.
	 * @return SQLQueryStructure
	 * 			The SQL template to use for this query configuration.
	 */
    public SQLFactory.SQL getGetItemSQLStructure()
    {
        return getSqlStructure;
    }

	/**
	 * Generate the SQLQueryStructure for a get-item query.
	 * 
	 * @param sql
	 * 			The SQL query to generate the SQLQueryStructure for.
	 */
    public void setGetItemSQL(String sql)
    {
    	if(sql != null)
    		getSqlStructure = sqlFactory.generateGetSqlStructure(sql);
    }

    /**
     * Return the SQLQueryStructure to be used for creating items.
     */
    public List getCreateItemSQL()
    {
        return createSqlStructure;
    }

	/**
	 * Generate the SQLQueryStructure for a get-item procedure.
	 * 
	 * @param sqlSettings
	 * 			The SQLProcedureSettings object containing the information
	 * 			to generate the SQLQueryStructure for the get-item procedure.
	 */
    public void setGetItemProcedure(SQLProcedureSettings sqlSettings)
    {
        getSqlStructure = sqlFactory.generateGetSqlStructureForProcedure(
        		sqlSettings.getName(), sqlSettings.getProcedureParamsSettings());
    }    
    
    /**
     *  Generate the SQLQueryStructure for a create-item query.
     *  
     *  @param sql
     * 			The string query for creating an item.		
     *  @param idQuerySql
     *     		The string query for obtaining generated IDs for a new item.
     *  @param idFirst
     *     		Controls the order for generating the idQuerySql and the sql, 
     *     		such as when using a trigger that returns a magic identity id 
     *     		for inserting into a related table.
     */
    public void setCreateItemSQL(String sql, String idQuerySql, boolean idFirst)
    {
        // Each call replaces all create statements; entry order is the execution order used by
        // createItem.
        createSqlStructure = new ArrayList();         
        
        // With idFirst the id query runs before the insert, for example to obtain an identity that
        // the insert itself uses.
        if(idFirst && idQuerySql != null)
            createSqlStructure.add(sqlFactory.generateIdQuerySqlStructure(idQuerySql));           
        	
        if(sql != null)
        	createSqlStructure.add(sqlFactory.generateCreateSqlStructure(sql));
        
        // otherwise the id query runs after the create statement
        if(!idFirst && idQuerySql != null)
        	createSqlStructure.add(sqlFactory.generateIdQuerySqlStructure(idQuerySql));
    }

	/**
	 * Generate the SQLQueryStructure for a create-item procedure.
	 * 
	 * @param sqlSettings
	 * 			The SQLProcedureSettings object containing the information
	 * 			to generate the SQLQueryStructure for the create-item procedure.
	 */
    public void setCreateItemProcedure(SQLProcedureSettings sqlSettings)
    {
    	// A procedure replaces any previously set create SQL, including an id query.
    	createSqlStructure = new ArrayList();
        createSqlStructure.add(sqlFactory.generateCreateSqlStructureForProcedure(
        		sqlSettings.getName(), sqlSettings.getProcedureParamsSettings()));
    }  

	/**
	 * Return the SQLQueryStructure to be used for deleting items.
	 */
    public SQLFactory.SQL getDeleteItemSQLStructure()
    {
        return deleteSqlStructure;
    }

	/**
	 * Generate the SQLQueryStructure for a delete-item query.
	 * 
	 * @param sql
	 * 			The SQL query to generate the SQLQueryStructure for.
	 */
    public void setDeleteItemSQL(String sql)
    {
    	if(sql != null)
    		deleteSqlStructure = sqlFactory.generateDeleteSqlStructure(sql);
    }

	/**
	 * Generate the SQLQueryStructure for a delete-item procedure.
	 * 
	 * @param sqlSettings
	 * 			The SQLProcedureSettings object containing the information
	 * 			to generate the SQLQueryStructure for the delete-item procedure.
	 */
     public void setDeleteItemProcedure(SQLProcedureSettings sqlSettings)
     {
    	 deleteSqlStructure = sqlFactory.generateDeleteSqlStructureForProcedure(
         		sqlSettings.getName(), sqlSettings.getProcedureParamsSettings());
     }  
    
	/**
	 * Generate the SQLQueryStructure for a update-item query.
	 * 
	 * @param sql
	 * 			The SQL query to generate the SQLQueryStructure for.
	 */
    public void setUpdateItemSQL(String sql)
    {
    	if(sql != null)
    		updateSqlStructure = sqlFactory.generateUpdateSqlStructure(sql);
    }
    
	/**
	 * Generate the SQLQueryStructure for a update-item procedure.
	 * 
	 * @param sqlSettings
	 * 			The SQLProcedureSettings object containing the information
	 * 			to generate the SQLQueryStructure for the update-item procedure.
	 */
     public void setUpdateItemProcedure(SQLProcedureSettings sqlSettings)
     {
     	 updateSqlStructure = sqlFactory.generateUpdateSqlStructureForProcedure(
          		sqlSettings.getName(), sqlSettings.getProcedureParamsSettings());
     }  
        
    //----------------------------------------------------
    //
    // Initialization helper methods.
    //
    //----------------------------------------------------  
    
    /**
     *  Initialize the connection helper for this assembler.
     */    
    private void generateConnectionHelper(ConfigMap serverSettings)
    {
    	ConfigMap database = serverSettings.getPropertyAsMap("database", null);
        if (database == null)
        {
        	ConfigurationException ce = new ConfigurationException();
        	ce.setMessage(11252,
        			new Object[]{destinationId});
        	throw ce;
        }
        String datasource = database.getPropertyAsString("datasource", null);
        String driverClass = database.getPropertyAsString("driver-class", null);

        // Only one datasource or driver supported.
        if (datasource != null && driverClass != null)
        {
        	ConfigurationException ce = new ConfigurationException();
        	ce.setMessage(11253,
            	new Object[]{destinationId});
        	throw ce;	
        }
      
        else if (datasource == null && driverClass == null)
        {
        	ConfigurationException ce = new ConfigurationException();
          	ce.setMessage(11254,
                	new Object[]{destinationId});
          	throw ce;
        }

        if (datasource != null)
        {
            DatasourceSettings ds = new DatasourceSettings();
            ds.setDatasource(datasource);
            // Datasource and driver connections fall back to different defaults when login-timeout
            // is absent.
            int loginTimeout = database.getPropertyAsInt("login-timeout",
            		DatabaseTimeoutSettings.TIMEOUT_NOT_SET);
            ds.setLoginTimeout(loginTimeout);            
            setDatasourceSettings(ds);
        } 
        else
        {
            String url = database.getPropertyAsString("url", null);
            // A driver-class connection requires a url; username and password may be absent and
            // stay null.
            if (url == null)
            {
            	ConfigurationException ce = new ConfigurationException();
            	ce.setMessage(11255,
                    	new Object[]{destinationId});
                throw ce;
            }
            String user = database.getPropertyAsString("username", null);
            String password = database.getPropertyAsString("password", null);
            int loginTimeout = database.getPropertyAsInt("login-timeout",
            		DriverConnectionHelper.TIMEOUT_DEFAULT);
           
            DatabaseDriverSettings ds = new DatabaseDriverSettings();
            ds.setUrl(url);
            ds.setDriverClass(driverClass);
            ds.setUser(user);
            ds.setPassword(password);
            ds.setLoginTimeout(loginTimeout);
            setDatabaseDriverSettings(ds);
        }
    }     
    
    
    
    /**
     *  Generates the necessary SQLQueryStructures for this assembler based 
     *  on its configuration.
     */
    protected void initSQLQueryFactory(ConfigMap properties)
    {
    	if (properties != null)
     	{
	        // These settings replace any structures added earlier through the add and set methods.
	        fillSqlStructures = sqlFactory.generateFillSqlStructures(properties);
	        countSqlStructures = sqlFactory.generateCountSqlStructures(properties);
	        getSqlStructure = sqlFactory.generateGetSqlStructure(properties);
	        deleteSqlStructure = sqlFactory.generateDeleteSqlStructure(properties);
	        createSqlStructure = sqlFactory.generateCreateSqlStructure(properties);
	        updateSqlStructure = sqlFactory.generateUpdateSqlStructure(properties);
    	}
    }        
     
    
    //----------------------------------------------------
    //
    // SQLAssembler methods
    //
    //----------------------------------------------------  
    
    /**
     * Executes the count query with the given name in the destination
     * and returns the total count of items that the fill-query would
     * return, given the same arguments.
     * 
     * @param countParams
     * 		A List of arguments to use with the query. The first
     * 		parameter is always the name of the query to execute,
     * 		and the optional second parameter is the args to use 
     * 		with the query.
     * 	
     * @return int
     * 		The count of items that the fill-query returns.
     */
    public int count(List countParams)
    {
    	int cnt = 0;
    	Connection c  = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        
    	if (countParams == null || countParams.size() == 0) 
    	{
    	    AdapterException aex = new AdapterException();
    	    aex.setMessage(11267,
    	            new Object[] {"count", destinationId});
    	    throw aex;       
    	}
        
        try
        {        
			c = connectionHelper.getConnection();
			// The first element must be a String naming a configured count query; any other type
			// fails with a ClassCastException.
			String name = (String) countParams.get(0);
	        SQLFactory.SQL sqlStructure;
	        
        	if(countSqlStructures == null)
        	{
            	AdapterException ae = new AdapterException();
            	ae.setMessage(11257,
        			new Object[] {name, "count", destinationId});
            	throw ae;        		
        	}
            else
            {
           		sqlStructure = (SQLFactory.SQL)countSqlStructures.get(name);
           		// check it actually exists as an entry.
           		if (sqlStructure == null)
           		{
                	AdapterException ae = new AdapterException();
                	ae.setMessage(11257,
            			new Object[] {name, "count", destinationId});
                	throw ae;        		
           		}
            }
 	        warnOnOuptutParameters(sqlStructure, "count", name);  
        	ps = sqlStructure.getStatement(c);
        	
        	// Set the actual SQL paremeters only if countParams contains the parameters.
        	if (countParams.size() > 1)
        		setSQLParameters(sqlStructure, countParams.get(1), null, ps, "count", false);

        	rs = ps.executeQuery();
        	boolean resultExists = rs.next();    
	        if (!resultExists) 
	        {
	            if (Log.isDebug())
	            	Log.getLogger(LOG_CATEGORY).debug("count must return a single integer representing the count in the ResultSet");
		        AdapterException ae = new AdapterException();
		        ae.setMessage(11256);
		        throw ae;	            
	        } 
	        else 
	        {
		        // The count is read from column 1 of the only row; an empty result or a second row
		        // both fail the operation.
		        cnt = rs.getInt(1);
		        if (rs.next())
		        {
		            if (Log.isDebug())
		            	Log.getLogger(LOG_CATEGORY).debug("count must return a single integer representing the count in the ResultSet");
			        AdapterException ae = new AdapterException();
			        ae.setMessage(11256);
			        throw ae;	
		        }
	        }
        } catch (SQLException sqe) {
	        if (Log.isDebug())
	        {
	            String sqlError = " from SQLException: " + sqe.getMessage();
	            Log.getLogger(LOG_CATEGORY).debug("SQL Assembler jdbc exception on operation=" + 
	            	"count" + " error=" + 
	                ExceptionUtil.toString(sqe) + StringUtils.NEWLINE +
	                " sqlError= " + sqlError);
	        }
	        AdapterException ae = new AdapterException();
	        ae.setMessage(11256);
	        throw ae;
	    }
        finally
        {
        	if (rs != null)
	        	try {rs.close();} catch (Exception e){}
        	AbstractConnectionHelper.closeConnection(ps, c);
        }
    	       
    	return cnt;
    }   
    
    /**
     * Executes the create item query on the destination for the given create-item
     * and updates the given item with any generated or output values.
     * 
     * @param createItem
     * 		A BeanProxy item to insert into the database.
     */
    public void createItem(Object createItem)
    {
    	BeanProxy proxy = new MapProxy(createItem);
    	Connection c  = null;
        PreparedStatement ps = null;
        
        try
        {        
			c = connectionHelper.getConnection();
            if ((createSqlStructure == null) || (createSqlStructure.size() <= 0))
            {
	           	AdapterException ae = new AdapterException();
	        	ae.setMessage(11258, 
	    	            new Object[]{"create-item", destinationId});
	        	throw ae;
            }
            else
            {   
            	// A list holding only an id query means no create statement was configured, which
            	// counts as a missing create-item.
            	if(createSqlStructure.size() == 1)
            	{
            		SQLFactory.SQL sqlStructure = (SQLFactory.SQL)createSqlStructure.get(0);
            		// extra check because user only specified id query, but not create
            		if(sqlStructure.isIdQuery())
                	{
            	       	AdapterException ae = new AdapterException();
            	    	ae.setMessage(11258, 
            	            new Object[]{"create-item", destinationId});
            	    	throw ae;
                	}
            	}
            
                for(int i = 0; i < createSqlStructure.size(); i++)
                {
                	SQLFactory.SQL sqlStructure = (SQLFactory.SQL)createSqlStructure.get(i);
                    // Statements run in list order, so the idFirst setting decides whether the id
                    // query runs before or after the insert on the same connection.
                    if (sqlStructure != null && !sqlStructure.isIdQuery())
                    {
                    	warnOnOutputParameterForCreate(sqlStructure);
                       	try
                       	{
                       		ps = sqlStructure.getStatement(c);
                       		setSQLParameters(sqlStructure, proxy, null, ps, "create-item", true);
                       		int result = ps.executeUpdate(); 
                       		// A plain prepared statement that created no row is an error;
                       		// stored procedures are not checked.
                       		if (result == 0 && sqlStructure instanceof SQLFactory.PreparedStatementHandler) {
                		        if (Log.isDebug()) {
                		        	Log.getLogger(LOG_CATEGORY).debug("SQL Assembler createItem failed to update any item.");
                		        }                       			
        	                    AdapterException ae = new AdapterException();
        	                    ae.setMessage(11256);
        	                    throw ae;

                       		}
                       		// Only procedures can return output parameters, and these are copied
                       		// onto the item being created.
                       		if(sqlStructure instanceof SQLFactory.CallableStatementHandler)
                       		{
                       			// set any output parameters on the bean.
                       			sqlStructure.processOutputParameters(ps, proxy);
                       		}
                       	} finally {
                       		// Each statement is closed as soon as it runs, because ps is reused
                       		// for the next statement and only the last one would reach the outer
                       		// finally.
                       		if (ps != null)
                       			try{ ps.close();} catch(Throwable t){}
                       	}
                    } 
                    else if (sqlStructure != null && sqlStructure.isIdQuery() && 
                     !(sqlStructure instanceof SQLFactory.CallableStatementHandler))
                    {
                    	// Id queries of procedures are skipped.
                        processIdQuery(c, sqlStructure, proxy);                    	
                    }
                }
            } 	        
            
        } catch (SQLException sqe) {
	        if (Log.isDebug())
	        {
	            String sqlError = " from SQLException: " + sqe.getMessage();
	            Log.getLogger(LOG_CATEGORY).debug("SQL Assembler jdbc exception on operation=" + 
	            	"create-item" + " error=" + 
	                ExceptionUtil.toString(sqe) + StringUtils.NEWLINE +
	                " sqlError= " + sqlError);
	        }
	        AdapterException ae = new AdapterException();
	        ae.setMessage(11256);
	        throw ae;
	    }
        finally
        {
        	AbstractConnectionHelper.closeConnection(ps, c);
        }
    }
    
    /**
     * Executes the id-query statement by setting query params with the 
     * attributes of the proxy object, and then replaces the id property 
     * in the proxy with the returned values for the id. A result
     * is a requirement or an exception is thrown.
     * 
     * @param c
     * 		The Connection to use.
     * @param idQueryStatement
     * 		The SQLQueryStructure for the id-query.
     * @param proxy
     * 		The BeanProxy object that is being created.
     */
    protected void processIdQuery(Connection c, SQLFactory.SQL idQueryStatement, BeanProxy proxy)
    	throws SQLException
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
	    try 
	    {  
	        // The id query is prepared directly from its SQL text rather than through
	        // getStatement, so it always runs as a plain prepared statement.
	        ps = c.prepareStatement(idQueryStatement.sql);
	        setSQLParameters(idQueryStatement, proxy, null, ps, "id-query", true);   
	        rs = ps.executeQuery();
	        boolean hasResult = rs.next();
	        if(!hasResult)
	        {
	            if(Log.isDebug())
	            {
	                Log.getLogger(LOG_CATEGORY).debug("id-query must return a single result.");
	            }            	
        	    AdapterException ae = new AdapterException();
        	    ae.setMessage(11256);
        	    throw ae;            
	        }
	        // Only the first row is used; any further rows are ignored.
	        setIdentityPropertiesFromResult(proxy, rs);	    
	    } finally {
	    	if (rs != null)
	    		try{ rs.close(); rs = null;}catch(Throwable t){}
	    	if (ps != null)
	    		try{ ps.close(); ps = null;} catch(Throwable t){}
	    }
    }

    /**
     * Executes the delete query on the destination for the given delete-item
     * info which can either be just an identity, or an Object with an identity
     * that can be resolved.
     * 
     * @param deleteItem
     * 		Either an Object that needs deleting, or the identity of an Object
     *      that needs deleting.
     */
    public void deleteItem(Object deleteItem)
    {
    	Connection c  = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        
        try
        {        
			c = connectionHelper.getConnection();
            if(deleteSqlStructure == null)
            {
            	AdapterException ae = new AdapterException();
            	ae.setMessage(11258,
        			new Object[]{"delete-item", destinationId});
            	throw ae;        	
            }
            else
            {
                warnOnOuptutParameters(deleteSqlStructure, "delete-item", null);            	
                ps = deleteSqlStructure.getStatement(c);
                setSQLParameters(deleteSqlStructure, deleteItem, null, ps, "delete-item", false);
            }
            
            BeanProxy deleteProxy = new MapProxy(deleteItem);    
    		int result = ps.executeUpdate();
    		// Zero rows deleted is reported as a conflict. A failed lookup of the current server
    		// copy is swallowed, so the conflict is still thrown, with a null server version.
    		if(result == 0)
    		{
    			Object serverVersion = null;
    			try
    			{
    				serverVersion = getItem(getIdentityPropertiesFromObject(deleteProxy));
    			}
    			catch(Throwable t){}
    			throw new DataSyncException(serverVersion, /*faultString*/null);
    		}         
        } catch (SQLException sqe) {
	        if (Log.isDebug())
	        {
	            String sqlError = " from SQLException: " + sqe.getMessage();
	            Log.getLogger(LOG_CATEGORY).debug("SQL Assembler jdbc exception on operation=" + 
	            	"delete-item" + " error=" + 
	                ExceptionUtil.toString(sqe) + StringUtils.NEWLINE +
	                " sqlError= " + sqlError);
	        }
	        AdapterException ae = new AdapterException();
	        ae.setMessage(11256);
	        throw ae;
	    }
        finally
        {
        	if (rs != null)
	        	try {rs.close();} catch (Exception e){}
        	AbstractConnectionHelper.closeConnection(ps, c);
        }
    }
    
    /**
     * Executes the fill query with the given name in the destination
     * and returns the results of that query as a List of items.
     * 
     * @param fillParams
     * 		A List of arguments to use with the query. The first
     * 		parameter is always the name of the query to execute,
     * 		and the optional second parameter is the args to use 
     * 		with the query.
     * 	
     * @return Collection
     * 		The Collection of items returned from the query.
     */
    public Collection fill(List fillParams)
    {
    	ArrayList results = new ArrayList();
    		
    	Connection c  = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        
    	if (fillParams == null || fillParams.size() == 0)
    	{
    	    AdapterException aex = new AdapterException();
    	    aex.setMessage(11267,
            	new Object[] {"fill", destinationId});
    	    throw aex;                	
    	}
     	
        try
        {        
			c = connectionHelper.getConnection();
			
			// The first element must be a String that names a fill query; the optional second
			// element supplies the argument values.
			String name = (String) fillParams.get(0);
	        SQLFactory.SQL sqlStructure;
	
	        // No configured fill queries and an unknown name both produce the same error.
	        if(fillSqlStructures == null)
        	{
        		AdapterException aex = new AdapterException();
        		aex.setMessage(11257, new Object[]{name, "fill", destinationId});
        		throw aex;
        	}
            else
            {
           		sqlStructure = (SQLFactory.SQL)fillSqlStructures.get(name);
           		// check it actually exists as an entry.
           		if (sqlStructure == null)
                {
                	AdapterException aex = new AdapterException();
                	aex.setMessage(11257, new Object[]{name, "fill", destinationId});
                	throw aex;
                }
            }
	        warnOnOuptutParameters(sqlStructure, "fill", name);            

        	ps = sqlStructure.getStatement(c);
        	if (fillParams.size() > 1)
        		setSQLParameters(sqlStructure, fillParams.get(1), null, ps, "fill", false);
        	
        	// execute is used rather than executeQuery so that procedure calls, which may return
        	// no result set, are accepted; when hasResults is false an empty list is returned.
        	boolean hasResults = ps.execute();
        	
            if(hasResults)
            {
                rs = ps.getResultSet();
                // Drains every result returned by the statement, which lets a procedure that
                // yields several result sets add all of their rows to one list.
                while(rs != null)
                {
		            while(rs.next()) 
		            {
		                // Each row is typed by returnType: the java-class name, or ">" followed by
		                // the actionscript-class, or untyped when neither was set.
		                ASObject ro = convertResultSetToObject(rs, returnType);
		                results.add(ro);
		            }
		            
		            // getMoreResults closes the current result set, so rs is only replaced here
		            // and never closed by hand inside the loop.
		            if(ps.getMoreResults())
		            {
		            	rs = ps.getResultSet();
		            }
		            else
		            {
		            	rs = null;
		            }
                }
            }  	        
        } catch (SQLException sqe) {
	        if (Log.isDebug())
	        {
	            String sqlError = " from SQLException: " + sqe.getMessage();
	            Log.getLogger(LOG_CATEGORY).debug("SQL Assembler jdbc exception on operation=" + 
	            	"fill" + " error=" + 
	                ExceptionUtil.toString(sqe) + StringUtils.NEWLINE +
	                " sqlError= " + sqlError);
	        }
	        AdapterException ae = new AdapterException();
	        ae.setMessage(11256);
	        throw ae;
	    }
        finally
        {
        	if (rs != null)
	        	try {rs.close();} catch (Exception e){}
        	AbstractConnectionHelper.closeConnection(ps, c);
        }
    	
    	return results;
    } 
      
    /**
     * Executes the get item query on the destination for the given get-item info and 
     * returns the item if it exists in the database.
     * 
     * @param item
     * 		A Map of properties of the requested item, with either just identities
     *      specified, or the entire Map of the object's properties.
     * 	
     * @return Object
     * 		The item if found, null otherwise.
     */
    public Object getItem(Map item)
    {
    	Object retItem = null;
    	Connection c  = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        
        try
        {
			c = connectionHelper.getConnection();
            if(getSqlStructure == null)
            {
            	AdapterException ae = new AdapterException();
            	ae.setMessage(11258,
        			new Object[]{"get-item", destinationId});
            	throw ae;        	
            }
            else
            {
               	warnOnOuptutParameters(getSqlStructure, "get-item", null);
            	
            	ps = getSqlStructure.getStatement(c);
            	setSQLParameters(getSqlStructure, item, null, ps, "get-item", false);
    
            }
            
            boolean hasResults = ps.execute();
            if(hasResults)
            {
            	rs = ps.getResultSet();
            	// No row leaves retItem null, so a missing item is reported as null and not as an
            	// error.
            	if(rs != null && rs.next())
            	{
            		retItem = convertResultSetToObject(rs, returnType);
            		// A second row, or a further result from a multi-result statement, makes
            		// get-item fail rather than return the first match.
            		if(rs.next() || ps.getMoreResults())
            		{
        		        if (Log.isDebug())
        		        	Log.getLogger(LOG_CATEGORY).debug("get-item should only return a single result.");
    		            AdapterException aex = new AdapterException();
    		            aex.setMessage(11256);
    		            throw aex;
            		}
            	}
            }
        } catch (SQLException sqe) {
	        if (Log.isDebug())
	        {
	            String sqlError = " from SQLException: " + sqe.getMessage();
	            Log.getLogger(LOG_CATEGORY).debug("SQL Assembler jdbc exception on operation=" + 
	            	"get-item" + " error=" + 
	                ExceptionUtil.toString(sqe) + StringUtils.NEWLINE +
	                " sqlError= " + sqlError);
	        }
	        AdapterException ae = new AdapterException();
	        ae.setMessage(11256);
	        throw ae;
	    }
        finally
        {
        	if (rs != null)
	        	try {rs.close();} catch (Exception e){}
        	AbstractConnectionHelper.closeConnection(ps, c);
        }
        
        return retItem;
    }
    
    /**
     * Executes the update query on the destination for the given update-item.
     * 
     * @param newVersion
     * 		The BeanProxy item on the client with the latest changes.
     * @param prevVersion
     * 		The BeanProxy item on the client as it existed on the client,
     * 		before the changes were requested (could be null).
     * @param changes
     * 		A List of changes being made to the newVersion and/or prevVersion.
     */
    public void updateItem(Object newVersion, Object prevVersion, List changes)
    {
    	Connection c  = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        
        try
        {
			c = connectionHelper.getConnection();
            if(updateSqlStructure == null)
            {
            	AdapterException ae = new AdapterException();
            	ae.setMessage(11258,
        			new Object[]{"update-item", destinationId});
            	throw ae;        	
            }

            warnOnOuptutParameters(updateSqlStructure, "update-item", null);
            	
            ps = updateSqlStructure.getStatement(c);
            	
            // "new" and "original" proxy objects needed for SQLParam substitutions
            BeanProxy newProxy = new MapProxy(newVersion);
            // The previous version is passed unwrapped, and setSQLParameters wraps it; "_PREV"
            // parameters are read from it, all others from newProxy.
            setSQLParameters(updateSqlStructure, newProxy, prevVersion, ps, "update-item", false);
            
    		int result = ps.executeUpdate();
    		if(result == 0)
    		{
    			// Zero rows updated means the row changed or vanished; the current server copy is
    			// read back so it can travel with the conflict. A failure in getItem here replaces
    			// the conflict.
    			throw new DataSyncException(getItem(getIdentityPropertiesFromObject(newProxy)), /*faultString*/null);
    		}             
        } catch (SQLException sqe) {
	        if (Log.isDebug())
	        {
	            String sqlError = " from SQLException: " + sqe.getMessage();
	            Log.getLogger(LOG_CATEGORY).debug("SQL Assembler jdbc exception on operation=" + 
	            	"update-item" + " error=" + 
	                ExceptionUtil.toString(sqe) + StringUtils.NEWLINE +
	                " sqlError= " + sqlError);
	        }
	        AdapterException ae = new AdapterException();
	        ae.setMessage(11256);
	        throw ae;
	    }
        finally
        {
        	if (rs != null)
	        	try {rs.close();} catch (Exception e){}
        	AbstractConnectionHelper.closeConnection(ps, c);
        }
    }

    /**
     * Always returns true.
     */
	public boolean autoRefreshFill(List fillParams)
	{
		// Fills are always marked for automatic refresh, whatever the parameters.
		return true;
	}
    
    /**
     * Returns the connection helper for this SQLAssembler.
     */
    public AbstractConnectionHelper getConnectionHelper()
    {
    	return connectionHelper;
    }
    
    
    
    //----------------------------------------------------
    //
    // Helper methods
    //
    //----------------------------------------------------  
    
    /**
     * Sets the parameters in the PreparedStatement for the given SQLQueryStructure object.
     * 
     * @param sqlStructure
     * 			The SQLQueryStructure to get the required parameters from.
     * @param current
     * 			The current version of the object to get values from.
     * @param previous
     * 			The previous version of the object to get values from.
     * @param ps
     * 			The PreparedStatement to set parameters on.
     * @param methodName
     * 			The name of the method that is calling this method, only for a nice message in the exception.
     * @throws SQLException
     */
    protected void setSQLParameters(SQLFactory.SQL sqlStructure, Object current, Object previous, PreparedStatement ps, 
        String methodName,
        boolean allowOutParameters) throws SQLException
    {
        // A statement with no parameter list binds nothing, and current and previous are then
        // never read.
        List requiredParams = sqlStructure.params;
        
        if(requiredParams != null)
        {
	        BeanProxy currentProxy = (current instanceof BeanProxy) ? (BeanProxy)current : new MapProxy(current);
	        // A null previous version is still wrapped, so previousProxy is never null here and
	        // the null check below always passes.
	        BeanProxy previousProxy = (previous instanceof BeanProxy) ? (BeanProxy)previous : new MapProxy(previous);
	        
	        for(int i = 0; i < requiredParams.size(); i++)
	    	{
	    		SQLParam sqlParam = (SQLParam)requiredParams.get(i);
		        // Only set input variables on the prepared statements.
		        // Output parameters are processed on the callable statement
		        // handlers.
		        if( sqlParam.isInputParam() )
		        {
			    	String paramName = sqlParam.getName();
			    	Object value = null;
		    	
			    	if(paramName.startsWith("_PREV"))
	                {
	                	// Drops the "_PREV" prefix plus one separator character, so "_PREV.name"
	                	// yields "name"; the value is read from the previous version rather than
	                	// the current one.
	                	paramName = paramName.substring("_PREV".length()+1);	
		                if(previousProxy != null)
		                {
		                    value = previousProxy.getValue(paramName);
		                    // Unlike the current-version check, this rejects a missing property
		                    // even when a value came back, because only the property name list is
		                    // consulted.
		                    if (!previousProxy.getPropertyNames().contains(paramName))
		                    {
		                        if (Log.isDebug())
		                        {
		                            Log.getLogger(LOG_CATEGORY).debug(
		                                "The " + methodName + " operation cannot be executed on the '" + destinationId + "' destination because the" +
		                                " required SQL parameter, " + paramName + ", was not available on the previous version of the client object.");
		                        }
		        				AdapterException aex = new AdapterException();
		        				aex.setMessage(11256);
		        				throw aex;
		                    }
		                }
	                }
			    	else
			    	{
	                    value = currentProxy.getValue(paramName);
	                    // A null value is bound as SQL NULL when the property exists; only a
	                    // property the object does not have at all fails the operation.
	                    if (value == null && !currentProxy.getPropertyNames().contains(paramName))
	                    {
	                        if (Log.isDebug())
	                        {
	                            Log.getLogger(LOG_CATEGORY).debug(
	                                "The " + methodName + " operation cannot be executed on the '" + destinationId + "' destination because the" +
	                                " required SQL parameter, " + paramName + ", was not available on the client object.");
	                        }
	        				AdapterException aex = new AdapterException();
	        				aex.setMessage(11256);
	        				throw aex;
	                    }
			    	}
	                // JDBC parameter indexes start at 1, so list position i binds to index i+1;
	                // output parameters keep their positions, so the indexes follow the SQL text
	                // even where a parameter is skipped.
	                ps.setObject((i+1), value);
		        }
	    	}
        }
    }      
    
  
    /**
     * Returns a Map that contains the identity property names and values
     * from a given proxy, taken from the item's destinations metadata
     * configuration.
     * 
     * @param proxy
     * 		The BeanProxy item to get properties from.
     * 
     * @return Map
     * 		A Map containing identity properties that originate from the
     * 		BeanProxy item.
     */
    protected Map getIdentityPropertiesFromObject(BeanProxy proxy)
    {
     	Map m = new HashMap();
        // Identity values that are missing from the item are stored as whatever getValue returns
        // for them; an empty name list yields an empty map.
        List names = dataDestination.getMetadataSettings().getIdentityPropertyNames();
        if(names != null)
        {
	        for(int i = 0; i < names.size(); i++)
	        {
	        	String name = (String)names.get(i);
	        	m.put(name, proxy.getValue(name));
	        }
        }
        return m;
    }    
    
    /**
     * Sets the identity properties of the given BeanProxy from the
     * columns of the current row of the ResultSet, in the order of the
     * identity properties in its destination metadata.
     * 
     * @param proxy
     * 		The BeanProxy item to set properties on
     * @param rs
     * 		The ResultSet to use to set properties on the item.
     */
    protected void setIdentityPropertiesFromResult(BeanProxy proxy, ResultSet rs)
    {
        List names = dataDestination.getMetadataSettings().getIdentityPropertyNames();
        if(names != null)
        {
        	// The counter advances only after a successful set, and any SQLException ends the loop
        	// by throwing, so the loop cannot repeat the same column.
        	int i = 0; 
        	while(i < names.size())
	        {
        		String name = (String)names.get(i);
        		try
        		{
	        		// The id query's columns must come in the same order as the identity
	        		// properties in the metadata; column 1 feeds the first identity name, column 2
	        		// the second, and so on.
	        		proxy.setValue(name, rs.getObject(i+1)); // id is indexed from 1
		        	i++;
        		} catch (SQLException sqe) {
 			        if (Log.isDebug())
			        {
			            Log.getLogger(LOG_CATEGORY).debug(
			                "The create operation cannot be executed on the '" + destinationId + "' destination because the" +
			                " required SQL parameter, " + name + ", was not available on the object.");
			        }
			        AdapterException aex = new AdapterException();
			        aex.setMessage(11256);
			        throw aex;         			
        		}

        	}
        }        
    } 
    
    /**
     * Returns an ASObject that represents the current row in the
     * result set given, with properties filled out for each column
     * in the result set. IE. Takes a row in a table and returns a 
     * HashMap with keys set to column names and values set to the 
     * values of each column.
     * @param rs
     * 		The result set to convert into an object.
     * @param returnType
     * 		The type to set on the object, if not null.
     * @return Object
     * 		An object representation of the current row in a result set.
     */
    protected static ASObject convertResultSetToObject(ResultSet rs, String returnType) throws SQLException
	{
	    ASObject object = new ASObject();
	    if(returnType != null)
	    {
	    	object.setType(returnType);
	    }
    
	    ResultSetMetaData metadata = rs.getMetaData();
	    // Column labels become keys, so two columns with the same label keep only the later value.
	    for (int i = 1; i <= metadata.getColumnCount(); i++)
		{
		    String columnName = metadata.getColumnLabel(i);
		    // Result set columns are numbered from 1 up to getColumnCount inclusive.
		    Object columnObject = rs.getObject(i);
		    object.put(columnName, columnObject);
		}
	    return object;
	}  
    
    /**
     * Warns when a create procedure has output parameters although an identity
     * property is already passed as an input parameter.
     */
    protected void warnOnOutputParameterForCreate(SQLFactory.SQL sqlStructure)
    {
           assert (sqlStructure != null) : "coding error: please test for null before calling this method";
            if (sqlStructure instanceof SQLFactory.CallableStatementHandler)
            {
                List names = dataDestination.getMetadataSettings().getIdentityPropertyNames();
                // The warning needs both the parameter list and the identity names; if either is
                // missing there is nothing to compare.
                if ((sqlStructure.params == null) || (names == null))
                	return;
                for (int i = 0; i < sqlStructure.params.size(); i++)
                {
           			SQLParam sqlParam = (SQLParam)sqlStructure.params.get(i);
                	if (names.contains(sqlParam.name) && sqlParam.isInputParam() && 
                		((SQLFactory.CallableStatementHandler) sqlStructure).hasOutputParameters())
                	{
                    	if(Log.isWarn())
                    	{
	                        StringBuffer warning = new StringBuffer("Ignoring OUTPUT parameters when executing '");
	                        warning.append("create-item");
		                    warning.append("' on destination, ");
		                    warning.append(destinationId);       
		                    warning.append(". The identity is already provided as an INPUT parameter."); 
		                    Log.getLogger(LOG_CATEGORY).warn(warning.toString());                        
                    	}
                       // Only one warning is logged per call, even when several identity
                       // parameters match.
                       return;
                	}
                }
            }   
    }
    
    /**
     * Warns that output parameters of a procedure are ignored for the given operation.
     */
    protected void warnOnOuptutParameters(SQLFactory.SQL sqlStructure, String methodName, String queryName)
    {
        assert (sqlStructure != null) : "coding error: please test for null before calling this method";
        
        // Only procedures that declare output parameters trigger the warning; for these operations
        // their output values are not read back.
        if ((sqlStructure instanceof SQLFactory.CallableStatementHandler) && 
            ((SQLFactory.CallableStatementHandler) sqlStructure).hasOutputParameters() &&
            Log.isWarn())
        {
            StringBuffer warning = new StringBuffer("Ignoring OUTPUT parameters when executing '");
            warning.append(methodName);
            warning.append("' on destination, ");
            warning.append(destinationId);       
            if(queryName != null)
            {
                warning.append(", for query, ");
                warning.append(queryName);
            }
            warning.append(".");            
            Log.getLogger(LOG_CATEGORY).warn(warning.toString());               
        }        
    }
}
