package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.MemberSet;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.net.memberSet.ActualMemberSet;
import com.tangosol.coherence.component.net.memberSet.actualMemberSet.ServiceMemberSet;
import com.tangosol.coherence.component.net.message.DistributedCacheResponse;
import com.tangosol.coherence.component.util.CacheEvent;
import com.tangosol.coherence.component.util.WindowedArray;
import com.tangosol.coherence.component.util.daemon.QueueProcessor$Queue;
import com.tangosol.coherence.component.util.daemon.queueProcessor.Service;
import com.tangosol.coherence.component.util.daemon.queueProcessor.Service$EventDispatcher;
import com.tangosol.coherence.component.util.daemon.queueProcessor.Service$MemberConfigListener;
import com.tangosol.coherence.component.util.daemon.queueProcessor.Service$MemberConfigRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.Service$MemberConfigResponse;
import com.tangosol.coherence.component.util.daemon.queueProcessor.Service$MemberConfigUpdate;
import com.tangosol.coherence.component.util.daemon.queueProcessor.Service$NotifyMemberJoined;
import com.tangosol.coherence.component.util.daemon.queueProcessor.Service$NotifyMemberLeaving;
import com.tangosol.coherence.component.util.daemon.queueProcessor.Service$NotifyMemberLeft;
import com.tangosol.coherence.component.util.daemon.queueProcessor.Service$NotifyMessageReceipt;
import com.tangosol.coherence.component.util.daemon.queueProcessor.Service$NotifyPollClosed;
import com.tangosol.coherence.component.util.daemon.queueProcessor.Service$NotifyServiceAnnounced;
import com.tangosol.coherence.component.util.daemon.queueProcessor.Service$ServiceConfigRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.Service$ServiceConfigResponse;
import com.tangosol.coherence.component.util.daemon.queueProcessor.Service$ServiceConfigSync;
import com.tangosol.coherence.component.util.daemon.queueProcessor.Service$ServiceConfigUpdate;
import com.tangosol.net.BackingMapManager;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.CacheService;
import com.tangosol.net.NamedCache;
import com.tangosol.run.xml.SimpleElement;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.util.Base;
import com.tangosol.util.Binary;
import com.tangosol.util.ClassFilter;
import com.tangosol.util.Converter;
import com.tangosol.util.Filter;
import com.tangosol.util.FilterEnumerator;
import com.tangosol.util.ListMap;
import com.tangosol.util.LiteSet;
import com.tangosol.util.LongArray;
import com.tangosol.util.MapEvent;
import com.tangosol.util.ObservableMap;
import com.tangosol.util.SafeHashMap;
import com.tangosol.util.SparseArray;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.WrapperException;
import com.tangosol.util.filter.LimitFilter;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A distributed (partitioned) cache service. The data is split into a fixed
 * number of buckets; each bucket has a primary owner and a configurable
 * number of backup owners among the storage-enabled service members.
 */
public class DistributedCache
        extends    Service
        implements CacheService
    {
    // ----- fields ---------------------------------------------------------

    private transient DistributedCache$BackingMapContext __m_BackingMapContext;
    private transient BackingMapManager __m_BackingMapManager;
    private File __m_BackupDir;
    private int __m_BackupInitSize;
    private int __m_BackupMaxSize;
    private int __m_BackupType;
    private transient boolean __m_DistributionInProgress;
    private transient long __m_DistributionNextMillis;
    private int __m_DistributionRepeatMillis;
    private transient CacheFactory.LocalCacheFactory __m_LocalCacheFactory;
    private boolean __m_LocalStorageEnabled;
    private transient NamedCache __m_LockMap;
    private transient boolean __m_OwnershipInProgress;
    private int __m_PartitionCount;
    private int __m_RedundancyCount;
    private Map __m_ReferencesBinaryMap;
    private Map __m_ReferencesViewMap;
    private LongArray __m_StorageArray;
    private int[][] __m_StorageAssignments;
    private String[] __m_StorageAttribute;
    private transient LongArray __m_TransferArray;
    private transient int __m_TransferCount;
    private static ListMap __mapChildren;

    static
        {
        __initStatic();
        }

    // ----- constructors ---------------------------------------------------
    
    /**
     * Default constructor.
     */
    public DistributedCache()
        {
        this(null, null, true);
        }
    
    /**
     * @param sName            the component name
     * @param componentParent  the parent component
     * @param fInitialize      true to initialize the component
     */
    public DistributedCache(String sName, Component componentParent, boolean fInitialize)
        {
        super(sName, componentParent, false);
        
        if (fInitialize)
            {
            __init();
            }
        }
    
    // ----- Component interface --------------------------------------------
    
    /*
     * Initialize the component.
     */
    public void __init()
        {
        __initPrivate();
        
        try
            {
            // Neither clients nor other members are accepted until validateBucketConfig succeeds.
            setAcceptingClients(false);
            setAcceptingOthers(false);
        
            setBackupInitSize(1);  // 1 MB
            setBackupMaxSize(1024);  // 1 GB
            setBackupType(DistributedCache$Storage.BACKUP_ONHEAP);
            // No distribution check runs until validateBucketConfig schedules one.
            setDistributionNextMillis(Long.MAX_VALUE);
            setDistributionRepeatMillis(2000);  // 2 seconds
            setLocalStorageEnabled(true);
            setPartitionCount(1021);   // prime number
            setPollArray(new WindowedArray());
            setRedundancyCount(0);
            setReferencesBinaryMap(new SafeHashMap());
            setReferencesViewMap(new SafeHashMap());
            setStorageArray(new SparseArray());
            setTransferArray(new SparseArray());
            }
        catch (Exception e)
            {
            throw new WrapperException(e);
            }
        
        // containment hierarchy
        _addChild(new DistributedCache$ConfigListener("ConfigListener", this, true), "ConfigListener");
        _addChild(new Service$EventDispatcher("EventDispatcher", this, true), "EventDispatcher");
        _addChild(new Service$MemberConfigListener("MemberConfigListener", this, true), "MemberConfigListener");
        _addChild(new QueueProcessor$Queue("Queue", this, true), "Queue");
        _addChild(new DistributedCache$ServiceConfigMap("ServiceConfigMap", this, true), "ServiceConfigMap");
        
        // mark as constructed
        set_Constructed(true);
        }
    
    // private method that is called by the constructor
    protected void __initPrivate()
        {
        super.__initPrivate();
        }
    
    // static initializer
    private static void __initStatic()
        {
        // register child components
        __mapChildren = new ListMap();
        __mapChildren.put("BackingMapContext", DistributedCache$BackingMapContext.get_CLASS());
        __mapChildren.put("BinaryMap", DistributedCache$BinaryMap.get_CLASS());
        __mapChildren.put("ClearRequest", DistributedCache$ClearRequest.get_CLASS());
        __mapChildren.put("ContainsKeyRequest", DistributedCache$ContainsKeyRequest.get_CLASS());
        __mapChildren.put("ContainsValueRequest", DistributedCache$ContainsValueRequest.get_CLASS());
        __mapChildren.put("ConverterFromInternal", DistributedCache$ConverterFromInternal.get_CLASS());
        __mapChildren.put("ConverterToInternal", DistributedCache$ConverterToInternal.get_CLASS());
        __mapChildren.put("DispatchMemberEvent", DistributedCache$DispatchMemberEvent.get_CLASS());
        __mapChildren.put("DistributionRequest", DistributedCache$DistributionRequest.get_CLASS());
        __mapChildren.put("GetRequest", DistributedCache$GetRequest.get_CLASS());
        __mapChildren.put("IndexRequest", DistributedCache$IndexRequest.get_CLASS());
        __mapChildren.put("KeyIteratorRequest", DistributedCache$KeyIteratorRequest.get_CLASS());
        __mapChildren.put("KeyIteratorResponse", DistributedCache$KeyIteratorResponse.get_CLASS());
        __mapChildren.put("KeyProxy", DistributedCache$KeyProxy.get_CLASS());
        __mapChildren.put("ListenerRequest", DistributedCache$ListenerRequest.get_CLASS());
        __mapChildren.put("MapEvent", DistributedCache$MapEvent.get_CLASS());
        __mapChildren.put("MemberConfigRequest", Service$MemberConfigRequest.get_CLASS());
        __mapChildren.put("MemberConfigResponse", Service$MemberConfigResponse.get_CLASS());
        __mapChildren.put("MemberConfigUpdate", Service$MemberConfigUpdate.get_CLASS());
        __mapChildren.put("NotifyMemberJoined", Service$NotifyMemberJoined.get_CLASS());
        __mapChildren.put("NotifyMemberLeaving", Service$NotifyMemberLeaving.get_CLASS());
        __mapChildren.put("NotifyMemberLeft", Service$NotifyMemberLeft.get_CLASS());
        __mapChildren.put("NotifyMessageReceipt", Service$NotifyMessageReceipt.get_CLASS());
        __mapChildren.put("NotifyPollClosed", Service$NotifyPollClosed.get_CLASS());
        __mapChildren.put("NotifyServiceAnnounced", Service$NotifyServiceAnnounced.get_CLASS());
        __mapChildren.put("NotifyServiceJoined", DistributedCache$NotifyServiceJoined.get_CLASS());
        __mapChildren.put("NotifyServiceLeaving", DistributedCache$NotifyServiceLeaving.get_CLASS());
        __mapChildren.put("NotifyServiceLeft", DistributedCache$NotifyServiceLeft.get_CLASS());
        __mapChildren.put("NotifyShutdown", DistributedCache$NotifyShutdown.get_CLASS());
        __mapChildren.put("NotifyStartup", DistributedCache$NotifyStartup.get_CLASS());
        __mapChildren.put("OwnershipRequest", DistributedCache$OwnershipRequest.get_CLASS());
        __mapChildren.put("PutRequest", DistributedCache$PutRequest.get_CLASS());
        __mapChildren.put("QueryRequest", DistributedCache$QueryRequest.get_CLASS());
        __mapChildren.put("QueryResponse", DistributedCache$QueryResponse.get_CLASS());
        __mapChildren.put("RemoveRequest", DistributedCache$RemoveRequest.get_CLASS());
        __mapChildren.put("Response", DistributedCache$Response.get_CLASS());
        __mapChildren.put("ServiceConfigRequest", Service$ServiceConfigRequest.get_CLASS());
        __mapChildren.put("ServiceConfigResponse", Service$ServiceConfigResponse.get_CLASS());
        __mapChildren.put("ServiceConfigSync", Service$ServiceConfigSync.get_CLASS());
        __mapChildren.put("ServiceConfigUpdate", Service$ServiceConfigUpdate.get_CLASS());
        __mapChildren.put("SizeRequest", DistributedCache$SizeRequest.get_CLASS());
        __mapChildren.put("Storage", DistributedCache$Storage.get_CLASS());
        __mapChildren.put("StorageIdRequest", DistributedCache$StorageIdRequest.get_CLASS());
        __mapChildren.put("TransferRequest", DistributedCache$TransferRequest.get_CLASS());
        __mapChildren.put("ViewMap", DistributedCache$ViewMap.get_CLASS());
        }
    
    
    // Accessor for the property "_Module"
    /**
     * Getter for property _Module.<p>
    * Helper property that provides access to the context/root module, the
    * one with an outermost (parent) structural containee of itself.
     */
    private final Component get_Module()
        {
        return this;
        }
    
    // Declared at the super level
    /**
     * Getter for property _ChildClasses.<p>
    * Property _ChildClasses is a Map that holds
    * (ChildName&nbsp;&lt;ListMap&gt; --&gt;
    * ChildClass&nbsp;&lt;Class&gt;) pairs for any
    * statically&nbsp;defined/nested children of this component class.
     */
    protected Map get_ChildClasses()
        {
        return __mapChildren;
        }
    
    
    // ----- Cache interface ------------------------------------------------

    /**
    * Ensure that the BinaryMap for the specified cache exists.
    * 
    * @param sName  the name of the cache; null or empty for "Default"
    * 
    * @return a reference to the BinaryMap
    */
    protected NamedCache ensureCache(String sName)
        {
        // Returns one BinaryMap per cache name. The cache id comes from the cache's entry in the
        // service configuration map; if there is none yet, the oldest service member is asked. The
        // network round trip happens outside the lock; the lock only keeps two threads from
        // creating the map.
        if (sName == null || sName.length() == 0)
            {
            sName = "Default";
            }
        
        Map        mapRefsBinary = getReferencesBinaryMap();
        NamedCache mapBinary     = (NamedCache) mapRefsBinary.get(sName);
        if (mapBinary != null)
            {
            return mapBinary;
            }
        
        Map        mapConfig    = getServiceConfigMap();
        XmlElement xmlCacheInfo = (XmlElement) mapConfig.get(sName);
        
        while (xmlCacheInfo == null)
            {
            // request the cache information from the oldest service member
            DistributedCache$StorageIdRequest msg = (DistributedCache$StorageIdRequest)
                    instantiateMessage("StorageIdRequest");

            msg.addToMember(getServiceOldestMember());
            msg.setCacheName(sName);

            // A null result repeats the request until an entry arrives, while the service runs.
            xmlCacheInfo = (XmlElement) poll(msg);
            if (xmlCacheInfo == null && !isRunning())
                {
                throw new IllegalStateException(
                        "Service is not running: " + this);
                }
            }
        
        long lCacheId = xmlCacheInfo.getAttribute("id").getLong();

        synchronized (this)
            {
            mapBinary = (NamedCache) mapRefsBinary.get(sName);
            if (mapBinary == null)
                {
                mapBinary = instantiateBinaryMap(sName, lCacheId);
                mapRefsBinary.put(sName, mapBinary);
                }
            }
        
        return mapBinary; 
        }

    /**
    * Ensure that the specified cache exists.
    * 
    * @param sName    the name of the cache; null or empty for "Default"
    * @param loader   the ClassLoader to use for the (de-)serialization
    *                 of cache entries, or null for the default ClassLoader
    * 
    * @return a reference to the cache
    * 
    * @throws IllegalStateException  if the cache service is not running
    */
    public NamedCache ensureCache(String sName, ClassLoader loader)
        {
        // Views are cached per cache name and ClassLoader, so one name used with two loaders
        // yields two views over one BinaryMap.
        if (!isRunning())
            {
            throw new IllegalStateException(
                    "Service is not running: " + this);
            }
        
        if (sName == null || sName.length() == 0)
            {
            sName = "Default";
            }
        if (loader == null)
            {
            // A class loaded by the bootstrap loader has a null getClassLoader(), hence the
            // fallback to the system loader.
            loader = getClass().getClassLoader();
            if (loader == null)
                {
                loader = ClassLoader.getSystemClassLoader();
                }
            }
        
        // check to see if the target is already held
        Map      mapByName   = getReferencesViewMap();
        Map      mapByLoader = (Map) mapByName.get(sName);
        DistributedCache$ViewMap mapCache = null; 
        
        if (mapByLoader != null)
            {
            mapCache = (DistributedCache$ViewMap) mapByLoader.get(loader);
            if (mapCache != null)
                {
                return mapCache;
                }
            }
        
        // fetch or create the view of the specified cache
        NamedCache mapBinary = ensureCache(sName);
        // Checked again under the lock, since another thread may have created the view while
        // ensureCache(String) was polling.
        synchronized (this)
            {
            mapByLoader = (Map) mapByName.get(sName);
            if (mapByLoader == null)
                {
                mapByLoader = new ListMap();
                mapByName.put(sName, mapByLoader);
                }
            mapCache = (DistributedCache$ViewMap) mapByLoader.get(loader);
            if (mapCache == null)
                {
                mapCache = (DistributedCache$ViewMap) _newChild("ViewMap");
                mapCache.setBinaryMap(mapBinary);
                mapCache.setClassLoader(loader);
                
                mapByLoader.put(loader, mapCache);
                }
            }
        
        return mapCache;
        }

    /**
    * Ensure the lock map exists.
    *
    * @return the lock map
    */
    protected NamedCache ensureLockMap()
        {
        // Double-checked under the service monitor. The lock map is a replicated cache named
        // Members, in a separate replicated service created on first use.
        NamedCache map = getLockMap();
        if (map == null)
            {
            synchronized (this)
                {
                map = getLockMap();
                if (map == null)
                    {
                    map = instantiateReplicatedCache("Members");  
                    setLockMap(map);
                    }
                }
            }
        
        return map;
        }

    /**
     * Ensure that the corresponding Storage exists.
     * 
     * @param lCacheId  the cache identifier
     * 
     * @return the corresponding Storage
     */
    public DistributedCache$Storage ensureStorage(long lCacheId)
        {
        // Double-checked on the storage array, the monitor moveBucket, releaseBucket and
        // transferBucket iterate under, so a new Storage cannot appear in the middle of their
        // iteration.
        DistributedCache$Storage storage;
        LongArray aStorage = getStorageArray();
        
        if ((storage = (DistributedCache$Storage) aStorage.get(lCacheId)) == null)
            {
            synchronized (aStorage)
                {
                if ((storage = (DistributedCache$Storage) aStorage.get(lCacheId)) == null)
                    {
                    storage = (DistributedCache$Storage) _newChild("Storage");
                    storage.setCacheId(lCacheId);
                    aStorage.set(lCacheId, storage);
                    }
                }
            }
        
        return storage;
        }

    /**
    * Release the specified cache and remove its configuration.
    * 
    * @param cache  the cache to destroy
    * 
    * @throws IllegalArgumentException  if the specified cache is not owned
    * by this service
    */
    public synchronized void destroyCache(NamedCache cache)
        {
        if (cache.getCacheService() != this)
            {
            throw new IllegalArgumentException(
                    "The cache to destroy is not owned by this service: "
                    + this);
            }
        
        releaseCache(cache);
        
        // remove the cache configuration
        getServiceConfigMap().remove(cache.getCacheName());
        }

    /**
    * Return an enumeration of the names of all existing caches.
    * 
    * @return an enumeration of the names (String) of all existing caches
    */
    public Enumeration getCacheNames()
        {
        // The configuration map also holds the '$' entry and Integer bucket entries; the
        // ClassFilter keeps only String keys, which are the cache names. The enumeration is built
        // again on a ConcurrentModificationException.
        Map mapConfig = getServiceConfigMap();
        
        while (true)
            {
            try
                {
                return new FilterEnumerator(
                        mapConfig.keySet().iterator(),
                        new ClassFilter(String.class));          
                }
            catch (ConcurrentModificationException e)
                {
                // something was added/removed; try again
                }
            }
        }

    /**
    * Mark the local storage as disabled until the bucket configuration
    * has been validated.
    */
    public void onNotifyStartup()
        {
        // Other members decide storage membership from this published flag (see
        // isLocalStorageEnabled(Member)). Publishing false keeps this member out of every storage
        // set until validateBucketConfig publishes the real value.
        getThisMemberConfigMap().put("storage-enabled", Boolean.FALSE);
        }

    /**
    * Shut down the associated lock service and release the caches and
    * storage.
    */
    protected void onExit()
        {
        try
            {
            // Clears any pending interrupt of the current thread before the lock service is shut
            // down.
            Thread.interrupted();
            
            // shutdown the associated cache service
            NamedCache   cache   = getLockMap();
            CacheService service = (cache == null ? null : cache.getCacheService());
            
            if (service != null && service.isRunning())
               {
               service.shutdown();
               }
            }
        catch (Exception e)
            {
            _trace("An exception occurred shutting down assosiated service:", 1);
            _trace(e);
            }

        // remove listeners
        getServiceConfigMap().removeMapListener(
            (DistributedCache$ConfigListener) _findChild("ConfigListener"));

        super.onExit();
        
        // release the BinaryMaps
        releaseAllCache();
        
        // release the Storage objects
        releaseAllStorage();
        }

    /**
    * Event notification called when the service is officially started.
    */
    public void onServiceStarted()
        {
        // The service configuration map holds the Character '$' entry with the service-wide
        // partition and redundancy counts. Integer keys hold bucket entries, and String keys hold
        // cache entries.
        boolean       fSenior    = (getThisMember() == getServiceOldestMember());
        Object        oConfigKey = new Character('$');
        ObservableMap mapConfig  = getServiceConfigMap();
        XmlElement    xmlConfig  = (XmlElement) mapConfig.get(oConfigKey);
        int           cBuckets;
        int           cBackups;
        
        // Only the senior member may find the '$' entry missing, and only a joining member may
        // find it present. A joiner adopts the published counts over its own configuration, so all
        // members size their tables alike.
        if (xmlConfig == null)
            {      
            Component._assert(fSenior, "ServiceConfigMap is missing");
            
            // the senior member is creating a new configuration map
            cBuckets = getPartitionCount();
            cBackups = getRedundancyCount();
        
            xmlConfig = new SimpleElement("config");
            xmlConfig.addAttribute("partition-count").setInt(cBuckets);
            xmlConfig.addAttribute("redundancy-count").setInt(cBackups);
            
            mapConfig.put(oConfigKey, xmlConfig);
            }
        else
            {            
            Component._assert(!fSenior, "ServiceConfigMap is obsolete");

            // the joining member is using the existing configuration map
            cBuckets = xmlConfig.getAttribute("partition-count").getInt();
            cBackups = xmlConfig.getAttribute("redundancy-count").getInt();
            
            setPartitionCount(cBuckets);
            setRedundancyCount(cBackups);
            }
        
        // One row per bucket: slot 0 is the primary and slots 1 to cBackups the backups. Example:
        // 1021 buckets with 1 backup give a 1021 by 2 table. setRedundancyCount has already built
        // the matching attribute names.
        setStorageAssignments(new int[cBuckets][1 + cBackups]);
        
        // init the backing map manager
        BackingMapManager manager = getBackingMapManager();
        if (manager != null)
            {
            DistributedCache$BackingMapContext ctx = getBackingMapContext();
            ctx.setManager(manager);
            manager.init(ctx);
            }
        
        if (isLocalStorageEnabled())
            {
            // initialize storage for the known caches
            for (Enumeration enm = getCacheNames(); enm.hasMoreElements(); )
                {
                String sCacheName = (String) enm.nextElement();
                XmlElement xmlCacheInfo = (XmlElement) mapConfig.get(sCacheName);
                long lCacheId = xmlCacheInfo.getSafeAttribute("id").getLong();

                Component._assert(sCacheName.equals(
                        xmlCacheInfo.getSafeAttribute("name").getString()));

                ensureStorage(lCacheId).setCacheName(sCacheName);
                }
            }
        
        if (fSenior)
            {
            // initialize the bucket configuration
            resetBucketConfig();
            }
        
        // start listening to the config map events
        mapConfig.addMapListener((DistributedCache$ConfigListener) _findChild("ConfigListener"));

        // For the senior this reads back the entries just reset. For a joiner it may fail, and is
        // then retried from onNotify.
        validateBucketConfig();
        }

    /**
    * Event notification called when the service is being stopped.
    */
    protected void onServiceStopping()
        {
        releaseAllCache();
        }

    /**
    * Called when a member joins the service.
    */
    public void onNotifyServiceJoined(Member member)
        {
        // Ignored until this member has validated its configuration.
        if (isAcceptingClients())
            {
            if (isLocalStorageEnabled())
                {
                // the new member may take over some buckets
                setDistributionNextMillis(System.currentTimeMillis() + 
                        getDistributionRepeatMillis());
                }
            
            // register the local listeners with the joining member
            for (Iterator iter = getReferencesBinaryMap().values().iterator();
                    iter.hasNext(); )
                {
                DistributedCache$BinaryMap mapBinary = (DistributedCache$BinaryMap) iter.next();
                // Only maps with listeners are announced. The joining member then adds this member
                // to its storage's listener set (see onListenerRequest).
                if (!mapBinary.getMapListeners().isEmpty())
                    {
                    DistributedCache$ListenerRequest msg = (DistributedCache$ListenerRequest)
                            instantiateMessage("ListenerRequest");
                
                    msg.setCacheId(mapBinary.getCacheId());
                    msg.setAdd(true);

                    msg.addToMember(member);
                    send(msg);
                    }
                }
            
            // inform the newly joined member of indexing already applied
            if (getThisMember() == getStorageOldestMember())
                {
                // Only the oldest storage member sends the indexes, so the joining member receives
                // each index once rather than once per member.
                for (Iterator iterStore = getStorageArray().iterator(); 
                    iterStore.hasNext(); )
                    {
                    DistributedCache$Storage storage = (DistributedCache$Storage) iterStore.next();
                    Map mapIndex = storage.getIndexMap();
                    if (mapIndex == null)
                        {
                        continue;
                        }
                        
                    for (Iterator iterIndex = mapIndex.entrySet().iterator();
                            iterIndex.hasNext(); )
                        {
                        Map.Entry entry = (Map.Entry) iterIndex.next();
                        ValueExtractor extractor = (ValueExtractor) entry.getKey();
                        DistributedCache$Storage$MapIndex index = (DistributedCache$Storage$MapIndex) entry.getValue();

                        DistributedCache$IndexRequest msg = (DistributedCache$IndexRequest)
                                instantiateMessage("IndexRequest");

                        msg.setCacheId(storage.getCacheId());
                        msg.setAdd(true);
                        msg.setExtractor(extractor);
                        msg.setOrdered(index.isOrdered());
                        msg.setComparator(index.getComparator());

                        msg.addToMember(member);
                        send(msg);        
                        }
                    }
                }
            }
        }

    /**
    * Called when a member has informed others that it is preparing to leave
    * the service.
    */
    public void onNotifyServiceLeaving(Member member)
        {
        // A stopping member checks now to see whether it may stop. A storage member checks now to
        // start pulling buckets from the leaving member, whose fair share checkDistribution treats
        // as zero.
        if (isAcceptingClients() && 
           (getServiceState() == Service.SERVICE_STOPPING || isLocalStorageEnabled()))
            {
            // set distribution to ASAP to do ownership distribution
            setDistributionNextMillis(System.currentTimeMillis());
            }
        }

    /**
    * This event indicates that the service member has left the service.
    *
    * @param member  the member that left the service
    */
    public void onNotifyServiceLeft(Member member)
        {
        // While stopping, departures are ignored and checkDistribution decides when to stop. When
        // no storage member is left, the whole configuration is reset.
        if (isAcceptingClients() && getServiceState() != Service.SERVICE_STOPPING)
            {
            MemberSet setMembers = getStorageMemberSet();
            if (setMembers.isEmpty())
                {
                // no storage members left
                resetBucketConfig();
                }
            else
                {
                // remove the departed member from the local assignments
                validateStorageAssignments(setMembers);

                if (isLocalStorageEnabled())
                    {
                    // reconsider the ownership
                    setDistributionNextMillis(System.currentTimeMillis());
                    }
                }
            }
        }

    /**
    * This event indicates that the "this" service member is shutting down.
    */
    public void onNotifyShutdown()
        {
        // Storage is disabled only in the local flag; the published storage-enabled value is not
        // changed here. The service stays up in the stopping state until checkDistribution calls
        // stop.
        setServiceState(Service.SERVICE_STOPPING);

        if (!isLocalStorageEnabled() || getStorageOtherMemberSet().isEmpty())
            {
            // no storage or no other member that could own any buckets;
            // stop immediately
            stop();
            }
        else
            {
            // the buckets will be transferred to the other members first
            setLocalStorageEnabled(false);
            } 
        }

    /**
    * Event notification called by the service thread to perform the periodic
    * "heartbeat" processing.
    */
    protected void onNotify()
        {
        super.onNotify();
        
        // Before clients are accepted, this schedule drives retries of validateBucketConfig;
        // afterwards it drives checkDistribution.
        if (System.currentTimeMillis() >= getDistributionNextMillis())
            {
            if (isAcceptingClients())
                {
                checkDistribution();
                }
            else
                {
                // this member attempts to read out the bucket information
                if (isRunning())
                    {
                    validateBucketConfig();
                    }
                }
            }
        }
    
    /**
    * Called when an OwnershipRequest is received; respond with the local
    * bucket assignments unless a member is leaving or a transfer is
    * pending.
    * 
    * @param msgRequest  the OwnershipRequest
    */
    public void onOwnershipRequest(DistributedCache$OwnershipRequest msgRequest)
        {
        // While any storage member is leaving or a transfer is pending, the reply carries null
        // instead of the assignments. restoreOrphans runs before the assignments are attached to
        // the reply.
        DistributedCache$Response msgResponse = (DistributedCache$Response)
                instantiateMessage("Response");
        
        msgResponse.respondTo(msgRequest);
        
        if (getStorageLeavingMembers().isEmpty() && getTransferCount() == 0)
            {
            if (msgRequest.isRestore() && getRedundancyCount() > 0)
                {
                restoreOrphans();
                }
            msgResponse.setValue(getStorageAssignments());
            }
        else
            {
            msgResponse.setValue(null);
            }
        
        send(msgResponse);
        }
    
    /**
    * Called when an OwnershipRequest has been completed.
    * 
    * @param fSuccess  true if the request succeeded
    * @param fRestore  true if it was a restore request
    */
    public void onOwnershipRequestCompleted(boolean fSuccess, boolean fRestore)
        {
        // Ownership recovery runs in two rounds. The first request (restore false) only asks for
        // the current assignments. On success a restore request follows, and the in-progress flag
        // stays set (cDelay -1) so checkDistribution starts no second round. After the restore
        // round succeeds, the remaining orphans go to this member and the next check runs at once.
        // A failed round is retried after 500 ms.
        int cDelay = -1;
        if (fSuccess)
            {
            if (getServiceState() != Service.SERVICE_STOPPING)
                {
                Component._assert(getThisMember() == getStorageOldestMember());
                
                if (fRestore)
                    {
                    // assign the remaining orphaned buckets to this member
                    assignOrphans();
                    cDelay = 0;
                    }
                else
                    {
                    // ask the storage members to restore the orphaned
                    // buckets from their backups
                    DistributedCache$OwnershipRequest msg = (DistributedCache$OwnershipRequest)
                            instantiateMessage("OwnershipRequest");

                    msg.setToMemberSet(getStorageMemberSet());
                    msg.setRestore(true);
                    send(msg);
                    }
                }
            }
        else
            {
            // retry later
            cDelay = 500;
            }

        if (cDelay >= 0)
            {
            setOwnershipInProgress(false);
            setDistributionNextMillis(System.currentTimeMillis() + cDelay);
            }
        }
    
    // ----- internal methods -----------------------------------------------

    /**
    * Assign all orphaned primary buckets to "this" member.
    */
    protected void assignOrphans()
        {
        // Called on the oldest storage member after the restore round. Any primary still unowned
        // had no surviving backup, so this member takes it without any data being moved.
        int[][] aaiBucketOwner = getStorageAssignments();
        int     cBuckets       = aaiBucketOwner.length;
        StringBuffer sb        = new StringBuffer();
        
        int cOrphans = 0;
        for (int iBucket = 0; iBucket < cBuckets; ++iBucket)
            {
            if (aaiBucketOwner[iBucket][0] == 0)
                {
                // primary orphan detected and needs to be assigned
                XmlElement xmlBucket = assignPrimaryBucket(iBucket);

                // update the bucket configuration
                putBucketConfig(iBucket, xmlBucket);

                cOrphans += 1;
                sb.append(iBucket).append(", ");
                }
            }
        
        if (cOrphans > 0)
            {
            _trace("Assigned " + cOrphans + " orphaned primary buckets", 2);
            _trace(sb.toString(), 4);
            }
        }

    /**
    * Assign the primary ownership of the specified bucket to "this" member,
    * adjusting the backup ownership as needed.
    * 
    * @param iBucket  the bucket to assign to "this" member
    * 
    * @return the updated bucket configuration
    */
    protected XmlElement assignPrimaryBucket(int iBucket)
        {
        // Works on a copy of the published entry and on the live local row. The caller must pass
        // the returned element to putBucketConfig to publish it. When choosing a slot for the
        // demoted primary, this member's own backup slot comes first; otherwise the first slot
        // that is empty, whose member has left or, when the old primary is on another machine,
        // whose member is on this machine.
        XmlElement xmlBucket     = getBucketConfig(iBucket);
        Member     memberThis    = getThisMember();
        int        nMemberThis   = memberThis.getId();
        int        nMachineThis  = memberThis.getMachineId();
        int[]      aiBucketOwner = getStorageAssignments()[iBucket];
        
        int cBackups = getRedundancyCount();        
        if (cBackups > 0)
            {
            ServiceMemberSet setMember = getServiceMemberSet();
            int     nPrimeOwner  = aiBucketOwner[0];
            boolean fStrongPrime = false;

            if (nPrimeOwner == nMemberThis || !setMember.contains(nPrimeOwner))
                {
                // no current primary owner to demote
                nPrimeOwner = 0;
                }
            else
                {
                // the current primary owner resides on a different machine
                if (setMember.getMember(nPrimeOwner).getMachineId()
                        != nMachineThis)
                    {
                    // A former primary on another machine is worth more than a backup on this
                    // machine, since after the change that backup would share a machine with the
                    // new primary.
                    fStrongPrime = true;
                    }
                 }        

            int iBackupWeak = 0;
            // The loop breaks only on this member's own slot, so that slot wins even if an earlier
            // candidate was already chosen. Its backup data is released because this member now
            // holds the primary copy.
            for (int iBackup = 1; iBackup <= cBackups; iBackup++)
                {
                int nBackupOwner = aiBucketOwner[iBackup];

                if (nBackupOwner == nMemberThis)
                    {
                    // "this" was a backup owner; its backup slot is reused
                    releaseBucket(iBucket, false);
                    iBackupWeak = iBackup;
                    break;
                    }
                else if (iBackupWeak == 0)
                    {
                    Member memberBackup = nBackupOwner == 0 ? null :
                        setMember.getMember(nBackupOwner);

                    if (memberBackup == null)
                        {
                        iBackupWeak = iBackup; // the backup owner is gone
                        }
                    else if (fStrongPrime) 
                        {
                        // a backup on the same machine as "this" is weak
                        iBackupWeak = (memberBackup.getMachineId() == nMachineThis ?
                                iBackup : 0);
                        }
                    }
                }
        
            // With no candidate slot the former primary simply loses ownership. With no former
            // primary (nPrimeOwner is 0) the chosen slot is cleared.
            if (iBackupWeak > 0)
                {
                // the former primary owner takes the backup slot
                aiBucketOwner[iBackupWeak] = nPrimeOwner; // Note: maybe zero
                
                xmlBucket.addAttribute(getStorageAttribute(iBackupWeak)).setInt(nPrimeOwner);
                }
            }
        
        // this member is assuming ownership
        aiBucketOwner[0] = nMemberThis;
        xmlBucket.addAttribute(getStorageAttribute(0)).setInt(nMemberThis);
        
        return xmlBucket;
        }

    /**
    * Calculate the ownership for the specified bucket type.
    * 
    * @param fPrimary  if true then compute the ownership for primary buckets,
    * otherwise compute the ownership for backup buckets
    * 
    * @return an int array containing the bucket counts indexed by member id;
    * index 0 counts the unowned buckets
    */
    protected int[] calculateOwnership(boolean fPrimary)
        {
        // The result is indexed by member id and sized to the highest storage member id plus one.
        // Example: storage members 1, 2 and 5 give length 6. Index 0 counts unowned slots; owners
        // with a larger id, such as departed members, are not counted.
        Set setStorage = getStorageMemberSet();
        int nMaxMember = 0;
        
        for (Iterator iter = setStorage.iterator(); iter.hasNext();)
            {
            Member member = (Member) iter.next();
            nMaxMember  = Math.max(nMaxMember, member.getId());
            }

        int[][] aaiBucketOwner = getStorageAssignments();
        int     cBucketsTotal  = aaiBucketOwner.length;
        int[]   acBuckets      = new int[nMaxMember + 1];

        if (fPrimary)
            {
            for (int iBucket = 0; iBucket < cBucketsTotal; iBucket++)
                {
                int nMemberOwner = aaiBucketOwner[iBucket][0];
                if (nMemberOwner <= nMaxMember)
                    {
                    ++acBuckets[nMemberOwner];
                    }
                }
            }
        else
            {
            int cBackups = getRedundancyCount();
            for (int iBucket = 0; iBucket < cBucketsTotal; iBucket++)
                {
                int[] aiBucketOwner = aaiBucketOwner[iBucket];
                for (int iBackup = 1; iBackup <= cBackups; iBackup++)
                    {
                    int nMemberOwner = aiBucketOwner[iBackup];
                    if (nMemberOwner <= nMaxMember)
                        {
                        ++acBuckets[nMemberOwner];
                        }
                    }
                }
            }
            
        return acBuckets;
        }
    
    /**
    * Calculate the ownership for "this" member for the given bucket type.
    * 
    * @param fPrimary  if true then compute the ownership for primary buckets,
    * otherwise compute the ownership for backup buckets. 
    * 
    * @return the ownership count
    */
    public int calculateThisOwnership(boolean fPrimary)
        {
        int nMemberThis = getThisMember().getId();
        int[][] aaiBucketOwner = getStorageAssignments();
        int cBucketsTotal = aaiBucketOwner.length;
        int cBuckets = 0;
        
        if (fPrimary)
            {
            for (int iBucket = 0; iBucket < cBucketsTotal; iBucket++)
                {
                if (aaiBucketOwner[iBucket][0] == nMemberThis)
                    {
                    ++cBuckets;
                    }
                }
            }
        else
            {
            int cBackups = getRedundancyCount();
            for (int iBucket = 0; iBucket < cBucketsTotal; iBucket++)
                {
                int[] aiBucketOwner = aaiBucketOwner[iBucket];
                for (int iBackup = 1; iBackup <= cBackups; ++iBackup)
                    {
                    if (aiBucketOwner[iBackup] == nMemberThis)
                        {
                        ++cBuckets;
                        }
                    }
                }
            }
        
        return cBuckets;
        }

    /**
    * Called from checkDistribution() to balance the backups of the buckets
    * owned by "this" member.
    */
    protected void checkBackupDistribution(MemberSet setOthers)
        {
        // Only buckets whose primary is this member are touched. Each backup slot of those buckets
        // is filled and balanced. The local table changes before each transfer is sent, and the
        // published entry only after the transfer is accepted.
        int nMemberThis = getThisMember().getId();
        int cMembers    = 1 + setOthers.size();
        
        int[][] aaiBucketOwner = getStorageAssignments();
        int     cBucketsTotal  = aaiBucketOwner.length;
        int     cBackups       = getRedundancyCount();
        
        // Slots of members not in setOthers are cleared first, so those backups count as
        // endangered below.
        validateStorageAssignments(setOthers);
        
        // Phase 1: if there are fewer members than backups, compact the
        // backup owners of the buckets owned by "this"
        if (cMembers <= cBackups)
            {
            for (int iBucket = 0; iBucket < cBucketsTotal; iBucket++)
                {
                int[] aiBucketOwner = aaiBucketOwner[iBucket];
                if (aiBucketOwner[0] != nMemberThis)
                    {
                    continue;
                    }

                XmlElement xmlBucket = null;
                // Example with 2 members and 3 backups: slots 1 to 3 holding [0, 7, 0] become [7,
                // 0, 0]. Only one other member exists, so only slot 1 can ever be filled.
                int  iValidBackup = 1;    
                for (int iBackup = 1; iBackup <= cBackups; iBackup++)
                    {
                    int nBackupOwner = aiBucketOwner[iBackup];
                    if (nBackupOwner != 0)
                        {
                        if (iBackup > iValidBackup)
                            {
                            // shift down
                            if (xmlBucket == null)
                                {
                                xmlBucket = getBucketConfig(iBucket);
                                }

                            aiBucketOwner[iValidBackup] = nBackupOwner;
                            xmlBucket.addAttribute(
                                    getStorageAttribute(iValidBackup)).setInt(nBackupOwner);

                            // clear old
                            aiBucketOwner[iBackup] = 0;
                            xmlBucket.addAttribute(getStorageAttribute(iBackup)).setInt(0);
                            }

                        ++iValidBackup;
                        }
                    }

                // After compaction the slot at index cMembers, the first beyond the cMembers - 1
                // usable ones, must be empty. The published entry is rewritten only when a slot
                // actually moved.
                Component._assert(aiBucketOwner[cMembers] == 0);
                // if there has been a change to the table, update the data structures
                if (xmlBucket != null)
                    {
                    putBucketConfig(iBucket, xmlBucket);
                    }
                }
                
            // only as many backups as there are other members can be used
            cBackups = cMembers - 1;
            }
        
        // Phase 2: transfer the endangered backups to the other members
        List listOthers = new ArrayList(setOthers.size()); // from optimal to worst
        sortMembers(setOthers, listOthers);
        
        int[] acBuckets  = calculateOwnership(false);
        // Example: 1021 buckets, 1 backup and 3 storage members give 1021 * 1 / 3 + 1 = 341
        // backups per member. The limits in configure (65535 buckets, 256 backups) keep the
        // product within int range.
        int   cFairShare = Math.min(cBucketsTotal * cBackups / cMembers + 1,
            cBucketsTotal);

        for (int iBackup = 1; iBackup <= cBackups; ++iBackup)
            {
            // collect buckets that need to be transferred
            int[] aiEndangered = collectEndangeredBuckets(iBackup);
            int   cEndangered  = aiEndangered.length;
            if (cEndangered == 0)
                {
                continue;
                }
            
            // Pass 1 gives each member at most its fair share, in sortMembers order, so backups
            // land on other machines first. Pass 2 hands whatever is still endangered to members
            // in the same order, without regard to the share.
            for (int iPass = 1; iPass <= 2; ++iPass)
                {
                for (Iterator iter = listOthers.iterator();
                    iter.hasNext() && cEndangered > 0; )
                    {
                    Member member    = (Member) iter.next();
                    int    nMember   = member.getId();
                    int    cTransfer = 0;  
                    
                    if (iPass == 1)
                        {
                        // transfer up to the member's fair share
                        int cUnderload = cFairShare - acBuckets[nMember];
                        if (cUnderload > 0)
                            {
                            cTransfer = Math.min(cUnderload, cEndangered);
                            }
                        }
                    else
                        {
                        // transfer whatever is left regardless of the fair share
                        cTransfer = cEndangered;
                        }
                    if (cTransfer <= 0)
                        {
                        continue;
                        }

                    // select the actual buckets for the current recipient
                    int[] aiTransfer = collectTransfer(aiEndangered, nMember, cTransfer);
                    // collectTransfer may return fewer buckets than asked, because it skips
                    // buckets the member already backs up at another level. A member thus gets no
                    // second backup slot of one bucket.
                    if ((cTransfer = aiTransfer.length) > 0)
                        {
                        _trace("Transfering " + cTransfer + " out of " 
                            + cEndangered + " endangered buckets for backup " + iBackup
                            + " to member " + nMember, 4);

                        for (int i = 0; i < cTransfer; ++i)
                            {
                            int iBucket = aiTransfer[i];

                            // The slot is set locally before the transfer goes out.
                            // onTransferRequestCompleted publishes it on success or restores it
                            // from the published entry on rejection.
                            aaiBucketOwner[iBucket][iBackup] = nMember;

                            transferBucket(null, member, iBucket,
                                iBackup, i == cTransfer - 1);
                            }

                        cEndangered -= cTransfer;
                        acBuckets[nMember] += cTransfer;
                        }
                    }
                }
            // The assertion relies on cBackups being at most the number of other members, so some
            // other member is always free to take each endangered bucket in pass 2.
            Component._assert(cEndangered == 0);
            }
        
        // Phase 3: transfer a single backup from an overloaded backup owner
        // to an underloaded member
        if (getTransferCount() == 0)
            {
            // Phase 3 runs only when phase 2 started no transfer. It moves at most one backup per
            // check (break MEMBERS), so backups rebalance gradually over successive checks.
            MEMBERS:
            for (Iterator iter = listOthers.iterator(); iter.hasNext(); )
                {
                Member member  = (Member) iter.next();
                int    nMember = member.getId();
                
                int cUnderload = cFairShare - acBuckets[nMember];
                if (cUnderload > 0)
                    {
                    for (int iBucket = 0; iBucket < cBucketsTotal; iBucket++)
                        {
                        int[] aiBucketOwner = aaiBucketOwner[iBucket];
                        if (aiBucketOwner[0] != nMemberThis ||
                                isBackupOwner(iBucket, nMember))
                            {
                            continue;
                            }
                        
                        for (int iBackup = 1; iBackup <= cBackups; ++iBackup)
                            {
                            int nBackupOwner = aiBucketOwner[iBackup];
                            // Phase 3 runs only when phase 2 sent nothing, so every slot up to
                            // cBackups is already filled.
                            Component._assert(nBackupOwner != 0);
                            
                            int cBackupOverload = acBuckets[nBackupOwner] - cFairShare;
                            if (cBackupOverload > 0)
                                {
                                _trace("Transfering backup[" + iBackup + "] for bucket " 
                                    + iBucket + " to member "  + nMember, 5);

                                aiBucketOwner[iBackup] = nMember;

                                transferBucket(null, member, iBucket,
                                    iBackup, true);

                                break MEMBERS;
                                }
                            }
                        }
                    }
                }
            }
        }

    /**
    * Called from onNotify() to analyze the primary bucket distribution.
    */
    protected void checkDistribution()
        {
        // set to periodic
        setDistributionNextMillis(System.currentTimeMillis() + 
                getDistributionRepeatMillis());
        
        // The periodic reschedule above comes first, so every early return below still leaves a
        // next check in place. A distribution already in progress, or any pending transfer, defers
        // the whole analysis.
        if (isDistributionInProgress() || getTransferCount() > 0)
            {
            return;
            }
        
        MemberSet setOthers   = getStorageOtherMemberSet();
        Set       setLeaving  = getStorageLeavingMembers();
        boolean   fAlone      = setOthers.isEmpty();
        boolean   fRegular    = setLeaving.isEmpty();
        int       nState      = getServiceState();
        Member    memberThis  = getThisMember();
        int       nMemberThis = memberThis.getId();

        // A stopping member only waits while other members pull its buckets (they treat its fair
        // share as zero). It stops once it has no primaries and no transfers, or once every
        // storage member is leaving.
        if (nState == Service.SERVICE_STOPPING)
            {
            // number of primary buckets still assigned to "this"
            int cRemains  = calculateThisOwnership(true);
            if (cRemains == 0 && getTransferCount() == 0)
                {
                // done
                stop();
                }
            else if (setLeaving.size() == 1 + setOthers.size())
                {
                // all storage members are leaving
                stop();
                }
            else
                {
                _trace("Remains to transfer before shutting down: " + cRemains, 3);
                }
            return;
            }
        // Past this point the member is not stopping. onNotifyShutdown disables storage only after
        // entering the stopping state, so storage must still be enabled here.
        Component._assert(isLocalStorageEnabled());

        int[] acBuckets = calculateOwnership(true);
        int   cOrphans  = acBuckets[0];

        // Orphans are handled before any balancing, and only when no member is leaving. Only the
        // oldest storage member starts the OwnershipRequest; the others return and wait.
        if (fRegular && cOrphans > 0)
            {
            if (memberThis == getStorageOldestMember() && !isOwnershipInProgress())
                {
                // the oldest storage member drives the orphan restoration
                DistributedCache$OwnershipRequest msg = (DistributedCache$OwnershipRequest)
                        instantiateMessage("OwnershipRequest");

                msg.setToMemberSet(getStorageMemberSet());
                msg.setRestore(false);
                setOwnershipInProgress(true);
                send(msg);
                }
            
            return;
            }
        // With no other storage member, this member takes every primary bucket. Periodic checks
        // stop until a member joins or leaves.
        if (fAlone)
            {
            resetBucketConfig();
            setDistributionNextMillis(Long.MAX_VALUE); 
            return;
            }

        // calculate the ideal bucket distribution
        Member memberOverload = null;
        int    cOverload      = 0;
        // Leaving members are not counted as future owners.
        int    cMembers       = 1 + setOthers.size() - setLeaving.size();
        int    cBucketsTotal  = getPartitionCount();   
        // Example: 1021 buckets and 3 members give a fair share of 1021 / 3 + 1 = 341. The + 1
        // keeps a member holding 341 from counting as overloaded when buckets do not divide
        // evenly.
        int    cFairShare     = cBucketsTotal / cMembers + 1;
        int    cUnderloadThis = cFairShare - acBuckets[nMemberThis];

        // look for an overloaded member to pull buckets from
        if (cUnderloadThis > 0)
            { 
            // While members are leaving, buckets are pulled only from them, never from regular
            // members.
            Set setMembers = fRegular ? setOthers : setLeaving;
            if (!fRegular)
                {
                // take everything from the leaving members
                cFairShare = 0;
                }

            for (Iterator iter = setMembers.iterator(); iter.hasNext();)
                {
                Member member = (Member) iter.next();
                cOverload = acBuckets[member.getId()] - cFairShare;
                if (cOverload > 0)
                    {
                    memberOverload = member;
                    break;
                    }
                }
            }

        // The request is capped at both what this member lacks and what the other member has in
        // excess. The receiver caps it again against its own counts.
        if (memberOverload != null)
            {
            // send the request for buckets to the overloaded member
            int cRequest = Math.min(cUnderloadThis, cOverload);

            DistributedCache$DistributionRequest msg = (DistributedCache$DistributionRequest)
                    instantiateMessage("DistributionRequest");

            msg.addToMember(memberOverload);
            msg.setBucketsCount(cRequest);

            _trace("Asking member " + memberOverload.getId() + " for "
                + cRequest + " out of "
                + cOverload + " primary buckets", 4);

            // Checks stay off until onDistributionRequestCompleted clears the flag and
            // reschedules.
            setDistributionInProgress(true);
            send(msg);

            // wait for the DistributionRequest to complete
            setDistributionNextMillis(Long.MAX_VALUE);
            }
        else if (fRegular)
            {
            // nError is the slack created by the + 1 in the fair share: 3 * 341 - 1021 = 2 in the
            // example above. An underload within it is rounding, not imbalance.
            int nError = cMembers * cFairShare - cBucketsTotal;

            if (cUnderloadThis > nError)
                {
                _trace("Failed to find an overloaded member to request: "
                    + cUnderloadThis + " buckets", 2);
                }
            else 
                {
                // A member at or below its fair share (within the slack) goes on to balance
                // backups. An overloaded member does nothing here and waits for others to pull
                // from it.
                int cOverloadThis = -cUnderloadThis;
                if (cOverloadThis <= 0)
                    {
                    if (getRedundancyCount() > 0)
                        {
                        // balance the backup buckets
                        checkBackupDistribution(setOthers);
                        }

                    // With nothing left to transfer, the distribution is treated as settled and
                    // the next check is pushed out to twice the interval.
                    if (getTransferCount() == 0)
                        {
                        setDistributionNextMillis(System.currentTimeMillis() +
                            2 * getDistributionRepeatMillis());
                        }
                    }
                }
            }
        }

    /**
    * Close any registered polls.
    */
    public void closePolls()
        {
        super.closePolls();
        }

    /**
    * Collect the buckets owned by "this" member that have no owner for the
    * specified backup level.
    * 
    * @param iBackup  the backup level (one based)
    * 
    * @return an int array containing a list of endangered buckets
    */
    protected int[] collectEndangeredBuckets(int iBackup)
        {
        int     nMemberThis    = getThisMember().getId();
        int[][] aaiBucketOwner = getStorageAssignments();
        int     cBuckets       = aaiBucketOwner.length;
        // Sized for the worst case, then trimmed to the number found.
        int[]   aiEndangered   = new int[cBuckets];
        
        int cEndangered = 0;
        for (int iBucket = 0; iBucket < cBuckets; ++iBucket)
            {
            int[] aiBucketOwner = aaiBucketOwner[iBucket];
            if ((aiBucketOwner[0] == nMemberThis) &&
                    (aiBucketOwner[iBackup] == 0))
                {
                // the bucket is endangered
                aiEndangered[cEndangered++] = iBucket;
                }
            }
        
        int[] ai = new int[cEndangered];
        System.arraycopy(aiEndangered, 0, ai, 0, cEndangered);
        
        return ai;
        }
    
    /**
    * Collect the bucket transfer list for a particular member.
    * 
    * @param aiEndangered  an array of endangered buckets; the selected
    * buckets are marked as taken (-1)
    * @param nMember       the member id to transfer the buckets to
    * @param cTransfer     the maximum number of buckets to transfer
    * 
    * @return an int array containing a list of buckets to transfer
    */
    protected int[] collectTransfer(int[] aiEndangered, int nMember, int cTransfer)
        {
        // Chosen buckets are overwritten with -1 in the caller's array. That array is shared
        // across recipients and both passes of checkBackupDistribution, so no bucket goes to two
        // members.
        int[] aiTransfer = new int[cTransfer];
        
        int cActual = 0;
        for (int i = 0, c = aiEndangered.length; i < c; i++)
            {
            int iBucket = aiEndangered[i];
            if (iBucket < 0 || isBackupOwner(iBucket, nMember))
                {
                // already taken or the member is already a backup owner
                continue;
                }
            
            aiTransfer[cActual++] = iBucket;
            aiEndangered[i] = -1;  // mark as taken
            
            if (cActual == cTransfer)
                {
                break;
                }
            }
        
        int[] ai = new int[cActual];
        System.arraycopy(aiTransfer, 0, ai, 0, cActual);
        return ai;
        }

    /**
    * Configure the service.
    * 
    * @param xml  the XML configuration attached to the cache service   
    */
    public synchronized void configure(XmlElement xml)
        {
        // Must run before the service starts; several setters below assert that clients are not
        // yet accepted.
        super.configure(xml);

        if (xml == null)
            {
            return;
            }

        // partition count
        XmlElement xmlPartCount = xml.getSafeElement("partition-count");
        // A partition count outside 1 to 65535 leaves the current value (1021 from __init).
        int cPartitions = xmlPartCount.getInt(getPartitionCount());
        if (cPartitions > 0 && cPartitions < 65536)
            {
            setPartitionCount(cPartitions);
            }
        
        // local storage
        XmlElement xmlStorage = xml.getSafeElement("local-storage");
        setLocalStorageEnabled(xmlStorage.getBoolean(isLocalStorageEnabled()));
            
        // backup/redundancy count
        XmlElement xmlBackups = xml.getSafeElement("backup-count");
        int cBackups = xmlBackups.getInt(getRedundancyCount());
        // A backup count outside 0 to 256 leaves the current value.
        if (cBackups >= 0 && cBackups <= 256)
            {
            setRedundancyCount(cBackups);
            }
        
        // only go further if local storage is enabled
        if (!isLocalStorageEnabled())
            {
            return;
            }
        
        // backup storage configuration
        XmlElement xmlBackup = xml.getSafeElement("backup-storage");
        String sType = xmlBackup.getSafeElement("type").getString("on-heap");
        if (sType.equals("off-heap") || sType.equals("file-mapped"))
            {
            int MB        = 1024 * 1024;
            int nInitSize = xmlBackup.getSafeElement("init-size").getInt(getBackupInitSize());
            // Sizes are given in megabytes, clamped, then stored in bytes: init-size to 1 to 2047,
            // and maximum-size to init-size to 2047. Example: init-size 10 and maximum-size 4 give
            // 10 MB for both.
            nInitSize = Math.min(2047, Math.max(nInitSize, 1));
            
            setBackupInitSize(nInitSize * MB);
            
            int nMaxSize  = xmlBackup.getSafeElement("maximum-size").getInt(getBackupMaxSize());
            nMaxSize  = Math.min(2047, Math.max(nMaxSize, nInitSize));
            
            setBackupMaxSize(nMaxSize * MB);
            
            if (sType.equals("off-heap"))
                {
                setBackupType(DistributedCache$Storage.BACKUP_OFFHEAP);
                }
            else
                {
                setBackupType(DistributedCache$Storage.BACKUP_FILE);
                
                String sPathname = xmlBackup.getSafeElement("pathname").getString();
                if (sPathname != null)
                    {
                    File dir = new File(sPathname);
                    
                    // only an existing directory is used
                    if (dir.isDirectory())
                        {
                        setBackupDir(dir);
                        }   
                    }
                }
            }
        else
            {
            // backup-type of "on-heap" is the default
            setBackupType(DistributedCache$Storage.BACKUP_ONHEAP);
            }
        }

    /**
    * Get a description of current service status.
    * 
    * @return a textual status report
    */
    public String getDescription()
        {
        if (isAcceptingClients())
            {
            if (isLocalStorageEnabled())
                {
                StringBuffer sb = new StringBuffer();
                sb.append("LocalStorage=").append("enabled");
                sb.append(", PartitionCount=").append(getPartitionCount());
                sb.append(", RedundancyCount=").append(getRedundancyCount());
                sb.append(", AssignedBuckets=").append(calculateThisOwnership(true));

                if (getRedundancyCount() > 0)
                    {
                    sb.append(", BackupBuckets=").append(calculateThisOwnership(false));
                    }
                return sb.toString();
                }
            else
                {
                return "LocalStorage=disabled";
                }
            }
        else
            {
            return "Not initialized";
            }
        }

    /**
    * Return the backup owners of a bucket that are not leaving the service.
    * 
    * @param iBucket  the bucket number
    * 
    * @return a set of the backup owner Members; possibly empty
    */
    public MemberSet getBackupOwners(int iBucket)
        {
        // Leaving members and ids no longer in the service are left out, so puts and removes are
        // not relayed to them. The set can be empty even when backups are configured.
        MemberSet setOwners = new MemberSet();

        ServiceMemberSet setMembers    = getServiceMemberSet();
        int[]            aiBucketOwner = getStorageAssignments()[iBucket];

        int cBackups = getRedundancyCount();
        for (int iBackup = 1; iBackup <= cBackups; iBackup++)
            {
            int nOwner = aiBucketOwner[iBackup];

            if (nOwner > 0 && !setMembers.isServiceLeaving(nOwner))
                {
                Member memberOwner = setMembers.getMember(nOwner);

                if (memberOwner != null)
                    {
                    setOwners.add(memberOwner);
                    }
                }
            }
        
        return setOwners;
        }

    /**
    * Return the backup owners for the bucket of the specified key.
    * 
    * @param binKey  the internal key
    * 
    * @return a set of the backup owner Members; possibly empty
    */
    public MemberSet getBackupOwners(Binary binKey)
        {
        return getBackupOwners(getKeyBucket(binKey));
        }
    
    /**
    * Return the backing map context for this service.
    * 
    * @return the BackingMapContext
    */
    public DistributedCache$BackingMapContext getBackingMapContext()
        {
        // Double-checked under the service monitor; the context is created as a child component on
        // first use.
        DistributedCache$BackingMapContext context = __m_BackingMapContext;
        if (context == null)
            {
            synchronized (this)
                {
                if ((context = __m_BackingMapContext) == null)
                    {
                    context = (DistributedCache$BackingMapContext)
                            _newChild("BackingMapContext");
                    
                    setBackingMapContext(context);
                    }
                }
            }
        return context;
        }

    /**
    * Return the backing map manager.
    * 
    * @return the BackingMapManager
    */
    public BackingMapManager getBackingMapManager()
        {
        return __m_BackingMapManager;
        }

    /**
    * Return the directory for the file-mapped backup storage.
    * 
    * @return the backup storage directory if there is one; null otherwise
    */
    public File getBackupDir()
        {
        return __m_BackupDir;
        }

    /**
    * Return the initial size of the off-heap or file-mapped backup storage.
    * 
    * @return the initial size
    */
    public int getBackupInitSize()
        {
        return __m_BackupInitSize;
        }

    /**
    * Return the maximum size of the off-heap or file-mapped backup storage.
    * 
    * @return the maximum size
    */
    public int getBackupMaxSize()
        {
        return __m_BackupMaxSize;
        }

    /**
    * Return the type of the backup storage.
    * 
    * @return the backup type
    */
    public int getBackupType()
        {
        return __m_BackupType;
        }

    /**
    * Return a copy of the XML-based bucket configuration information.
    * 
    * @param iBucket  the bucket number
    * 
    * @return a XmlElement containing bucket configuration information, or
    * null if there is none
    */
    public XmlElement getBucketConfig(int iBucket)
        {
        // Entries are keyed by Integer bucket number; null means the bucket has not been published
        // yet.
        XmlElement xml = (XmlElement) getServiceConfigMap().get(new Integer(iBucket));
        if (xml == null)
            {  
            return null;
            }

        // return a copy (needed to add attributes and other changes)
        return (XmlElement) xml.clone();
        }
    
    /**
    * Return the textual description of a bucket ownership.
    * 
    * @param iBucket  the bucket number
    * 
    * @return the textual description of the bucket ownership
    */
    public String getBucketDescription(int iBucket)
        {
        int[]        aiBucketOwner = getStorageAssignments()[iBucket];
        StringBuffer sb            = new StringBuffer();
        
        sb.append("Owner=").append(aiBucketOwner[0]);
        
        int c = 1 + getRedundancyCount();
        for (int i = 1; i < c; i++)
            {
            sb.append(", Backup[").append(i).append("]=").append(aiBucketOwner[i]);
            }

        return sb.toString();
        }

    /**
    * Return the time of the next distribution check.
    *
    * @return the time in millis
    */
    public long getDistributionNextMillis()
        {
        return __m_DistributionNextMillis;
        }

    /**
    * Return the time between distribution checks.
    * 
    * @return the amount of time between checks
    */
    public int getDistributionRepeatMillis()
        {
        return __m_DistributionRepeatMillis;
        }
    
    /**
    * Return the bucket to which the specified key belongs.
    * 
    * @param binKey  the key
    * 
    * @return  the bucket for the specified key
    */
    public int getKeyBucket(Binary binKey)
        {
        // The hash is widened to an unsigned 32-bit value so the remainder is never negative.
        // Example: hashCode -1 becomes 4294967295 and, with 1021 partitions, falls in bucket 107.
        // A null key maps to bucket 0. Every member must compute the same bucket for a key, so
        // this mapping and the partition count must match across the service.
        long lHash = (binKey == null ? 0L : (binKey.hashCode() & 0xFFFFFFFFL));
        return (int) (lHash % getPartitionCount());
        }
    
    /**
     * Return the local cache factory.
     * 
     * @return the local cache factory
     */
    public CacheFactory.LocalCacheFactory getLocalCacheFactory()
        {
        return __m_LocalCacheFactory;
        }
    
    /**
    * Return the cache used to hold lock information for the service.
    * 
    * @return the NamedCache used for lock management
    */    
    public NamedCache getLockMap()
        {
        return __m_LockMap;
        }

    /**
    * Return a MemberSet containing all of the service members except "this".
    * 
    * @return a MemberSet
    */
    public MemberSet getOthersMemberSet()
        {
        ActualMemberSet setOthers = new ActualMemberSet();
        setOthers.addAll(getServiceMemberSet());
        setOthers.remove(getThisMember());
        
        return setOthers;
        }
    
    /**
    * Return the total number of partitions.
    * 
    * @return the number of partitions
    */
    public int getPartitionCount()
        {
        return __m_PartitionCount;
        }
    
    /**
    * Return the Member responsible for the specified bucket.
    * 
    * @param iBucket  the bucket
    * 
    * @return the responsible Member or null
    */
    public Member getPrimaryOwner(int iBucket)
        {
        // Member id 0 means the bucket is unowned.
        int nMember = getStorageAssignments()[iBucket][0];

        return nMember == 0 ? null : 
            getServiceMemberSet().getMember(nMember);
        }

    /**
    * Return the Member that is responsible for the primary copy of the
    * specified key.
    * 
    * @param binKey  the internal key
    * 
    * @return the owner Member or null
    */
    public Member getPrimaryOwner(Binary binKey)
        {
        return getPrimaryOwner(getKeyBucket(binKey));
        }
    
    /**
    * Return the number of backup copies of the data.
    * 
    * @return the backup count
    */
    public int getRedundancyCount()
        {
        return __m_RedundancyCount;
        }
    
    /**
    * Return the Map of cache names to BinaryMaps.
    *
    * @return the Map to associate cache names to BinaryMaps
     */
    public Map getReferencesBinaryMap()
        {
        return __m_ReferencesBinaryMap;
        }

    /**
    * Return the Map of cache names to Maps of class loaders to ViewMaps.
    *
    * @return the Map to lookup ViewMaps by cache name and ClassLoader
     */
    public Map getReferencesViewMap()
        {
        return __m_ReferencesViewMap;
        }

    /**
    * Return the name of the replicated service used for the lock map.
    * 
    * @return the replicated service name
    */
    public String getReplicatedServiceName()
        {
        // Combines the service name and id, so each distributed service gets its own replicated
        // service for its lock map.
        return "$Tangosol$" + getServiceName() + "$" + getServiceId() + "$"; 
        }

    /**
    * Return the type of service implemented by this component.
    * 
    * @return the service type
    */
    public String getServiceType()
        {
        return "DistributedCache";
        }

    /**
    * Return the version number for this service.
    * 
    * @return the service version
    */
    public String getServiceVersion()
        {
        return "2.0";
        }
    
    /**
    * Return the Storage corresponding to the specified cache id.
    * 
    * @param lCacheId  the cache id
    * 
    * @return the corresponding Storage or null if none exists
    */
    public DistributedCache$Storage getStorage(long lCacheId)
        {
        return (DistributedCache$Storage) getStorageArray().get(lCacheId);
        }

    /**
    * Return the array of Storage objects indexed by cache id.
    * 
    * @return the LongArray of Storage objects
    */
    public LongArray getStorageArray()
        {
        return __m_StorageArray;
        }
    
    /**
    * Return the table of owner member ids indexed by bucket number and
    * storage level (0 is primary). A zero indicates no owner.
    * 
    * @return the bucket ownership table
    */
    public int[][] getStorageAssignments()
        {
        return __m_StorageAssignments;
        }
    
    /**
    * Return the attribute names used in the bucket configuration XML
    * indexed by storage level (0 is primary).
    * 
    * @return a String array
    */
    public String[] getStorageAttribute()
        {
        return __m_StorageAttribute;
        }

    /**
    * Return the attribute name used in the bucket configuration XML.
    * 
    * @param i  the storage level (0 is primary)
    * 
    * @return the corresponding attribute name
    */
    public String getStorageAttribute(int i)
        {
        return getStorageAttribute()[i];
        }

    /**
    * Return the set of storage-enabled members that are leaving the service.
    * 
    * @return set of members that are leaving the service
    */
    public Set getStorageLeavingMembers()
        {
        LiteSet          setLeaving = new LiteSet();
        ServiceMemberSet setService = getServiceMemberSet();
        
        for (Iterator iter = getStorageMemberSet().iterator(); iter.hasNext(); )
            {
            Member member = (Member) iter.next();
            if (setService.isServiceLeaving(member.getId()))
                {
                setLeaving.add(member);
                }
            }
        
        return setLeaving;
        }
    
    /**
    * Return the MemberSet composed of members with storage enabled.
    * 
    * @return the MemberSet composed of members with storage enabled
    *
    * @see #isLocalStorageEnabled(Member)
    */
    public MemberSet getStorageMemberSet()
        {
        // Built fresh on every call from each member's published flag, so callers may modify the
        // result, as getStorageOtherMemberSet does.
        ActualMemberSet setStorage = new ActualMemberSet();

        for (Iterator iter = getServiceMemberSet().iterator(); iter.hasNext(); )
            {
            Member member = (Member) iter.next();
            if (isLocalStorageEnabled(member))
                {
                setStorage.add(member);
                }
            }
        
        return setStorage;
        }

    /**
    * Return the oldest (by Uid) storage-enabled member.
    * 
    * @return the oldest Member with storage enabled, or null
    * @see #getStorageMemberSet()
    */
    public Member getStorageOldestMember()
        {
        // Oldest means the smallest Uid. Returns null when no member has published storage-enabled
        // true.
        MemberSet setStorage   = getStorageMemberSet();
        Member    memberOldest = null;
        
        for (Iterator iter = setStorage.iterator(); iter.hasNext();)
            {
            Member member = (Member) iter.next();
            if (memberOldest == null || 
                memberOldest.getUid().compareTo(member.getUid()) > 0)
                {
                memberOldest = member;
                }
            }

        return memberOldest;
        }
   
    /**
    * Return the storage-enabled service members except "this".
    * 
    * @return a set of Members
    */
    public MemberSet getStorageOtherMemberSet()
        {
        MemberSet setOthers = getStorageMemberSet();
        setOthers.remove(getThisMember());
        
        return setOthers;
        }
    
    /**
    * Return the array of incoming primary transfer entries by cache id.
    * 
    * @return the transfer array
    */
    protected LongArray getTransferArray()
        {
        return __m_TransferArray;
        }

    /**
    * Return the number of pending transfer requests.
    * 
    * @return the transfer count
    */
    public int getTransferCount()
        {
        return __m_TransferCount;
        }
    
    /**
    * Determine the amount of time to wait until the next distribution check.
    *
    * @return the amount of time in millis
     */
    public long getWaitMillis()
        {
        // Never less than 1 ms, so an overdue check still yields a positive wait.
        return Math.max(1L, getDistributionNextMillis() - System.currentTimeMillis());
        }
    
    /**
    * Return a reference to the Class object for this component's class.
    * 
    * @return a Class object identifying this component's class
     */
    public static Class get_CLASS()
        {
        try
            {
            return Class.forName("com/tangosol/coherence/component/util/daemon/queueProcessor/service/DistributedCache".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        }
    
    // Declared at the super level
    /**
     * Getter for property _Instance.<p>
     */
    public static Component get_Instance()
        {
        return new DistributedCache();
        }
    
    /**
     * Instantiate a BinaryMap for the specified cache.
     * 
     * @param sCacheName  the name of the cache
     * @param lCacheId    the cache identifier
     * 
     * @return  the BinaryMap
     */
    protected NamedCache instantiateBinaryMap(String sCacheName, long lCacheId)
        {
        DistributedCache$BinaryMap mapBinary = (DistributedCache$BinaryMap) _newChild(
                "BinaryMap");
        
        mapBinary.setCacheId(lCacheId);
        mapBinary.setCacheName(sCacheName);
        
        return mapBinary;
        }

    /**
     * Instantiate a converter from the internal form.
     * 
     * @param loader  the ClassLoader to use, or null for this class's loader
     * 
     * @return the converter
     */
    public Converter instantiateConverterFromInternal(ClassLoader loader)
        {
        DistributedCache$ConverterFromInternal conv = (DistributedCache$ConverterFromInternal)
                _newChild("ConverterFromInternal");
        
        conv.setClassLoader(loader == null ?
                getClass().getClassLoader() : loader);
        
        return conv;
        }

    /**
     * Instantiate a converter to the internal form.
     * 
     * @return the converter
     */
    public Converter instantiateConverterToInternal()
        {
        return (DistributedCache$ConverterToInternal) _newChild("ConverterToInternal");
        }
    
    /**
    * Instantiate a replicated cache with the specified name.
    * 
    * @param sCacheName  the name of the cache
    * 
    * @return the NamedCache reference
    */
    protected NamedCache instantiateReplicatedCache(String sCacheName)
        {
        // The replicated service is looked up by name and started if needed; its caches use this
        // class's loader.
        CacheService service = (CacheService)
            getCluster().ensureService(
                getReplicatedServiceName(), "ReplicatedCache");

        if (!service.isRunning())
            {
            service.start();
            }
        
        return service.ensureCache(sCacheName, getClass().getClassLoader());
        }

    /**
    * Determine if "this" member owns a backup of the specified bucket.
    * 
    * @param iBucket  the bucket to check
    * 
    * @return true iff "this" member is a backup owner of the bucket
    */
    public boolean isBackupOwner(int iBucket)
        {
        return isBackupOwner(iBucket, getThisMember().getId());
        }
    
    /**
    * Determine if the specified member owns a backup of the specified bucket.
    * 
    * @param iBucket  the bucket to check
    * @param nMember  the member id to check for backup ownership
    * 
    * @return true iff the specified member is a backup owner of the bucket
    */
    public boolean isBackupOwner(int iBucket, int nMember)
        {
        int[] aiBucketOwner = getStorageAssignments()[iBucket];

        int cBackups = getRedundancyCount();
        for (int iBackup = 1; iBackup <= cBackups; ++iBackup)
            {
            if (aiBucketOwner[iBackup] == nMember)
                {
                return true;
                }
            }
        
        return false;
        }

    /**
    * Determine if "this" member owns a backup of the specified key.
    * 
    * @param binKey  the key to check
    * 
    * @return true iff "this" member is a backup owner of the key's bucket
    */
    public boolean isBackupOwner(Binary binKey)
        {
        return isBackupOwner(getKeyBucket(binKey));
        }
    
    /**
    * @return true if a DistributionRequest is in progress
    */
    public boolean isDistributionInProgress()
        {
        return __m_DistributionInProgress;
        }
    
    /**
    * Determine if storage is enabled for "this" member.
    * 
    * @return true iff storage is enabled
    */
    public boolean isLocalStorageEnabled()
        {
        return __m_LocalStorageEnabled;
        }

    /**
    * Determine if storage is enabled for the specified service member.
    * 
    * @param member  the member to test
    * 
    * @return true iff storage is enabled for the member
    */
    public boolean isLocalStorageEnabled(Member member)
        {
        // A member that has not published the flag counts as storage-disabled.
        Boolean FEnabled = (Boolean) getServiceMemberSet().
                getMemberConfigMap(member.getId()).get("storage-enabled");

        return FEnabled != null && FEnabled.booleanValue();
        }

    /**
    * @return true if an OwnershipRequest is in progress
    */
    public boolean isOwnershipInProgress()
        {
        return __m_OwnershipInProgress;
        }
    
    /**
    * Determine if "this" member is the primary owner of the specified bucket.
    * 
    * @param iBucket  the bucket to check
    * 
    * @return true iff this member is the primary owner
    */
    public boolean isPrimaryOwner(int iBucket)
        {
        return getStorageAssignments()[iBucket][0] == getThisMember().getId();
        }

    /**
    * Determine if "this" member is the primary owner of the specified key.
    * 
    * @param binKey  the key to check
    * 
    * @return true iff this member is the primary owner of the key's bucket
    */
    public boolean isPrimaryOwner(Binary binKey)
        {
        return isPrimaryOwner(getKeyBucket(binKey));
        }
    
    /**
     * Move the data of the specified bucket in all valid storages.
     * 
     * @param iBucket   the bucket
     * @param fPrimary  passed to each storage's moveBucket
     */
    protected void moveBucket(int iBucket, boolean fPrimary)
        {
        // Invalid Storage objects are skipped; the array lock keeps the set of Storage objects
        // fixed during the move.
        LongArray aStorage = getStorageArray();
        synchronized (aStorage)
            {
            for (Iterator iterStore = aStorage.iterator(); iterStore.hasNext(); )
                {
                DistributedCache$Storage storage = (DistributedCache$Storage) iterStore.next();
                if (storage.isValid())
                    {
                    storage.moveBucket(iBucket, fPrimary);
                    }
                }
            }
        }
    
    /**
    * Called when the configuration of a bucket has been updated; apply the
    * new ownership to the local assignments.
    * 
    * @param event  the map event
    */
    public void onBucketConfigUpdate(MapEvent event)
        {
        MemberSet setMembers  = getServiceMemberSet();
        int       nMemberThis = getThisMember().getId();
        int       cBackups    = getRedundancyCount();
        String[]  asAttr      = getStorageAttribute();
        
        int        iBucket   = ((Integer) event.getKey()).intValue();
        XmlElement xmlBucket = (XmlElement) event.getNewValue();
        
        int[]   aiBucketOwner = getStorageAssignments()[iBucket];
        // Both flags are captured before the loop overwrites the row, so the backup release at the
        // end compares old ownership with new.
        boolean fPrimeOwner   = isPrimaryOwner(iBucket);
        boolean fBackupOwner  = isBackupOwner(iBucket);
        
        for (int iStore = 0; iStore < 1 + cBackups; ++iStore)
            {
            int nMemberOld = aiBucketOwner[iStore];
            int nMemberNew = xmlBucket.getAttribute(asAttr[iStore]).getInt();
            
            // When the published entry names this member as primary, this member's own local slots
            // are left exactly as it set them.
            if (iStore == 0 && nMemberNew == nMemberThis)
                {
                break;
                }
            
            // ignore the assignments to members that are not in the service: such a slot keeps
            // its old local value rather than becoming zero
            if (!(nMemberNew > 0 && setMembers.getMember(nMemberNew) == null) &&
                    nMemberNew != nMemberOld)
                {
                if (iStore == 0)
                    {
                    if (isAcceptingClients())
                        {
                        // A primary bucket this member owned is being reassigned by someone else's
                        // update, not by its own transfer. This is only traced; the new owner is
                        // still applied below.
                        if (fPrimeOwner)
                            {
                            String sMsg = "Request to unassign primary bucket "
                                + iBucket + " from member " + nMemberOld + " to "
                                + nMemberNew + "\n" + xmlBucket;
                            Component._trace(sMsg, 1);
                            }

                        // log any orphaning of an existing primary bucket
                        if (nMemberNew == 0 && isLocalStorageEnabled())
                            {
                            String sMsg = "Request to orphan bucket=" + iBucket + "["
                                + iStore + "]" + "\n" + reportBucketContent(iBucket);
                            Component._trace(sMsg, 1);
                            }                        
                        }
                    }
                
                aiBucketOwner[iStore] = nMemberNew;
                }
            }
        
        // release the backup data if this member is no longer a backup owner
        if (fBackupOwner && !isBackupOwner(iBucket))
            {
            releaseBucket(iBucket, false);
            }
        }
    
    /**
    * Called when a message is received to clear the cache.
    * 
    * @param request  the ClearRequest
    */
    public void onClearRequest(DistributedCache$ClearRequest request)
        {
        DistributedCache$Response response = (DistributedCache$Response)
                instantiateMessage("Response");

        response.respondTo(request);

        long lCacheId = request.getCacheId();
        DistributedCache$Storage storage = ensureStorage(lCacheId);
               
        try
            {
            Component._assert(getRedundancyCount() == 0);
            storage.clear();
            }
        catch (RuntimeException e)
            {
            response.setResult(DistributedCacheResponse.RESULT_FAILURE);
            response.setValue(e);
            }
        
        send(response);
        }
    
    /**
    * Called when a message is received to check for the presence of a key in
    * the cache.
    * 
    * @param request  the ContainsKeyRequest
    */
    public void onContainsKeyRequest(DistributedCache$ContainsKeyRequest request)
        {
        DistributedCache$Response response = (DistributedCache$Response)
                instantiateMessage("Response");

        response.respondTo(request);

        Binary binKey = request.getKey();
        if (isPrimaryOwner(binKey))
            {
            long lCacheId = request.getCacheId();
            // Only the primary owner answers; a missing Storage counts as an empty cache.
            DistributedCache$Storage storage = getStorage(lCacheId);
            
            try
                {
                boolean fContains = (storage == null ? false :
                        storage.getResourceMap().containsKey(binKey));
                        
                response.setResult(DistributedCacheResponse.RESULT_SUCCESS);
                response.setValue(fContains ? Boolean.TRUE : Boolean.FALSE);
                }
            catch (RuntimeException e)
                {
                response.setResult(DistributedCacheResponse.RESULT_FAILURE);
                response.setValue(e);
                }
            }
        else
            {
            response.setResult(DistributedCacheResponse.RESULT_RETRY);
            }
        
        send(response);
        }
    
    /**
    * Called when a message is received to check for the presence of a value in
    * the cache.
    * 
    * @param request  the ContainsValueRequest
    */
    public void onContainsValueRequest(DistributedCache$ContainsValueRequest request)
        {
        DistributedCache$Response response = (DistributedCache$Response)
                instantiateMessage("Response");

        response.respondTo(request);

        // No ownership check is made; the answer covers whatever this member's resource map holds.
        long   lCacheId = request.getCacheId();
        Binary binValue = request.getValue();
        DistributedCache$Storage storage = getStorage(lCacheId);
        
        try
            {
            boolean fContains = (storage == null ? false :
                    storage.getResourceMap().containsValue(binValue));
            response.setValue(fContains ? Boolean.TRUE : Boolean.FALSE);
            }
        catch (RuntimeException e)
            {
            response.setResult(DistributedCacheResponse.RESULT_FAILURE);
            response.setValue(e);
            }
        
        send(response);
        }
    
    /**
    * Called when a DistributionRequest is received. Transfer some of the
    * overloaded primary buckets to the requestor, or respond with an empty
    * response.
    * 
    * @param request  the DistributionRequest
    */
    public void onDistributionRequest(DistributedCache$DistributionRequest request)
        {
        // A busy member, with its own request in progress or transfers pending, answers with an
        // empty Response instead of buckets.
        if (!isDistributionInProgress() && getTransferCount() == 0)
            {
            int cBuckets = calculateThisOwnership(true);
            int cOverload;
            
            if (getServiceState() == Service.SERVICE_STOPPING)
                {
                // give away everything
                cOverload = cBuckets;
                }
            else
                {
                Set setStorage    = getStorageMemberSet();
                Set setLeaving    = getStorageLeavingMembers();
                int cBucketsTotal = getPartitionCount();
                // Unlike the requester's share (total / members + 1), this share has no + 1, so
                // the owner gives up buckets down to the floor value. Math.max keeps the divisor
                // at least 1 when every storage member is leaving.
                int cMembers      = Math.max(1, setStorage.size() - setLeaving.size());
                int cFairShare    = cBucketsTotal / cMembers;

                cOverload = cBuckets - cFairShare;
                }
        
            if (cOverload > 0)
                {
                // The request is overwritten with the capped count, which transferPrimary reads
                // back.
                request.setBucketsCount(Math.min(request.getBucketsCount(), cOverload));

                transferPrimary(request);
                return;
                }
            }
        
        DistributedCache$Response response = (DistributedCache$Response) 
                instantiateMessage("Response");
        
        response.respondTo(request);
        send(response);
        }
    
    /**
     * Called when a DistributionRequest has been completed.
     */
    public void onDistributionRequestCompleted()
        {
        // Clearing the transfer array discards primary entries buffered for a bucket whose
        // last-cache message never arrived.
        setDistributionInProgress(false);
        setDistributionNextMillis(System.currentTimeMillis() + 
                getDistributionRepeatMillis());
        getTransferArray().clear();
        }

    /**
    * Called when a GetRequest message is received to retrieve a key's
    * value.
    * 
    * @param request  the GetRequest
    */
    public void onGetRequest(DistributedCache$GetRequest request)
        {
        DistributedCache$Response response = (DistributedCache$Response)
                instantiateMessage("Response");

        response.respondTo(request);

        Binary binKey = request.getKey();
        if (isPrimaryOwner(binKey))
            {
            long lCacheId = request.getCacheId();
            // Only the primary owner answers; a missing Storage yields a null value.
            DistributedCache$Storage storage = getStorage(lCacheId);
            
            try
                {
                Binary binValue = (storage == null ? null : 
                        (Binary) storage.getResourceMap().
                        get(binKey));
                        
                response.setResult(DistributedCacheResponse.RESULT_SUCCESS);
                response.setValue(binValue);
                }
            catch (RuntimeException e)
                {
                response.setResult(DistributedCacheResponse.RESULT_FAILURE);
                response.setValue(e);
                }
            }
        else
            {
            response.setResult(DistributedCacheResponse.RESULT_RETRY);
            }
        
        send(response);
        }

    /**
    * Called when an IndexRequest message is received to update the index
    * at this member.
    * 
    * @param request  the IndexRequest
    */
    public void onIndexRequest(DistributedCache$IndexRequest request)
        {
        DistributedCache$Response response = (DistributedCache$Response) 
                instantiateMessage("Response");
        response.respondTo(request);

        // An exception already attached to the request is returned as is. A storage-disabled
        // member answers without changing anything and with no value set.
        Exception e = request.getException();
        if (e == null && isLocalStorageEnabled())
            {
            long           lCacheId  = request.getCacheId();
            ValueExtractor extractor = request.getExtractor();
            
            try
                {
                // Adding creates the Storage if needed, so the index exists before any data
                // arrives; removing never creates one.
                if (request.isAdd())
                    {
                    ensureStorage(lCacheId).addIndex(extractor, request.isOrdered(),
                            request.getComparator());
                    }
                else
                    {
                    DistributedCache$Storage storage = getStorage(lCacheId);    
                    if (storage != null)
                        {
                        storage.removeIndex(extractor);
                        }
                    }

                response.setValue(Boolean.TRUE);
                }
            catch (RuntimeException eStorage)
                {
                e = eStorage;
                }
            }
        
        if (e != null)
            {
            response.setValue(e);
            }
        
        send(response);
        }
    
    /**
    * Called when a message is received to retrieve the set of keys in the
    * local storage.
    * 
    * @param request  the KeyIteratorRequest 
    */
    public void onKeyIteratorRequest(DistributedCache$KeyIteratorRequest request)
        {
        DistributedCache$KeyIteratorResponse response = (DistributedCache$KeyIteratorResponse)
                instantiateMessage("KeyIteratorResponse");

        response.respondTo(request);

        long lCacheId = request.getCacheId();
        DistributedCache$Storage storage = getStorage(lCacheId);
        
        try
            {
            Binary[] abinKeys;
            
            // A cache with no Storage here answers with an empty key array rather than an
            // exception.
            if (storage == null)
                {
                abinKeys = new Binary[0];
                }
            else
                {
                Set setKeys = storage.getResourceMap().keySet();
                abinKeys = (Binary[]) setKeys.toArray(
                        new Binary[setKeys.size()]);
                }
            response.setKeys(abinKeys);
            }
        catch (RuntimeException e)
            {
            response.setException(e);
            }
        
        send(response);
        }
    
    /**
    * Called when a ListenerRequest message is received to update the
    * listeners at this member.
    * 
    * @param request  the ListenerRequest
    */
    public void onListenerRequest(DistributedCache$ListenerRequest request)
        {
        // No response is sent for listener requests, and storage-disabled members ignore them.
        if (isLocalStorageEnabled())
            {
            long lCacheId = request.getCacheId();
            
            if (request.isAdd())
                {
                ensureStorage(lCacheId).getListenerSet().add(request.getFromMember());
                }
            else
                {
                DistributedCache$Storage storage = getStorage(lCacheId);
                if (storage != null)
                    {
                    storage.getListenerSet().remove(request.getFromMember());
                    }
                }
            }
        }
    
    /**
    * Called when a change has occurred to the contents of a cache. It will
    * be dispatched to the listeners of the corresponding local BinaryMap.
    * 
    * @param msgEvent  the message representing the MapEvent
    */
    public void onMapEvent(DistributedCache$MapEvent msgEvent)
        {
        DistributedCache$BinaryMap mapBinary = null;
        // The event is matched to the local BinaryMap by name when the message carries one,
        // otherwise by scanning for the cache id. An event with no matching map is dropped.
        String sCacheName = msgEvent.getCacheName();
        if (sCacheName != null)
            {
            mapBinary = (DistributedCache$BinaryMap) getReferencesBinaryMap()
                .get(sCacheName);
            }
        else
            {
            long lCacheId = msgEvent.getCacheId();
        
            // search through the references
            try
                {
                Iterator iter = getReferencesBinaryMap().values().iterator();
                while (iter.hasNext())
                    {
                    DistributedCache$BinaryMap map = (DistributedCache$BinaryMap) iter.next();
                    if (map.getCacheId() == lCacheId)
                        {
                        mapBinary = map;
                        break;
                        }
                    }
                }
            catch (ConcurrentModificationException e)
                {
                // the references changed concurrently; the event is dropped
                }
            }
        
        if (mapBinary != null)
            {
            MapEvent event = new MapEvent(mapBinary, msgEvent.getEventId(),
                msgEvent.getKey(), msgEvent.getOldValue(),
                msgEvent.getNewValue());
            
            ensureEventDispatcher().getQueue().add(
                    CacheEvent.instantiate(event, mapBinary.getMapListeners()));
            }
        }

    /**
    * Called when a message is received to update the contents of the cache.
    * The primary owner stores the value and relays the request to the
    * backup owners, holding its response to the original requestor until
    * they have answered; a backup owner only stores the value in its backup map.
    * 
    * @param request  the PutRequest
    */
    public void onPutRequest(DistributedCache$PutRequest request)
        {
        DistributedCache$Response response = (DistributedCache$Response)
                instantiateMessage("Response");

        response.respondTo(request);

        Binary  binKey   = request.getKey();
        boolean fPrimary = request.isPrimary();
        // A request whose role (primary or backup) does not match this member's current ownership
        // of the key's bucket is answered with RESULT_RETRY.
        if (fPrimary ? isPrimaryOwner(binKey) : isBackupOwner(binKey))
            {
            long   lCacheId = request.getCacheId();
            Binary binValue = request.getValue();
            DistributedCache$Storage storage = ensureStorage(lCacheId);
            if (fPrimary)
                {
                try
                    {
                    response.setValue(storage.put(binKey, binValue));

                    if (getRedundancyCount() > 0)
                        {
                        MemberSet setBackup = getBackupOwners(binKey);
                        if (!setBackup.isEmpty())
                            {
                            // relay the request to the backup owners
                            DistributedCache$PutRequest msg = (DistributedCache$PutRequest)
                                    instantiateMessage("PutRequest");

                            msg.setCacheId(lCacheId);
                            msg.setKey(binKey);
                            msg.setValue(binValue);
                            msg.setPrimary(false);
                            msg.setPrimaryResponse(response);
                            msg.setToMemberSet(setBackup);

                            // The client's response travels inside the relayed request and is not
                            // sent here; the return skips the send at the end.
                            send(msg);
                            return;
                            }
                        }
                    }
                catch (RuntimeException e)
                    {
                    response.setResult(DistributedCacheResponse.RESULT_FAILURE);
                    response.setValue(e);
                    }
                }
            else
                {
                // A backup update goes straight into the backup map and is answered with no value
                // set, or with the failure of a full backup storage.
                try
                    {
                    storage.getBackupMap().put(binKey, binValue);
                    }
                catch (RuntimeException e)
                    {
                    response.setResult(DistributedCacheResponse.RESULT_FAILURE);
                    response.setValue(e);
                    }
                }
            }
        else
            {
            response.setResult(DistributedCacheResponse.RESULT_RETRY);
            }
        
        send(response);
        }
    
    /**
    * Called when a message is received to execute a query against the
    * local data storage.
    * 
    * @param request  the QueryRequest
    */
    public void onQueryRequest(DistributedCache$QueryRequest request)
        {
        DistributedCache$QueryResponse response = (DistributedCache$QueryResponse)
                instantiateMessage("QueryResponse");

        response.respondTo(request);
        
        Exception e = request.getException();
        if (e == null)
            {
            Filter  filter   = request.getFilter();
            boolean fKeySet  = request.isKeysOnly();
            long    lCacheId = request.getCacheId();
            DistributedCache$Storage storage = getStorage(lCacheId);
            
            // A missing or invalidated Storage yields a response with neither result nor
            // exception.
            if ((storage != null) && storage.isValid())
                {
                try
                    {
                    Object[] aoResult = storage.query(filter, fKeySet);
                    
                    if (!fKeySet)
                        {
                        for (int i = 0, c = aoResult.length; i < c; ++i)
                            {
                            ((DistributedCache$Storage$BinaryEntry) aoResult[i]).setConversionActive(false);
                            }
                        }
                    response.setResult(aoResult);
                    
                    // For a LimitFilter, a cookie set by the query is reported as the Integer
                    // count of available entries.
                    if (filter instanceof LimitFilter)
                        {
                        Object oCookie = ((LimitFilter) filter).getCookie();
                        if (oCookie != null)
                            {
                            response.setAvailable(((Integer) oCookie).intValue());
                            }
                        }
                    }
                catch (RuntimeException ee)
                    {
                    e = ee;
                    }
                }
            }
        
        if (e != null)
            {
            response.setException(Base.ensureRuntimeException(e));
            }
        
        send(response);
        }
    
    /**
    * Called when a message is received to remove a key's value from the
    * cache.
    * 
    * @param request  the RemoveRequest
    */
    public void onRemoveRequest(DistributedCache$RemoveRequest request)
        {
        DistributedCache$Response response = (DistributedCache$Response)
                instantiateMessage("Response");
        
        response.respondTo(request);
        
        Binary  binKey   = request.getKey();
        boolean fPrimary = request.isPrimary();
        if (fPrimary ? isPrimaryOwner(binKey) : isBackupOwner(binKey))
            {
            long lCacheId = request.getCacheId();
            DistributedCache$Storage storage = ensureStorage(lCacheId);
            if (fPrimary)
                {
                try
                    {
                    Binary binValue = storage.remove(binKey);

                    response.setValue(binValue);

                    if (getRedundancyCount() > 0)
                        {
                        MemberSet setBackup = getBackupOwners(binKey);
                        if (!setBackup.isEmpty())
                            {
                            // relay the request to the backup owners
                            DistributedCache$RemoveRequest msg = (DistributedCache$RemoveRequest)
                                    instantiateMessage("RemoveRequest");

                            msg.setCacheId(lCacheId);
                            msg.setKey(binKey);
                            msg.setPrimary(false);
                            msg.setPrimaryResponse(response);
                            msg.setToMemberSet(setBackup);

                            // As in onPutRequest, the response is handed to the relayed request
                            // and not sent here.
                            send(msg);
                            return;
                            }
                        }
                    }
                catch (RuntimeException e)
                    {
                    response.setResult(DistributedCacheResponse.RESULT_FAILURE);
                    response.setValue(e);
                    }
                }
            else
                {
                storage.getBackupMap().remove(binKey);
                }
            }
        else
            {
            response.setResult(DistributedCacheResponse.RESULT_RETRY);
            }
        
        send(response);
        }
    
    /**
    * Called when a message is received to return the local cache size.
    * 
    * @param request  the SizeRequest
    */
    public void onSizeRequest(DistributedCache$SizeRequest request)
        {
        DistributedCache$Response response = (DistributedCache$Response)
                instantiateMessage("Response");

        response.respondTo(request);

        // Counts this member's whole resource map, without any ownership check; a missing Storage
        // counts as 0.
        long lCacheId = request.getCacheId();
        DistributedCache$Storage storage = getStorage(lCacheId);
        
        try
            {
            int nSize = (storage == null ? 0 : 
                        storage.getResourceMap().size());
            response.setValue(new Integer(nSize));
            }
        catch (RuntimeException e)
            {
            response.setResult(DistributedCacheResponse.RESULT_FAILURE);
            response.setValue(e);
            }
        
        send(response);
        }
    
    /**
    * Called when bucket data is transferred to this member.
    * 
    * @param request  the TransferRequest
    */
    public void onTransferRequest(DistributedCache$TransferRequest request)
        {
        // Primary data (store 0) is expected only while this member's own DistributionRequest is
        // outstanding. Backup data (store > 0) arrives unrequested from the primary owner's
        // checkBackupDistribution.
        Component._assert(isDistributionInProgress() || request.getStore() > 0);
        
        DistributedCache$Response response = (DistributedCache$Response)
                instantiateMessage("Response");

        response.respondTo(request);

        int        iBucket    = request.getBucket();
        XmlElement xmlBucket  = null;
        LongArray  laTransfer = null;

        if (isAcceptingClients() && isLocalStorageEnabled())
            {
            int         iStore   = request.getStore();
            long        lCacheId = request.getCacheId();
            boolean     fLast    = request.isLastCache();
            Map.Entry[] aEntry   = request.getEntries();
            int         cEntries = aEntry.length;
            
            if (iStore == 0)
                {
                // primary bucket transfer: buffer the entries until the
                // last cache arrives
                laTransfer = getTransferArray();
                
                // Entries are buffered per cache id and inserted only once the last-cache message
                // for the bucket arrives. An empty message adds nothing to the buffer but can
                // still be the one that completes the bucket.
                if (cEntries > 0)
                    {
                    List listEntry = (List) laTransfer.get(lCacheId);
                    if (listEntry == null)
                        {
                        listEntry = new ArrayList(cEntries);
                        laTransfer.set(lCacheId, listEntry);
                        }
                    
                    for (int i = 0; i < cEntries; ++i)
                        {
                        listEntry.add(aEntry[i]);
                        }
                    }

                if (fLast)
                    {
                    // take the ownership of the bucket
                    xmlBucket = assignPrimaryBucket(iBucket); 

                    // respond with the backup level owned by the sender, if any
                    int   nMemberSender = request.getFromMember().getId();
                    int[] aiBucketOwner = getStorageAssignments()[iBucket];
                    // assignPrimaryBucket has just placed the sender, the former primary, into a
                    // backup slot if one qualified. Replying with that slot number tells the
                    // sender to keep its data as backup data; RESPONSE_RELEASE tells it to drop
                    // the data.
                    int   iResponse     = DistributedCache$TransferRequest.RESPONSE_RELEASE;
                    int   cBackups      = getRedundancyCount();
                    for (int iBackup = 1; iBackup <= cBackups; ++iBackup)
                        {
                        if (aiBucketOwner[iBackup] == nMemberSender)
                            {
                            iResponse = iBackup;
                            break;
                            }
                        }

                    response.setValue(new Integer(iResponse));
                    }
                else
                    {
                    // For a primary message that is not the last, the sender does nothing beyond
                    // counting the response.
                    response.setValue(new Integer(
                            DistributedCache$TransferRequest.RESPONSE_INCOMPLETE));
                    }                   
                }
            else
                {
                // backup bucket transfer
                int iResponse = DistributedCache$TransferRequest.RESPONSE_RELEASE;
                if (cEntries > 0)
                    {
                    try
                        {
                        ensureStorage(lCacheId).insertBackup(aEntry);
                        }
                    catch (RuntimeException e)
                        {
                        // the backup storage is full
                        iResponse = DistributedCache$TransferRequest.RESPONSE_REJECT;
                        }
                    }

                // Backup entries are stored at once. For a backup transfer the sender only records
                // this member as the new backup owner and keeps its own primary data.
                response.setValue(new Integer(iResponse));
                }
            }
        else
            {
            // A member that has not validated its configuration, or has storage disabled (as on
            // shutdown), rejects the transfer. The sender then restores the previous owner.
            response.setValue(new Integer(DistributedCache$TransferRequest.RESPONSE_REJECT));
            }
        
        send(response);
        
        if (xmlBucket != null)
            {
            // The buffered entries of every cache are inserted, and removed from the transfer
            // array, only after this member has published itself as primary owner.
            putBucketConfig(iBucket, xmlBucket);

            // insert the buffered primary entries
            for (Iterator iterTransfer = laTransfer.iterator();
                    iterTransfer.hasNext(); )
                {
                List listEntry = (List) iterTransfer.next();
                long lCacheId = ((LongArray.Iterator) iterTransfer).getIndex();
                ensureStorage(lCacheId).insertPrimary(listEntry);
                
                listEntry.clear();
                iterTransfer.remove();
                }
            }
        }
    
    /**
    * Called when the response to a TransferRequest has been received.
    * 
    * @param request  the TransferRequest
    * @param iResult  the result returned by the recipient
    */
    public void onTransferRequestCompleted(DistributedCache$TransferRequest request, int iResult)
        {
        // Runs on the sending member when a recipient answers a TransferRequest. Every call
        // retires one of the transfers counted in transferBucket.
        int   iBucket       = request.getBucket();
        int   iStore        = request.getStore();
        int[] aiBucketOwner = getStorageAssignments()[iBucket];
       
        if (iResult == DistributedCache$TransferRequest.RESPONSE_REJECT)
            {
            XmlElement xmlBucket = getBucketConfig(iBucket);
            String     sAttr     = getStorageAttribute(iStore);

            _trace("Failed " + (iStore == 0 ? "primary" : "backup")
                + " transfer for bucket " + iBucket
                + " to member " + request.getToMemberSet().getFirstId()
                + "; restoring owner from: "
                + aiBucketOwner[iStore]
                + " to: "
                + xmlBucket.getAttribute(sAttr).getInt(), 4);
            }
            
        // For a primary transfer the local owner was already switched to the requestor before
        // sending. Only the response to the last-cache message finishes the handover; earlier
        // responses need no action.
        if (iStore == 0)
            {
            if (iResult == DistributedCache$TransferRequest.RESPONSE_REJECT)
                {
                // restore the ownership
                aiBucketOwner[0] = getThisMember().getId();
                }
            else if (request.isLastCache())
                {
                // RESPONSE_RELEASE means the recipient kept no backup slot for this member, so the
                // primary data is dropped. A positive result is the slot the recipient gave this
                // member, so the data is demoted to backup data instead.
                if (iResult == DistributedCache$TransferRequest.RESPONSE_RELEASE)
                    {
                    releaseBucket(iBucket, true);
                    }
                else
                    {
                    // "this" takes the backup slot the recipient gave it
                    Component._assert(iResult > 0);
                    try
                        {
                        moveBucket(iBucket, true);
                        }
                    catch (RuntimeException e)
                        {
                        // the backup storage is full: the entries not moved are dropped, as the
                        // recipient holds them
                        _trace(e);
                        releaseBucket(iBucket, true);
                        }
                    aiBucketOwner[iResult] = getThisMember().getId();
                    }
                }
            }
        else
            {
            XmlElement xmlBucket   = getBucketConfig(iBucket);
            int        nMemberThis = getThisMember().getId();
            String     sAttr       = getStorageAttribute(iStore);

            // The local slot was set to the new backup owner before the transfer. A rejection
            // restores it from the published entry, which still names the previous owner. Success
            // is published here, because only the primary owner writes a bucket's entry (see
            // putBucketConfig).
            if (aiBucketOwner[0] == nMemberThis)
                {
                if (iResult == DistributedCache$TransferRequest.RESPONSE_REJECT)
                    {
                    // restore the backup owner from the configuration
                    aiBucketOwner[iStore] =
                            xmlBucket.getAttribute(sAttr).getInt();
                    }
                else
                    {
                    // record the new backup owner
                    int nBackupOwner = request.getToMemberSet().getFirstId();
                    aiBucketOwner[iStore] = nBackupOwner;

                    xmlBucket.addAttribute(sAttr).setInt(nBackupOwner);
                    putBucketConfig(iBucket, xmlBucket);
                    }
                }
            else
                {
                _trace("Bucket " + iBucket + " ownership was transfered to member "
                    + aiBucketOwner[0]
                    + " without consent:\n" + xmlBucket, 1);
                }
            }

        int cTransfer = getTransferCount() - 1;
        setTransferCount(cTransfer);
        
        if (iStore == 0 && cTransfer == 0)
            {
            // check the distribution again right away
            setDistributionNextMillis(System.currentTimeMillis());
            }
        }

    /**
    * Store the bucket configuration in the service configuration map.
    * 
    * @param iBucket    the bucket to set
    * @param xmlBucket  the configuration for the bucket
    */
    public void putBucketConfig(int iBucket, XmlElement xmlBucket)
        {
        // Only the primary owner of a bucket may publish its entry, or any member while the bucket
        // is unowned. Callers must therefore set the local primary slot before calling, as
        // resetBucketConfig and assignPrimaryBucket do.
        int nOwner = getStorageAssignments()[iBucket][0];
        Component._assert(nOwner == 0 || nOwner == getThisMember().getId());
        
        getServiceConfigMap().put(new Integer(iBucket), xmlBucket);
        }

    /*
    * Invalidate and release all ViewMaps and BinaryMaps.
    */
    protected void releaseAllCache()
        {
        // Views are invalidated before both reference maps are cleared, under the same monitor
        // ensureCache uses.
        synchronized (this)
            {
            Map mapRefsCache = getReferencesViewMap();

            for (Iterator iterCaches = getReferencesViewMap().
                    values().iterator(); iterCaches.hasNext(); )
                {
                Map mapCaches = (Map) iterCaches.next();

                for (Iterator iterCache = mapCaches.
                        values().iterator(); iterCache.hasNext(); )
                    {
                    DistributedCache$ViewMap mapCache = (DistributedCache$ViewMap) iterCache.next();
                    mapCache.invalidate();
                    }
                mapCaches.clear();
                }
            mapRefsCache.clear();
            
            getReferencesBinaryMap().clear();
            }
        }

    /*
    * Invalidate and remove all Storage objects.
    */
    protected void releaseAllStorage()
        {
        // Removing through the iterator leaves the storage array empty once every Storage has been
        // invalidated.
        for (Iterator iter = getStorageArray().iterator(); iter.hasNext(); )
            {
            DistributedCache$Storage storage = (DistributedCache$Storage) iter.next();
            
            storage.invalidate();
            iter.remove();
            }
        }

    /**
    * Release the data of the specified bucket in all valid storages.
    *
    * @param iBucket   the bucket being released
    * @param fPrimary  passed to each storage's releaseBucket
    */
    protected void releaseBucket(int iBucket, boolean fPrimary)
        {
        LongArray aStorage = getStorageArray();

        synchronized (aStorage)
            {
            for (Iterator iterStore = aStorage.iterator(); iterStore.hasNext(); )
                {
                DistributedCache$Storage storage = (DistributedCache$Storage) iterStore.next();
                if (storage.isValid())
                    {
                    storage.releaseBucket(iBucket, fPrimary);
                    }
                }
            }
        }

    /**
    * Release the specified cache view.
    * 
    * @param cache  the cache to release
    * 
    * @throws IllegalArgumentException  if the specified cache is not owned
    * by this service
    */
    public void releaseCache(NamedCache cache)
        {
        if (cache.getCacheService() != this)
            {
            throw new IllegalArgumentException(
                    "The cache to release is not owned by this service: "
                    + this);
            }
        
        DistributedCache$ViewMap mapCache = (DistributedCache$ViewMap) cache;
        // An inactive view was already released. Only the name/loader entry is removed; the
        // BinaryMap stays referenced.
        if (mapCache.isActive())
            {
            synchronized (this)
                {
                Map mapByName   = getReferencesViewMap();
                Map mapByLoader = (Map) mapByName.
                    get(cache.getCacheName());

                if (mapByLoader != null)
                    {
                    mapByLoader.remove(mapCache.getClassLoader());
                    }
                }
            // The view is invalidated after its map entry is gone, outside the service monitor.
            mapCache.invalidate();
            }
        }

    /**
    * Return a description of the keys stored for the bucket.
    * 
    * @param iBucket  the bucket number
    * 
    * @return a description of the bucket contents
    */
    public String reportBucketContent(int iBucket)
        {
        StringBuffer sb       = new StringBuffer();        
        LongArray    aStorage = getStorageArray();
        
        try
            {
            for (Iterator iterStore = aStorage.iterator(); iterStore.hasNext(); )
                {
                DistributedCache$Storage storage = (DistributedCache$Storage) iterStore.next();
                if (!storage.isValid())
                    {
                    continue;
                    }

                Map map = storage.getResourceMap();
                sb.append('\n')
                        .append(storage.getCacheName())
                        .append('{');

                for (Iterator iterKey = map.keySet().iterator(); iterKey.hasNext(); )
                    {
                    Binary binKey = (Binary) iterKey.next();
                    if (getKeyBucket(binKey) == iBucket)
                        {
                        // Keys are deserialized only for the trace text; a key that fails to read
                        // is shown by its IOException.
                        try 
                            {
                            sb.append(Message.readObject(
                                    new DataInputStream(binKey.getInputStream()),
                                    getClass().getClassLoader()));
                            }
                        catch (IOException e)
                            {
                            sb.append(e);
                            }
                        sb.append(", ");
                        }
                    }
                sb.append('}');
                }
            }
        catch (ConcurrentModificationException e)
            {
            // report what has been collected so far
            }
        
        // substring(1) drops the newline that starts the first cache's section; the result is
        // empty when no valid Storage exists.
        return (sb.length() == 0 ? "" : sb.substring(1));
        }
    
    /**
    * Return the ownership report for the specified member.
    * 
    * @param nMember   the member id
    * @param fVerbose  pass true to list the owned buckets
    * 
    * @return the ownership report as a string
    */
    public String reportOwnership(int nMember, boolean fVerbose)
        {
        StringBuffer sb             = new StringBuffer();
        int[][]      aaiBucketOwner = getStorageAssignments();
        int          cBucketsTotal  = aaiBucketOwner.length;
        int          cBackups       = getRedundancyCount();
        Map          mapConfig      = getServiceConfigMap();
        
        for (int iStore = 0; iStore < 1 + cBackups; iStore++)
            {
            if (iStore == 0)
                {
                sb.append("Primary[]");
                }
            else
                {
                sb.append("\nBackup[").append(iStore).append("]");
                }
            
            StringBuffer sbStore = new StringBuffer();
            // With more than 999 buckets, bucket numbers and counts are formatted with 4 digits,
            // otherwise 3.
            int          cDigits = cBucketsTotal > 999 ? 4 : 3;
            String       sAttr   = getStorageAttribute(iStore);
            int          cOwned  = 0;

            for (int iBucket = 0; iBucket < cBucketsTotal; iBucket++)
                {
                int nOwnerLocal = aaiBucketOwner[iBucket][iStore];

                XmlElement xmlBucket = (XmlElement) mapConfig.get(
                        new Integer(iBucket));
                
                int nOwnerGlobal = xmlBucket.getAttribute(sAttr).getInt();
                
                // A bucket is listed when either the local table or the published entry names the
                // member. ?local or ?global shows the other value when the two differ.
                if (nOwnerLocal == nMember || nOwnerGlobal == nMember)
                    {
                    if (fVerbose)
                        {
                        sbStore.append(", ")
                            .append(Base.toDecString(iBucket, cDigits));

                        // show the difference between the local and the
                        // global ownership
                        if (nOwnerLocal != nOwnerGlobal)
                            {
                            if (nOwnerLocal != nMember)
                                {
                                sbStore.append("?local=").append(nOwnerLocal);
                                }
                            else
                                {
                                sbStore.append("?global=").append(nOwnerGlobal);
                                }
                            }
                        }
                    cOwned++;
                    }
                }
            sb.append('#').append(Base.toDecString(cOwned, cDigits));
            if (cOwned > 0 && fVerbose)
                {
                // skip the leading comma
                sb.append(": ").append(sbStore.substring(2));
                }
            }
        
        return sb.toString();
        }
    
    /**
    * Return the ownership report for all storage members.
    * 
    * @param fVerbose  pass true to list the owned buckets
    * 
    * @return the ownership report as a string
    */
    public String reportOwnership(boolean fVerbose)
        {
        MemberSet    setMembers = getStorageMemberSet();
        StringBuffer sb         = new StringBuffer();

        int[] acPrimary = calculateOwnership(true);
        int[] acBackup  = calculateOwnership(false);

        for (Iterator iter = setMembers.iterator(); iter.hasNext(); )
            {
            Member member  = (Member) iter.next();
            int    nMember = member.getId();

            sb .append("\n*** Member: ").append(nMember)
                .append(" total=").append(acPrimary[nMember] + acBackup[nMember])
                .append(" (primary=").append(acPrimary[nMember])
                .append(", backup=").append(acBackup[nMember])
                .append(")\n")
                .append(reportOwnership(nMember, fVerbose))
                .append('\n');
            }

        if (setMembers.size() > getRedundancyCount())
            {
            sb .append("\n*** Orphans:\n")
                .append(reportOwnership(0, fVerbose))
                .append('\n');
            }
        
        return sb.toString();
        }

    /**
    * Reset the bucket configuration: all primary buckets are assigned to
    * "this" member if its local storage is enabled, and all backups are
    * unassigned.
    */
    protected void resetBucketConfig()
        {
        // Every bucket is published even when this member has storage disabled; all slots are then
        // 0.
        int     nThisMember   = getThisMember().getId();
        int     cBuckets      = getPartitionCount();
        int     cBackups      = getRedundancyCount();
        boolean fLocalStorage = isLocalStorageEnabled();

        int[][]  aaiBucketOwner = getStorageAssignments();
        String[] asAttrName     = getStorageAttribute();
        
        for (int iBucket = 0; iBucket < cBuckets; iBucket++)
            {
            int[]      aiBucketOwner = aaiBucketOwner[iBucket];
            XmlElement xmlBucket     = new SimpleElement("bucket");

            for (int iStore = 0; iStore < 1 + cBackups; ++iStore)
                {
                // The local slot is set before putBucketConfig, whose assertion requires the local
                // primary to be 0 or this member.
                int nOwner = fLocalStorage && iStore == 0 ? nThisMember : 0;

                aiBucketOwner[iStore] = nOwner;
                xmlBucket.addAttribute(asAttrName[iStore]).setInt(nOwner);
                }

            putBucketConfig(iBucket, xmlBucket);
            }
        }

    /**
    * Restore the orphaned primary buckets for which "this" member holds
    * the first available backup.
    */
    protected void restoreOrphans()
        {
        // Runs on every storage member on a restore OwnershipRequest. For each unowned bucket,
        // only the member in the first non-empty backup slot restores it; a member in a later slot
        // stops at the earlier owner.
        int     nMemberThis    = getThisMember().getId();
        int[][] aaiBucketOwner = getStorageAssignments();
        int     cBackups       = getRedundancyCount();
        
        StringBuffer sb = new StringBuffer();
        
        int cRestored = 0;
        for (int iBucket = 0, cBuckets = aaiBucketOwner.length; 
            iBucket < cBuckets; iBucket++)
            {
            int[] aiBucketOwner = aaiBucketOwner[iBucket];
            if (aiBucketOwner[0] != 0)
                {
                // not an orphan
                continue;
                }

            for (int iBackup = 1; iBackup <= cBackups; ++iBackup)
                {
                int nBackupOwner = aiBucketOwner[iBackup];  
                
                // The data is promoted with moveBucket before assignPrimaryBucket runs, because
                // assignPrimaryBucket releases this member's backup copy of the bucket. In the
                // reverse order the data would be lost.
                if (nBackupOwner == nMemberThis)
                    {
                    // promote the backup data to primary
                    moveBucket(iBucket, false);
                    
                    // update the bucket configuration
                    XmlElement xmlBucket = assignPrimaryBucket(iBucket);
                    putBucketConfig(iBucket, xmlBucket);

                    ++cRestored;
                    sb.append(iBucket).append(", ");
                    }
                else if (nBackupOwner != 0)
                    {
                    // another member holds an earlier backup
                    break;
                    }
                }
            }
        
        if (cRestored > 0)
            {
            _trace("Restored from backup " + cRestored + " buckets", 3);
            _trace(sb.toString(), 4);
            }
        }
    
    /**
     * Set the backing map context.
     * 
     * @param context  the backing map context
     */
    protected void setBackingMapContext(DistributedCache$BackingMapContext context)
        {
        __m_BackingMapContext = context;
        }

    /**
     * Set the backing map manager. Must not be called once the service is
     * running.
     * 
     * @param manager  the backing map manager
     */
    public synchronized void setBackingMapManager(BackingMapManager manager)
        {
        if (isRunning())
            {
            throw new IllegalStateException("Service is already running");
            }
        __m_BackingMapManager = manager;
        }

    /**
     * Set the directory for the file-mapped backup storage.
     * 
     * @param file  the backup storage directory
     */
    protected void setBackupDir(File file)
        {
        Component._assert(!isAcceptingClients(), "The backup directory is "
            + "immutable once the service has started");
        
        __m_BackupDir = file;
        }

    /**
     * Set the initial size of the off-heap or file-mapped backup storage.
     * 
     * @param nSize  the initial size
     */
    protected void setBackupInitSize(int nSize)
        {
        Component._assert(!isAcceptingClients(), "The backup initial size is "
            + "immutable once the service has started");
        
        __m_BackupInitSize = nSize;
        }

    /**
     * Set the maximum size of the off-heap or file-mapped backup storage.
     * 
     * @param nSize  the maximum size
     */
    protected void setBackupMaxSize(int nSize)
        {
        Component._assert(!isAcceptingClients(), "The backup maximum size is "
            + "immutable once the service has started");
        
        __m_BackupMaxSize = nSize;
        }

    /**
     * Set the type of the backup storage.
     * 
     * @param nType  the backup type
     */
    protected void setBackupType(int nType)
        {
        Component._assert(!isAcceptingClients(), "The backup type is "
            + "immutable once the service has started");
        
        __m_BackupType = nType;
        }
    
    /**
     * @param fProgress  pass true when a distribution request is in progress
     */
    protected void setDistributionInProgress(boolean fProgress)
        {
        __m_DistributionInProgress = fProgress;
        }

    /**
    * Set the time of the next distribution check.
    *
    * @param lMillis  the time in millis
    */
    public void setDistributionNextMillis(long lMillis)
        {
        __m_DistributionNextMillis = lMillis;
        }

    /**
    * Set the time between distribution checks.
    * 
    * @param cMillis  the amount of time between checks
    */
    public void setDistributionRepeatMillis(int cMillis)
        {
        __m_DistributionRepeatMillis = cMillis;
        }
    
    /**
     * Set the local cache factory.
     * 
     * @param factory  the local cache factory
     */
    public void setLocalCacheFactory(CacheFactory.LocalCacheFactory factory)
        {
        __m_LocalCacheFactory = factory;
        }
    
    /**
     * Set whether storage is enabled for "this" member.
     * 
     * @param fEnabled  true to enable the local storage
     */
    protected void setLocalStorageEnabled(boolean fEnabled)
        {
        __m_LocalStorageEnabled = fEnabled;
        }
    
    /**
    * Set the cache used to hold lock information for the service.
    * 
    * @param map  the NamedCache used for lock management
    */    
    protected void setLockMap(NamedCache map)
        {
        __m_LockMap = map;
        }
    
    /**
    * @param fProgress  pass true when ownership request is in progress
    */
    protected void setOwnershipInProgress(boolean fProgress)
        {
        __m_OwnershipInProgress = fProgress;
        }
    
    /**
    * Set the total number of partitions. Must not be called once the
    * service has started.
    * 
    * @param cBuckets  the number of partitions
    */
    protected void setPartitionCount(int cBuckets)
        {
        Component._assert(!isAcceptingClients(), "The partition count is "
            + "immutable once the service has started");
        
        __m_PartitionCount = cBuckets;
        }

    /**
    * Set the number of backup copies of the data. Must not be called once
    * the service has started.
    * 
    * @param cBackups  the backup count
    */
    public void setRedundancyCount(int cBackups)
        {
        Component._assert(!isAcceptingClients(), "The redundancy count is "
            + "immutable once the service has started");
        
        // Attribute names are rebuilt to match the count: a count of 2 gives storage-0, storage-1
        // and storage-2. getStorageAttribute(i) is valid only for i from 0 to the count.
        String[] asAttrName = new String[1 + cBackups];
        for (int iStore = 0; iStore < 1 + cBackups; iStore++)
            {
            asAttrName[iStore] = "storage-" + iStore;
            }
        setStorageAttribute(asAttrName);

        __m_RedundancyCount = cBackups;
        }

    /**
    * Set the Map of cache names to BinaryMaps.
    *
    * @param mapRefsCache  the Map used for reference associations
     */
    protected void setReferencesBinaryMap(Map mapRefsCache)
        {
        __m_ReferencesBinaryMap = mapRefsCache;
        }

    /**
    * Set the Map of cache names to Maps of class loaders to ViewMaps.
    *
    * @param mapRefsCache  the Map used for reference associations
     */
    protected void setReferencesViewMap(Map mapRefsCache)
        {
        __m_ReferencesViewMap = mapRefsCache;
        }

    /**
    * Set the array of Storage objects.
    * 
    * @param aStorage  the array of Storage objects
    */
    protected void setStorageArray(LongArray aStorage)
        {
        __m_StorageArray = aStorage;
        }

    /**
    * Set the table of owner member ids indexed by bucket number and
    * storage level.
    * 
    * @param aaiStorage  the bucket ownership table
    */
    protected void setStorageAssignments(int[][] aaiStorage)
        {
        __m_StorageAssignments = aaiStorage;
        }

    /**
    * Set the attribute name used in the bucket configuration XML for the 
    * specified storage level.
    * 
    * @param iStore  the storage level
    * @param sAttr   the corresponding attribute name
    */
    private void setStorageAttribute(int iStore, String sAttr)
        {
        getStorageAttribute()[iStore] = sAttr;
        }

    /**
    * Set the attribute names used in the bucket configuration XML.
    * 
    * @param asAttr  the array of attribute names indexed by storage level
    */
    private void setStorageAttribute(String[] asAttr)
        {
        __m_StorageAttribute = asAttr;
        }
    
    /**
    * Set the array of incoming primary transfer entries.
    * 
    * @param laTransfer  the transfer array
    */
    protected void setTransferArray(LongArray laTransfer)
        {
        __m_TransferArray = laTransfer;
        }

    /**
    * Set the number of pending transfer requests.
    * 
    * @param cTransfer  the transfer count
    */
    protected void setTransferCount(int cTransfer)
        {
        __m_TransferCount = cTransfer;
        }
    
    /**
    * Copy the Members of the set into the provided List so that members on
    * other machines than "this" come first and members on the same machine
    * as "this" come last.
    * 
    * @param setOthers   the source of members that will be sorted
    * @param listOthers  the list to fill
    * 
    * @return the highest Member id
    */
    protected int sortMembers(MemberSet setOthers, List listOthers)
        {
        int nMachineThis = getThisMember().getMachineId();
        int nMaxMember   = 0;
        for (Iterator iter = setOthers.iterator(); iter.hasNext(); )
            {
            Member member = (Member) iter.next(); 
            // Members on other machines are inserted at the front, so they end up in reverse
            // iteration order ahead of all same-machine members.
            if (member.getMachineId() == nMachineThis)
                {
                // same machine as "this": less desirable
                listOthers.add(member);
                }
            else
                {
                listOthers.add(0, member);
                }
            
            nMaxMember = Math.max(nMaxMember, member.getId());
            }
        
        return nMaxMember;
        }

    /**
     * Transfer all of the storage entries of the specified bucket. If
     * msgRequest is not null, the transfer is sent as a response to it;
     * otherwise it is sent to the specified member.
     * 
     * @param msgRequest   the DistributionRequest, or null
     * @param member       the recipient if msgRequest is null
     * @param iBucket      the bucket to transfer
     * @param iStore       the storage level (0 is primary, 1 is the first
     * backup, etc) of data being transferred
     * @param fLastBucket  true iff this is the last bucket of the transfer
     * 
     * @return the number of bytes transferred
     */
    protected int transferBucket(DistributedCache$DistributionRequest msgRequest,
            Member member, int iBucket, int iStore, boolean fLastBucket)
        {
        // The storage array stays locked for the whole scan and send, so no Storage can be added,
        // moved or released while the bucket is being copied. ensureStorage (when creating),
        // moveBucket and releaseBucket lock the same array.
        LongArray aStorage = getStorageArray();
        
        synchronized (aStorage)
            {
            int                              cbTransfer  = 0;  // # of bytes transferred
            DistributedCache$TransferRequest msgTransfer = null;
            Iterator                         iterStore   = aStorage.iterator();
            
            while (iterStore.hasNext()) 
                {
                DistributedCache$Storage storage = (DistributedCache$Storage) iterStore.next();
                if (!storage.isValid())
                    {
                    continue;
                    }

                Map  map       = storage.getResourceMap();
                List listEntry = new ArrayList();
                int  cbStorage = 0;
                
                // collect the entries of the bucket
                while (true)
                    {
                    // The scan of the resource map is repeated until one full pass completes
                    // without a ConcurrentModificationException. Entries and bytes gathered in an
                    // aborted pass are thrown away, so a bucket is never sent with entries
                    // missing.
                    try
                        {
                        for (Iterator iterEntry = map.entrySet().iterator(); iterEntry.hasNext(); )
                            {
                            Map.Entry entry = (Map.Entry) iterEntry.next();
                            
                            Binary binKey = (Binary) entry.getKey();
                            if (getKeyBucket(binKey) == iBucket)
                                {
                                // Only key and value lengths are counted. This is the figure
                                // transferPrimary compares with its 512 KB threshold.
                                cbStorage += binKey.length() + ((Binary) entry.getValue()).length();
                                listEntry.add(entry);
                                }
                            }
                        break;
                        }
                    catch (ConcurrentModificationException e)
                        {
                        // start over
                        listEntry.clear();
                        cbStorage = 0;
                        }
                    }
                
                int cEntries = listEntry.size();
                if (cEntries > 0)
                    {
                    // Each cache's message is held back until the next non-empty cache turns up,
                    // so only the final message carries lastCache=true. Every message sent, the
                    // final one included, adds one to the transfer count, and
                    // onTransferRequestCompleted takes one off per response.
                    if (msgTransfer != null)
                        {
                        // send the previous cache's entries
                        msgTransfer.setLastCache(false);
                        setTransferCount(getTransferCount() + 1);
                        send(msgTransfer);
                        }

                    msgTransfer = (DistributedCache$TransferRequest)
                            instantiateMessage("TransferRequest");

                    if (msgRequest == null)
                        {
                        msgTransfer.addToMember(member);
                        }
                    else
                        {
                        msgTransfer.respondTo(msgRequest);
                        }

                    msgTransfer.setBucket(iBucket);
                    msgTransfer.setLastBucket(fLastBucket);
                    msgTransfer.setStore(iStore);

                    msgTransfer.setCacheId(storage.getCacheId());
                    msgTransfer.setEntries((Map.Entry[])
                        listEntry.toArray(new Map.Entry[cEntries]));

                    cbTransfer += cbStorage;
                    }
                }
            
            if (msgTransfer == null)
                {
                // there is no data for the bucket
                msgTransfer = (DistributedCache$TransferRequest)
                        instantiateMessage("TransferRequest");

                if (msgRequest == null)
                    {
                    msgTransfer.addToMember(member);
                    }
                else
                    {
                    msgTransfer.respondTo(msgRequest);
                    }

                msgTransfer.setBucket(iBucket);
                msgTransfer.setLastBucket(fLastBucket);
                msgTransfer.setStore(iStore);
                // A cache id of -1 with no entries still carries the last-cache flag, so the
                // recipient completes the ownership change even for an empty bucket.
                msgTransfer.setCacheId(-1);
                msgTransfer.setEntries(new Map.Entry[0]);
                }

            msgTransfer.setLastCache(true);
            setTransferCount(getTransferCount() + 1);
            
            send(msgTransfer);
            return cbTransfer;        
            }
        }

    /**
    * Transfer up to the requested number of primary buckets to the
    * requesting member.
    * 
    * @param request  the DistributionRequest
    */
    protected void transferPrimary(DistributedCache$DistributionRequest request)
        {
        int nMemberThis    = getThisMember().getId();
        int nMemberRequest = request.getFromMember().getId();

        int[][] aaiBucketOwner = getStorageAssignments();
        int     cBucketsTotal  = aaiBucketOwner.length;

        int     cRequest       = request.getBucketsCount();
        int[]   aiTransfer     = new int[cRequest];
        int     cTransfer      = 0;
        
        // Pass 1 prefers buckets the requestor does not already back up, so moving the primary
        // does not leave the requestor holding both copies. Pass 2 runs only when pass 1 found
        // nothing, and then takes any bucket this member owns.
        for (int iPass = 1; iPass <= 2; ++iPass)
            {
            for (int iBucket = 0; iBucket < cBucketsTotal && cTransfer < cRequest; iBucket++)
                {
                int[] aiBucketOwner = aaiBucketOwner[iBucket];
                if (aiBucketOwner[0] != nMemberThis)
                    {
                    // can only transfer own buckets
                    continue;
                    }
                
                if (iPass == 1 && isBackupOwner(iBucket, nMemberRequest))
                    {
                    // on the first pass skip the buckets the requestor
                    // already backs up
                    continue;
                    }
                
                aiTransfer[cTransfer++] = iBucket;
                }
            
            if (cTransfer > 0)
                {
                break;
                }
            }
        
        _trace("Transfering "
            + cTransfer + " out of "
            + calculateThisOwnership(true)
            + " primary buckets to "
            + nMemberRequest
            + " requesting "
            + cRequest, 5);
        
        int       cbTransfer = 0;
        // The threshold is checked against the bytes already sent before the current bucket, so
        // the bucket that pushes the total past 512 KB is still followed by one more bucket, which
        // is flagged last. Example: five buckets of 400 KB each see 0, 400 and 800 KB already
        // sent; bucket 2 sees 800 KB > 512 KB and becomes the last, so three buckets (1.2 MB) go
        // out and the other two stay here.
        final int THRESHOLD  = 512 * 1024; // 512 KB limiter
        
        int iTransfer = 0;
        while (true)
            {
            // Ownership is switched one bucket at a time, just before that bucket's data is sent,
            // so buckets left in aiTransfer after the loop stops keep this member as owner. The
            // switch is local only: the requestor publishes the new entry, and a rejected transfer
            // puts this member back in onTransferRequestCompleted.
            int   iBucket       = aiTransfer[iTransfer];
            int[] aiBucketOwner = aaiBucketOwner[iBucket];
            
            // the requestor is the new primary owner
            aiBucketOwner[0] = nMemberRequest;
            
            // stop after the last bucket or once the threshold is exceeded
            boolean fLast = (iTransfer == cTransfer - 1 || cbTransfer > THRESHOLD);
            
            cbTransfer += transferBucket(request, null, iBucket, 0, fLast);
            
            if (fLast)
                {
                if (iTransfer < cTransfer - 1)
                    {
                    _trace("Limiting transfer to " + cbTransfer + " bytes", 5);
                    }
                break;
                }
            
            iTransfer++;
            }
        }

    /**
    * Load the bucket ownership from the service configuration map; once it
    * is valid, start accepting clients and others.
    */
    protected void validateBucketConfig()
        {
        // Reads every published bucket entry into the local table. A missing entry throws. A
        // non-senior member that finds its own id already listed treats the data as obsolete and
        // retries one interval later; the partly loaded table is overwritten on the next attempt.
        boolean  fValid         = true;
        int      nThisMember    = getThisMember().getId();
        boolean  fSenior        = (nThisMember == getServiceOldestMember().getId());
        int[][]  aaiBucketOwner = getStorageAssignments();
        int      cBuckets       = getPartitionCount();
        int      cBackups       = getRedundancyCount();
        String[] asAttrName     = getStorageAttribute();

        for (int iBucket = 0; iBucket < cBuckets && fValid; iBucket++)
            { 
            XmlElement xmlBucket = getBucketConfig(iBucket);
            if (xmlBucket == null)
                {
                throw new IllegalStateException("Missing the ownership data for bucket "
                    + iBucket);
                }
            
            int[] aiBucketOwner = aaiBucketOwner[iBucket];

            for (int iStore = 0; iStore < 1 + cBackups; ++iStore)
                {
                int nOwner = xmlBucket.getAttribute(asAttrName[iStore]).getInt();
                if (nOwner == nThisMember && !fSenior)
                    {
                    // a new member cannot already own a bucket
                    _trace("Obsolete ownership data for bucket "
                        + iBucket + '\n' + xmlBucket, 3);
                    
                    fValid = false;
                    break;
                    }
                
                aiBucketOwner[iStore] = nOwner;
                }
            }
        
        if (fValid)
            {
            // Only now does this member publish its real storage-enabled flag (onNotifyStartup
            // published false), which lets other members count it in getStorageMemberSet. The lock
            // map is created before clients and other members are let in.
            boolean fLocalStorage = isLocalStorageEnabled();

            getThisMemberConfigMap().put("storage-enabled", new Boolean(fLocalStorage));  
            // A storage member runs its first distribution check right away; a storage-disabled
            // member does not schedule one here.
            setDistributionNextMillis(fLocalStorage ? System.currentTimeMillis() : Long.MAX_VALUE);

            ensureLockMap(); 
            setAcceptingOthers(true);
            setAcceptingClients(true);
            }
        else
            {
            setDistributionNextMillis(System.currentTimeMillis() + 
                    getDistributionRepeatMillis());
            }
        }

    /**
    * Clear the local ownership of any member other than "this" that is not
    * in the specified set.
    *
    * @param setOthers  the set of known members
    */
    protected void validateStorageAssignments(MemberSet setOthers)
        {
        // This member's own slots and empty slots are left alone. Only the local table changes;
        // nothing is published.
        int     nMemberThis    = getThisMember().getId();
        int     cBuckets       = getPartitionCount();
        int     cBackups       = getRedundancyCount();
        int[][] aaiBucketOwner = getStorageAssignments();

        for (int iBucket = 0; iBucket < cBuckets; iBucket++)
            {
            int[] aiBucketOwner = aaiBucketOwner[iBucket];

            for (int iStore = 0; iStore < 1 + cBackups; ++iStore)
                {
                int nOwner = aiBucketOwner[iStore];
                if (nOwner > 0 && nOwner != nMemberThis &&
                        !setOthers.contains(nOwner))
                    {
                    aiBucketOwner[iStore] = 0;
                    }
                }
            }
        }

    /**
    * Wait until the service accepts clients.
    */
    public void waitAcceptingClients()
        {
        super.waitAcceptingClients();
        }
    }
