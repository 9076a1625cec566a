package com.minozo.network;

/**
 * <code>CachedChannel</code> is a holder for an IChannel and it's
 * cached time.
 */
final class CachedChannel {
    ///////////////////////////////////////////////////////////////////////////
    //VARIABLES/
    ///////////////////////////////////////////////////////////////////////////
    IChannel channel;

    /**
     * Milliseconds from System.currentTimeMillis at insertion; ChannelPool evicts the entry with
     * the smallest value first, keeping the first one found on a tie.
     */
    long cachedTime;

    ///////////////////////////////////////////////////////////////////////////
    //CONSTRUCTORS/
    ///////////////////////////////////////////////////////////////////////////
    /**
     * <code>CachedChannel</code> creates a CachedChannel object from
     * the given channel and cached time.
     *
     * @param channel an <code>IChannel</code>
     * @param ctime a <code>long</code> - the cached time
     */
    public CachedChannel(IChannel channel, long ctime) {
        super();
        // The channel is stored as given; this holder never closes it.
        this.channel    = channel;
        this.cachedTime = ctime;
    }

    ///////////////////////////////////////////////////////////////////////////
    //PUBLIC METHODS/
    ///////////////////////////////////////////////////////////////////////////
    public String toString() {
        return (String.valueOf(new StringBuffer("CachedChannel( ").append(this.channel).
                                               append(", ").append(this.cachedTime).
                                               append(" )")));
    }
} // CachedChannel
