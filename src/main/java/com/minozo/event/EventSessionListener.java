package com.minozo.event;

/**
 *
 * Simple interface that you can draft into receiving information
 * regarding the EventSession instances in any network-side
 * server daemon.
 */

public interface EventSessionListener
{
   /**
    * Callback for blossoming session
    */
   public void sessionConnected(IEventSession session);

   /**
    * Callback for terminating session
    */
   public void sessionDisconnected(IEventSession session);

   /**
    * Callback for a session leaving a group
    */
   public void sessionLeft(IEventSession client, String group);

   /**
    * Callback for a session joining a group
    */
   public void sessionJoined(IEventSession client, String group);
}
// EOF
