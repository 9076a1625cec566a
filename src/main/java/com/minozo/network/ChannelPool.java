package com.minozo.network;

import com.minozo.util.ArrayUtil;

import java.io.IOException;
import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <code>ChannelPool</code> is a <code>Hashtable</code> based implementation of
 * a channel cache.
 */
public final class ChannelPool {
    ///////////////////////////////////////////////////////////////////////////
    //VARIABLES/
    ///////////////////////////////////////////////////////////////////////////
    int size = 0;

    /**
     * Maps each URI to an array of cached channels. No array is ever stored empty, because the key
     * is dropped instead, so get and peek read index 0 without a length check. size counts
     * channels across all URIs, not keys.
     */
    Hashtable cache = new Hashtable();

    /**
     * Cap on the total number of channels across all URIs.
     */
    int maxCacheSize;

    ///////////////////////////////////////////////////////////////////////////
    //CONSTRUCTORS/
    ///////////////////////////////////////////////////////////////////////////
    /**
     * <code>ChannelPool</code> constructor.
     *
     * @param maxSize an <code>int</code> - the maximum number of
     * IChannels that can be cached.
     */
    public ChannelPool(int maxSize) {
        maxCacheSize = maxSize;
    }

    ///////////////////////////////////////////////////////////////////////////
    //PUBLIC METHODS/
    ///////////////////////////////////////////////////////////////////////////
    /**
     * <code>getMaxCacheSize</code> returns the max number of IChannels
     * that will be cached.
     *
     * @return an <code>int</code> value
     */
    public int getMaxCacheSize() {
        return (maxCacheSize);
    }

    /**
     * <code>setMaxCacheSize</code> updates the maximum number of
     * IChannels the cache will hold and if needed removes older
     * elements.
     *
     * @param maxSize an <code>int</code> value
     */
    public synchronized void setMaxCacheSize(int maxSize)  {
        maxCacheSize = maxSize;

        // Shrinking evicts oldest first: lowering the cap from 5 to 2 with 5 cached closes the 3
        // oldest channels.
        while (size > maxCacheSize) {
            flushOldest();
        }
    }

    /**
     * <code>get</code> returns a cached channel connected to the given URI,
     * the cached channel is then removed from the cache.
     *
     * @param uri an <code>URI</code>
     * @return an <code>IChannel</code>, or null if there wasn't one
     * @exception IOException if an error occurs
     */
    public synchronized IChannel get(URI uri)
        throws IOException {
        CachedChannel[] cva = (CachedChannel[])cache.get(uri);

        if (cva == null) {
            return (null);
        }

        // Element 0 is taken and the entry is removed without closing the channel, so the caller
        // now owns it.
        CachedChannel current = cva[0];

        // We pop a channel
        remove(uri, cva, 0);
        return (current.channel);
    }

    /**
     * <code>peek</code> returns a cached channel connected to the
     * given URI without removing it.
     *
     * @param uri an <code>URI</code>
     * @return an <code>IChannel</code> or <code>null</code> if nothing found
     */
    public synchronized IChannel peek(URI uri) {
        CachedChannel[] cva = (CachedChannel[])cache.get(uri);

        return ((cva != null) ? cva[0].channel : null);
    }

    /**
     * <code>put</code> puts the given IChannel into the channel pool.
     *
     * @param uri an <code>URI</code>
     * @param channel an <code>IChannel</code>
     */
    public synchronized void put(URI uri, IChannel channel) {
        // We clean up if necessary
        while (size >= maxCacheSize) {
            // Evicting before inserting keeps size at the cap after the put: at cap 3 with 3
            // cached, one eviction leaves 2 and the put brings it back to 3.
            flushOldest();
        }

        // We find our array of channels in the cache Hashtable
        CachedChannel[] cva = (CachedChannel[])cache.get(uri);

        // We add our current time and given channel
        CachedChannel cm = new CachedChannel(channel, System.currentTimeMillis());

        if (cva == null) {
            cache.put(uri, new CachedChannel[] {cm});
        }
        else {
            // We add the given channel to the cached array
            cache.put(uri, ArrayUtil.addElement(cva, cm));
        }
        // Counts every put, including a channel already cached under this URI, which is then
        // stored and counted twice.
        size++;
    }

    /**
     * <code>remove</code> removes the given channel.
     *
     * @param uri an <code>URI</code>
     * @param cva a <code>CachedChannel[]</code>
     * @param idx an <code>int</code>
     */
    void remove(URI uri, CachedChannel[] cva, int idx) {
        // We remove that Hashtable entry
        if (cva.length == 1) {
            // Callers hold the pool lock; this method does not synchronize and does not close the
            // channel.
            cache.remove(uri);
        }
        else {
            // Resize our array
            cache.put(uri, ArrayUtil.removeElementAt(cva, idx));
        }
        size--;
    }

    /**
     * <code>flush</code> clears the cache for the given URI.
     *
     * @param uri an <code>URI</code>
     */
    public synchronized void flush(URI uri) {
        // The key is dropped first; close then closes each channel and lowers size once per
        // channel.
        CachedChannel[] cva = (CachedChannel[])cache.remove(uri);
        
        if (cva != null) {
            close(cva);
        }
    }

    /**
     * <code>flushOldest</code> finds and removes the IChannel that sat
     * in the cache the longest.
     */
    void flushOldest() {
        // We find the CachedChannel with the oldest timestamp
        URI uri = null;
        CachedChannel oldest = null;
        CachedChannel[] cva = null;
        int idx = 0;
        
        // Linear scan over every cached channel; the strict comparison keeps the first one met
        // when timestamps tie. Callers hold the pool lock.
        for (Enumeration uris = cache.keys(); uris.hasMoreElements(); ) {
            URI key = (URI)uris.nextElement();
            CachedChannel[] value = (CachedChannel[])cache.get(key);
            for (int i = 0; i < value.length; i++) {
                CachedChannel current = value[i];
                if ((oldest == null)
                    ||
                    (current.cachedTime < oldest.cachedTime)) {
                    oldest = current;
                    uri    = key;
                    cva    = value;
                    idx    = i;
                }
            }
        }
        // A close failure still removes the entry, so the eviction loops in put and
        // setMaxCacheSize make progress.
        try {
            // We close the oldest
            oldest.channel.close();
        }
        catch (IOException ioe) {
        } // Do nothing, we are flushing the Channel anyway

        // Now we remove the Channel from our cache
        remove(uri, cva, idx);
    }

    /**
     * <code>shutdown</code> clears the entire channel cache and
     * terminates all connections.
     */
    public synchronized void shutdown() {
        for (Enumeration cvas = cache.elements(); cvas.hasMoreElements(); ) {
            close((CachedChannel[])cvas.nextElement());
        }
        // close has already lowered size by each array's length, so the counter ends at zero along
        // with the fresh table.
        cache = new Hashtable();
    }

    /**
     * <code>close</code> closes all the given channels.
     *
     * @param cva a <code>CachedChannel[]</code>
     */
    void close(CachedChannel[] cva) {
        for (int i = 0; i < cva.length; i++) {
            try {
                cva[i].channel.close();
            }
            catch (IOException ioe) {
            } // Ignore

            // The caller must already have taken this array out of the cache, so the counter and
            // the table stay in step.
            size--;
        }
    }
} // ChannelPool
