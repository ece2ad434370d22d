package flex.data.assemblers;

import flex.data.DataDestination;
import flex.data.DataSyncException;
import flex.data.adapters.AdapterException;
import flex.data.adapters.JavaAdapterConstants;
import flex.data.config.AssociationSetting;
import flex.messaging.config.ConfigMap;
import flex.messaging.io.BeanProxy;
import flex.messaging.io.PropertyProxyRegistry;
import flex.messaging.log.Log;
import flex.messaging.util.ExceptionUtil;
import flex.messaging.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.JDBCException;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.StaleStateException;
import org.hibernate.cfg.Configuration;
import org.hibernate.collection.PersistentMap;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.type.Type;
import org.hibernate.type.TypeFactory;

/**
 * A lightweight assembler for persisting data with Hibernate.
 *
 */
public class HibernateAssembler extends AbstractAssembler implements JavaAdapterConstants
{
    public static final String LOG_CATEGORY = "Service.Data.Hibernate";

    private static final String HIBERNATE_ENTITY = "hibernate-entity";
    private static final String HIBERNATE_CONFIG_FILE = "hibernate-config-file";
    private static final String FILL_CONFIGURATION = "fill-configuration";
    private static final String USE_QUERY_CACHE = "use-query-cache";
    private static final String ALLOW_HQL_QUERIES = "allow-hql-queries";
    private static final String PAGE_QUERIES_FROM_DATABASE = "page-queries-from-database";
    private static final String HQL_QUERY_NAME = "flex:hql";
    private static final String COUNT_QUERY_SUFFIX = ".count";

    /**
     * Shared by every HibernateAssembler and keyed by hibernate-config-file path. A null key
     * stands for the default configuration, so destinations with the same file share one manager.
     */
    protected static Map hibernateManagers = Collections.synchronizedMap(new HashMap());

    protected boolean allowHQLQueries;
    protected boolean pageQueriesFromDatabase;
    protected String deleteConflictModeString;
    protected String hibernateEntity;
    protected String hibernateConfigFile;
    protected String updateConflictModeString;
    protected boolean useQueryCache;

    protected HibernateManager hibernateManager;
    protected HibernateType hibernateType;

    protected boolean useTransactions;
    protected String destinationId;
    protected DataDestination dataDestination;

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs a new <code>HibernateAssembler</code> instance.
     */
    public HibernateAssembler()
    {
    }

    //--------------------------------------------------------------------------
    //
    // Initialization routines
    //
    //--------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void initialize(String id, ConfigMap properties)
    {
        // Reset so that a destination without server settings uses the default configuration.
        hibernateConfigFile = null;
        destinationId = id;

        // With no properties, hibernateEntity keeps whatever a setter gave it. start() then passes
        // that value on.
        if (properties == null || properties.size() == 0)
            return;

        ConfigMap serverSettings = properties.getPropertyAsMap("server", null);
        if (serverSettings != null)
        {
            hibernateConfigFile = serverSettings.getPropertyAsString(HIBERNATE_CONFIG_FILE, null);
            // The entity name defaults to the destination id.
            hibernateEntity = serverSettings.getPropertyAsString(HIBERNATE_ENTITY, destinationId);

            ConfigMap fillConfig = serverSettings.getPropertyAsMap(FILL_CONFIGURATION, null);
            if (fillConfig != null)
            {
                useQueryCache = fillConfig.getPropertyAsBoolean(USE_QUERY_CACHE, false);
                allowHQLQueries = fillConfig.getPropertyAsBoolean(ALLOW_HQL_QUERIES, false);
                pageQueriesFromDatabase = fillConfig.getPropertyAsBoolean(PAGE_QUERIES_FROM_DATABASE, false);
            }

            updateConflictModeString = serverSettings.getPropertyAsString("update-conflict-mode", null);
            deleteConflictModeString = serverSettings.getPropertyAsString("delete-conflict-mode", null);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void start()
    {
        // start() is idempotent, so a second call does not rebuild the manager lookup or reapply
        // settings.
        if (isStarted()) return;
        super.start();

        // The data destination must already be registered under this id; its transaction setting
        // is fixed into the manager when the manager is first created.
        dataDestination = DataDestination.getDataDestination(destinationId);
        useTransactions = dataDestination.isUseTransactions();

        hibernateType = new HibernateType(dataDestination);
        hibernateType.setEntityName(hibernateEntity);
        setHibernateManager();
        hibernateType.initialize();

        // Settings are copied onto hibernateType only once it exists. Before start() the setters
        // store the value in the field, and this code hands it over.
        hibernateType.allowHQLQueries = allowHQLQueries;
        hibernateType.setDeleteConflictMode(deleteConflictModeString);
        hibernateType.setUpdateConflictMode(updateConflictModeString);
        hibernateType.useQueryCache = useQueryCache;
    }

    /**
     * {@inheritDoc}
     */
    public void stop()
    {
        if (!isStarted()) return;

        super.stop();
    }

    //--------------------------------------------------------------------------
    //
    // Public APIs
    //
    //--------------------------------------------------------------------------

    //----------------------------------
    // allowHQLQueries
    //----------------------------------

    /**
     * Returns whether allowHQLQueries is enabled.
     */
    public boolean isAllowHQLQueries()
    {
        return allowHQLQueries;
    }

    /**
     * Sets whether allowHQLQueries is enabled.
     */
    public void setAllowHQLQueries(boolean allowHQLQueries)
    {
        // Before start() hibernateType is null, so the value is only stored and applied during
        // start().
        if (isStarted())
            hibernateType.allowHQLQueries = allowHQLQueries;
        this.allowHQLQueries = allowHQLQueries;
    }

    //----------------------------------
    // pageQueriesFromDatabase
    //----------------------------------

    public boolean getPageQueriesFromDatabase()
    {
        return pageQueriesFromDatabase;
    }

    /**
     * Not forwarded anywhere: count() and useFillPage() read the field directly, so a change takes
     * effect on the next call.
     */
    public void setPageQueriesFromDatabase(boolean pfdb)
    {
        pageQueriesFromDatabase = pfdb;
    }

    //----------------------------------
    // deleteConflictMode
    //----------------------------------

    /**
     * Returns the current delete conflict mode.
     */
    public String getDeleteConflictMode()
    {
        return deleteConflictModeString;
    }

    /**
     * Sets the delete conflict mode.
     */
    public void setDeleteConflictMode(String deleteConflictMode)
    {
        if (isStarted())
            hibernateType.setDeleteConflictMode(deleteConflictMode);
        this.deleteConflictModeString = deleteConflictMode;
    }

    //----------------------------------
    // hibernateEntity
    //----------------------------------

    /**
     * Returns the Hibernate entity to use.
     */
    public String getHibernateEntity()
    {
        return hibernateEntity;
    }

    /**
     * Sets the Hibernate entity to use.
     */
    public void setHibernateEntity(String hibernateEntity)
    {
        // The entity name and configuration file are used during start() to build hibernateType
        // and choose the manager. Changing them later has no effect, so the call only logs a
        // warning.
        if (isStarted())
        {
            if (Log.isWarn())
            {
                Log.getLogger(LOG_CATEGORY).warn(HIBERNATE_ENTITY + " property of Hibernate"
                            + " destination: " + destinationId + " cannot be changed after startup.");
            }
            return;
        }

        this.hibernateEntity = hibernateEntity;
    }

    //----------------------------------
    // hibernateConfigFile
    //----------------------------------

    /**
     * Returns the path to a Hibernate configuration file different than
     * the one configured for the containing web application.
     */
    public String getHibernateConfigFile()
    {
        return hibernateConfigFile;
    }

    /**
     * Sets the path to a Hibernate configuration file different than one
     * configured for the containing web application.
     */
    public void setHibernateConfigFile(String hibernateConfigFile)
    {
        if (isStarted())
        {
            if (Log.isWarn())
            {
                Log.getLogger(LOG_CATEGORY).warn(HIBERNATE_CONFIG_FILE + " property of Hibernate"
                            + " destination: " + destinationId + " cannot be changed after startup.");
            }
            return;
        }

        this.hibernateConfigFile = hibernateConfigFile;
    }

    //----------------------------------
    // updateConflictMode
    //----------------------------------

    /**
     * Returns the current update conflict mode.
     */
    public String getUpdateConflictMode()
    {
        return updateConflictModeString;
    }

    /**
     * Sets the update conflict mode.
     */
    public void setUpdateConflictMode(String updateConflictMode)
    {
        if (isStarted())
            hibernateType.setUpdateConflictMode(updateConflictMode);
        this.updateConflictModeString = updateConflictMode;
    }

    //----------------------------------
    // useQueryCache
    //----------------------------------

    /**
     * Returns whether Hibernate's query result cache will be used
     * for query caching.
     */
    public boolean isUseQueryCache()
    {
        return useQueryCache;
    }

    /**
     * Sets whether Hibernate's query result cache will be used.
     */
    public void setUseQueryCache(boolean useQueryCache)
    {
        if (isStarted())
            hibernateType.useQueryCache = useQueryCache;
        this.useQueryCache = useQueryCache;
    }

    /**
     * Sets up the HibernateManager for all the FDS Hibernate destinations.
     * Multiple Hibernate destinations can share the same
     * HibernateManager if their 'hibernate-config-file' properties
     * are the same.
     */
    private void setHibernateManager()
    {
        // The check for an existing manager and its creation happen under one lock, so two
        // destinations starting together cannot build two managers for the same file.
        synchronized (hibernateManagers)
        {
            HibernateManager mgr = (HibernateManager) hibernateManagers.get(hibernateConfigFile);
            if (mgr == null)
            {
                Configuration configuration = createHibernateConfiguration(hibernateConfigFile);
                mgr = new HibernateManager(configuration, useTransactions);
                hibernateManagers.put(hibernateConfigFile, mgr);

                // Add the lazy collection proxy factory and Hibernate property proxy to the property
                // proxy registry.
                PropertyProxyRegistry.getRegistry().register(HibernateProxy.class,
                        new HibernatePropertyProxy());
                PropertyProxyRegistry.getRegistry().register(PersistentMap.class,
                        new HibernateCollectionProxy());

            }
            hibernateManager = mgr;
            // This assigns hibernateType's manager, so it must run after hibernateType is
            // constructed and before hibernateType.initialize().
            hibernateType.hibernateManager = hibernateManager;
        }
    }

    /**
     * Accessor for the HibernateManager registered for a Hibernate configuration file.
     *
     * @return The HibernateManager in use.
     */
    public static HibernateManager getHibernateManager(String hibernateConfigFile)
    {
        // Returns null when no started destination uses this file. Pass null to get the manager
        // for the default configuration.
        return (HibernateManager) hibernateManagers.get(hibernateConfigFile);
    }

    protected Configuration createHibernateConfiguration(String hibernateConfigFile)
    {
        Configuration hibernateConfig;
        // With no file, Hibernate's no-argument configure() loads its default configuration
        // resource from the classpath.
        if (hibernateConfigFile == null)
            hibernateConfig = new Configuration().configure();
        else
            hibernateConfig = new Configuration().configure(hibernateConfigFile);
        return hibernateConfig;
    }

    //--------------------------------------------------------------------------
    //
    // Assembler interface methods
    //
    //--------------------------------------------------------------------------

    /**
     * Return the number of objects that would be returned by this fill.  This is
     * called if your assembler overrides {@link #useFillPage(List)}.
     *
     * @param countParams arguments used to perform the fill
     * @return number of objects using the fill or -1 if unknown
     */
    public int count(List countParams)
    {
        hibernateType.initialize();  // ensure object is initialized

        // Use default query
        if (countParams.size() == 0)
        {
            Session session = hibernateManager.getSession(false);

            try
            {
                Query query = session.createQuery("select count(*) from " + hibernateType.entityClass.getName());
                Integer count = (Integer) query.uniqueResult();
                hibernateManager.commitSession(session, false);
                if (Log.isDebug())
                    Log.getLogger(LOG_CATEGORY).debug("Executing default hibernate count query for type: " + hibernateType.entityClass.getName() + ": count(" + countParams + ") -> " + count.intValue());
                return count.intValue();
            }
            catch (RuntimeException hex)
            {
                handleHibernateException(hex, "count");
            }
            finally
            {
                hibernateManager.closeSession(session, false);
            }
        }
        else
        {
            // Without database paging, counting is left to the superclass.
            if (!pageQueriesFromDatabase)
            {
                return super.count(countParams);
            }
            String expression = null;
            String queryName = null;
            Object parameters = null;
            boolean isNamedQuery = true;
            boolean needsParams = true;
            // Argument layouts are ["flex:hql", hql] or ["flex:hql", hql, params] for HQL, and
            // [queryName, params] for a named query.
            queryName = (String) countParams.get(0);
            if (queryName != null && queryName.equals(HQL_QUERY_NAME))
            {
                if (!hibernateType.allowHQLQueries)
                {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(11201, new Object[] {destinationId});
                    throw aex;
                }
                if (countParams.size() == 1)
                {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(10531, new Object[] {destinationId});
                    throw aex;
                }
                if (!(countParams.get(1) instanceof String))
                {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(10545, new Object[] {destinationId});
                    throw aex;
                }
                expression = (String) countParams.get(1);
                // A count query is built by prepending "select count(*)"
                // to a query that starts with its "from" term.
                if (!expression.startsWith("from"))
                {
                    //We can't do count queries like: "select t.id from Trade t"
                    if (Log.isDebug())
                    {
                        Log.getLogger(LOG_CATEGORY).debug("Not able to convert hql query: " + expression
                                + " into a count query in HibernateAssembler.count.  "
                                                    + "Reverting to a dynamic sized query.");
                    }
                    return -1;                      //return -1 to do a dyanmic sized fill
                }
                expression = "select count(*) " + expression;
                //Do our best to guess if we need parameters for this query
                needsParams = (expression.indexOf(":") != -1) || (expression.indexOf("?") != -1);
                // A third element is accepted even when no placeholder was found. It is then
                // ignored, because parameters stays null.
                if (countParams.size() == 2)//the client provided no query params
                {
                    if (needsParams) //there were no parameters, so this is an error
                    {
                        AdapterException aex = new AdapterException();
                        aex.setMessage(10522, new Object[] {destinationId});
                        throw aex;
                    }
                }
                else if (countParams.size() == 3) //the hql query is followed by query params
                {
                    //Don't do anything
                }
                else  //there were too many or too few parameters, so this is an error
                {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(10532, new Object[] {destinationId});
                    throw aex;
                }
                isNamedQuery = false;
                if (needsParams)
                {
                    parameters = countParams.get(2);
                }
                else
                {
                    parameters = null;
                }
            }
            else
            {
                if (countParams.size() == 2)
                {
                    parameters = countParams.get(1);
                }
                else
                {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(10544, new Object[] {destinationId});
                    throw aex;
                }
            }
            //Now that we've checked the parameters, lets make sure they're good
            if (needsParams && !((parameters instanceof Map) || (parameters instanceof List) ||
                (parameters instanceof Object[])))
            {
                AdapterException aex = new AdapterException();
                aex.setMessage(10545, new Object[] {destinationId});
                throw aex;
            }
            Session session = hibernateManager.getSession(false);
            try
            {
                Query query = null;
                if (isNamedQuery)
                {
                    try
                    {
                        // The count for named query "X" uses the named query "X.count". If it is
                        // missing, Hibernate throws, the session is committed, and -1 tells the
                        // caller to size the fill dynamically.
                        query = session.getNamedQuery(queryName + COUNT_QUERY_SUFFIX);
                    }
                    catch(HibernateException exc)
                    {
                        hibernateManager.commitSession(session, false);
                        if (Log.isDebug())
                        {
                            Log.getLogger(LOG_CATEGORY).debug("Query: " + queryName + " does not " +
                                "have a corresponding count query: " + queryName +
                                COUNT_QUERY_SUFFIX + " so this query will be dynamically sized");
                        }
                        return -1;  //return -1 to do a dyanmic sized fill
                    }
                }
                else //not a named query, so create query from the expression
                {
                    query = session.createQuery(expression);
                }
                //now I have a query to run, set the parameters
                setQueryParameters(query, parameters);
                //Run the query
                Integer count = (Integer) query.uniqueResult();
                //commit
                hibernateManager.commitSession(session, false);
                //Log
                if (Log.isDebug())
                {
                    if (isNamedQuery)
                    {
                        Log.getLogger(LOG_CATEGORY).debug("Executing hibernate count query named: " + queryName + COUNT_QUERY_SUFFIX  +  " for type: " + hibernateType.entityClass.getName()
                            + ": count(" + countParams + ") -> " + count.intValue());
                    }
                    else
                    {
                        Log.getLogger(LOG_CATEGORY).debug("Executing hibernate hql query: " + expression  +  " for type: " + hibernateType.entityClass.getName()
                            + ": count(" + countParams + ") -> " + count.intValue());
                    }
                }
                //return result
                return count.intValue();
            }
            catch (RuntimeException ite)
            {
                handleHibernateException(ite, "count");
            }
            finally
            {
                hibernateManager.closeSession(session, false);
            }
        }
        // Never reached at run time: every path above returns or throws, and
        // handleHibernateException always throws. The compiler cannot see that.
        return -1;  //return -1 to do a dyanmic sized fill
    }

    /**
     * Returns an object matching an identity map.
     *
     * @param identity the identity of the object as a Map.
     * @return The object matching the identity passed in.
     */
    public Object getItem(Map identity)
    {
        hibernateType.initialize();  // ensure object is initialized

        Object result = null;
        // A null or empty identity returns null without opening a session.
        if (identity == null || identity.isEmpty())
            return result;

        // If a single identity property is specified for the hibernate entity,
        // its value is used directly as the object id.
        Object objectId;
        // A one-entry identity is unwrapped, so {id=5} looks up id 5. Larger maps are passed whole
        // as a composite id.
        if (identity != null && identity.size() == 1)
            objectId = identity.values().iterator().next();
        else
            objectId = identity;

        if (objectId ==  null)
            return result;

        Session session = hibernateManager.getSession(false);
        try
        {
            result = hibernateType.getObjectFromServer(objectId, session);
            // Lazy properties are loaded before commit and close, because they cannot be loaded
            // once the session is gone.
            fetchObjectProperties(result);
            hibernateManager.commitSession(session, false);
            return result;
        }
        catch (RuntimeException ite)
        {
            handleHibernateException(ite, "getItem");
        }
        finally
        {
            hibernateManager.closeSession(session, false);
        }
        return null;
    }

    /**
     * Fills the destination with objects matching the parameters passed in.
     *
     * @param fillArgs the parameters for the fill operation, typically an HQL query.
     * @param startIndex the index of the first result to return.
     *        A value of -1 implies that no paging should take place.
     * @param numItems the number of result to return.
     * @return The results of the fill operation as a collection.
     */
    public Collection fill(List fillArgs, int startIndex, int numItems)
    {
        hibernateType.initialize();  // ensure object is initialized

        Collection result = null;

        String expression = null;
        String queryName = null;
        Object parameters = null;
        boolean isNamedQuery = true;
        boolean needsParams = true;
        // At least a query name is required. An HQL fill needs two or three elements and a named
        // fill exactly two.
        if (fillArgs == null || fillArgs.size() == 0)
        {
            AdapterException aex = new AdapterException();
            aex.setMessage(10521, new Object[] {destinationId});
            throw aex;
        }

        // Check query type
        queryName = (String) fillArgs.get(0);
        if (queryName != null && queryName.equals(HQL_QUERY_NAME))
        {
            if (!hibernateType.allowHQLQueries)
            {
                AdapterException aex = new AdapterException();
                aex.setMessage(11201, new Object[] {destinationId});
                throw aex;
            }
            if (fillArgs.size() == 1)
            {
                AdapterException aex = new AdapterException();
                aex.setMessage(10531, new Object[] {destinationId});
                throw aex;
            }
            if (!(fillArgs.get(1) instanceof String))
            {
                AdapterException aex = new AdapterException();
                aex.setMessage(10545, new Object[] {destinationId});
                throw aex;
            }
            expression = (String) fillArgs.get(1);
            //Do our best to guess if we need parameters for this query
            needsParams = (expression.indexOf(":") != -1) || (expression.indexOf("?") != -1);
            if (fillArgs.size() == 2)//the client provided no query params
            {
                if (needsParams) //there were no parameters, so this is an error
                {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(10522, new Object[] {destinationId});
                    throw aex;
                }
            }
            else if (fillArgs.size() == 3) //the hql query is followed by query params
            {
                //Don't do anything
            }
            else  //there were too many or too few parameters, so this is an error
            {
                AdapterException aex = new AdapterException();
                aex.setMessage(10532, new Object[] {destinationId});
                throw aex;
            }
            isNamedQuery = false;
            if (needsParams)
            {
                parameters = fillArgs.get(2);
            }
            else
            {
                parameters = null;
            }
        }
        else // Not an HQL query, so must be a named query
        {
            if (fillArgs.size() != 2)
            {
                AdapterException aex = new AdapterException();
                aex.setMessage(10544, new Object[] {destinationId});
                throw aex;
            }
            parameters = fillArgs.get(1);
        }
        //Now that we've checked the parameters, lets make sure they're good
        if (needsParams && !((parameters instanceof Map) || (parameters instanceof List) ||
            (parameters instanceof Object[])))
        {
            AdapterException aex = new AdapterException();
            aex.setMessage(10545, new Object[] {destinationId});
            throw aex;
        }


        Session session = hibernateManager.getSession(false);
        try
        {
            Query query = null;

            if (isNamedQuery) // Query name was passed along with its parameters.
                query = session.getNamedQuery(queryName);
            else
                query = session.createQuery(expression);

            setQueryParameters(query, parameters);

            if (hibernateType.useQueryCache)
                query.setCacheable(true);

            // A startIndex of -1 disables paging. Otherwise, for example, startIndex 20 and
            // numItems 10 return rows 20 to 29 of the result.
            if (startIndex != -1)
            {
                // Page data
                query.setFirstResult(startIndex);
                query.setMaxResults(numItems);
            }
            result = query.list();
            // Every result is expanded while the session is still open.
            if (result != null)
            {
                Iterator it = result.iterator();
                while (it.hasNext())
                {
                    fetchObjectProperties(it.next());
                }
            }
            hibernateManager.commitSession(session, false);
        }
        catch (RuntimeException ite)
        {
            handleHibernateException(ite, "fill");
        }
        finally
        {
            hibernateManager.closeSession(session, false);
        }

        return result;
    }

    /**
     * Sets the parameters passed in on the query.
     *
     * @param query the query object
     * @param parameters the parameters to set
     */
    private void setQueryParameters(Query query, Object parameters)
    {
        if (parameters == null)
            return;

        if (parameters instanceof Map)
        {
            Map paramMap = (Map) parameters;
            Iterator iter = paramMap.keySet().iterator();
            while (iter.hasNext())
            {
                // Map keys must be Strings naming the query's parameters; any other key type
                // throws ClassCastException.
                String paramName = (String) iter.next();
                Object paramValue = paramMap.get(paramName);
                if (paramValue instanceof Integer)
                {
                    query.setInteger(paramName, ((Integer) paramValue).intValue());
                }
                else if (paramValue instanceof Long)
                {
                    query.setLong(paramName, ((Long)paramValue).longValue());
                }
                else if (paramValue instanceof Object[])
                {
                    Object[] arrParam = (Object[]) paramValue;
                    // Arrays and collections bind to IN-style list parameters, typed by their
                    // first element.
                    query.setParameterList(paramName, arrParam, getHibernateType(arrParam));
                }
                else if (paramValue instanceof Collection)
                {
                    Collection collParam = (Collection) paramValue;
                    query.setParameterList(paramName, collParam, getHibernateType(collParam));
                }
                else if (paramValue instanceof Date)
                {
                    // setDate binds with Hibernate's DATE type, so only the calendar date takes
                    // part in the comparison.
                    query.setDate(paramName, (Date)paramValue);
                }
                else
                {
                    query.setParameter(paramName, paramValue);
                }
            }
        }
        else // A list of (or array of) positional parameters.
        {
            List paramList;
            // Positional values come from an Object[] or a List; any other type throws
            // ClassCastException. Position 0 binds the first '?'.
            if (parameters.getClass().isArray())
            {
                paramList = Arrays.asList((Object[])parameters);
            }
            else // Cast to List - if the cast doesn't work, so be it.
            {
                paramList = (List)parameters;
            }

            for (int position = 0; position < paramList.size(); position++)
            {
                Object paramValue = paramList.get(position);
                if (paramValue instanceof Integer)
                {
                    query.setInteger(position, ((Integer) paramValue).intValue());
                }
                else if (paramValue instanceof Long)
                {
                    query.setLong(position, ((Long)paramValue).longValue());
                }
                else if (paramValue instanceof Date)
                {
                    query.setDate(position, (Date)paramValue);
                }
                else
                {
                    // In positional form, arrays and collections are bound as single values, not
                    // as lists.
                    query.setParameter(position, paramValue);
                }
            }
        }
    }

    protected Type getHibernateType(Object[] arr)
    {
        // An empty array or a null first element falls back to Hibernate.OBJECT. Otherwise every
        // element is bound with the basic type named by the first element's class.
        if (arr == null || arr.length == 0)
        {
            return Hibernate.OBJECT;
        }
        else
        {
            Object val = arr[0];
            if (val == null)
            {
                return Hibernate.OBJECT;
            }
            else
            {
                return TypeFactory.basic(val.getClass().getName());
            }
        }
    }

    protected Type getHibernateType(Collection coll)
    {
        // The collection must not be null. The element type is taken from the first element, as in
        // the array form.
        if (coll.size() == 0)
        {
            return Hibernate.OBJECT;
        }
        else
        {
            Object val = coll.iterator().next();
            if (val == null)
                return Hibernate.OBJECT;
            return TypeFactory.basic(val.getClass().getName());
        }
    }

    /**
     * Determine whether or not we want to return a subset of the data.
     *
     * @param fillParameters arguments used to perform the fill
     * @return whether or not the returned collection should return a subset of the data.
     */
    public boolean useFillPage(List fillParameters)
    {
        // The fill arguments are ignored: every fill of this destination is either paged or not.
        return pageQueriesFromDatabase;
    }

    /**
     * Always returns true.
     *
     * @param fillParameters The parameters used for the fill.
     */
    public boolean autoRefreshFill(List fillParameters)
    {
        return true;
    }

    /**
     * Always returns 1.
     *
     * @param fillParameters The parameters used in the original fill.
     * @param item           The item that changed.
     * @param isCreate       A value of true indicates that the item was created.
     * @return 1
     */
    public int refreshFill(List fillParameters, Object item, boolean isCreate)
    {
        return 1;
    }

    /**
     * Handles hibernate exceptions that occur.
     * JDBC exceptions are logged; the exception is always rethrown.
     *
     * @param ite the RuntimeException to handle
     * @param type the calling operation, used for logging
     */
    protected void handleHibernateException(RuntimeException ite, String type)
    {
        // Only JDBC failures get extra logging, at debug level. The same exception is always
        // rethrown unchanged.
        if (ite instanceof JDBCException)
        {
            String sqlError = null;
            JDBCException hjdbcex = (JDBCException) ite;
            if (hjdbcex.getSQLException() != null)
                sqlError = " from SQLException: " + hjdbcex.getSQLException().toString();
            if (Log.isDebug())
                Log.getLogger(LOG_CATEGORY).debug("Hibernate jdbc exception on operation=" + type + " error=" + ExceptionUtil.toString(ite)
                        + StringUtils.NEWLINE + " sqlError= " + sqlError);
        }

        throw ite;
    }

    /**
     * Performs an item creation operation on the destination with the server.
     *
     * @param item the item to create
     */
    public void createItem(Object item)
    {
        hibernateType.initialize();   // ensure object is initialized

        // The item is checked before a session is opened. Subclasses of the entity class are
        // accepted.
        validateItemType(item);

        // true selects the write-session variant, which is paired with commit, rollback and close
        // calls using the same flag.
        Session session = hibernateManager.getSession(true);
        try
        {
            session.save(item);
            hibernateManager.commitSession(session, true);
        }
        catch (RuntimeException exc)
        {
            // The transaction is rolled back before the exception moves on, and the session is
            // closed in every case.
            hibernateManager.rollbackSession(session);
            throw exc;
        }
        finally
        {
            hibernateManager.closeSession(session, true);
        }
    }

    /**
     * Updates a destination with the item and the properties that are passed in.
     *
     * @param newItem the item to update (new version)
     * @param prevItem the previous version of the item
     * @param changes the changed properties; if null, all properties are checked.
     *
     */
    public void updateItem(Object newItem, Object prevItem, List changes)
    {
        hibernateType.initialize();   // ensure object is initialized

        validateItemType(newItem);

        Session session = hibernateManager.getSession(true);
        try
        {
            // Manual conflict detection runs only when Hibernate is not versioning the entity, a
            // conflict mode is set and the client sent its previous version. Mode 2 compares every
            // property, mode 1 compares only the changed ones, and any other nonzero mode compares
            // nothing.
            if (!hibernateType.autoVersioned && hibernateType.updateConflictMode != 0 && prevItem != null)
            {
                Object objectId = hibernateType.getIdentityFromItem(newItem);

                List conflictingProperties = null;

                // 'prevItem' is the client version, 'serverVersion' is object in the database
                Object serverVersion =  hibernateType.getObjectFromServer(objectId, session, LockMode.UPGRADE);
                if (serverVersion == null)
                {
                    // The entity was deleted from the database, therefore we
                    // throw an exception to indicate that there was a conflict
                    // -- our changes are no longer valid.
                    throw new DataSyncException((Object) null, (List) null);
                }
                BeanProxy serverVersionProxy = getHibernateBeanProxy(serverVersion);

                List properties = serverVersionProxy.getPropertyNames(serverVersion);

                if (changes == null)
                {
                    // With no change list, every property counts as changed. changes then refers
                    // to the same list as properties.
                    changes = properties;
                }

                BeanProxy prevVersionProxy = getHibernateBeanProxy(prevItem);

                if (hibernateType.updateConflictMode == 2) // Loop through all properties of this type
                {
                    for (int i = 0; i < properties.size(); i++)
                    {
                        String propName = (String) properties.get(i);
                        Object serverCurrentValue = serverVersionProxy.getValue(propName);
                        Object clientPreviousValue = prevVersionProxy.getValue(propName);
                        if (propertiesConflict(propName, serverCurrentValue, clientPreviousValue))
                        {
                            //Since we have a conflict, the collection needs to be returned to the user
                            if (conflictingProperties == null)
                            {
                                conflictingProperties = new ArrayList();
                            }
                            conflictingProperties.add(propName);
                        }
                    }
                }
                else if (hibernateType.updateConflictMode == 1) // Loop through only changed properties of this type
                {
                    for (int i = 0; i < changes.size(); i++)
                    {
                        String changedPropName = (String) changes.get(i);
                        Object serverCurrentValue = serverVersionProxy.getValue(changedPropName);
                        Object clientPreviousValue = prevVersionProxy.getValue(changedPropName);
                        if (propertiesConflict(changedPropName, serverCurrentValue, clientPreviousValue))
                        {
                            //Since we have a conflict, the collection needs to be returned to the user
                            if (conflictingProperties == null)
                            {
                                conflictingProperties = new ArrayList();
                            }
                            conflictingProperties.add(changedPropName);
                        }
                    }
                }

                if (conflictingProperties != null)
                {
                    // Make sure we grab any lazy loaded properties before the session expires
                    fetchObjectProperties(serverVersion);

                    // One or more of property values conflict with the server so
                    // throw a data sync exception.
                    throw new DataSyncException(serverVersion, conflictingProperties);
                }
            }

            // If this is an auto vesioned entity, let Hibernate check for a database conflict
            // by doing a merge instead of an update.
            // If conflict detection is enabled for a non-versioned entity,
            // we've already checked for conflicts above.
            // NOTE: If the entity is not versioned, Hibernate will not do any versioning
            // checks and will not catch any conflicts, it will simply overwrite
            // any concurrent updates.
            Object newerItem;
            try
            {
                // merge copies the detached item's state onto a persistent instance and returns
                // that instance; newItem itself stays detached. The flush that follows forces the
                // SQL to run here, so a version mismatch raises StaleStateException inside this
                // try rather than at commit.
                newerItem = session.merge(newItem);
                session.flush();
                fetchObjectProperties(newItem);
            }
            catch (StaleStateException sse)
            {
                // First get the version of the object in the database.
                // The object requested is in the current hibernate session
                // (current session cache), and thus will return the same version.

                ArrayList conflictingProperties = null;

                Object objectId = hibernateType.getIdentityFromItem(newItem);
                // The object is already in this session's cache, so the read returns that cached
                // copy rather than a fresh row.
                Object serverCurrentVersion = hibernateType.getObjectFromServer(objectId, session, LockMode.READ);

                BeanProxy serverCurrentVersionProxy = getHibernateBeanProxy(serverCurrentVersion);

                if (prevItem != null)
                {
                    BeanProxy prevVersionProxy = getHibernateBeanProxy(prevItem);
                    List properties = prevVersionProxy.getPropertyNames(prevItem);

                    if (conflictingProperties == null)
                    {
                        conflictingProperties = new ArrayList();
                    }

                    for (int i = 0; i < properties.size(); i++)
                    {
                        String propName = (String) properties.get(i);
                        Object serverCurrentValue = serverCurrentVersionProxy.getValue(propName);
                        Object prevValue = prevVersionProxy.getValue(propName);


                        // If either value is missing, assume that the property
                        // is the same as on the server (i.e. this is a shallow
                        // comparison)

                        if (serverCurrentValue != null && prevValue != null
                            && (serverCurrentValue == null || !serverCurrentValue.equals(prevValue)))
                        {
                            conflictingProperties.add(propName);
                        }
                    }

                    // If new version value is not in the list of conflict properties, add it
                    if (!conflictingProperties.contains(hibernateType.versionPropertyName))
                        conflictingProperties.add(hibernateType.versionPropertyName);
                }

                // Make sure we grab any lazy loaded properties before the session expires
                fetchObjectProperties(serverCurrentVersion);
                throw new DataSyncException(serverCurrentVersion, conflictingProperties);
            }

            hibernateManager.commitSession(session, true);

            // If we're using an autoVersioned entity,
            // sync up the versioning on the client with the new
            // optimitically versioned object's version.
            if (hibernateType.autoVersioned)
            {
                // The caller's change list is extended in place, so the version property travels
                // back as a changed property.
                if (changes != null)
                {
                    if (!changes.contains(hibernateType.versionPropertyName))
                        changes.add(hibernateType.versionPropertyName);
                }

                // merge returns a different instance when newItem was detached. The version that
                // Hibernate incremented lives only on that copy, so it is copied back onto
                // newItem.
                if (newerItem != newItem)
                {
                    BeanProxy newerItemProxy = getHibernateBeanProxy(newerItem);
                    BeanProxy newItemProxy = getHibernateBeanProxy(newItem);
                    newItemProxy.setValue(hibernateType.versionPropertyName, newerItemProxy.getValue(hibernateType.versionPropertyName));
                }

            }
        }
        catch (RuntimeException exc)
        {
            // DataSyncException is thrown without a throws clause, so it is unchecked and lands
            // here too. Every conflict therefore rolls back, which also releases the UPGRADE lock.
            hibernateManager.rollbackSession(session);
            throw exc;
        }
        finally
        {
            hibernateManager.closeSession(session, true);
        }
    }

    /**
     * Determines if the value of a property on the server and client conflict.
     * Returns false if the property is an association that is
     * configured as read-only.
     *
     * @param propName the name of the property
     * @param value1 the first value
     * @param value2 the second value
     *
     * @return true if the properties conflict
     */
    protected boolean propertiesConflict(String propName, Object value1, Object value2)
    {
        // Check if the property is an association
        AssociationSetting assoc = dataDestination.getAssociation(propName);
        if (assoc != null)
        {
            // Read-only associations never count as conflicting, whatever their values.
            if (assoc.getReadOnly())
            {
                // Don't deal with changes to an association
                // that is read-only
                return false;
            }

            // Get a handle to the association destination
            DataDestination assocDest = DataDestination.getDataDestination(assoc.getDestination());

            // A single reference conflicts when the two referenced items have different identities
            // in the associated destination.
            if (!assoc.isMulti())
            {
                // We're only dealing with a single reference
                return !assocDest.equalItemIdentities(value1, value2);
            }
            else
            {
                // We are dealing with a collection of associated items
                // so let's loop through each one
                Collection c1 = (Collection) value1;
                Collection c2 = (Collection) value2;
                if (c1 == null && c2 == null) // Either both collections are null and we consider them equal
                {
                    return false;
                }
                else if (c1 == null || c2 == null) // One collection is null but the other isn't so we do not consider them equal
                {
                    return true;
                }
                else if (c1.size() != c2.size()) // The sizes of each collection are different meaning the member counts are different
                {
                    return true;
                }
                else // Both collections are not null, but have the same number of items
                {
                    Iterator i1 = c1.iterator();
                    Iterator i2 = c2.iterator();
                    while (i1.hasNext())
                    {
                        if (!i2.hasNext())
                        {
                            return true;
                        }
                        else
                        {
                            Object ent1 = i1.next();
                            Object ent2 = i2.next();
                            if (!assocDest.equalItemIdentities(ent1, ent2))
                            {
                                return true;
                            }
                        }
                    }
                    if (i2.hasNext())
                    {
                        return true;
                    }
                }
            }
        }
        else
        {
            // Not an association type.

            if (value1 == null && value2 == null)
            {
                // Both values are null and are considered equal.
                return false;
            }
            else if (value1 == null || value2 == null)
            {
                // Either one value or the other is null,
                // so they are not considered equal.
                return true;
            }
            else
            {
                // Neither value is null, so compare with the equals method.
                return !value1.equals(value2);
            }
        }
        return false;
    }

    /**
     * Deletes the passed in object from the destination.
     * If the object has the most recent version, the object is deleted,
     * otherwise a DataSyncException is thrown.
     *
     * @param clientVersion the client version of the object to delete.
     */
    public void deleteItem(Object clientVersion)
    {
        hibernateType.initialize();   // ensure object is initialized

        validateItemType(clientVersion);

        Session session = hibernateManager.getSession(true);
        try
        {
            List conflictingProperties = null;
            // For deletes, any nonzero conflict mode compares every property against the locked
            // server row.
            if (!hibernateType.autoVersioned && hibernateType.deleteConflictMode != 0)
            {
                Object objectId = hibernateType.getIdentityFromItem(clientVersion);
                Object serverVersion =  hibernateType.getObjectFromServer(objectId, session, LockMode.UPGRADE);
                // Returning here skips commit and rollback; the finally block still closes the
                // session. A row that is already gone is not treated as a conflict.
                if (serverVersion == null)
                    return; // Object has already been deleted

                BeanProxy serverVersionProxy = getHibernateBeanProxy(serverVersion);
                BeanProxy clientVersionProxy = getHibernateBeanProxy(clientVersion);

                // Loop through all of the properties of this type
                List properties = serverVersionProxy.getPropertyNames(serverVersion);
                for (int i = 0; i < properties.size(); i++)
                {
                    String propName = (String) properties.get(i);
                    Object serverCurrentValue = serverVersionProxy.getValue(propName);
                    Object clientPreviousValue = clientVersionProxy.getValue(propName);
                    if (propertiesConflict(propName, serverCurrentValue, clientPreviousValue))
                    {
                        // Since we have a conflict, the collection needs to be returned to the user
                        if (conflictingProperties == null)
                        {
                            conflictingProperties = new ArrayList();
                        }
                        conflictingProperties.add(propName);
                    }
                }

                if (conflictingProperties != null)
                {
                    // Make sure we grab any lazy loaded properties before the session expires
                    fetchObjectProperties(serverVersion);

                    // One or more of property values conflict with the server so
                    // throw a data sync exception.
                    throw new DataSyncException(serverVersion, conflictingProperties);
                }
            }

            // If this is an auto versioned entity, let Hibernate check for a
            // database conflict by merging the item before the delete.
            // If conflict detection is enabled for a non-versioned entity,
            // we've already checked for conflicts above.
            // NOTE: If the entity is not versioned, Hibernate will not do any
            // versioning checks and will not catch any conflicts.
            try
            {
                // delete needs a persistent instance, so the client copy is merged first. For a
                // versioned entity the merge carries the client's version, which lets the flush
                // detect a stale row and raise StaleStateException inside this try.
                Object merged = session.merge(clientVersion);
                session.delete(merged);
                session.flush();
                hibernateManager.commitSession(session, true);
            }
            catch (StaleStateException sse)
            {
                // First get the version of the object in the database.
                // The object requested is in the current hibernate session
                // (current session cache), and thus will return the same version.

                // Find the conflicting property
                Object objectId = hibernateType.getIdentityFromItem(clientVersion);
                Object serverCurrentVersion = hibernateType.getObjectFromServer(objectId, session, LockMode.READ);

                BeanProxy serverCurrentVersionProxy = getHibernateBeanProxy(serverCurrentVersion);
                BeanProxy clientVersionProxy = getHibernateBeanProxy(clientVersion);

                if (conflictingProperties == null)
                {
                    conflictingProperties = new ArrayList();
                }

                List properties = clientVersionProxy.getPropertyNames(clientVersion);

                for (int i = 0; i < properties.size(); i++)
                {
                    String propName = (String) properties.get(i);
                    Object serverCurrentValue = serverCurrentVersionProxy.getValue(propName);
                    Object clientValue = clientVersionProxy.getValue(propName);
                    if (propertiesConflict(propName, serverCurrentValue, clientValue))
                    {
                        conflictingProperties.add(propName);
                    }
                }

                // If version value is not in the list of conflict properties, add it
                if (!conflictingProperties.contains(hibernateType.versionPropertyName))
                    conflictingProperties.add(hibernateType.versionPropertyName);

                // Make sure we grab any lazy loaded properties before the session expires
                fetchObjectProperties(serverCurrentVersion);
                throw new DataSyncException(serverCurrentVersion, conflictingProperties);
            }
        }
        catch (RuntimeException exc)
        {
            hibernateManager.rollbackSession(session);
            throw exc;
        }
        finally
        {
            hibernateManager.closeSession(session, true);
        }
    }

    /**
     * Recursively grab the attributes of the DataService destination and its associations.
     * If we don't have a DataService destination configured or don't think we need to
     * expand the association, we just brute force expand all lazy loaded collections.
     *
     * @param inst the object whose properties are fetched
     */
    protected void fetchObjectProperties(Object inst)
    {
        if (inst != null)
            fetchObjectProperties(dataDestination, inst, new HashSet());
    }

    protected BeanProxy getHibernateBeanProxy(Object inst)
    {
        // Hibernate proxies need HibernatePropertyProxy; all other objects are read as plain
        // beans.
        if (inst instanceof HibernateProxy)
            return new HibernatePropertyProxy(inst);
        return new BeanProxy(inst);
    }

    /**
     * @param dest the destination for this object
     * @param inst the object whose properties are fetched
     * @param visitedInstances tracks objects that have already been visited.
     */
    private void fetchObjectProperties(DataDestination dest, Object inst, Set visitedInstances)
    {
        // The visited set stops cycles between entities from recursing forever. Membership uses
        // the entities' equals and hashCode.
        if (inst == null || visitedInstances.contains(inst))
        {
            return;
        }

        visitedInstances.add(inst);

        // A plain BeanProxy is used here, even for Hibernate proxies.
        BeanProxy instProxy = new BeanProxy(inst);
        List properties = instProxy.getPropertyNames(inst);

        for (int i = 0; i < properties.size(); i++)
        {
            AssociationSetting assoc = null;
            String propName = (String) properties.get(i);
            // A property is read only if there is no destination, it is not an association, it is
            // multi-valued, or the association caches referenced items. Single-valued associations
            // that do not cache referenced items are never read, so they stay lazy.
            if (dest == null || (assoc = dest.getAssociation(propName)) == null || assoc.isMulti() || assoc.getCacheReferencedItems())
            {
                Object propValue = instProxy.getValue(propName);

                if (propValue == null) // Nothing to do here!
                {
                    continue;
                }

                // Create an iterator for the given items.

                Collection values;
                if (propValue instanceof Collection)
                {
                    values = (Collection)propValue;
                }
                else if (propValue instanceof Object[])
                {
                   values = Arrays.asList((Object[])propValue);
                }
                else if (propValue instanceof Map)
                {
                    values = ((Map)propValue).values();
                }
                else if (propValue instanceof Number
                        || propValue instanceof String
                        || propValue instanceof Date)
                {
                    // A performance optimization-- skip these value types.
                    // They can't contain any nested collections.
                    continue;
                }
                else
                {
                    // A single item
                    values = Collections.singletonList(propValue);
                }

                DataDestination assocDest = null;
                if (assoc != null)
                {
                    assocDest = DataDestination.getDataDestination(assoc.getDestination());
                }

                // Asking a lazily loaded collection for its iterator makes Hibernate load it. Even
                // when its items are not recursed into, the collection itself is loaded before the
                // session closes.
                Iterator itr = values.iterator();
                while (itr.hasNext())
                {
                    Object nestedInst = itr.next();

                    // Items of multi-valued associations that do not cache referenced items are
                    // loaded but not expanded further.
                    if (assoc == null || assoc.getCacheReferencedItems())
                    {
                        fetchObjectProperties(assocDest, nestedInst, visitedInstances);
                    }
                }
            }
        }
    }

    private void validateItemType(Object item)
    {
        // A null item throws NullPointerException here. A type mismatch is reported with both
        // class names.
        if (!hibernateType.entityClass.isAssignableFrom(item.getClass()))
        {
            AdapterException aex = new AdapterException();
            aex.setMessage(11200, new Object[] {item.getClass().getName(), hibernateType.entityClass.getName()});
            throw aex;
        }
    }
}
