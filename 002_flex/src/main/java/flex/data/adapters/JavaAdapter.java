/*
 * Routes Data Service messages for one destination to an assembler object obtained from the
 * destination's factory. It picks a path by the message's operation code: count, fill, paged fill,
 * refresh-fill, identity fill, get, or batched create, update, delete and collection-update
 * handling. Query and sync methods come from configured descriptors (QueryMethod, FillMethod,
 * GetMethod and a sync Method) built by JavaAdapterMethodFactory and matched against the runtime
 * classes of the client arguments; when none matches, the Assembler interface is used. Method
 * settings added before start are queued as ConfigMaps and merged into the server properties by
 * initMethods during validation, while settings added after start are generated at once. The
 * count, fill, get and sync paths assert authorization through the SecurityConstraintManager
 * before calling the assembler.
 */
package flex.data.adapters;

import flex.data.ChangeObject;
import flex.data.DataDestination;
import flex.data.DataService;
import flex.data.DataServiceTransaction;
import flex.data.DataSyncException;
import flex.data.ItemIdentity;
import flex.data.UpdateCollectionRange;
import flex.data.assemblers.AbstractAssembler;
import flex.data.assemblers.Assembler;
import flex.data.config.DataNetworkSettings;
import flex.data.messages.DataMessage;
import flex.data.messages.UpdateCollectionMessage;
import flex.management.runtime.data.adapters.JavaAdapterControl;
import flex.messaging.Destination;
import flex.messaging.FlexComponent;
import flex.messaging.MessageException;
import flex.messaging.config.ConfigMap;
import flex.messaging.io.TypeMarshaller;
import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.translator.ASTranslator;
import flex.messaging.log.Log;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.security.MessagingSecurity;
import flex.messaging.services.ServiceAdapter;
import flex.messaging.services.messaging.Subtopic;
import flex.messaging.util.ExceptionUtil;
import flex.messaging.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Service adapter that services the operations of a Data Service destination
 * by calling methods on a Java assembler object obtained from the destination's factory.
 * Count, fill, get and sync methods can be configured by name and parameter types;
 * otherwise an assembler implementing <code>Assembler</code> is called directly.
 */
public class JavaAdapter extends ServiceAdapter implements JavaAdapterConstants, MessagingSecurity {
    /**
     * Logging category returned by getLogCategory and used by the log calls in this adapter.
     */
    public String LOG_CATEGORY = "Service.Data.General";
    /**
     * Message code of the AdapterException raised when a count or fill method is added after start
     * whose declared argument types equal those of one already registered.
     */
    private static final int MULTIPLE_METHOD_SAME_ARGS = 10514;
    /**
     * The four Integer codes returned by invokeRefreshFillOperation; DO_NOT_EXECUTE_FILL is the
     * result when a configured fill has neither a fill-contains method nor auto-refresh.
     */
    protected static final Integer DO_NOT_EXECUTE_FILL = new Integer(0);
    protected static final Integer EXECUTE_FILL = new Integer(1);
    /**
     * APPEND_TO_FILL is chosen only for unordered fills whose fill-contains method returns true;
     * ordered fills get EXECUTE_FILL instead.
     */
    protected static final Integer APPEND_TO_FILL = new Integer(2);
    protected static final Integer REMOVE_FROM_FILL = new Integer(3);
    /**
     * Marker stored in an argument-type list for a null call argument. argumentsMatch compares
     * against this exact constant by reference, so the marker matches any declared parameter type,
     * primitive ones included.
     */
    private static final String NULL_PARAM_TYPE = "null";

    /**
     * Built lazily in validate from the message broker unless one was set earlier through
     * setSecurityConstraintManager; every authorization assert in this adapter goes through it.
     */
    protected SecurityConstraintManager constraintManager;
    /**
     * Configured count methods. This stays null until initMethodFactory generates the list or
     * addCountMethod adds one after start. Lookups scan it in order and take the first match.
     */
    private List countMethods;
    /**
     * Configured fill methods. findFillMethod checks every entry and rejects a call that matches
     * more than one.
     */
    private List fillMethods;
    /**
     * Generated only when the network settings enable both paging and custom paged fills; these
     * are matched with the two paging Integers appended to the client arguments.
     */
    private List pagedFillMethods;
    /**
     * When null, get operations fall back to Assembler.getItem.
     */
    private GetMethod getMethod;
    /**
     * When null and the assembler implements Assembler, batches are applied one message at a time;
     * otherwise invokeSyncOperation needs it set.
     */
    private Method syncMethod;
    /**
     * The data destination this adapter serves.
     */
    protected DataDestination dataDestination;
    /**
     * The server section of the adapter configuration. initMethods extends it with queued method
     * settings, and whether it is empty decides if any methods are resolved at all.
     */
    protected ConfigMap serverProperties;
    /**
     * Created by initMethodFactory and reused by getMethodFactory for methods added after start.
     */
    private JavaAdapterMethodFactory methodFactory;
    /**
     * Passed to getTypedItem so incoming create, update and delete bodies are converted to typed
     * items.
     */
    private TypeMarshaller typeMarshaller;
    // Implementation variables used for auto-configuring
    protected List countMethodProperties;
    /**
     * Each queued entry is a ConfigMap with optional name, params, auto-refresh, ordered and
     * fill-contains-method keys, copied into serverProperties by initMethods.
     */
    protected List fillMethodProperties;
    /**
     * getMethodProperty and syncMethodProperty hold at most one queued setting each; a later call
     * before start replaces the earlier one.
     */
    protected ConfigMap getMethodProperty;
    protected ConfigMap syncMethodProperty;
    /**
     * Set once a fill returns a non-empty result or a get completes; checkIncomingType only
     * decides after this is true.
     */
    private boolean hasReturnedAnything = false;
    /**
     * Set when a get result, or the first item of the first non-empty fill, is a Map.
     */
    private boolean hasReturnedWeakTypes = false;
    /**
     * Static, so it is shared by every JavaAdapter instance: once any adapter sets it, no adapter
     * checks incoming item types again.
     */
    private static boolean hasCheckedIncomingType = false;
    /**
     * Management control registered in setupAdapterControl.
     */
    private JavaAdapterControl controller;
    /**
     * Limits the warning about a missing MessagingSecurity implementation in allowSubscribe to one
     * per adapter instance.
     */
    private boolean securityWarned = false;

    /**
     * Creates a <code>JavaAdapter</code> instance with management
     * specific behavior disabled.
     */
    public JavaAdapter() {
        this(false);
    }

    /**
     * Creates a <code>JavaAdapter</code> instance with management
     * specific behavior enabled or disabled as given.
     */
    public JavaAdapter(boolean enableManagement) {
        super(enableManagement);
        // ASTranslator is the marshaller used by every getTypedItem call in this adapter.
        typeMarshaller = new ASTranslator();
        // The queues exist from construction so the add and set methods can be called before
        // initialize or start.
        countMethodProperties = new ArrayList();
        fillMethodProperties = new ArrayList();
    }

    /**
     * Initializes the <code>JavaAdapter</code> with the
     * properties.
     */
    public void initialize(String id, ConfigMap properties) {
        // The superclass sees the properties first. A missing or empty map leaves serverProperties
        // null, which initMethods later replaces with an empty map.
        super.initialize(id, properties);

        if (properties == null || properties.size() == 0)
            return;

        // The current serverProperties is passed as the default, so a missing server section keeps
        // whatever value is already set.
        serverProperties = properties.getPropertyAsMap("server", serverProperties);
        
        // When both the network map and its reconnect sub-map exist, fetch is registered as an
        // allowed property of the reconnect settings.
        ConfigMap network = properties.getPropertyAsMap("network", null);
        if (network != null) {
            ConfigMap reconnect = network.getPropertyAsMap("reconnect", null);
            if (reconnect != null)
                reconnect.allowProperty("fetch");
        }
    }

    /**
     * Runs only once: after the adapter is valid, later calls return early. The superclass
     * validation comes first, then the constraint manager, then validateInstanceSettings resolves
     * the assembler methods.
     */
    protected void validate() {
        if (isValid())
            return;

        super.validate();
        if (constraintManager == null) {
            // createConstraints is skipped when there is no server section; an injected manager is
            // kept as it is.
            constraintManager = new SecurityConstraintManager(getDestination().getService().getMessageBroker());
            if (serverProperties != null)
                constraintManager.createConstraints(serverProperties);
        }
        
        validateInstanceSettings();
    }

    public void start() {
        if (isStarted())
            return;

        super.start();
        // For other scopes, the assembler is looked up, and started if needed, on each invoke
        // through getAssemblerObject.
        if ("application".equals(dataDestination.getScope())) {
            // Call getAssemblerObject() to ensure FlexComponent
            // classes are started after JavaAdapter is started.
            getAssemblerObject();
        }
    }

    public void stop() {
        super.stop();
        // Only application-scoped assemblers are stopped by the adapter, and only when they
        // implement FlexComponent.
        if ("application".equals(dataDestination.getScope())) {
            Object assembler = getAssemblerObject();
            if (assembler != null && assembler instanceof FlexComponent)
                ((FlexComponent)assembler).stop();
        }
    }

    public List getCountMethods() {
        return countMethods;
    }

    /**
     * Specifies the name of a method to be used to provide count query operations.
     */
    public void addCountMethod(String name) {
        addCountMethod(name, null);
    }

    /**
     * After start, the count method is generated at once and rejected if its declared types equal
     * those of an existing count method. Before start, name and params are queued for initMethods.
     * A call with both values null queues nothing, since the empty map is dropped.
     */
    public void addCountMethod(String name, String params) {
        if (isStarted()) {
            QueryMethod countMethod = getMethodFactory().generateCountMethod(name, params);
            if (countMethods != null) {
                Iterator iter = countMethods.iterator();
                QueryMethod qm = null;
                while (iter.hasNext()) {
                    qm = (QueryMethod)iter.next();
                    // Duplicate detection uses List.equals on the declared types, so it is exact;
                    // dispatch uses the looser argumentsMatch, which lets a wrapper class match a
                    // primitive.
                    if (qm.argTypes.equals(countMethod.argTypes)) {
                        AdapterException aex = new AdapterException();
                        aex.setMessage(MULTIPLE_METHOD_SAME_ARGS, new Object[] {"count", getDestination().getId()});
                        throw aex;
                    }
                }
            } else {
                countMethods = new ArrayList();
            }
            countMethods.add(countMethod);
        } else {
            // Only the keys that were given are written, so a missing params key leaves the
            // parameter types to the method factory.
            ConfigMap countMethodProperty = new ConfigMap();
            if (name != null)
                countMethodProperty.addProperty("name", name);
            if (params != null)
                countMethodProperty.addProperty("params", params);
            if (countMethodProperty.size() > 0)
                countMethodProperties.add(countMethodProperty);
        }
    }

    /**
     * The cast throws ClassCastException for any destination that is not a DataDestination, before
     * the superclass sees it.
     */
    public void setDestination(Destination destination) {
        Destination dest = (DataDestination)destination;
        super.setDestination(dest);
        dataDestination = (DataDestination)destination;
    }

    public List getFillMethods() {
        return fillMethods;
    }

    /**
     *  Specifies the name of a method to be used to provide fill query operations.
     *
     * @exclude
     */
    public void addFillMethod(String name) {
        addFillMethod(name, null);
    }

    /**
     *  Specifies the name of a method to be used to provide fill query operations along with
     * the parameter types for method overloading.
     * Example: <code>&lt;params&gt;java.lang.String, java.lang.Integer&lt;/params&gt;</code>
     * which will match a fill call like service.users.fill("Jones", 12)
     *
     * @exclude
     */
    public void addFillMethod(String name, String params) {
        // Defaults used by the shorter overloads: auto-refresh on, ordered results, and no
        // fill-contains method.
        addFillMethod(name, params, true, true, null);
    }

    /**
     * Specifies the name of a method to be used to provide fill query operations along with
     * the parameter types for method overloading.
     * Example: <code>&lt;params&gt;java.lang.String, java.lang.Integer&lt;/params&gt;</code>
     * which will match a fill call like service.users.fill("Jones", 12).
     *
     * @param name     The name of the fill method.
     * @param params   The parameter types of the method.
     * @param autoRefresh whether or not to refresh when changes happen to items included in the fill result.
     * @param ordered  whether or not the fill results are ordered.
     * @param fillContainsName the name of a method that tells whether an item belongs to the fill.
     * @exclude
     */
    public void addFillMethod(String name, String params, boolean autoRefresh,
            boolean ordered, String fillContainsName) {
        // Follows the same two paths as addCountMethod: after start the method is generated and
        // checked for an exact duplicate of the argument types; before start the settings are
        // queued for initMethods.
        if (isStarted()) {
            FillMethod fillMethod = getMethodFactory().generateFillMethod(name, params,
                    autoRefresh, ordered, fillContainsName);
            if (fillMethods != null) {
                Iterator iter = fillMethods.iterator();
                FillMethod fm = null;
                while (iter.hasNext()) {
                    fm = (FillMethod)iter.next();
                    // Example: adding a (String, Integer) fill when a (String, Integer) fill
                    // already exists throws, while adding (String, int) passes this exact
                    // comparison.
                    if (fm.getArgTypes().equals(fillMethod.getArgTypes())) {
                        AdapterException aex = new AdapterException();
                        aex.setMessage(MULTIPLE_METHOD_SAME_ARGS, new Object[] {"fill", getDestination().getId()});
                        throw aex;
                    }
                }
            } else {
                fillMethods = new ArrayList();
            }
            fillMethods.add(fillMethod);
        } else {
            ConfigMap fillMethodProperty = new ConfigMap();
            if (name != null)
                fillMethodProperty.addProperty("name", name);
            if (params != null)
                fillMethodProperty.addProperty("params", params);
            // Only the non-default values of the two flags are recorded, as the string "false".
            if (autoRefresh == false) {
                fillMethodProperty.addProperty("auto-refresh", "false");
            }
            if (ordered == false) {
                fillMethodProperty.addProperty("ordered", "false");
            }
            if (fillContainsName != null) {
                // The fill-contains method is stored as a nested map under fill-contains-method
                // that holds only its name.
                ConfigMap fillContainsMethodProperties = new ConfigMap();
                fillContainsMethodProperties.addProperty("name", fillContainsName);
                fillMethodProperty.addProperty("fill-contains-method", fillContainsMethodProperties);
            }
            if (fillMethodProperty.size() > 0)
                fillMethodProperties.add(fillMethodProperty);
        }
    }

    public GetMethod getGetMethod() {
        return getMethod;
    }

    /**
     * Specifies the name of a method to be used to provide get operations.
     */
    public void setGetMethod(String name) {
        // After start, the factory generates the get method immediately. Before start, the name is
        // queued, replacing any name queued earlier.
        if (isStarted()) {
            getMethod = getMethodFactory().generateGetMethod(name);
        } else {
            getMethodProperty = new ConfigMap();
            if (name != null)
                getMethodProperty.addProperty("name", name);
        }
    }

    /**
     * @exclude
     */
    public SecurityConstraintManager getSecurityConstraintManager() {
        return constraintManager;
    }

    /**
     * @exclude
     */
    public void setSecurityConstraintManager(SecurityConstraintManager constraintManager) {
        this.constraintManager = constraintManager;
    }

    public Method getSyncMethod() {
        return syncMethod;
    }

    /**
     * The name of the sync-method to be on the Java class running this destination. If this
     * property is not set and the assembler implements <code>Assembler</code>, all create, update,
     * and delete operations are invoked as independent create, update, and delete operations.
     */
    public void setSyncMethod(String name) {
        // Mirrors setGetMethod. The queued map uses put, so it holds a single name value.
        if (isStarted()) {
            syncMethod = getMethodFactory().generateSyncMethod(name);
        } else {
            syncMethodProperty = new ConfigMap();
            if (name != null)
                syncMethodProperty.put("name", name);
        }
    }

    /**
     * @exclude
     */
    public Object invoke(Message message) {
        // The assembler is looked up, and started if needed, on every call. Dispatch is by
        // operation code, and any code not listed falls into the batch path, which itself rejects
        // the codes it does not support.
        Object result = null;
        Object assemblerObject = getAssemblerObject();

        DataMessage dmsg = (DataMessage)message;
        List messageBatch = null;
        Map commonHeaders = null;

        if (dmsg.getOperation() == 9) {
            result = invokeCountOperation(dmsg, assemblerObject);
        } else if (dmsg.getOperation() == 1) {
            // A message without a sync header counts as auto-sync. The paged path is taken only
            // when the header is present and the destination has paging enabled; if either is
            // missing, a plain fill runs.
            boolean autoSyncEnabled = message.getHeader("sync") == null;
            boolean pagingEnabled = ((DataNetworkSettings)getDestination().getNetworkSettings()).isPagingEnabled();
            boolean callPagedFill = (autoSyncEnabled == false) && pagingEnabled;

            if (callPagedFill)
                result = invokeFillPageOperation(dmsg, assemblerObject);
            else // Non-paged fill
                result = invokeFillOperation(dmsg, assemblerObject);
        } else if (dmsg.getOperation() == 16) {
            result = invokeRefreshFillOperation(dmsg, assemblerObject);

        } else if (dmsg.getOperation() == 15) {
            // There is no identity fill operation in the assemblers,
            // so just call regular fill and convert to a collection of
            // identities.
            result = invokeFillOperation(dmsg, assemblerObject);
            // Each filled item is reduced to its identity map through getIdentityFromItem, so a
            // fill of three items returns a list of three maps. A null fill result stays null.
            if (result != null) {
                List resultList = (List)result;
                ArrayList ids = new ArrayList(resultList.size());

                for (int i = 0; i < resultList.size(); i++)
                    ids.add(getIdentityFromItem(resultList.get(i)));
                result = ids;
            }
        } else if (dmsg.getOperation() == 2) {
            result = invokeGetOperation(dmsg, assemblerObject);
        } else {
            // For operation 5, the body is a list of messages that share the wrapper's headers;
            // any other code is wrapped in a one-element batch with no common headers.
            if (dmsg.getOperation() == 5) {
                // Get wrapped messages
                messageBatch = (List) dmsg.getBody();
                commonHeaders = dmsg.getHeaders();
            } else {
                messageBatch = new ArrayList();
                messageBatch.add(dmsg);
            }

            // The outer message's timestamp and client id fill in for batched messages that lack
            // their own.
            result = invokeBatchOperation(messageBatch, assemblerObject, commonHeaders, dmsg.getTimestamp(), dmsg.getClientId());
        }

        return result;
    }

    /**
     * @exclude
     */
    public boolean fillNeedsAutoRefresh(Object args) {
        // Uses the configured fill whose types match the arguments. Without one, an Assembler
        // decides through autoRefreshFill and any other assembler yields false.
        List params = getParamsFromClientArray(args);
        FillMethod fillMethod = findFillMethod(params);

        if (fillMethod == null) {
            Object assemblerObject = getAssemblerObject();
            if (assemblerObject instanceof Assembler)
                return ((Assembler)assemblerObject).autoRefreshFill(params);
            else
                return false;
        } else {
            return fillMethod.autoRefresh;
        }

    }

    // messaging security

    /**
     * @exclude
     */
    public boolean allowSubscribe(Subtopic subtopic) {
        // Assemblers that do not implement MessagingSecurity allow every subscription. The first
        // such call logs a warning when warn logging is on; with warn logging off, the flag stays
        // clear.
        Object assembler = getAssemblerObject();
        boolean allowed = true;
        if (assembler instanceof MessagingSecurity)
            allowed = ((MessagingSecurity)assembler).allowSubscribe(subtopic);
        else if (!securityWarned && Log.isWarn()) {
            Log.getLogger(LOG_CATEGORY).warn("Warning: assembler class: " + assembler.getClass() +
            " does not implement flex.messaging.security.MessagingSecurity but manualSync is being used on destination: " + dataDestination.getId());
            securityWarned = true;
        }

        if (Log.isDebug()) {
            Log.getLogger(LOG_CATEGORY).debug("Destination: " + dataDestination.getId() + " subscribe for subtopic: " + subtopic + " allowed=" + allowed);
        }
        return allowed;
    }

    /**
     * @exclude
     */
    public boolean allowSend(Subtopic subtopic) {
        // Unlike allowSubscribe, no warning is logged when the assembler lacks MessagingSecurity;
        // every send is then allowed.
        Object assembler = getAssemblerObject();
        boolean allowed = true;
        if (assembler instanceof MessagingSecurity)
            allowed = ((MessagingSecurity)assembler).allowSend(subtopic);

        if (Log.isDebug()) {
            Log.getLogger(LOG_CATEGORY).debug("Destination: " + dataDestination.getId() + " send to subtopic: " + subtopic + " allowed=" + allowed);
        }
        return allowed;
    }

    /**
     * Merges settings queued before start into serverProperties. Count and fill entries are added
     * with addProperty, while get-method and sync-method are set with put, so a queued get or sync
     * name takes the place of a configured one. Methods are resolved only if the properties are
     * non-empty.
     */
    protected void initMethods() {
        if (serverProperties == null)
            serverProperties = new ConfigMap();

        Iterator iter = countMethodProperties.iterator();
        ConfigMap countMethodProperty;
        while (iter.hasNext()) {
            countMethodProperty = (ConfigMap)iter.next();
            serverProperties.addProperty("count-method", countMethodProperty);
        }

        Iterator fillIter = fillMethodProperties.iterator();
        ConfigMap fillMethodProperty;
        while (fillIter.hasNext()) {
            fillMethodProperty = (ConfigMap)fillIter.next();
            serverProperties.addProperty("fill-method", fillMethodProperty);
        }

        if (getMethodProperty != null)
            serverProperties.put("get-method", getMethodProperty);

        if (syncMethodProperty != null)
            serverProperties.put("sync-method", syncMethodProperty);

        // Check that this adapter knows the class the factory
        // will instantiate before creating the method factory.
        if (serverProperties.size() != 0) {
            // The class the factory reports is preferred; if it reports none, the class of a
            // looked-up instance is used instead.
            Class assemblerClass = dataDestination.getFactoryInstance().getInstanceClass();
            if (assemblerClass == null) {
                Object inst = dataDestination.getFactoryInstance().lookup();
                if (inst != null) {
                    assemblerClass = inst.getClass();
                }
            }

            // With a known class, all methods are resolved. Without one, the method sub-properties
            // of each section are only marked as allowed, and no methods are built.
            if (assemblerClass != null) {
                initMethodFactory(assemblerClass);
            } else {
                // Without an assembler class only allow the
                // method sub-properties.
                ConfigMap sub = serverProperties.getPropertyAsMap("count-method", null);
                if (sub != null)
                    allowMethodProperties(sub);

                sub = serverProperties.getPropertyAsMap("fill-method", null);
                if (sub != null) 
                    allowMethodProperties(sub);
                
                sub = serverProperties.getPropertyAsMap("get-method", null);
                if (sub != null) 
                    allowMethodProperties(sub);
                
                sub = serverProperties.getPropertyAsMap("sync-method", null);
                if (sub != null)
                    allowMethodProperties(sub);
            }
        }
    }

    /**
     * Initializes the configured assembler methods.
     */
    protected void validateInstanceSettings() {
        dataDestination.getFactoryInstance();
        initMethods();
    }

    /**
     * @exclude
     */
    protected synchronized void initMethodFactory(Class assemblerClass) {
        // Builds a new factory on every call. When there are server properties, all method lists
        // are regenerated from them, which replaces any methods added at runtime.
        methodFactory = new JavaAdapterMethodFactory(this);
        methodFactory.setAssemblerClass(assemblerClass);
        if (serverProperties != null && serverProperties.size() != 0) {
            countMethods = methodFactory.generateCountMethods(serverProperties);
            fillMethods = methodFactory.generateFillMethods(serverProperties);
            // Only generate the paged fill methods if custom paging is enabled
            dataDestination.getNetworkSettings();
            DataNetworkSettings dns = (DataNetworkSettings)dataDestination.getNetworkSettings();
            // Paged fill methods need both paging and custom paged fills; otherwise
            // pagedFillMethods keeps its previous value.
            if (dns.isPagingEnabled() && dns.isCustomPagedFills())
                pagedFillMethods = methodFactory.generatePagedFillMethods(serverProperties);
            getMethod = methodFactory.generateGetMethod(serverProperties);
            syncMethod = methodFactory.generateSyncMethod(serverProperties);
        }
    }

    /**
     * @exclude
     */
    protected Integer invokeCountOperation(DataMessage message, Object assemblerObj) {
        // assert count method login/read access for user
        constraintManager.assertCountAuthorization(message);

        // handleAdapterException always throws, so this method returns either the assembler's
        // count or the result of the configured method, never the zero default after a failure.
        Integer result = new Integer(0);
        try {
            // Runtime argument classes drive the match, with NULL_PARAM_TYPE for null arguments.
            // Example: count("Jones", 12) yields [String.class, Integer.class], which matches a
            // method declared (String, int) through argumentsMatch's wrapper rule.
            List params = getParamsFromClientArray(message.getBody());
            QueryMethod countMethod = null;
            List incomingArgTypes = new ArrayList();
            for (int i = 0; i < params.size(); i++)
                incomingArgTypes.add(params.get(i) == null ? NULL_PARAM_TYPE : params.get(i).getClass());

            // The first matching count method wins; unlike fill lookup, an ambiguous match is not
            // reported.
            if (countMethods != null) {
                Iterator iter = countMethods.iterator();
                QueryMethod fm;
                while (iter.hasNext()) {
                    fm = (QueryMethod)iter.next();
                    if (argumentsMatch(fm.argTypes, incomingArgTypes)) {
                        countMethod = fm;
                        break;
                    }
                }
            }

            // With no configured match, an Assembler's count is tried. An
            // UnsupportedOperationException from it and a non-Assembler both end in the same
            // AdapterException, which names the argument types.
            if (countMethod == null) {
                try {
                    if (assemblerObj instanceof Assembler)
                        return new Integer(((Assembler)assemblerObj).count(params));
                } catch (UnsupportedOperationException exc) {}

                AdapterException aex = new AdapterException();
                aex.setMessage(10508, new Object[] {getDestination().getId(), incomingArgTypes});
                throw aex;
            }

            // Exceptions from the reflective call go to handleAdapterException, including a
            // ClassCastException if the method does not return an Integer.
            result = (Integer)countMethod.method.invoke(assemblerObj, params.toArray());
        } catch (Exception e) {
            handleAdapterException(message, e, 10509);
        }

        return result;
    }

    /**
     * @exclude
     */
    protected Integer invokeRefreshFillOperation(DataMessage message, Object assemblerObj) {
        // The body is a three-element array: the fill arguments, the item being tested, and a
        // Boolean telling whether the item was created.
        try {
            Object[] args = (Object[])message.getBody();
            List params = getParamsFromClientArray(args[0]);
            Object theTestObj = args[1];
            Boolean isCreate = (Boolean)args[2];

            // Without a configured fill, an Assembler answers through refreshFill and its integer
            // status is returned unchanged; any other assembler gets an AdapterException.
            FillMethod fillMethod = findFillMethod(params);
            if (fillMethod == null) {
                if (assemblerObj instanceof Assembler) {
                    Integer rstat = new Integer(((Assembler)assemblerObj).refreshFill(params, theTestObj, isCreate.booleanValue()));
                    if (Log.isDebug())
                        Log.getLogger(LOG_CATEGORY).debug("refreshFill for destination: " + getDestination().getId() +
                        " params: " + params + " returns: " + AbstractAssembler.refreshFillStatusToName(rstat.intValue()));
                    return rstat;
                } else {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(10510, new Object[] {getDestination().getId(), params});
                    throw aex;
                }
            }
            // The fill-contains method receives the fill arguments as one Object[] and the tested
            // item, and it must return a Boolean. True gives EXECUTE_FILL for ordered fills and
            // APPEND_TO_FILL for unordered ones; false gives REMOVE_FROM_FILL.
            if (fillMethod.fillContains != null) {
                Object[] fillContainsArgs = new Object[2];
                fillContainsArgs[0] = params.toArray();
                fillContainsArgs[1] = theTestObj;
                // fillContains is private to FillMethod but is read directly here because
                // FillMethod is an inner class of this adapter.
                Object res = fillMethod.fillContains.invoke(assemblerObj, fillContainsArgs);
                if (res instanceof Boolean == false) {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(10535, new Object[] {assemblerObj.getClass(), ((res == null) ? "null" : res.getClass().getName())});
                    throw aex;
                }
                if (Log.isDebug())
                    Log.getLogger(LOG_CATEGORY).debug("fillContains for destination: " + getDestination().getId() + " params: " + params + " returns: " + res);
                if (((Boolean)res).booleanValue() == true) {
                    if (fillMethod.ordered)
                        return EXECUTE_FILL;
                    else
                        return APPEND_TO_FILL;
                } else {
                    return REMOVE_FROM_FILL;
                }
            } else {
                // Without fill-contains, auto-refresh alone decides: true reruns the fill, and
                // false falls through to DO_NOT_EXECUTE_FILL.
                if (Log.isDebug())
                    Log.getLogger(LOG_CATEGORY).debug("autoRefresh fill for destination: " + getDestination().getId() +
                    " params: " + params + " is: " + (fillMethod.autoRefresh ? "true" : "false"));
                if (fillMethod.autoRefresh)
                    return EXECUTE_FILL;

            }
        } catch (Exception e) {
            handleAdapterException(message, e, 10536);
        }
        return DO_NOT_EXECUTE_FILL;
    }

    /**
     * @exclude
     */
    protected Collection invokeFillOperation(DataMessage message, Object assemblerObj) {
        // assert read/authorization for user
        constraintManager.assertReadAuthorization(message);

        // Configured fill methods take priority, and the Assembler fill is the fallback. A
        // non-Assembler and an UnsupportedOperationException both become the same
        // AdapterException, which handleAdapterException rethrows unchanged when it is a
        // MessageException.
        Collection result = null;

        try {
            List params = getParamsFromClientArray(message.getBody());
            FillMethod fillMethod = findFillMethod(params);

            if (fillMethod == null) {
                try {
                    if (assemblerObj instanceof Assembler)
                        result = ((Assembler)assemblerObj).fill(params);
                    else {
                        AdapterException aex = new AdapterException();
                        aex.setMessage(10510, new Object[] {getDestination().getId(), params});
                        throw aex;
                    }
                } catch (UnsupportedOperationException exc) {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(10510, new Object[] {getDestination().getId(), params});
                    throw aex;
                }
            } else {
                // The argument list is spread over the method's parameters, so fill("Jones", 12)
                // invokes the configured method with two arguments.
                result = (Collection)fillMethod.getMethod().invoke(assemblerObj, params.toArray());
            }
        } catch (Exception e) {
            handleAdapterException(message, e, 10511);
        }

        // Only the first non-empty fill sets the type flags, and only its first item is inspected;
        // empty or null results leave both flags unset.
        if (!hasReturnedAnything && result != null && result.size() > 0) {
            Object item = result.iterator().next();
            if (item instanceof java.util.Map)
                hasReturnedWeakTypes = true;
            hasReturnedAnything = true;
        }
        return result;
    }

    /**
     * @exclude
     */
    protected Collection invokeFillPageOperation(DataMessage message, Object assemblerObj) {

        // assert read/authorization for user
        constraintManager.assertReadAuthorization(message);

        // Returns the page from a custom paged fill or from an Assembler that accepts paging, and
        // otherwise falls back to the full non-paged fill.
        Collection result = null;

        try {
            // lookupParams is a fresh copy, so appending the paging values does not change params,
            // which may be the message body list itself.
            List params = getParamsFromClientArray(message.getBody());
            List lookupParams = new ArrayList(getParamsFromClientArray(message.getBody()));

            // Derive the startingRecord and pageSize;
            Integer pageSize = (Integer)message.getHeader("pageSize");
            Integer pageIndex = (Integer)message.getHeader("pageIndex");
            if (pageIndex == null)
                pageIndex = new Integer(0);

            // Without a pageSize header, the whole fill runs unpaged; a missing pageIndex defaults
            // to the first page.
            if (pageSize == null) {
                if (Log.isDebug())
                    Log.getLogger(LOG_CATEGORY).debug("pagedFill should be called for params " + params.toString() +
                    " but pageSize header is missing from message ");
                return invokeFillOperation(message, assemblerObj);
            }

            // -1 means the destination's configured page size
            if (pageSize.intValue() == -1)
                pageSize = new Integer(((DataNetworkSettings)getDestination()
                        .getNetworkSettings()).getPageSize());

            // Example: pageIndex 2 with pageSize 20 gives startingRecord 40, and 21 records are
            // requested below.
            Integer startingRecord = new Integer(pageIndex.intValue() * pageSize.intValue());

            // Request one record more than the page size; custom paged
            // fills take startingRecord and pageSize as the last two params.
            pageSize = new Integer(pageSize.intValue() + 1);

            // Custom paged fills are matched on the original argument types followed by two
            // Integers.
            lookupParams.add(startingRecord);
            lookupParams.add(pageSize);
            FillMethod fillMethod = findFillMethod(lookupParams, true);

            // With no custom paged fill, useFillPage lets an Assembler decline paging for these
            // arguments; a paged result marks the message with the pageFill header.
            if (fillMethod == null) {
                try {
                    if (assemblerObj instanceof Assembler) {
                        Assembler assembler = (Assembler)assemblerObj;
                        if (assembler.useFillPage(params)) {
                            result = assembler.fill(params, startingRecord.intValue(), pageSize.intValue());
                            message.setHeader("pageFill", "pagedFill");
                        } else
                            result = invokeFillOperation(message, assemblerObj);
                    } else
                        result = invokeFillOperation(message, assemblerObj);
                } catch (UnsupportedOperationException exc) {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(10510, new Object[] {getDestination().getId(), params});
                    throw aex;
                }
            } else {
                // A descriptor whose Method is null falls back to the non-paged fill, and in that
                // case no pageFill header is set.
                if (fillMethod.getMethod() != null) {
                    result = (Collection)fillMethod.getMethod().
                        invoke(assemblerObj, lookupParams.toArray());
                    message.setHeader("pageFill", "pagedFill");
                } else {
                    if (Log.isDebug())
                        Log.getLogger("Service.Data.General").debug("Custom paged-fill method " +
                        fillMethod.getName() + " with parameters " + fillMethod.getArgTypes().toString() +
                        " is specified in configuration file but does not exist in Assembler.  Resorting to" +
                        " using non-paged fill method.");
                    result = invokeFillOperation(message, assemblerObj);
                }
            }
        } catch (Exception e) {
            handleAdapterException(message, e, 10511);
        }

        // The fallback calls to invokeFillOperation have already run this check; it only has an
        // effect for results that came from a paged call.
        if (!hasReturnedAnything && result != null && result.size() > 0) {
            Object item = result.iterator().next();
            if (item instanceof java.util.Map)
                hasReturnedWeakTypes = true;
            hasReturnedAnything = true;
        }

        return result;
    }

    /**
     * @exclude
     */
    protected Object invokeGetOperation(DataMessage message, Object assemblerObj) {
        // assert get method login/read access for user
        constraintManager.assertReadAuthorization(message);

        // Without a configured get method, the Assembler's getItem receives the identity map.
        // RuntimeExceptions from it become AdapterExceptions, and a non-Assembler is rejected.
        Object result = null;
        if (getMethod == null) {
            if (assemblerObj instanceof Assembler) {
                try {
                    result = ((Assembler)assemblerObj).getItem(message.getIdentity());
                } catch (RuntimeException exc) {
                    handleAdapterException(message, exc, 10513);
                }
            } else {
                AdapterException aex = new AdapterException();
                aex.setMessage(10512, new Object[] {getDestination().getId()});
                throw aex;
            }
        } else {
            try {
                // Identity names and types are read from the destination metadata on the first
                // configured get and cached on the GetMethod for later calls.
                if (getMethod.identityNames == null) {
                    getMethod.identityNames = dataDestination.getMetadataSettings().getIdentityPropertyNames();
                    getMethod.identityTypes = dataDestination.getMetadataSettings().getIdentityPropertyTypes();
                }

                Map identity = message.getIdentity();
                // Types are checked only when the metadata lists identity types. Example: names
                // [id] with types [int] and identity {id=5} collect [Integer.class], which
                // argumentsMatch accepts.
                boolean validateTypes = getMethod.identityTypes.size() > 0;
                List identityTypes = validateTypes ? new ArrayList() : null;
                Iterator iter = getMethod.identityNames.iterator();
                while (iter.hasNext()) {
                    String propName = (String)iter.next();
                    // Each named identity property must be present; extra keys in the identity map
                    // are ignored.
                    if (!identity.containsKey(propName)) {
                        AdapterException aex = new AdapterException();
                        aex.setMessage(10546, new Object[] {getDestination().getId(), propName});
                        throw aex;
                    } else if (validateTypes) {
                        identityTypes.add(identity.get(propName).getClass());
                    }
                }

                if (validateTypes && !argumentsMatch(getMethod.identityTypes, identityTypes)) {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(10547, new Object[] {getDestination().getId(), identityTypes, getMethod.identityTypes});
                    throw aex;
                }

                // The configured get method takes the whole identity map as its single argument.
                Object[] param = new Object[] {identity};
                result = getMethod.getMethod().invoke(assemblerObj, param);
            } catch (Exception e) {
                handleAdapterException(message, e, 10513);
            }
        }
        // On both paths, success marks that something was returned, even when the result is null.
        if (result instanceof java.util.Map)
            hasReturnedWeakTypes = true;
        hasReturnedAnything = true;

        return result;
    }

    /**
     * Rethrow a MessageException or SecurityException, otherwise log and throw AdapterException
     * @param message The message that causes the exception
     * @param exception The exception that needs to be handled
     * @param faultCode The faultCode of the AdapterException
     */
    protected void handleAdapterException(DataMessage message, Exception exception, int faultCode) {
        // Always throws. Reflective wrappers are unwrapped first, so a MessageException or
        // SecurityException from the assembler reaches the caller unchanged. Anything else is
        // logged and wrapped in an AdapterException with the given fault code, the message's
        // destination and a class:message text, and the unwrapped throwable as root cause.
        Throwable throwable = exception;
        if (throwable instanceof InvocationTargetException)
            throwable = ((InvocationTargetException)exception).getCause();

        if (throwable instanceof MessageException)
            throw (MessageException)throwable;
        else if (throwable instanceof flex.messaging.security.SecurityException)
            throw (flex.messaging.security.SecurityException)throwable;

        if (Log.isError())
            Log.getLogger(LOG_CATEGORY).error("Exception executing assembler operation." +
            "  incomingMessage: " + message + StringUtils.NEWLINE +
            "    exception: " + ExceptionUtil.toString(throwable));
        AdapterException aex = new AdapterException();
        String errorMsg = null;
        // The text prefers the unwrapped throwable, then the original exception's cause. Example:
        // an InvocationTargetException wrapping IllegalStateException("closed") gives "class
        // java.lang.IllegalStateException:closed". If neither has a message, the text may stay
        // null.
        if (throwable.getMessage() != null)
            errorMsg = new StringBuffer().append(throwable.getClass()).append(":").append(throwable.getMessage()).toString();
        else if (exception.getCause() != null)
            if (exception.getCause().getMessage() != null)
                errorMsg = new StringBuffer().append(exception.getCause()).append(":").append(exception.getCause().getMessage()).toString();
            else
                errorMsg = exception.getCause().getClass().getName();
        aex.setMessage(faultCode, new Object[] {((message != null) ? message.getDestination() : null), errorMsg});
        aex.setRootCause(throwable);
        throw aex;
    }

    /**
     * @exclude
     */
    protected boolean argumentsMatch(List methodParams, List callParams) {
        // Lists match when they are equal, or when they have the same length and each position
        // matches. The null marker matches anything, equal types match, and a wrapper class
        // matches its primitive. Example: declared [String, int] against [String.class,
        // Integer.class] counts 2 of 2, so true; against [String.class, Long.class] it counts 1,
        // so false. Non-primitive types need exact equality, with no subclass matching.
        boolean match = false;
        if (methodParams.equals(callParams))
            match = true;
        else if (methodParams.size() == callParams.size()) {
            int matches = 0;
            for (int i = 0; i < methodParams.size(); i++) {
                Object callParam = callParams.get(i);
                // A null call parameter matches any type.
                if (callParam == NULL_PARAM_TYPE ||
                        methodParams.get(i).equals(callParam)) {
                    matches++;
                } else if (callParams.get(i) instanceof Class && (
                            (methodParams.get(i) == int.class && Integer.class.isAssignableFrom((Class)callParams.get(i))) ||
                            (methodParams.get(i) == double.class && Double.class.isAssignableFrom((Class)callParams.get(i))) ||
                            (methodParams.get(i) == long.class && Long.class.isAssignableFrom((Class)callParams.get(i))) ||
                            (methodParams.get(i) == boolean.class && Boolean.class.isAssignableFrom((Class)callParams.get(i))) ||
                            (methodParams.get(i) == char.class && Character.class.isAssignableFrom((Class)callParams.get(i))) ||
                            (methodParams.get(i) == float.class && Float.class.isAssignableFrom((Class)callParams.get(i))) ||
                            (methodParams.get(i) == short.class && Short.class.isAssignableFrom((Class)callParams.get(i))) ||
                            (methodParams.get(i) == byte.class && Byte.class.isAssignableFrom((Class)callParams.get(i))))) {
                    matches++;
                }
            }
            if (matches == methodParams.size())
                match = true;
        }
        return match;
    }

    /**
     * @exclude
     */
    protected List getParamsFromClientArray(Object msgParams) {
        // An ArrayList body is returned itself rather than copied, and an Object[] is copied into
        // a new list. An empty ASObject gives no arguments, a non-empty one becomes a single
        // argument, and any other value, including a List that is not an ArrayList, becomes a
        // one-element list. A null body throws NullPointerException at getClass.
        List params = new ArrayList();
        // Convert the client's parameters into a list
        if (msgParams instanceof ArrayList)
            params = (ArrayList)msgParams;
        else if (msgParams.getClass().isArray())
            params = new ArrayList(Arrays.asList((Object[])msgParams));
        else if (msgParams instanceof ASObject) {
            if (((ASObject)msgParams).size() > 0)
                params.add(msgParams);
        } else
            params.add(msgParams);
        return params;
    }

    /**
     * @exclude
     */
    protected FillMethod findFillMethod(List params) {
        return findFillMethod(params, false);
    }

    /**
     * @exclude
     */
    protected FillMethod findFillMethod(List params, boolean pagedFill) {
        // A null params list gives an empty type list, which matches only zero-argument fills.
        List incomingArgTypes = new ArrayList();
        FillMethod fillMethod = null;
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                Object param = params.get(i);
                if (param == null)
                    incomingArgTypes.add(NULL_PARAM_TYPE);
                else
                    incomingArgTypes.add(param.getClass());
            }
        }

        List searchMethods;
        // Paged lookups search only pagedFillMethods; when that list is null, no method is found.
        if (pagedFill) {
            searchMethods = pagedFillMethods;
        } else {
            searchMethods = fillMethods;
        }

        if (searchMethods != null) {
            Iterator iter = searchMethods.iterator();
            FillMethod fm;

            while (iter.hasNext()) {
                fm = (FillMethod)iter.next();
                if (argumentsMatch(fm.getArgTypes(), incomingArgTypes)) {
                    // Every candidate is checked, and a second match raises an AdapterException
                    // naming both, so overlapping declarations fail at call time instead of
                    // silently picking one.
                    if (fillMethod != null) {
                        AdapterException aex = new AdapterException();
                        aex.setMessage(10549, new Object[] {incomingArgTypes, fm, fillMethod});
                        throw aex;
                    }
                    fillMethod = fm;
                }
            }
        }

        return fillMethod;
    }

    /**
     * @exclude
     */
    protected synchronized void invokeSyncOperation(Object assemblerObj, List changeList)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // The sync method receives the whole change list as its only argument. The method is
        // synchronized on the adapter, so sync calls through one adapter run one at a time.
        if (syncMethod == null) {
            AdapterException aex = new AdapterException();
            aex.setMessage(10501, new Object[] {getDestination().getId()});
            throw aex;
        }
        syncMethod.invoke(assemblerObj, new Object[] {changeList});
    }

    /**
     * @exclude
     */
    protected Map getIdentityFromItem(Object item) {
        // Identity extraction is delegated to ItemIdentity using this destination's metadata.
        return ItemIdentity.getIdentityFor(item, dataDestination);
    }

    /**
     * @exclude
     */
    protected ErrorMessage buildSyncErrorMessage(DataSyncException syncError, ChangeObject co) {
        // When the destination needs referenced ids, the server copy of the conflicting item is
        // wrapped before the error message is created, and the referenced ids of the wrapped
        // object go into a header. The reply is correlated to the message of the failing change.
        boolean needsReferencedIds = dataDestination.getNeedsReferencedIds();
        // Wrap server object in a proxy if there are associations.
        if (needsReferencedIds && syncError.getServerObject() != null)
            syncError.setServerObject(dataDestination.wrapItem(syncError.getServerObject()));
        ErrorMessage errMsg = syncError.createErrorMessage();
        Message msg = co.getMessage();
        errMsg.setCorrelationId(msg.getMessageId());
        errMsg.setDestination(msg.getDestination());

        if (needsReferencedIds && syncError.getServerObject() != null)
            errMsg.setHeader("referencedIds", dataDestination.getReferencedIds(syncError.getServerObject()));
        return errMsg;
    }

    /**
     * @exclude
     */
    protected Object getAssemblerObject() {
        // The factory is asked on every call. A FlexComponent that has not been started is started
        // here, but only once the adapter itself is started.
        Object assemblerObj = dataDestination.getFactoryInstance().lookup();
        // Ensure FlexComponent beans created from the factory instance are started.
        if (assemblerObj != null && isStarted() && assemblerObj instanceof FlexComponent) {
            if (!((FlexComponent)assemblerObj).isStarted())
                ((FlexComponent)assemblerObj).start();
        }

        return assemblerObj;
    }

    /**
     * @exclude
     */
    protected Object getIdentityFromMessage(DataMessage message) {
        // A composite identity with more than one key is returned as the whole map. A single-key
        // identity returns just the value of the first identity property named in the metadata, so
        // {id=7} gives 7. Any exception leaves the result null, which preprocessSyncOperation
        // treats as a missing identity for updates and deletes.
        Object uid = null;
        try {
            Map identityMap = message.getIdentity();
            if (identityMap.size() > 1)
                uid = identityMap;
            else
                uid = identityMap.get(dataDestination.getMetadataSettings().getIdentityPropertyNames().get(0).toString());
        } catch (Exception exc) {}
        // For null packet updates we can't determine the identity so leave uid as null.

        return uid;
    }

    /**
     * Gets the logging category for the JavaAdapter.
     * @exclude
     */
    protected String getLogCategory() {
        return LOG_CATEGORY;
    }

    protected void setupAdapterControl(Destination destination) {
        // The management control is registered before it is installed as this adapter's control.
        controller = new JavaAdapterControl(this, destination.getControl());
        controller.register();
        setControl(controller);
    }

    /**
     * Used when no assembler class is known, so the method sub-properties are accepted in
     * configuration without being resolved.
     */
    private void allowMethodProperties(ConfigMap sub) {
        sub.allowProperty("params");
        sub.allowProperty("get-method");
        sub.allowProperty("auto-refresh");
        sub.allowProperty("ordered");
        sub.allowProperty("fill-contains-method");
        sub.allowProperty("name");
    }
    /**
     * Two routes. With no configured sync method and an Assembler, each message is applied
     * individually. Otherwise, create, update and delete messages are gathered and passed together
     * to the sync path, and nested batches recurse, with each nested result added as one list
     * element. An empty result becomes null.
     */
    private List invokeBatchOperation(List batchedMessages, Object assemblerObject, Map commonHeaders, long timestamp, Object clientId) {
        List syncMessages = new ArrayList();
        List result = new ArrayList();
        List ucmsgs = new ArrayList();

        // If the POJO implements the Assembler interface and the user hasn't
        // coded a special sync method use the Assember interface.
        if (syncMethod == null && assemblerObject instanceof Assembler) {
            // invokeAssemblerSync may return null; the null checks below handle that case.
            result = invokeAssemblerSync(batchedMessages, (Assembler)assemblerObject, commonHeaders, timestamp, clientId, ucmsgs);
        } else {
            // Process any outstanding synchronize operations for the batched messages.
            Iterator iter = batchedMessages.iterator();
            while (iter.hasNext()) {
                Object o = iter.next();
                if (o != null) {
                    DataMessage m = (DataMessage)o;
                    // Batch headers are set on each message, and the batch timestamp and client id
                    // fill in only where a message lacks them.
                    if (commonHeaders != null)
                        m.setHeaders(commonHeaders);
                    if (m.getTimestamp() == 0)
                        m.setTimestamp(timestamp);
                    if (m.getClientId() == null)
                        m.setClientId(clientId);

                    // Codes 0, 11, 3 and 4 go to the sync call, and 17 is held back for the
                    // collection updates. Any other code aborts the whole batch with an
                    // AdapterException before sync runs.
                    switch (m.getOperation()) {
                        case 5:
                            // Recurse into nested batched operations.
                            result.add(invokeBatchOperation((List)m.getBody(), assemblerObject, m.getHeaders(), timestamp, clientId));
                            break;
                        case 0:
                        case 11:
                        case 3:
                        case 4:
                            syncMessages.add(m);
                            break;
                        case 17:
                            ucmsgs.add(m);
                            break;
                        default:
                            AdapterException aex = new AdapterException();
                            aex.setMessage(10504, new Object[] {new Integer(m.getOperation())});
                            throw aex;
                    }
                }
            }
            if (syncMessages.size() > 0) {
                result.addAll(preprocessSyncOperation(syncMessages, assemblerObject));
            }
        }

        // Collection updates are added only when no ErrorMessage appears in the top-level result,
        // so one failed change suppresses them. Nested batch results are lists, so errors inside
        // them are not seen by this scan.
        if (ucmsgs.size() > 0) {
            boolean resultContainsError = false;
            if (result != null) {
                for (Iterator iter = result.iterator(); iter.hasNext(); ) 
                    if (iter.next() instanceof ErrorMessage) {
                        resultContainsError = true;
                        break;
                    }
            }
            if (!resultContainsError) {
                if (result == null)
                    result = new ArrayList();
                result.addAll(ucmsgs);
            }
        }
        return (result != null && result.size() > 0) ? result : null;
    }

    /**
     * Applies each message directly to the Assembler. A DataSyncException or SecurityException on
     * one message becomes an ErrorMessage for that message, and processing continues with the
     * next. A MessageException propagates, and any other RuntimeException aborts the batch through
     * handleAdapterException. Collection-update replies go into ucmsgs, not into the result.
     */
    private List invokeAssemblerSync(List batchedMessages, Assembler assembler, Map commonHeaders, long timestamp, Object clientId, List ucmsgs) {
        // Process the messages
        ArrayList result = new ArrayList(batchedMessages.size());
        Iterator iter = batchedMessages.iterator();

        while (iter.hasNext()) {
            Object o = iter.next();
            DataMessage m = (DataMessage)o;
            Throwable assemblerError = null;
            if (commonHeaders != null)
                m.setHeaders(commonHeaders);
            if (m.getTimestamp() == 0)
                m.setTimestamp(timestamp);
            if (m.getClientId() == null)
                m.setClientId(clientId);

            try {
                switch (m.getOperation()) {
                    case 0:
                    case 11:
                        result.add(doCreateItem(assembler, m));
                        break;
                    case 3:
                        result.add(doUpdateItem(assembler, m));
                        break;
                    case 4:
                        result.add(doDeleteItem(assembler, m));
                        break;
                    case 17:
                        ucmsgs.add(doUpdateCollection(assembler, (UpdateCollectionMessage)m, batchedMessages));
                        break;
                    default:
                        AdapterException aex = new AdapterException();
                        aex.setMessage(10504, new Object[] {new Integer(m.getOperation())});
                        throw aex;
                }
            } catch (DataSyncException e) {
                // The conflict cause defaults to the current message, so the error reply can be
                // tied to it.
                boolean needsReferencedIds = dataDestination.getNeedsReferencedIds();
                if (e.getConflictCause() == null)
                    e.setConflictCause(m);
                // Wrap server object in a proxy if there are associations.
                if (needsReferencedIds && e.getServerObject() != null)
                    e.setServerObject(dataDestination.wrapItem(e.getServerObject()));
                ErrorMessage errMsg = e.createErrorMessage();
                errMsg.setCorrelationId(m.getMessageId());
                errMsg.setDestination(m.getDestination());
                if (needsReferencedIds && e.getServerObject() != null)
                    errMsg.setHeader("referencedIds", dataDestination.getReferencedIds(e.getServerObject()));
                result.add(errMsg);

                if (Log.isDebug())
                    Log.getLogger(LOG_CATEGORY).debug("DataSyncException processing message: " + m + StringUtils.NEWLINE +
                        "   exception: " + ExceptionUtil.toString(e));
            } catch (flex.messaging.security.SecurityException e) {
                // Security error replies carry only the correlation id; no destination is set on
                // them.
                ErrorMessage errMsg = e.createErrorMessage();
                errMsg.setCorrelationId(m.getMessageId());
                result.add(errMsg);
            } catch (MessageException e) {
                throw e;
            } catch (RuntimeException e) {
                handleAdapterException(m, e, 10500);
            } finally {
                if (assemblerError != null) {
                    if (Log.isDebug())
                        Log.getLogger(LOG_CATEGORY).debug("Exception during processing of message: " + m + StringUtils.NEWLINE
                            + ExceptionUtil.toString(assemblerError));
                    ErrorMessage msg = new ErrorMessage();
                    msg.faultString = assemblerError.toString();
                    msg.setCorrelationId(m.getMessageId());
                    result.add(msg);
                }
            }
        }
        return (result.size() > 0) ? result : null;
    }

    /**
     * The body is typed and handed to createItem. It is then written back wrapped, together with
     * the identity read from the item after creation, so identities assigned by the assembler
     * reach the client.
     */
    private DataMessage doCreateItem(Assembler assembler, DataMessage m) {
        constraintManager.assertCreateAuthorization(m);

        Object itemToCreate = dataDestination.getTypedItem(m.getBody(), typeMarshaller);
        // Check if the incoming type is weak
        if (!hasCheckedIncomingType) 
            checkIncomingType(itemToCreate);
        // Ordered after the type check, so a Map body can trigger the weak-type warning before the
        // assembler sees it.
        assembler.createItem(itemToCreate);
        // Convert the internal new version into
        // the client value and update the message.

        m.setBody(dataDestination.wrapItem(itemToCreate));
        Map identityMap = getIdentityFromItem(itemToCreate);
        m.setIdentity(identityMap);

        return m;
    }

    /**
     * The update body yields the changes, the previous version and the new version at indexes 0, 1
     * and 2.
     */
    private DataMessage doUpdateItem(Assembler assembler, DataMessage m) {
        constraintManager.assertUpdateAuthorization(m);

        Object[] updateArtifacts = DataService.getUpdateBody(m);
        Object changesObj = updateArtifacts[0];
        List changes = getParamsFromClientArray(changesObj);
        // An empty change list returns the message as received, with no assembler call.
        if (changes != null && changes.size() == 0)
            return m;

        Object prevItem = dataDestination.getTypedItem(updateArtifacts[1], typeMarshaller);
        Object newItem = dataDestination.getTypedItem(updateArtifacts[2], typeMarshaller);

        // Check if the incoming type is weak
        if (!hasCheckedIncomingType) 
            checkIncomingType(newItem);

        // The new version comes first and the previous one second. All three parts are then
        // written back, with the changes stored as an array.
        assembler.updateItem(newItem, prevItem, changes);

        // Convert the internal new version into
        // the client value and update the message.
        DataService.setUpdateBody(m, 2, dataDestination.wrapItem(newItem));
        DataService.setUpdateBody(m, 1,
                dataDestination.wrapItem(prevItem));
        DataService.setUpdateBody(m, 0,
                changes.toArray());

        return m;
    }

    /**
     * Authorization is checked before the body is typed; the deleted item is returned wrapped as
     * the message body.
     */
    private DataMessage doDeleteItem(Assembler assembler, DataMessage m) {
        constraintManager.assertDeleteAuthorization(m);
        Object item = dataDestination.getTypedItem(m.getBody(), typeMarshaller);
        assembler.deleteItem(item);
        m.setBody(dataDestination.wrapItem(item));
        return m;
    }

    /**
     * Each range lists identities to add to or remove from a fill. Only collection ids that are
     * Object[] are treated as fill arguments and reach the assembler; other collection ids cause
     * no assembler call.
     */
    private DataMessage doUpdateCollection(Assembler assembler, UpdateCollectionMessage ucmsg, List currentBatch) {
        constraintManager.assertReadAuthorization(ucmsg);

        Object[] ranges = (Object[])ucmsg.getBody();
        for (int i = 0; i < ranges.length; i++) {
            UpdateCollectionRange range = (UpdateCollectionRange)ranges[i];
            for (int j = 0; j < range.identities.length; j++) {
                Object identityObj = range.identities[j];
                // Pending creates will have message ids for identities. So find the create
                // message and set the identity using its new object id.
                if (identityObj instanceof String) {
                    // String identities are message ids of pending creates. When no create message
                    // is found, the identity is logged and skipped.
                    DataMessage d = findCreateDataMessage((String)identityObj, currentBatch);
                    if (d == null) {
                        if (Log.isError())
                            Log.getLogger(LOG_CATEGORY).error("Can't find create message for newly created item with message id: " + identityObj);
                        continue;
                    }
                    // When the create was processed earlier in this batch, its body was replaced
                    // by the created item, so the identity includes any value the assembler
                    // assigned.
                    identityObj = getIdentityFromItem(d.getBody());
                }
                Map identity = (Map)identityObj;
                // If we have a Collection id, try and figure out
                // the corresponding fill to add or remove elements
                // in the fill. If the collection id is the result of
                // get, we'll ignore add/remove elements.
                if (ucmsg.getCollectionId() instanceof Object[]) {
                    List fillParams = Arrays.asList((Object[])ucmsg.getCollectionId());
                    // Update type 0 inserts at consecutive positions from range.position, so
                    // position 4 with three identities gives 4, 5 and 6. Any other type removes
                    // each identity at range.position itself.
                    if (range.updateType == 0) 
                        assembler.addItemToFill(fillParams, (range.position + j), identity);
                    else 
                        assembler.removeItemFromFill(fillParams, range.position, identity);
                }
            }
        }
        return ucmsg;
    }

    /**
     * Searches the current batch for a create (operation 0 or 11) with this message id before
     * asking DataService.
     */
    private DataMessage findCreateDataMessage(String messageId, List currentBatch) {
        for (int i = 0; i < currentBatch.size(); i++) {
            Object o = currentBatch.get(i);
            if (o instanceof DataMessage) {
                DataMessage m = (DataMessage)o;
                if (m.getOperation() == 0 || m.getOperation() == 11) {
                    if (m.getMessageId().equals(messageId))
                        return m;
                }
            }
        }

        // Returns whatever DataService finds, possibly null, which doUpdateCollection logs and
        // skips.
        return DataService.findCurrentCreateDataMessage(messageId);
    }

    /**
     * Builds the factory on first use, which also regenerates every method list from
     * serverProperties, and retargets it when the factory reports a different class. When the
     * instance class is unknown, the existing factory, or null, is returned unchanged.
     */
    private JavaAdapterMethodFactory getMethodFactory() {
        // Check that this adapter knows the class the factory
        // will instantiate before creating the method factory.
        Class assemblerClass = dataDestination.getFactoryInstance().getInstanceClass();

        if (assemblerClass != null) {
            if (methodFactory == null) {
                initMethodFactory(assemblerClass);
            } else if (methodFactory.getAssemblerClass() != assemblerClass) {
                methodFactory.setAssemblerClass(assemblerClass);
            }
        }

        return methodFactory;
    }

    /**
     * Builds a ChangeObjectList, checking authorization and identity for each message. Inside a
     * user transaction the first validation failure is thrown; otherwise processing stops there
     * and the failed change is added after the sync call. Valid changes go to the sync method
     * under a write lock, and postprocessSyncOperation turns the outcome into replies.
     * MessageExceptions pass through, and other exceptions become an AdapterException naming the
     * first message's destination.
     */
    private List preprocessSyncOperation(List incomingMessages, Object assemblerObj) {
        try {
            ChangeObjectList changeList = new ChangeObjectList();
            ChangeObjectImpl co;
            ChangeObjectImpl invalidChange = null;
            MessageException validationError = null;

            // Build the list of sync changes, using the incoming messages
            Iterator iter = incomingMessages.iterator();
            while (iter.hasNext()) {
                DataMessage message = (DataMessage)iter.next();
                co = new ChangeObjectImpl(message);
                // The object id is null when the message identity could not be read.
                co.setObjectId(getIdentityFromMessage(message));

                try {
                    if (co.isCreate())
                        constraintManager.assertCreateAuthorization(message);
                    else if (co.isUpdate()) {
                        constraintManager.assertUpdateAuthorization(message);
                        // Reject updates without an identity.
                        if (co.getObjectId() == null) {
                            validationError = new AdapterException();
                            validationError.setMessage(10505);
                        }
                    } else if (co.isDelete()) {
                        constraintManager.assertDeleteAuthorization(message);
                        // Validate messsage to ensure identity is available for delete.
                        if (co.getObjectId() == null) {
                            validationError = new AdapterException();
                            validationError.setMessage(10503);
                        }
                    } else {
                        // Any other operation is not a sync operation.
                        validationError = new AdapterException();
                        validationError.setMessage(10504, new Object[] {new Integer(message.getOperation())});
                    }
                } catch (flex.messaging.security.SecurityException e) {
                    validationError = e;
                }

                // Only validated changes are typed and added: creates get a new version, updates
                // get changes plus previous and new versions, and deletes get a previous version.
                if (validationError == null) {
                    if (co.isCreate()) {
                        co.setNewVersion(dataDestination.getTypedItem(message.getBody(), typeMarshaller));
                        if (!hasCheckedIncomingType)
                            checkIncomingType(co.getNewVersion());
                    } else if (co.isUpdate()) {
                        // Populate previous, new, and changed properties.
                        Object[] updateArtifacts = DataService.getUpdateBody(message);
                        prepareUpdateOperation(message, co, updateArtifacts);
                    } else if (co.isDelete()) {
                        co.setPreviousVersion(dataDestination.getTypedItem(message.getBody(), typeMarshaller));
                    }
                    changeList.add(co);
                } else if (DataServiceTransaction.getCurrentUserTransaction() != null) {
                    // Inside a user transaction the validation error is thrown.
                    throw validationError;
                } else {
                    // Report error for current message and stop processing any more messages.
                    invalidChange = co;
                    break;
                }
            }

            // Exceptions thrown by the sync method arrive wrapped in InvocationTargetException and
            // are unwrapped to their cause, so they can be reported on a change instead of
            // aborting.
            Throwable assemblerError = null;
            try {
                try {
                    // Lock the change list while the sync method runs.
                    changeList.setWriteLock(true);
                    // With an empty list, for example when the first message failed validation,
                    // the sync method is not called.
                    if (changeList.size() > 0)
                        invokeSyncOperation(assemblerObj, changeList);
                } catch (flex.messaging.security.SecurityException e) {
                    assemblerError = e;
                } catch (DataSyncException e) {
                    assemblerError = e;
                } catch (InvocationTargetException e) {
                    assemblerError = e.getCause();
                } catch (IllegalAccessException e) {
                    assemblerError = e.getCause();
                }
            } finally {
                // Released in finally whether or not the sync call failed; the invalid change is
                // appended only after this.
                changeList.setWriteLock(false);
            }

            // An assembler error takes precedence over a validation error.
            if (assemblerError != null) {
                if (Log.isDebug())
                    Log.getLogger(LOG_CATEGORY).debug("Exception during sync of: " + assemblerObj.getClass() + StringUtils.NEWLINE
                        + ExceptionUtil.toString(assemblerError));
            } else if (validationError != null) {
                // The failed change is appended after the processed ones, so earlier changes still
                // get their normal replies before the error is reported on it.
                assemblerError = validationError;
                changeList.add(invalidChange);
            }

            return postprocessSyncOperation(changeList, assemblerError, assemblerObj);
        } catch (MessageException messageException) {
            throw messageException;
        } catch (Exception e) {
            // Rethrow
            AdapterException aex = new AdapterException();
            // The destination is taken from the first message; with no messages it stays null in
            // the error text.
            String destination = null;
            if (incomingMessages.size() > 0) {
                // Extract destination from message
                Message msg = (Message)incomingMessages.get(0);
                destination = msg.getDestination();
            }
            if (e.getMessage() != null)
                aex.setMessage(10500, new Object[] {destination, e.getMessage()});
            else
                aex.setMessage(10500, new Object[] {destination, e.toString()});
            if (Log.isDebug())
                Log.getLogger(LOG_CATEGORY).debug("Exception during sync of: " + assemblerObj.getClass() + StringUtils.NEWLINE
                    + ExceptionUtil.toString(e));
            aex.setRootCause(e);
            throw aex;
        }
    }

    /**
     * Warns once when an incoming item is a Map even though the earlier fill or get results were
     * strong types. The decision is final only after something has been returned; before that,
     * neither branch runs and the flag stays clear, so later calls check again.
     */
    private void checkIncomingType(Object type) {
        if (!hasCheckedIncomingType && hasReturnedAnything && !hasReturnedWeakTypes &&
                type instanceof java.util.Map) { 
            if (Log.isWarn()) {
                Log.getLogger(LOG_CATEGORY).warn("Your sync, create, or update method is being called with a weak typed object (flex.messaging.io.amf.ASObject - a subclass of java.util.Map) " +
                        "even though you did not return a weak type from your get/fill method.  To use strong types on both client and server make sure you 1) define actionscript classes for " +
                        "your java classes, 2) mark your actionscript classes with RemoteClass metadata, and 3) make sure your actionscript class is referenced by code linked into your application.  " +
                        "If you do want to use only weak types on the client and you have no associations you might consider setting an item-class in the destination to have the server convert the Map to your class automatically.");
            }
            hasCheckedIncomingType = true;
        } else if (hasReturnedAnything) 
            hasCheckedIncomingType = true;
    }

    /**
     * Walks the changes in order by status. Status 1 gives the success message, or the conflict
     * error when the pending DataSyncException names this change's message. Another nonzero status
     * gives the change's own error. Status 0 logs a warning when no error is pending; otherwise it
     * takes the pending error, and the loop stops.
     */
    private List postprocessSyncOperation(List changeList, Throwable syncError, Object assemblerObj) {
        List resultList = new ArrayList();
        ChangeObjectImpl co;
        // Create outgoing error and success notifications
        // for all the processed changes.
        Iterator iter = changeList.iterator();

        while (iter.hasNext()) {
            co = (ChangeObjectImpl)iter.next();
            if (co.getStatus() == 1) {
                Message outputMessage = null;

                if (syncError != null && syncError instanceof DataSyncException) {
                    // The conflict is matched to a change by message id. Once reported, syncError
                    // is cleared so that it is not reported twice or thrown below.
                    DataSyncException ds = (DataSyncException)syncError;
                    // Report the conflict on the change that caused it.
                    if (ds.getConflictCause().getMessageId().equals(co.getMessage().getMessageId())) {
                        outputMessage = buildSyncErrorMessage((DataSyncException)syncError, co);
                        syncError = null;
                    }
                }

                if (outputMessage == null) {
                    outputMessage = co.getMessage();

                    // If any user changes to the items have been made
                    // map them back into the outgoing message.
                    if (co.getNewVersion() != null) {
                        // For creates update the identity
                        if (co.isCreate()) {
                            // For creates, the wrapped new version and the identity derived from
                            // it are sent. For updates, the new and previous versions are
                            // re-wrapped, and the changes slot is left as the client sent it.
                            outputMessage.setBody(dataDestination.wrapItem(co.getNewVersion()));
                            Map identityMap = getIdentityFromItem(co.getNewVersion());
                            ((DataMessage)outputMessage).setIdentity(identityMap);
                        }
                        // For updates send an object with previous and new values
                        else if (co.isUpdate()) {
                            DataService.setUpdateBody((DataMessage)outputMessage,
                                    2, dataDestination.wrapItem(co.getNewVersion()));
                            DataService.setUpdateBody((DataMessage)outputMessage,
                                    1, dataDestination.wrapItem(co.getPreviousVersion()));
                        }
                    }
                }
                resultList.add(outputMessage);
            } else if (co.getStatus() != 0) {
                resultList.add(co.createErrorMessage());
            } else if (syncError == null) {
                    // The sync method left this change unprocessed.
                    if (Log.isWarn()) {
                        if (assemblerObj != null && syncMethod != null) {
                            Log.getLogger(LOG_CATEGORY).warn("Sync method " +
                                    assemblerObj.getClass().getName() + "." + syncMethod.getName() + " Didn't process any changes. No messages will be processed.");
                        } else {
                            Log.getLogger(LOG_CATEGORY).warn("Adapter class: " + this.getClass() +
                                    " didn't process any changes");
                        }
                    }
            } else {
                // The first unprocessed change takes the pending error, chosen by type: a
                // DataSyncException builds a conflict reply, a SecurityException gives its own
                // error message, and anything else fails the change with the error text. Changes
                // after it get no reply.
                if (syncError instanceof DataSyncException) {
                    ErrorMessage errMsg = buildSyncErrorMessage((DataSyncException)syncError, co);
                    resultList.add(errMsg);
                } else if (syncError instanceof flex.messaging.security.SecurityException) {
                    ErrorMessage errMsg = ((flex.messaging.security.SecurityException)syncError).createErrorMessage();
                    resultList.add(errMsg);
                } else {
                    // Report error for current message
                    co.fail(syncError.toString());
                    resultList.add(co.createErrorMessage());
                }
                syncError = null;

                // Since an exception occurred stop processing messages
                break;
            }
        }

        // An error not attached to any change is thrown. This happens, for example, when every
        // change succeeded but the DataSyncException named a message not in the list. Throwables
        // that are not MessageExceptions are wrapped in one.
        if (syncError != null) {
            if (syncError instanceof MessageException)
                throw (MessageException)syncError;
            else
                throw new MessageException(syncError.getMessage(), syncError);
        }

        return resultList;
    }

    /**
     * Normalizes the changes to an Object[]: a List is converted and an array is kept. It then
     * types the previous and current versions and stores all three on the change object.
     */
    private void prepareUpdateOperation(DataMessage message, ChangeObjectImpl co, Object[] updateArtifacts) {
        Object changesObj = updateArtifacts[0];
        if (changesObj instanceof List)
            changesObj = ((List)changesObj).toArray();
        Object[] changes = (Object[])changesObj;
        co.setChanges(changes);
        Object clientPreviousVersion = dataDestination.getTypedItem(updateArtifacts[1],
                typeMarshaller);
        Object clientCurrentVersion = dataDestination.getTypedItem(updateArtifacts[2], typeMarshaller);
        if (!hasCheckedIncomingType) 
            checkIncomingType(clientCurrentVersion);
        co.setPreviousVersion(clientPreviousVersion);
        co.setNewVersion(clientCurrentVersion);
    }

    /**
     * Fill descriptor that adds the fill-contains method and the auto-refresh and ordered flags
     * read by the refresh-fill and auto-refresh checks.
     */
    public class FillMethod extends QueryMethod {
        private Method fillContains;
        private boolean autoRefresh;
        private boolean ordered;

        public FillMethod() {
            super();
        }

        public boolean isAutoRefresh() {
            return autoRefresh;
        }

        public void setAutoRefresh(boolean autoRefresh) {
            this.autoRefresh = autoRefresh;
        }

        public Method getFillContains() {
            return fillContains;
        }

        public void setFillContains(Method fillContains) {
            this.fillContains = fillContains;
        }

        public boolean isOrdered() {
            return ordered;
        }

        public void setOrdered(boolean ordered) {
            this.ordered = ordered;
        }
    }

    /**
     * The identity names and types start null and are filled in lazily by invokeGetOperation from
     * the destination metadata.
     */
    public class GetMethod extends QueryMethod {
        private List identityNames;
        private List identityTypes;

        public GetMethod() {
            super();
        }

        public List getIdentityNames() {
            return identityNames;
        }

        public void setIdentityNames(List identityNames) {
            this.identityNames = identityNames;
        }

        public List getIdentityTypes() {
            return identityTypes;
        }

        public void setIdentityTypes(List identityTypes) {
            this.identityTypes = identityTypes;
        }
    }

    /**
     * Describes an assembler method: its name, its declared parameter types and the reflective
     * Method. It is an inner class, so equals can use the enclosing adapter's argumentsMatch.
     */
    public class QueryMethod {
        private String name;
        /**
         * Holds the Class objects of the declared parameters, which are compared against the
         * runtime classes of call arguments.
         */
        private List argTypes = new ArrayList();
        /**
         * May be null; invokeFillPageOperation then falls back to an unpaged fill.
         */
        private Method method;

        public QueryMethod() {
            super();
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List getArgTypes() {
            return argTypes;
        }

        public void setArgTypes(List argTypes) {
            this.argTypes = argTypes;
        }

        public Method getMethod() {
            return method;
        }

        public void setMethod(Method method) {
            this.method = method;
        }

        /**
         * Two descriptors are equal when their names are equal and argumentsMatch accepts the
         * other's declared types against these.
         */
        public boolean equals(Object o) {
            if (o instanceof QueryMethod) {
                QueryMethod fm = (QueryMethod)o;
                return fm.name.equals(name) && argumentsMatch(fm.argTypes, argTypes);
            } else
                return false;
        }

        public String toString() {
            return "Method definition: " + name + "(" + argTypes + ")" + " -> method: " + method;
        }

    }



}
