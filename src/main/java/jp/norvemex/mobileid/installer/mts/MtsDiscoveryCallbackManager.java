/*
 * Fans discovery results out to listeners through one shared instance. A discovery client is given
 * this object as its callbacks, and each callback walks the listener map and forwards the result.
 * Category, bundle, pack search and terms results go to every listener. Pack-by-id and payload
 * results go only to listeners whose getPackID equals the carrier id. Listeners are added with
 * registerListener and removed on a separate thread by removeListerner, so a listener can still
 * get a callback until that thread takes the map's lock.
 */
package jp.norvemex.mobileid.installer.mts;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.jv.au.lib.internal.discovery.DiscoveryClient;

/**
 * Listeners in hashMap are keyed by their hashCode, so a second listener with an equal hash code
 * replaces the first, and removal drops whichever listener is stored under that hash.
 */
public class MtsDiscoveryCallbackManager implements DiscoveryClient.DiscoveryCallbacks {
    private static Logger log = Logger.forClass(MtsDiscoveryCallbackManager.class);
    /**
     * singleton instance
     */
    private static MtsDiscoveryCallbackManager mtsPackContentCallbackManager;
    /**
     * registered listeners, keyed by hash code
     */
    final ConcurrentHashMap<Integer,MtsDiscoveryCallbackManager.MtsDiscoveryCallbacks> hashMap = new ConcurrentHashMap<Integer,MtsDiscoveryCallbackManager.MtsDiscoveryCallbacks>();
    /**
     * default constructor
     */
    private MtsDiscoveryCallbackManager() {
        super();
    }
    /**
     * get Singleton instance
     */
    public static MtsDiscoveryCallbackManager getInstance() {
        // The instance is created on the first call, and every later caller shares it and its
        // listener map.
        if(mtsPackContentCallbackManager==null) {
            mtsPackContentCallbackManager = new MtsDiscoveryCallbackManager();
        }
        return mtsPackContentCallbackManager;
    }
    /**
     * How many Listener is registered
     * @return size
     */
    public int getCallbackSize() {
        return null != hashMap ? hashMap.size() : 0;
    }
    @Override
    public void onBundlesForCategory(String bundleIdListJson, long categoryId, int errorCode,
            ErrorDetail info) {
        // Holding the map's monitor makes this walk and RemoveListenerTask's removal take turns,
        // so a listener removed during dispatch leaves only after the walk ends.
        synchronized(hashMap) {
            Iterator<Integer> iter = hashMap.keySet().iterator();
            while(iter.hasNext()) {
                int key = iter.next();
                MtsDiscoveryCallbackManager.MtsDiscoveryCallbacks temp = hashMap.get(key);
                // A null from get means the key no longer maps to a listener, so the stale key is
                // dropped and the walk goes on; a ConcurrentHashMap iterator does not throw when
                // the map changes while it runs.
                if(temp==null) {

                    hashMap.remove(key);
                }else {
                    temp.onBundlesForCategory(bundleIdListJson, categoryId, errorCode, info);
                }
            }
        }
    }
    @Override
    public void onCategories(String cursorJson, ErrorDetail info) {
        synchronized(hashMap) {
            Iterator<Integer> iter = hashMap.keySet().iterator();
            while(iter.hasNext()) {
                int key = iter.next();
                MtsDiscoveryCallbackManager.MtsDiscoveryCallbacks temp = hashMap.get(key);
                if(temp==null) {

                    hashMap.remove(key);
                }else {
                    temp.onCategories(cursorJson, info);
                }
            }
        }
    }
    @Override
    public void onMtsPackSearch(String cursorJson, ErrorDetail info) {
        Iterator<Integer> iter = hashMap.keySet().iterator();
        while(iter.hasNext()) {
            int key = iter.next();
            MtsDiscoveryCallbackManager.MtsDiscoveryCallbacks temp = hashMap.get(key);
            if(temp==null) {

                hashMap.remove(key);
            }else {
                temp.onMtsPackSearch(cursorJson, info);
            }
        }
    }
    @Override
    public void onPackByID(String cursorJson, long carrierId, ErrorDetail info) {
        synchronized(hashMap) {
            Iterator<Integer> iter = hashMap.keySet().iterator();
            while(iter.hasNext()) {
                int key = iter.next();
                MtsDiscoveryCallbackManager.MtsDiscoveryCallbacks temp = hashMap.get(key);
                if(temp==null) {

                    hashMap.remove(key);
                }else if(temp.getPackID()==carrierId) {
                    // Only listeners tied to this pack get the result: a listener whose getPackID
                    // returns 5 receives it for carrierId 5 and is skipped for carrierId 6.
                    temp.onPackByID(cursorJson, carrierId, info);
                }
            }
        }
    }
    @Override
    public void onPayload(String jsonPackContent, long carrierId, ErrorDetail info) {
        // The size is read before the lock is taken, so the logged count can differ from the
        // number of listeners the loop then visits.
        if(log.isDebugEnabled()) {
            log.debug("onPayload packId:"+carrierId+" size:"+hashMap.size());
        }
        synchronized(hashMap) {
            Iterator<Integer> iter = hashMap.keySet().iterator();
            while(iter.hasNext()) {
                int key = iter.next();
                MtsDiscoveryCallbackManager.MtsDiscoveryCallbacks temp = hashMap.get(key);
                if(temp==null) {

                    hashMap.remove(key);
                }else if(temp.getPackID()==carrierId) {
                    temp.onPayload(jsonPackContent, carrierId, info);
                }
            }
        }
    }
    @Override
    public void onTandCs(String cursorJson, long carrierId, ErrorDetail info) {
        Iterator<Integer> iter = hashMap.keySet().iterator();
        while(iter.hasNext()) {
            int key = iter.next();
            MtsDiscoveryCallbackManager.MtsDiscoveryCallbacks temp = hashMap.get(key);
            if(temp==null) {

                hashMap.remove(key);
            }else {
                temp.onTandCs(cursorJson, carrierId, info);
            }
        }
    }
    /**
     * Listenerのセット
     */
    public void registerListener(MtsDiscoveryCallbackManager.MtsDiscoveryCallbacks listener) {
        // Registering the same object twice leaves one entry, because both puts use the same key.
        hashMap.put(listener.hashCode(), listener);
    }
    //--------------------------------------------------------------------------------------------
    //	register listener methods
    //--------------------------------------------------------------------------------------------
    /**
     * Listenerの除去
     */
    public void removeListerner(MtsDiscoveryCallbackManager.MtsDiscoveryCallbacks listener) {
        // Removal runs on a new thread that waits for the map's lock, so this returns at once, and
        // a listener can unregister itself from inside its own callback while the dispatch loop
        // still holds the lock.
        new Thread(new MtsDiscoveryCallbackManager.RemoveListenerTask(this, listener)).start();
    }

    /**
     * Removes one listener by hash code while holding the map's monitor, so it takes effect only
     * between dispatch walks.
     */
    static class RemoveListenerTask implements Runnable {
        final MtsDiscoveryCallbackManager manager;
        final MtsDiscoveryCallbackManager.MtsDiscoveryCallbacks listener;

        RemoveListenerTask(MtsDiscoveryCallbackManager manager, MtsDiscoveryCallbackManager.MtsDiscoveryCallbacks listener) {
            this.manager = manager;
            this.listener = listener;
        }

        public void run() {
            synchronized (manager.hashMap) {
                MtsDiscoveryCallbackManager.MtsDiscoveryCallbacks tmpLis = manager.hashMap.remove(Integer.valueOf(listener.hashCode()));
                if (null != tmpLis);
            }
        }
    }

    /**
     * Adds the pack id that onPackByID and onPayload compare with the carrier id to choose
     * recipients.
     */
    public interface MtsDiscoveryCallbacks extends DiscoveryClient.DiscoveryCallbacks {

        public abstract long getPackID();
    }
}
