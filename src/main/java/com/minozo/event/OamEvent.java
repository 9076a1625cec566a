package com.minozo.event;

import com.minozo.capsule.Attribute;
import com.minozo.capsule.DataCapsule;

import java.util.Iterator;

/**
 * Wraps an OAM message as a capsule of type "Oam". Each instance holds its own capsule; only the
 * id counter is shared.
 */
class OamEvent {
    static final String CLASS_TAG = "Oam";
    private static long nextId = 0L;
    private static final Object mutex = new Object();
    /**
     * This instance's capsule. Each constructor resets and refills it; the getters and toXML read it.
     */
    private final DataCapsule dataCapsule = new DataCapsule();
    static final String ACTION = "ACTION";
    static final String OAMID = "OAMID";
    static final String MESSAGE = "MSG";
    static final String TOKEN = "TOKEN";
    static final String DESCRIPTION = "DESC";
    static final String TCPADR = "TCPADR";
    static final String TCPPRT = "TCPPRT";
    static final String ENDPOINT = "ENDPT";
    static final String ALERT = "ALERT";
    static final String INSERT = "INSERT";
    static final String WITHDRAW = "WITHDRAW";
    static final String HEARTBEAT = "HEARTBEAT";
    private Event originalEvent = null;

    {
        dataCapsule.setType(CLASS_TAG);
    }

    /***********************************************************************
     * Event module's OAM object constructor.
     *
     * @param xml
     ***********************************************************************/
    OamEvent(String xml) {
        try {
            parse(new DataCapsule(xml));
        } catch (Exception e) {
            // Clears the capsule whether the failure came from building the capsule or from
            // parse. Only the message is rethrown; the original exception is not attached as the
            // cause.
            dataCapsule.reset();
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /***********************************************************************
     * Event module's OAM object constructor.
     *
     * @param event
     ***********************************************************************/
    OamEvent(Event event) {
        // Only this constructor keeps the source event; the others leave getOriginalEvent
        // returning null.
        originalEvent = event;
        parse(event);
    }

    /***********************************************************************
     * Event module's OAM object constructor.
     *
     * @param capsule
     ***********************************************************************/
    OamEvent(DataCapsule capsule) {
        parse(capsule);
    }

    /***********************************************************************
     * Copies the attributes and children of an OAM capsule into this
     * instance's data capsule.
     *
     * @param capsule
     ***********************************************************************/
    private void parse(DataCapsule capsule) {
        // The reset comes first, so a null capsule or one of another type leaves the capsule
        // empty.
        dataCapsule.reset();
        if (capsule != null) {
            // Capsules of any other type are ignored without error.
            if (capsule.getType().equals(CLASS_TAG)) {
                // Copy all the attributes from the oam event to this data capsule.
                for(Iterator it = capsule.getAttributeIterator();it.hasNext();){
                    // Each attribute is copied on its own, so one failing attribute is printed and
                    // skipped while the rest are still copied.
                    try{
                        Attribute attr = (Attribute)it.next();
                        dataCapsule.putAttribute(attr.getName(),attr.getValue(),attr.isWritable(),attr.getUnit());
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                // Copy all the children from the oam event to this new one.
                for(Iterator it = capsule.getChildIterator();it.hasNext();){
                    try{
                        dataCapsule.add((DataCapsule)it.next());
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        }
    }

    /***********************************************************************
     * Converts the event into a capsule and parses that.
     *
     * @param event
     ***********************************************************************/
    private void parse(Event event) {
        parse(eventToCapsule(event));
    }

    /**
     * Converts recursively and returns null for a null event. Fields whose value is null are
     * dropped. A field that throws is printed and skipped, so the result may be partial.
     */
    private static DataCapsule eventToCapsule(Event event) {
        DataCapsule retval = null;
        if (event != null) {
            retval = new DataCapsule();
            retval.setType(CLASS_TAG);
            for (int i = 0; i < event.getFieldCount(); i++) {
                EventField field = event.getField(i);
                if (field != null) {
                    try {
                        // Type 1 fields hold a nested event, which becomes a child capsule.
                        if (field.getType() == EventField.EVENT) {
                            retval.add(eventToCapsule((Event) field.getObjectValue()));
                        } else if (field.getObjectValue() != null) {
                            retval.putAttribute(field.getName(), field.getObjectValue());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return retval;
    }

    /***********************************************************************
     * Returns the OAM data as XML.
     ***********************************************************************/
    String toXML() {
        return dataCapsule.toXML();
    }

    /***********************************************************************
     * @param action
     ***********************************************************************/
    void setAction(String action) {
        dataCapsule.set(ACTION, action);
    }

    String getAction() {
        return dataCapsule.get(ACTION);
    }

    /**
     * Reads OAMID from the event itself rather than an instance's capsule, so it needs no OamEvent
     * instance. Returns null for a null event.
     */
    static String getCorrelationId(Event event) {
        if(event != null){
            return event.getField(OAMID).getStringValue();
        }
        return null;
    }

    String getCorrelationId() {
        return dataCapsule.get(OAMID);
    }


    String getTcpAddress() {
        return dataCapsule.get(TCPADR);
    }


    String getTcpPort() {
        return dataCapsule.get(TCPPRT);
    }


    String getEndPoint() {
        return dataCapsule.get(ENDPOINT);
    }


    String getToken() {
        return dataCapsule.get(TOKEN);
    }


    String get(String name) {
        return dataCapsule.get(name);
    }

    /**
     * A null name is ignored; a null value is passed through to the capsule.
     */
    void set(String name, String value) {
        if (name != null) {
            dataCapsule.set(name, value);
        }
    }

    Event getOriginalEvent() {
        return originalEvent;
    }


    /**
     * Comparing from the constant side gives false, not an exception, when no action is set.
     */
    boolean isAlert() {
        return ALERT.equals(dataCapsule.get(ACTION));
    }

    /***********************************************************************
     * Returns the next sequential id.
     *
     * @return the next id.
     ***********************************************************************/
    private static long getNextId() {
        // The mutex makes the read-and-increment atomic across threads. Ids start at 0 and rise by
        // one per call.
        long id = 0;
        synchronized (mutex) {
            id = nextId++;
        }
        return id;
    }

    boolean isHeartbeat() {
        return HEARTBEAT.equals(dataCapsule.get(ACTION));
    }

    /***********************************************************************
     * Creates an alert event carrying the token and an optional message.
     *
     * @return the alert event.
     ***********************************************************************/
    static Event createAlertEvent(String message, long token) {
        Event event = new Event();
        event.add(ACTION, ALERT);
        // The token is stored as its decimal string, e.g. 42 becomes "42".
        event.add(TOKEN, Long.toString(token));
        // MSG is added only when a message is given.
        if (message != null) {
            event.add(MESSAGE, message);
        }
        return event;
    }

    /***********************************************************************
     * Creates a heartbeat event carrying the TCP address and port.
     *
     * @return the heartbeat event.
     ***********************************************************************/
    static Event createHeartbeatEvent(String addr, int port) {
        Event event = new Event();
        event.add(ACTION, HEARTBEAT);
        event.add(TCPADR, addr);
        // RemoteNode reads this value back with Integer.parseInt on the TCPPRT string.
        event.add(TCPPRT, port);
        return event;
    }


    /***********************************************************************
     * Creates an insertion event for the endpoint.
     *
     * @return the insertion event.
     ***********************************************************************/
    static Event createInsertionEvent(String endpoint, String token) {
        Event event = new Event();
        event.add(ACTION, INSERT);
        event.add(ENDPOINT, endpoint);
        event.add(TOKEN, token);
        return event;
    }

    /***********************************************************************
     * Creates a withdrawal event for the endpoint.
     *
     * @return the withdrawal event.
     ***********************************************************************/
    static Event createWithdrawalEvent(String endpoint) {
        Event event = new Event();
        event.add(ACTION, WITHDRAW);
        event.add(ENDPOINT, endpoint);
        return event;
    }

}
