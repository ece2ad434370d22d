package flex.data;

import flex.data.config.AssociationSetting;
import flex.data.config.DataNetworkSettings;
import flex.data.config.MetadataSettings;
import flex.data.messages.DataMessage;
import flex.management.runtime.data.DataDestinationControl;
import flex.messaging.FlexContext;
import flex.messaging.MessageBroker;
import flex.messaging.MessageDestination;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.NetworkSettings;
import flex.messaging.io.PropertyProxy;
import flex.messaging.io.PropertyProxyRegistry;
import flex.messaging.io.SerializationDescriptor;
import flex.messaging.io.TypeMarshaller;
import flex.messaging.io.amf.ASObject;
import flex.messaging.log.Log;
import flex.messaging.services.Service;
import flex.messaging.util.ClassUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The DataDestination is a subclass of <code>MessageDestination</code> and
 * provides additional configuration for server side data and customization
 * through metadata. This class adds identity, auto sync and network settings
 * and associations as well as auto sync and network settings and allows requests
 * to be routed to <code>DataService</code> adapters.
 *
 * @see flex.messaging.services.Service
 * @see flex.data.DataService
 *
 * @exclude
 */
public class DataDestination extends MessageDestination
{
    static final long serialVersionUID = 8372464577453530045L;

	//--------------------------------------------------------------------------
    //
	// Constants
	//
	//--------------------------------------------------------------------------
    /**
	 * Log category for Data DataService.
	 */
	public static final String LOG_CATEGORY = "Service.Data.General";

	private static final String AUTO_SYNC_ENABLED = "auto-sync-enabled";
	private static final String CACHE_ITEMS = "cache-items";
	private static final String ITEM_CLASS = "item-class";
	public static final String USE_TRANSACTIONS = "use-transactions";

    // Configuration file constants
    private static final String METADATA = "metadata";
    private static final String IDENTITY = "identity";
    private static final String PROPERTY = "property";
    private static final String UNDEFINED_VALUE = "undefined-value";
    private static final String TYPE = "type";
    private static final String ONE_TO_MANY = "one-to-many";
    private static final String MANY_TO_MANY = "many-to-many";
    private static final String ONE_TO_ONE = "one-to-one";
    private static final String MANY_TO_ONE = "many-to-one";

    private static final String DESTINATION = "destination";
    private static final String LAZY = "lazy";
    private static final String SEQUENCED = "sequenced";
    private static final String READ_ONLY = "read-only";
    private static final String CACHE_REFERENCED_ITEMS = "cache-referenced-items";

    // Error messages
    private static final int NO_IDENTITY_PROPERTY = 10157;
    private static final int NO_MESSAGE_BROKER = 10163;
    private static final int NO_DATA_SERVICE = 10164;
    private static final int PARTIAL_IDENTITY_TYPES = 10167;
    private static final int NO_MESSAGE_BROKER_TO_RETURN = 10168;
    private static final int ITEM_CLASS_MISMATCH = 10171;

    //--------------------------------------------------------------------------
    //
	// Private Members
	//
	//--------------------------------------------------------------------------
    private boolean autoSyncEnabled;
	private boolean cacheItems;
	private Class itemClass;
	private MetadataSettings metadataSettings;
	private boolean useTransactions;
	private SequenceManager sequenceManager;
    private boolean serializationDescriptorSet = false;
    private SerializationDescriptor serializationDescriptor;
    private boolean lazyAssociationsSet = false;
    private List lazyAssociations;
    private int numNonLazyAssociations;
    private boolean readOnlyPropertiesSet = false;
    private List readOnlyProperties;
    private int numSequencedAssociations;
	private boolean needsReferencedIds;
	private boolean needsReferencedIdsSet = false;
	private boolean hasSelfAssociations;

    private DataDestinationControl controller;

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs a DataDestination using the public API.
     */
    public DataDestination()
    {
        this(false);
    }

    /**
     * Constructs a DataDestination with management enabled or disabled.
     *
     * @exclude
     */
    public DataDestination(boolean enableManagement)
    {
        super(enableManagement);
        cacheItems = true;
        // Replaces the default network settings with DataNetworkSettings so that configurePaging
        // and describeDestination can cast to it.
        networkSettings = new DataNetworkSettings();
        metadataSettings = new MetadataSettings();
        // Created per destination; identity lookups and ReferencedIdsKey comparisons go through
        // it.
        sequenceManager = new SequenceManager(this);
        useTransactions = true;
        autoSyncEnabled = true;
    }

    /**
     * Return a data destination for the specified messaging server identifier
     * and destination name.
     *
     * @param messageBrokerId The messaging system identifier.
     * @param destinationName The destination name to look up.
     * @return The data destination for the specified system and name.
     */
    public static DataDestination getDataDestination(String messageBrokerId, String destinationName)
    {
        MessageBroker messageBroker = MessageBroker.getMessageBroker(messageBrokerId);
        DataServiceException dse;
        if (messageBroker == null)
        {
            dse = new DataServiceException();
            dse.setMessage(NO_MESSAGE_BROKER, new Object[] {messageBrokerId});
            throw dse;
        }

        DataService dataService = (DataService) messageBroker.getServiceByType("flex.data.DataService");
        if (dataService == null)
        {
            dse = new DataServiceException();
            dse.setMessage(NO_DATA_SERVICE, new Object[] {messageBrokerId});
            throw dse;
        }

        return (DataDestination) dataService.getDestination(destinationName);
    }

    /**
     * Return a data destination for the specified destination name, using
     * the current message broker.
     *
     * @param destinationName The destination name to look up.
     * @return The data destination for the specified name.
     */
    public static DataDestination getDataDestination(String destinationName)
    {
        MessageBroker messageBroker = FlexContext.getMessageBroker();
        DataServiceException dse;
        if(messageBroker == null)
        {
            dse = new DataServiceException();
            dse.setMessage(NO_MESSAGE_BROKER_TO_RETURN);
            throw dse;
        }

        DataService dataService = (DataService) messageBroker.getServiceByType("flex.data.DataService");

        if (dataService == null)
        {
            dse = new DataServiceException();
            dse.setMessage(NO_DATA_SERVICE, new Object[] {"(current)"});
            throw dse;
        }

        return (DataDestination) dataService.getDestination(destinationName);
    }

    //--------------------------------------------------------------------------
    //
	// Public Methods
	//
	//--------------------------------------------------------------------------
    /** {@inheritDoc} */
    public void initialize(String id, ConfigMap properties)
    {
        super.initialize(id, properties);
        // With no properties the constructor defaults stay in effect: cache items, transactions
        // and auto-sync all on.
        if(properties == null || properties.size() == 0)
            return;

        configurePaging(properties);
        sequenceManager = new SequenceManager(this); // reads the configured page size
        // Metadata is read after paging. configureMetadata validates identities itself before it
        // adds associations.
        configureMetadata(properties);
        configurePropertySettings(properties);
        configureItemClass(properties);

        // Absent keys keep the current values, which are true unless a setter changed them
        // earlier.
        useTransactions = properties.getPropertyAsBoolean(USE_TRANSACTIONS, useTransactions);
        autoSyncEnabled = properties.getPropertyAsBoolean(AUTO_SYNC_ENABLED, autoSyncEnabled);
    }

    /** {@inheritDoc} */
	protected void validate()
	{
        // Validation runs once; after it succeeds, later calls return immediately.
        if(isValid())
            return;

        super.validate();
        validateMetadataSettings();
    }

    private void validateMetadataSettings()
    {
        DataServiceException dse;
        if(metadataSettings == null)
        {
            dse = new DataServiceException();
            dse.setMessage(NO_IDENTITY_PROPERTY, new Object[] {getId()});
            throw dse;
        }
        if (metadataSettings.getIdentityPropertyNames().size() < 1)
        {
			dse = new DataServiceException();
			dse.setMessage(NO_IDENTITY_PROPERTY, new Object[] {getId()});
			throw dse;
		}
		// Identity types are all or nothing. For example, two identity names with one type fails,
		// while two names with no types passes.
		boolean usingPropertyTypes = metadataSettings.getIdentityPropertyTypes().size() > 0;
        if(usingPropertyTypes && metadataSettings.getIdentityPropertyTypes().size() !=
                metadataSettings.getIdentityPropertyNames().size())
        {
            dse = new DataServiceException();
            dse.setMessage(PARTIAL_IDENTITY_TYPES, new Object[] {getId()});
            throw dse;
        }
    }

	/**
	 * Returns a value indicating whether auto-sync is enabled for automatic
	 * change detection and synchronization support.
	 *
     * @return true if auto-sync is enabled, false otherwise.
	 */
	public boolean isAutoSyncEnabled()
    {
		return autoSyncEnabled;
	}

	/**
	 * Sets a value indicating whether auto-sync is enabled.
	 *
	 * @param autoSyncEnabled true if auto-sync is enabled, false otherwise.
	 */
	public void setAutoSyncEnabled(boolean autoSyncEnabled)
    {
		this.autoSyncEnabled = autoSyncEnabled;
	}

	/**
	 * Returns a value indicating whether
	 * {@link flex.data.assemblers.AbstractAssembler}s should cache data sent
	 * from remote client applications in order to fulfill local references.
     * The value does not impact Actionscript caching which is a client
     * side concern.
	 *
	 * @return true if data should be cached, false otherwise.
	 */
	public boolean getCacheItems()
    {
		return cacheItems;
	}

	/**
	 * Sets a value indicating whether objects sent from remote client
     * applications should be cached.
	 *
	 * @param cacheItems true if objects should be cached, false otherwise.
	 */
	public void setCacheItems(boolean cacheItems)
    {
		this.cacheItems = cacheItems;
	}

	/**
	 * Returns the class of value objects
	 *
	 * @return the class of value objects.
	 */
	public Class getItemClass()
    {
		return itemClass;
	}

	/**
	 * Sets the class of value objects. If set, calls to get item from the
	 * assembler will ensure that the item type is setup correctly.
	 *
	 * @param classname The class of value objects
	 */
	public void setItemClass(String classname)
    {
		// A null class name leaves any previously set item class in place.
		if (classname != null)
        {
			// The broker's class loader is used when a broker is current; otherwise this class's
			// own loader is used.
			itemClass = ClassUtil.createClass(classname, FlexContext.getMessageBroker() == null ? getClass().getClassLoader() : FlexContext.getMessageBroker().getClassLoader());
		}
	}

    /**
     * Returns a reference to <code>MetadataSettings</code> holding metadata
     * definitions for client data in <code>DataMessage</code> objects.
     *
	 * @return metadata settings for assemblers.
     */
    public MetadataSettings getMetadataSettings()
    {
        return metadataSettings;
    }

    /**
     * Sets the metadata settings for assemblers.
     *
     * @param metadataSettings metadata for assemblers
     */
    public void setMetadataSettings(MetadataSettings metadataSettings)
    {
        this.metadataSettings = metadataSettings;
        // Recounted from the new settings, because associations added earlier belonged to the
        // replaced settings.
        numSequencedAssociations = 0;
        for (Iterator it = metadataSettings.getAssociationSettings().iterator(); it.hasNext();)
            if (((AssociationSetting)it.next()).getSequenced())
                numSequencedAssociations++;
        // Before start, validation happens in validate(); after start it must run here or a bad
        // identity configuration would go unchecked.
        if (isStarted()) {
            validateMetadataSettings();
        }
    }

    /**
     * Sets the network settings for the destination.
     *
     * @param networkSettings network settings for the destination.
     */
    public void setNetworkSettings(NetworkSettings networkSettings)
    {
        // Only DataNetworkSettings are accepted; any other type fails this cast with
        // ClassCastException.
        DataNetworkSettings dns = (DataNetworkSettings) networkSettings;
        super.setNetworkSettings(dns);
    }

    /** {@inheritDoc} */
    public void setService(Service service)
    {
        // The service must be a DataService; other services fail this cast.
        DataService dataService = (DataService) service;
        super.setService(dataService);
    }

	/**
	 * Will partake transactions during synchronization
	 *
	 * @return whether or not transactions should be used when flushing changes.
	 */
	public boolean isUseTransactions()
    {
		return useTransactions;
	}

	/**
	 * Sets whether or not transactions should be used during synchronization
	 *
	 * @param useTransactions true if transactions should be used, false otherwise.
	 */
	public void setUseTransactions(boolean useTransactions)
    {
		this.useTransactions = useTransactions;
	}

	/**
	 * Return <code>AssociationSetting</code> object for given property name.
	 *
	 * @param property name
	 * @return corresponding association
	 */
	public AssociationSetting getAssociation(String property)
    {
		List associations = getMetadataSettings().getAssociationSettings();
		for (int i = 0; i < associations.size(); i++)
        {
			AssociationSetting assoc = (AssociationSetting) associations.get(i);
			// The first association whose property matches wins. Null means no association has
			// that property.
			if (assoc.getProperty().equals(property))
            {
				return assoc;
			}
		}

		return null;
	}

    /**
     * Return all associations forming this destination.
     */
    public List getAssociations()
    {
        return getMetadataSettings().getAssociationSettings();
    }

    /**
     * Allows adding assembler associations to the metadata dynamically,
     * at runtime.
     *
	 * @param setting <code>AssociationSetting</code> to add to the metadata.
	 */
	public void addAssociation(AssociationSetting setting)
    {
        // Every cached value derived from the association list is invalidated so the next getter
        // recomputes it with the new setting.
        if (serializationDescriptorSet || lazyAssociationsSet || readOnlyPropertiesSet || needsReferencedIdsSet)
        {
            // Clean all cached data.
            lazyAssociationsSet = readOnlyPropertiesSet = serializationDescriptorSet = needsReferencedIdsSet = false;
        }

		getMetadataSettings().addAssociationSetting(setting);
        // Counts the sequenced associations, lazy or not. setMetadataSettings recounts them in
        // the new list.
        if (setting.getSequenced())
            numSequencedAssociations++;
	}

    /**
     * Returns a list of <code>AssociationSetting</code> objects corresponding to the
     * lazy associations for this destination. Returns null if there are no
     * lazy associations defined for this destination. Also sets the
     * hasSelfAssociations member variable to true if there is at least one
     * self association.
     *
	 * @return <code>List</code> of <code>AssociationSetting</code> objects.
     */
    public List getLazyAssociations()
    {
        // The scan also fills numNonLazyAssociations and hasSelfAssociations, so getters for those
        // call this first when the cache is unset.
        if (!lazyAssociationsSet)
        {
            List lazyAssocs = null;
            List associations = getMetadataSettings().getAssociationSettings();
            int nonlazy = 0;
            for (int i = 0; i < associations.size(); i++)
            {
                AssociationSetting assoc = (AssociationSetting) associations.get(i);
                if (assoc.getLazy())
                {
                    if (lazyAssocs == null)
                    {
                        lazyAssocs = new ArrayList();
                    }
                    lazyAssocs.add(assoc);
                }
                else
                {
                    nonlazy++;
                }
                if (assoc.getDestination().equals(getId()))
                {
                    hasSelfAssociations = true;
                }
            }
            // Null, not an empty list, when no association is lazy. Callers such as
            // getNeedsReferencedIds test for null.
            lazyAssociations = lazyAssocs;
            lazyAssociationsSet = true;
            numNonLazyAssociations = nonlazy;
        }
        return lazyAssociations;
    }

    /**
     * Returns the number of association (sequenced)
     */
    public int getNumSequencedAssociations()
    {
        return numSequencedAssociations;
    }


    /**
     * Returns the number of non lazy association (i.e. these associations will
     * be serialized out). Calls <code>getLazyAssociations</code> if that's
     * not already done.
     */
    public int getNumNonLazyAssociations()
    {
        if (!lazyAssociationsSet)
        {
            getLazyAssociations();
        }
        return numNonLazyAssociations;
    }


    /**
     * Returns a list of relationships defined as read-only on this
     * destination, or null if there are none.
     *
     * @return List of read-only property names
     */
    public List getReadOnlyProperties()
    {
        if (!readOnlyPropertiesSet)
        {
            List readOnlyProps = null;
            List associations = getMetadataSettings().getAssociationSettings();
            for (int i = 0; i < associations.size(); i++)
            {
                AssociationSetting assoc = (AssociationSetting) associations.get(i);
                if (assoc.getReadOnly())
                {
                    if (readOnlyProps == null)
                    {
                        readOnlyProps = new ArrayList();
                    }
                    readOnlyProps.add(assoc.getProperty());
                }
            }
            // Null when no association is read-only. The list holds property names, not
            // AssociationSetting objects.
            readOnlyProperties = readOnlyProps;
            readOnlyPropertiesSet = true;
        }
        return readOnlyProperties;
    }

    /**
     * Returns true if there is at least one self association on this destination.
     * Will call <code>getLazyAssociations</code> if that's not already done.
     *
     * @return true if there is at least one self association
     */
    public boolean hasSelfAssociations()
    {
        if (!lazyAssociationsSet)
        {
            getLazyAssociations();
        }
        return hasSelfAssociations;
    }

	/**
	 * Returns a <code>ConfigMap</code> detailing the configuration for this
	 * destination instance.
	 *
	 * @return a human-readable config map for this destination.
	 */
	public ConfigMap describeDestination()
    {
		ConfigMap destinationConfig = super.describeDestination();
	    ConfigMap properties = new ConfigMap();

		// set _metadata info if we have it
	    if(metadataSettings != null) {
		  ConfigMap metadata = new ConfigMap();

		  List identities = metadataSettings.getIdentityPropertyNames();
		  Iterator iter = identities.iterator();
		  while(iter.hasNext()) {
			ConfigMap identity = new ConfigMap();

			String property = (String)iter.next();
  		    identity.addProperty(PROPERTY, property);
			String undefinedValue = metadataSettings.getIdentityUndefinedValue(property);
			identity.addProperty(UNDEFINED_VALUE, undefinedValue);

  		    metadata.addProperty(IDENTITY, identity);
		  }//end while

		  List assocs = metadataSettings.getAssociationSettings();
		  Iterator iter1 = assocs.iterator();
		  while(iter1.hasNext()) {
			AssociationSetting assoc = (AssociationSetting)iter1.next();
			if(assoc != null) {
				ConfigMap someAssoc = new ConfigMap();
			    someAssoc.addProperty(LAZY, String.valueOf(assoc.getLazy()));
			    someAssoc.addProperty(PROPERTY, assoc.getProperty());
			    someAssoc.addProperty(DESTINATION, assoc.getDestination());
				metadata.addProperty(assoc.getRelationString(), someAssoc);
			}
		  }//end while

	      properties.addProperty(METADATA, metadata);
		}//end if

      if(getNetworkSettings() != null) {
  		DataNetworkSettings dns = (DataNetworkSettings) getNetworkSettings();

  	    ConfigMap network = new ConfigMap();
        // paging
        ConfigMap pagingInfo = new ConfigMap();
        String enabled = String.valueOf(dns.isPagingEnabled());
        String size = String.valueOf(dns.getPageSize());
        pagingInfo.addProperty("enabled", enabled);
        pagingInfo.addProperty("pageSize", size);
        network.addProperty("paging", pagingInfo);
        // reconnect
        ConfigMap reconnectInfo = new ConfigMap();
        String fetchOption = dns.getReconnectFetch();
        reconnectInfo.addProperty("fetch", fetchOption.toUpperCase());
        network.addProperty("reconnect", reconnectInfo);
        if (dns.getClusterId() != null) {
            // cluster
            ConfigMap clusterInfo = new ConfigMap();
            clusterInfo.addProperty("ref", dns.getClusterId());
            network.addProperty("cluster", clusterInfo);
        }

  	    properties.addProperty("network", network);
      }

      //use transactions
      if(!isUseTransactions())
      {
        ConfigMap useTransactions = new ConfigMap();
        useTransactions.addProperty("", "false");

        properties.addProperty(USE_TRANSACTIONS, useTransactions);
      }

      //auto-sync enabled
      if(!isAutoSyncEnabled())
      {
        ConfigMap autoSyncEnabled = new ConfigMap();
        autoSyncEnabled.addProperty("", "false");

        properties.addProperty(AUTO_SYNC_ENABLED, autoSyncEnabled);
      }

  	  // set _properties for destinationConfig
      if(properties.size() > 0)
        destinationConfig.addProperty("properties", properties);

	  return destinationConfig;
	}

	/**
	 * Obtains the item identified by the specified argument via a call to the
	 * underlying adapter.
	 *
	 * @return the identified item.
	 */
	public Object getItemFromAdapter(Map identity)
    {
	    DataServiceTransaction dtx = null;

        // A transaction is created only when none is active, so an enclosing transaction stays in
        // charge of committing.
        if (DataServiceTransaction.getCurrentDataServiceTransaction() == null)
        {
			dtx = new DataServiceTransaction((DataService) getService());
		}

	    DataMessage dmsg = new DataMessage();
	    dmsg.setDestination(getId());
	    dmsg.setOperation(2); // get operation
	    dmsg.setIdentity(identity);

	    try
        {
		    return ((DataService) getService()).sendMessageToAdapter(dmsg);
	    }
	    finally
        {
		    // Committed in finally, so the transaction opened here is committed even when the
		    // adapter call throws.
		    if (dtx != null)
            {
			    dtx.commit();
		    }
	    }
	}

    /**
     * Called by anything hydrating an item for this destination.
     * Unwraps the item if it is a proxy, and if item class is set,
     * makes sure the item needs to be returned as a typed object. Throws
     * exception if item class doesn't match target class.
     *
     * @param item The item to be target typed.
     * @param marshaller A type marshaller to convert the item with.
     *
     * @return the item that has been target typed and unwrapped.
     */
    public Object getTypedItem(Object item, TypeMarshaller marshaller)
    {
        item = unwrapItem(item);

        if(itemClass != null &&
           item != null && 
           item instanceof ASObject)
        {
            String originalType = ((ASObject) item).getType();

            // An untyped ASObject is stamped with the configured class name and then converted. A
            // typed one must name exactly itemClass, else ITEM_CLASS_MISMATCH is thrown.
            // Non-ASObject items pass through unchanged.
            if(originalType == null)
            {
                ((ASObject) item).setType(itemClass.getName());
                item = marshaller.convert(item, itemClass);
            }
            else if(!originalType.equals(itemClass.getName()))
            {
                DataServiceException dse = new DataServiceException();
                dse.setMessage(ITEM_CLASS_MISMATCH, new Object[] {originalType, itemClass.getName()});
                throw dse;
            }
        }

        return item;
    }

    public boolean equalItemIdentities(Object item1, Object item2)
    {
        // Same reference, including both null, counts as equal. Exactly one null counts as
        // different. Otherwise identities are compared.
        if (item1 == item2)
        {
            return true;
        }
        if (item1 == null || item2 == null)
        {
            return false;
        }
        ItemIdentity id1 = ItemIdentity.getIdentityFor(item1, this);
        ItemIdentity id2 = ItemIdentity.getIdentityFor(item2, this);
        return id1.equals(id2);
    }

    /**
     * If necessary, unwrap the item into the java object it is wrapping.
     *
     * @param item An item to unwrap.
     * @return The java object.
     */
    public static Object unwrapItem(Object item)
    {
        // Unwrap
        if(item instanceof PropertyProxy)
        {
            item = ((PropertyProxy)item).getDefaultInstance();
        }
        return item;
    }

    /** 
     * Takes an item and wraps it into the appropriate proxy. The proxy is 
     * based on the serialization descriptor.
     *
     * @param item An item to wrap.
     * @return The proxy object.
     */
    public Object wrapItem(Object item)
    {
        if (item == null) return null;

        // Unwrapped first so an item that is already a proxy gets its descriptor replaced rather
        // than being wrapped twice.
        item = unwrapItem(item);

        SerializationDescriptor desc = getSerializationDescriptor();
        if (desc != null)
        {
            // The registered proxy is shared by all items of its class, so it is cloned before
            // this item and descriptor are set on it.
            PropertyProxy proxy = PropertyProxyRegistry.getProxyAndRegister(item);
            proxy = (PropertyProxy)proxy.clone();
            proxy.setDefaultInstance(item);
            proxy.setDescriptor(desc);
            return proxy;
        }
        else
        {
            // If we have no descriptor, then the item does not need any
            // custom serialization logic, so proxying would be a noop.
            return item;
        }
    }

    public boolean getNeedsReferencedIds()
    {
        // Lazy associations answer true at once without touching the cache. Only the recursive
        // result is cached, and addAssociation resets it.
        if (getLazyAssociations() != null) return true;
        if (!needsReferencedIdsSet)
        {
            needsReferencedIds = computeNeedsReferencedIds(new HashMap());
            needsReferencedIdsSet = true;
        }
        return needsReferencedIds;
    }

    public Map getReferencedIds(Object item)
    {
        return getReferencedIds(item, new HashMap(13));
    }


    /**
     * This will return the identities (i.e. ids) of all the lazy associations
     * of this destination for the item passed in, as well as recursively, all the
     * ids of all the associtations destinations' lazy associations.
     *
     * @param item The item to get the nested referenced ids of
     */
    public Map getReferencedIds(Object item, Map pendingReferencedIds)
    {
        List assocs = getAssociations();
        if (assocs == null)
            return null;

        // Results are memoized per destination and item identity in pendingReferencedIds. The map
        // is stored before recursing, so a cycle back to this item returns the same, still-filling
        // map instead of recursing forever.
        ReferencedIdsKey key = new ReferencedIdsKey(this, item);
        Map result = (Map)pendingReferencedIds.get(key);
        if (result != null)
        {
            return result;
        }
        
        // TreeMap keeps the properties sorted by name, so two calls on equal items give maps in
        // the same order.
        result = new TreeMap(); // sorted output

        // Install the pending referenced ids map (item will be filled in later 
        // as we recurse down).
        pendingReferencedIds.put(key, result);

        for (int i = 0; i < assocs.size(); i++)
        {
            AssociationSetting assoc = (AssociationSetting)assocs.get(i);
            Object propValue = DataService.getPropertyOnClientObject(item, assoc.getProperty());
            DataDestination nestedDest = getDestination(assoc.getDestination());

            if (assoc.getLazy())
            {
                if (assoc.isMulti())
                {
                    // A null collection is treated as empty, so the property still appears with a
                    // zero-length id array.
                    if (propValue == null)
                    {
                        propValue = new ArrayList();
                    }
                    Collection c = (Collection)propValue;
                    // The id array has one slot per element and keeps the collection's order; null
                    // elements stay null in their slot.
                    Object[] ids = new Object[c.size()];

                    int j = 0;
                    for (Iterator it = c.iterator(); it.hasNext(); j++)
                    {
                        Object nestedValue = it.next();

                        if (nestedValue != null)
                        {
                            ids[j] = nestedDest.getSequenceManager().getIdentityForInstance(nestedValue);
                        }
                        else
                        {
                            ids[j] = null;
                        }
                    }
                    result.put(assoc.getProperty(), ids);
                }
                else
                {
                    if (propValue != null)
                    {
                        result.put(assoc.getProperty(),
                                nestedDest.getSequenceManager().getIdentityForInstance(propValue));
                    }
                }
            }
            else if (nestedDest.getNeedsReferencedIds()) // Not sent as lazy
            {
                if (assoc.isMulti())
                {
                    if (propValue == null)
                    {
                        propValue = new ArrayList();
                    }
                    Collection c = (Collection)propValue;
                    Object[] subRefIds = new Object[c.size()];
                    int j = 0;

                    for (Iterator it = c.iterator(); it.hasNext(); j++)
                    {
                        Object celem = it.next();
                        if (celem == null)
                        {
                            if (Log.isError())
                            {
                                Log.getLogger(LOG_CATEGORY).error("Found null element in collection for property: " +
                                    assoc.getProperty() + " on item: " + item);
                            }
                            subRefIds[j] = null;
                        }
                        else
                        {
                            subRefIds[j] = nestedDest.getReferencedIds(celem, pendingReferencedIds);
                        }
                    }
                    result.put(assoc.getProperty(), subRefIds);
                }
                else if (propValue != null)
                {
                    result.put(assoc.getProperty(),
                            nestedDest.getReferencedIds(propValue, pendingReferencedIds));
                }
            }
        }

        return result;
    }

    public SequenceManager getSequenceManager()
    {
        return sequenceManager;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("DataDestination: ");
        sb.append(metadataSettings.toString());
        sb.append(networkSettings.toString());
        sb.append(super.toString());
        return sb.toString();
    }

    //--------------------------------------------------------------------------
    //
    // Protected Methods
    //
    //--------------------------------------------------------------------------
    /**
     * Configure paging and page size settings.
     *
     * @param properties ConfigMap properties.
     */
    protected void configurePaging(ConfigMap properties)
    {
        ConfigMap network = properties.getPropertyAsMap("network", null);
        if (network != null)
        {
            ConfigMap paging = network.getPropertyAsMap("paging", null);
            if (paging != null)
            {
                DataNetworkSettings dataNetworkSettings = (DataNetworkSettings) networkSettings;

                // Paging is off unless enabled is given. pageSize defaults to 10 and custom to
                // false when paging is on.
                boolean pagingEnabled = paging.getPropertyAsBoolean("enabled", false);
                dataNetworkSettings.setPagingEnabled(pagingEnabled);

                if (pagingEnabled)
                {
                    int pageSize = paging.getPropertyAsInt("pageSize", 10);
                    dataNetworkSettings.setPageSize(pageSize);

                    boolean customPagedFills = paging.getPropertyAsBoolean("custom", false);
                    dataNetworkSettings.setCustomPagedFills(customPagedFills);
                }
                else 
                {
                    // With paging off these keys are not read, so they are marked as allowed to
                    // keep them from being treated as unexpected configuration.
                    paging.allowProperty("pageSize");
                    paging.allowProperty("custom");
                }
                setNetworkSettings(dataNetworkSettings);
            }
        }
    }

	/**
	 * Configure the metadata information, including property names for the
	 * identity properties, and the associations.
     *
	 * @param properties metadata configuration information.
	 */
	protected void configureMetadata(ConfigMap properties)
    {
        ConfigMap metadata = properties.getPropertyAsMap(METADATA, null);
        if(metadata != null)
        {
            List identities = metadata.getPropertyAsList(IDENTITY, null);
            if(identities != null)
            {
                Iterator it = identities.iterator();
                while(it.hasNext())
                {
                    Object o = it.next();
                    String identityName = null, identityType = null, undefinedValue = null;
                    //this could be "property" as well as {property:"", type:""}
                    if(o instanceof String)
                    {
                        identityName = (String)o;
                    }
                    else if(o instanceof ConfigMap)
                    {
                        identityName = ((ConfigMap)o).getPropertyAsString(PROPERTY, null);
                        identityType = ((ConfigMap)o).getPropertyAsString(TYPE, null);
						undefinedValue = ((ConfigMap)o).getPropertyAsString(UNDEFINED_VALUE, null);
                    }
                    if(identityName != null)
                    {
                        // Names without a type go in as names only. Mixing typed and untyped
                        // identities fails validation.
                        if(identityType == null)
                            metadataSettings.addIdentityPropertyName(identityName);
                        else
                            metadataSettings.addIdentityPropertyNameAndType(identityName,
                                    identityType);
						if(undefinedValue != null)
							metadataSettings.setIdentityUndefinedValue(identityName,undefinedValue);
                    }
                }
            }

            //check if we have not spec'd invalid metadata configuration
            validateMetadataSettings();

            //get assemblers
            configureAssociation(metadata, ONE_TO_MANY);
            configureAssociation(metadata, MANY_TO_MANY);
            configureAssociation(metadata, ONE_TO_ONE);
            configureAssociation(metadata, MANY_TO_ONE);
        }
	}

    protected void configurePropertySettings(ConfigMap properties)
    {
        String cacheItemsStr = properties.getPropertyAsString(CACHE_ITEMS, null);
        if(cacheItemsStr != null)
            setCacheItems(cacheItemsStr.equalsIgnoreCase("true"));
        else
            setCacheItems(true);//default value
    }

    protected void configureItemClass(ConfigMap properties)
    {
        String itemClassName = properties.getProperty(ITEM_CLASS);
        setItemClass(itemClassName);
    }

    //--------------------------------------------------------------------------
    //
	// Private Methods
	//
	//--------------------------------------------------------------------------

	/**
	 * Configures an assembler for this class and adds it to the list of
	 * assemblers for this destination.
	 *
	 * @param metadata The metadata configuration information.
	 * @param relationType The String representation of the assemblers type (see
	 * above)
	 */
	private void configureAssociation(ConfigMap metadata, String relationType)
    {
		List references = metadata.getPropertyAsList(relationType, null);

        if (references != null)
        {
            Iterator it = references.iterator();
            while(it.hasNext())
            {
                Object ref = it.next();
                // Entries that are not maps are skipped without error.
                if(ref instanceof ConfigMap)
                {
                    ConfigMap refMap = (ConfigMap)ref;
                    String name = refMap.getPropertyAsString(PROPERTY, null);
                    String assocDest = refMap.getPropertyAsString(DESTINATION, null);
                    boolean lazy = refMap.getPropertyAsBoolean(LAZY, false);
                    boolean sequenced = refMap.getPropertyAsBoolean(SEQUENCED, true);
                    boolean readOnly = refMap.getPropertyAsBoolean(READ_ONLY, false);
                    // Referenced items are cached by default only for non-lazy associations.
                    // Sequenced defaults to true, and lazy and read-only to false.
                    boolean cacheReferencedItems = refMap.getPropertyAsBoolean(CACHE_REFERENCED_ITEMS, !lazy);

                    AssociationSetting as = new AssociationSetting(relationType,
                                                          name,
                                                          assocDest,
                                                          lazy,
                                                          sequenced,
                                                          readOnly,
                                                          cacheReferencedItems);
                    addAssociation(as);
                }
            }
        }
	}

    /**
     * Depth-first search for any lazy association reachable through the association graph. visited
     * holds only the destinations on the current path, so a cycle ends that branch with false.
     */
    private boolean computeNeedsReferencedIds(Map visited)
    {
        if (getLazyAssociations() != null)
            return true;

        if (visited.get(this) != null)
            return false;

        visited.put(this, Boolean.TRUE);
        try
        {
            List associations = getMetadataSettings().getAssociationSettings();

            for (int i = 0; i < associations.size(); i++)
            {
                AssociationSetting assoc = (AssociationSetting)associations.get(i);
                DataDestination nestedDest = getDestination(assoc.getDestination());

                if (nestedDest.computeNeedsReferencedIds(visited))
                {
                    return true;
                }
            }
        }
        finally
        {
            // Removed on the way out, so a destination reached again by another path is searched
            // again rather than skipped.
            visited.remove(this);
        }

        return false;
    }

    private DataDestination getDestination(String destName)
    {
        return (DataDestination)((DataService)getService()).getDestination(destName);
    }

    private SerializationDescriptor getSerializationDescriptor()
    {
        return getSerializationDescriptor(new HashMap()); // To catch circular references
    }

    /**
     * pending maps destination ids to descriptors under construction for this walk. A circular
     * association gets the unfinished descriptor of the destination above it rather than recursing
     * again.
     */
    private SerializationDescriptor getSerializationDescriptor(Map pending)
    {
        if (!serializationDescriptorSet)
        {
            boolean hasExcludes = false;
            if (pending.get(getId()) != null)
            {
                return (SerializationDescriptor)pending.get(getId());
            }
            SerializationDescriptor desc = new SerializationDescriptor();

            // Add to pending in case there's a circular reference.
            pending.put(getId(), desc);

            List associations = getMetadataSettings().getAssociationSettings();
            List excludes = new ArrayList();

            for (int i = 0; i < associations.size(); i++)
            {
                AssociationSetting assoc = (AssociationSetting)associations.get(i);
                if (assoc.getLazy())
                {
                    hasExcludes = true;
                    excludes.add(assoc.getProperty());
                }
                else
                {
                    String nestedDestName = assoc.getDestination();
                    DataDestination nestedDestination = getDestination(nestedDestName);
                    SerializationDescriptor nestedDesc = nestedDestination.getSerializationDescriptor(pending);
                    
                    if (nestedDesc != null)
                    {
                        hasExcludes = true;
                        desc.put(assoc.getProperty(), nestedDesc);
                    }
                }
            }

            // A descriptor is kept only if something here is excluded or some nested destination
            // needs one. Otherwise the cached value stays null and wrapItem returns items
            // unproxied.
            if (hasExcludes)
            {
                desc.setExcludes(excludes);
                this.serializationDescriptor = desc;
            }

            // Set even when the result is null, so a destination without a descriptor is not
            // recomputed until addAssociation clears the flag.
            serializationDescriptorSet = true;
        }

        return this.serializationDescriptor;
    }

    // Implements method in MessageDestination
	protected String getLogCategory()
    {
		return LOG_CATEGORY;
	}

	protected void setupDestinationControl(Service parent)
    {
        controller = new DataDestinationControl(this, parent.getControl());
        // Registered before being installed as this destination's control.
        controller.register();
        setControl(controller);
	}

    static class ReferencedIdsKey
    {
        Object item;
        DataDestination dest;

        ReferencedIdsKey(DataDestination dest, Object item)
        {
            this.item = item;
            this.dest = dest;
        }

        /**
         * Two keys match only when they hold the very same destination instance and their items
         * have equal identities as judged by that destination's SequenceManager.
         */
        public boolean equals(Object other)
        {
            ReferencedIdsKey otherKey = (ReferencedIdsKey)other;
            return (dest.getSequenceManager().compareIdsInItems(otherKey.item, item) &&
                otherKey.dest == dest);
        }

        public int hashCode()
        {
            // Combines the item's identity hash with the destination's hash. It must stay
            // consistent with equals, which compares identities, not object references.
            return dest.getSequenceManager().idHashCode(item) * 13 + dest.hashCode();
        }
    }
}
