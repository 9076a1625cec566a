package com.minozo.event;

import com.minozo.crypto.SHA1;
import com.minozo.util.ByteUtil;
import com.minozo.util.GUID;
import com.minozo.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A class used to encapsulate any ordered set of data.
 */
public class Event implements Cloneable {
    /**
     * Constant for logging
     */
    public static final String LOG_CATEGORY = "ESP";

    /**
     * Constant for identifier
     */
    public static final String IDENTIFIER = "EID";
    /**
     * Constant for request id
     */
    public static final String REQUEST_ID = "RID";

    /**
     * Constant for source
     */
    public static final String SOURCE = "SRC";

    /**
     * Constant for target
     */
    public static final String TARGET = "TGT";

    /**
     * Constant for group
     */
    public static final String GROUP = "GRP";

    /**
     * Constant for reply group
     */
    public static final String REPLY = "RPY";

    /**
     * Constant for event flags
     */
    public static final String FLAGS = "FLG";

    /**
     * Constant for priority
     */
    public static final String PRIORITY = "PRI";

    /**
     * Constant for type
     */
    public static final String TYPE = "TYP";

    /**
     * Reference to event channel that owns this Event.
     */
    public EventChannel eventChannel = null;

    /**
     * The contents of the event
     */
    ArrayList fields = new ArrayList();

    /**
     * Event timestamp
     */
    long timestamp = 0;

    /**
     * Cached group (if any)
     */
    private String cachedGroup = null;

    /**
     * Cached type (if any)
     */
    private String cachedType = null;

    /**
     * Was this object modified since instantiation or clear?
     */
    private volatile boolean modified = false;

    /**
     * Constant for representing an priority of lowest
     */
    public static final short LOWEST = 0;

    /**
     * Constant for representing an priority of very low
     */
    public static final short VERY_LOW = 1;

    /**
     * Constant for representing an priority of low
     */
    public static final short LOW = 2;

    /**
     * Constant for representing an priority of below normal
     */
    public static final short BELOW_NORMAL = 3;

    /**
     * Constant for representing an priority of normal
     */
    public static final short NORMAL = 4;

    /**
     * Constant for representing an priority of above normal
     */
    public static final short ABOVE_NORMAL = 5;

    /**
     * Constant for representing an priority of high
     */
    public static final short HIGH = 6;

    /**
     * Constant for representing an priority of very high
     */
    public static final short VERY_HIGH = 7;

    /**
     * Constant for representing an priority of highest
     */
    public static final short HIGHEST = 8;

    /**
     * Current setting for priority
     */
    private byte priority = NORMAL;

    /**
     * Creates a new event with no initial fields
     */
    public Event() {    }

    /**
     * Creates a new event with binary data
     *
     * @param data binary data
     */
    public Event(byte[] data) {
        // A null array yields an event with no fields.
        if (data != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bais);

                // Fields are read back to back until the input is used up. There is no count or
                // header, which matches what getBytes writes.
                while (in.available() > 0) {
                    add(new EventField(in));
                }
            } catch (EOFException eof) {
                // The number is one-based: with two fields parsed and the third cut short, the
                // message names field #3.
                throw new IllegalArgumentException("Data underflow adding field #" + (fields.size() + 1));
            } catch (IOException ioe) {
                throw new IllegalArgumentException(ioe.getMessage());
            }
        }
    }

    /**
     * Set event type
     *
     * @param name event type name
     */
    public void setType(String name) {
        put(TYPE, name);
        // Caching here keeps getType from scanning the field list on every call.
        cachedType = name;
    }

    /**
     * Get event type
     *
     * @return event type (if any)
     */
    public String getType() {
        // The cache is filled from the TYP field only while it is empty. A later put or remove of
        // TYP by name is not seen until setType is called. A clone starts with an empty cache and
        // rebuilds it from its own fields.
        if (cachedType == null && getObject(TYPE) != null) cachedType = getObject(TYPE).toString();
        return cachedType;
    }

    /**
     * Set event group for routing
     *
     * @param name event group name
     */
    public void setGroup(String name) {
        put(GROUP, name);
        cachedGroup = name;
    }

    /**
     * Get event group (if any)
     *
     * @return group
     */
    public String getGroup() {
        // Same caching rule as getType. Route relies on this value to choose group routing.
        if (cachedGroup == null && getObject(GROUP) != null) cachedGroup = getObject(GROUP).toString();
        return cachedGroup;
    }

    /**
     * Set reply group
     *
     * @param name group name
     */
    public void setReplyGroup(String name) {
        put(REPLY, name);
    }

    /**
     * Return reply group (if any)
     *
     * @return reply group
     */
    public String getReplyGroup() {
        // Not cached, so each call scans the fields twice.
        if (getObject(REPLY) != null) return getObject(REPLY).toString();
        return null;
    }

    /**
     * Search and return a field with the exact name
     *
     * @param name field name
     * @return field value
     */
    public EventField getField(String name) {
        // The first field with that name wins. Unnamed fields are skipped, and a null name matches
        // nothing.
        for (int i = 0; i < fields.size(); i++) {
            EventField field = (EventField) fields.get(i);
            if (field.getName() != null) {
                if (field.getName().equals(name)) return field;
            }
        }
        return null;
    }

    /**
     * Get a field by index
     *
     * @param indx field index to get
     * @return field value
     */
    public EventField getField(int indx) {
        EventField retval = null;
        // Indexes outside 0..size-1 give null rather than throwing.
        if (!(indx >= fields.size() || indx < 0)) {
            retval = (EventField) fields.get(indx);
        }
        return retval;
    }

    /**
     * Return the number of fields in this event
     *
     * @return number of fields
     */
    public int getFieldCount() {
        return fields.size();
    }

    /**
     * Search and return a field with the exact name and return associated object
     *
     * @param name field name
     * @return associated value
     */
    public Object getObject(String name) {
        for (int i = 0; i < fields.size(); i++) {
            EventField field = (EventField) fields.get(i);
            if (field.getName() != null) {
                if (field.getName().equals(name)) return field.getObjectValue();
            }
        }
        return null;
    }

    /**
     * Return an object at the specified indexes associated value
     *
     * @param i index
     * @return associated value
     */
    public Object getObject(int i) {
        // Only the upper bound is checked, so a negative index throws IndexOutOfBoundsException
        // from the list.
        if (i < fields.size()) {
            return ((EventField) fields.get(i)).getObjectValue();
        }
        return null;
    }

    /**
     * Create a field safe clone of this object
     *
     * @return clone
     */
    public Object clone() {
        // Fields are copied one by one through EventField.clone. The owning channel, timestamp,
        // priority and cached group and type are not carried over, and the copy starts unmodified.
        Event retval = new Event();
        for (int i = 0; i < fields.size(); i++) {
            retval.fields.add(i, ((EventField) fields.get(i)).clone());
        }
        retval.modified = false;
        return retval;
    }

    /**
     * Constructor with initial value
     *
     * @param name  name of field
     * @param value value of field
     */
    public Event(String name, Object value) {
        add(name, value);
        // Resetting the flag lets a freshly built event count as unmodified even though add set
        // it.
        modified = false;
    }

    /**
     * Constructor with initial value
     *
     * @param name  name of field
     * @param value value of field
     */
    public Event(String name, short value) {
        add(name, new Short(value));
        modified = false;
    }

    /**
     * Constructor with initial value
     *
     * @param name  name of field
     * @param value value of field
     */
    public Event(String name, boolean value) {
        add(name, new Boolean(value));
        modified = false;
    }

    /**
     * Constructor with initial value
     *
     * @param name  name of field
     * @param value value of field
     */
    public Event(String name, byte value) {
        // add(String, byte) stores the value as a short.
        add(name, value);
        modified = false;
    }

    /**
     * Constructor with initial value
     *
     * @param name  name of field
     * @param value value of field
     */
    public Event(String name, int value) {
        add(name, new Integer(value));
        modified = false;
    }

    /**
     * Constructor with initial value
     *
     * @param name  name of field
     * @param value value of field
     */
    public Event(String name, long value) {
        add(name, new Long(value));
        modified = false;
    }

    /**
     * Constructor with initial value
     *
     * @param name  name of field
     * @param value value of field
     */
    public Event(String name, float value) {
        add(name, new Float(value));
        modified = false;
    }

    /**
     * Constructor with initial value
     *
     * @param name  name of field
     * @param value value of field
     */
    public Event(String name, double value) {
        add(name, new Double(value));
        modified = false;
    }

    /**
     * Add a field to the event
     *
     * @param name  name of field
     * @param value value of field
     * @return index of field in event
     */
    public int add(String name, Object value) {
        // Appends even if the name already exists. Lookups by name then return the first of the
        // duplicates.
        modified = true;
        fields.add(new EventField(name, value));
        return fields.size() - 1;
    }

    /**
     * Add a field to the event
     *
     * @param name  name of field
     * @param value value of field
     * @return index of field in event
     */
    public int add(String name, long value) {
        modified = true;
        fields.add(new EventField(name, value));
        return fields.size() - 1;
    }

    /**
     * Add a field to the event
     *
     * @param name  name of field
     * @param value value of field
     * @return index of field in event
     */
    public int add(String name, int value) {
        modified = true;
        fields.add(new EventField(name, value));
        return fields.size() - 1;
    }

    /**
     * Add a field to the event
     *
     * @param name  name of field
     * @param value value of field
     * @return index of field in event
     */
    public int add(String name, short value) {
        modified = true;
        fields.add(new EventField(name, value));
        return fields.size() - 1;
    }

    /**
     * Add a field to the event
     *
     * @param name  name of field
     * @param value value of field
     * @return index of field in event
     */
    public int add(String name, boolean value) {
        modified = true;
        fields.add(new EventField(name, value));
        return fields.size() - 1;
    }

    /**
     * Add a field to the event
     *
     * @param name  name of field
     * @param value value of field
     * @return index of field in event
     */
    public int add(String name, float value) {
        modified = true;
        fields.add(new EventField(name, value));
        return fields.size() - 1;
    }

    /**
     * Add a field to the event
     *
     * @param name  name of field
     * @param value value of field
     * @return index of field in event
     */
    public int add(String name, double value) {
        modified = true;
        fields.add(new EventField(name, value));
        return fields.size() - 1;
    }

    /**
     * Add a field to the event
     *
     * @param name  name of field
     * @param value value of field
     * @return index of field in event
     */
    public int add(String name, byte value) {
        modified = true;
        // Stored as a short, not a byte.
        fields.add(new EventField(name, (short) value));
        return fields.size() - 1;
    }

    /**
     * Add a field to the event
     *
     * @param name  name of field
     * @param value value of field
     * @return index of field in event
     */
    public int add(String name, char value) {
        modified = true;
        fields.add(new EventField(name, value));
        return fields.size() - 1;
    }

    /**
     * Add a value to the event without a name
     *
     * @param obj initial value
     * @return index of field in event
     */
    public int add(Object obj) {
        modified = true;
        // An EventField is stored as the same instance, name included. Anything else is wrapped as
        // an unnamed field.
        if (obj instanceof EventField) {
            fields.add(obj);
        } else {
            fields.add(new EventField(obj));
        }
        return fields.size() - 1;
    }

    /**
     * Put a value to the event, it will be inserted if the named value
     * is not already present in the event and it will replace the existing
     * field with a field of the same name.
     *
     * @param name name of field
     * @param obj  initial value
     * @return index of field in event
     */
    public int put(String name, Object obj) {
        // Only the first field with the name is replaced, in place, so its position is kept and
        // later duplicates stay. A null name appends an unnamed field.
        if (name != null) {
            // Check for duplicates
            for (int i = 0; i < fields.size(); i++) {
                EventField field = (EventField) fields.get(i);
                if (field.name != null && field.name.equals(name)) {
                    // we found a field, replace it
                    // and return the current index.
                    fields.set(i, new EventField(name, obj));
                    // The replacement is built with the Object constructor regardless of how the
                    // original field was added.
                    modified = true;
                    return i;
                }
            }
            return add(name, obj);
        } else {
            return add(obj);
        }
    }

    /**
     * Remove a field by name from this event
     *
     * @param name field name to remove
     * @return removed field or NULL if not found
     */
    public EventField remove(String name) {
        EventField retval = null;

        // A null name removes nothing and returns null.
        if (name != null) {
            // Check for fields and remove
            for (int i = 0; i < fields.size(); i++) {
                EventField field = (EventField) fields.get(i);
                if (field.name != null && field.name.equals(name)) {
                    retval = (EventField) fields.remove(i);
                    modified = true;
                    break;
                }
            }
        }
        return retval;
    }

    /**
     * Remove ALL fields by name from this event
     *
     * @param name field name to remove
     */
    public void removeAll(String name) {
        // The event is marked modified even when nothing matches or the name is null.
        modified = true;

        if (name != null) {
            // Check for fields and remove
            for (int i = 0; i < fields.size(); i++) {
                EventField field = (EventField) fields.get(i);
                if (field.name != null && field.name.equals(name)) {
                    fields.remove(i);
                    // stay on this index, the next field has moved into it
                    i--;
                }
            }
        }
    }

    /**
     * Get a SHA-1 MD of the contents (quickly)
     *
     * @return SHA-1 message digest of event
     */
    public byte[] getDigest() {
        // The digest covers the serialized fields in order, including EID. Reordering fields or
        // routing the event, which regenerates EID, changes it. SHA-1 output is 20 bytes.
        SHA1 s = new SHA1(true);
        s.update(getBytes());
        return s.digest();
    }

    /**
     * Get a string version of the MD of the contents (quickly)
     *
     * @return SHA-1 message digest of event in string form
     */
    public String getDigestString() {
        return ByteUtil.bytesToHex(getDigest());
    }

    /**
     * Get source
     *
     * @return source
     */
    public EventAddress getSource() {
        // A SRC field whose value is not a byte array reads as no source.
        byte[] addr = getBytes(SOURCE);
        if (addr != null) {
            return new EventAddress(addr);
        } else {
            return null;
        }
    }

    /**
     * Set source
     *
     * @param addr source
     */
    void setSource(EventAddress addr) {
        // allow 'null' address
        if (addr != null) {
            // Package-private. Passing null removes the field instead of storing null.
            put(SOURCE, addr.getBytes());
        } else {
            remove(SOURCE);
        }
    }

    /**
     * Get target
     *
     * @return target event address
     */
    public EventAddress getTarget() {
        byte[] addr = getBytes(TARGET);
        if (addr != null) {
            return new EventAddress(addr);
        } else {
            return null;
        }
    }

    /**
     * Set target
     *
     * @param addr target to set
     */
    public void setTarget(EventAddress addr) {
        // allow 'null' address
        if (addr != null) {
            // Removing TGT on null lets route fall back to the group or to delivery to every
            // channel.
            put(TARGET, addr.getBytes());
        } else {
            remove(TARGET);
        }
    }

    /**
     * Return the binary data for this event
     *
     * @return binary data
     */
    public byte[] getBytes() {
        // Only the fields are written. Timestamp, priority and the owning channel are not part of
        // the bytes, the digest or the wire form.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            for (int i = 0; i < fields.size(); i++) {
                dos.write(((EventField) fields.get(i)).getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return baos.toByteArray();
    }

    /**
     * Get event bytes for named field
     *
     * @param name name of field to return
     * @return value (bytes)
     */
    public byte[] getBytes(String name) {
        Object retval = getObject(name);
        // instanceof already rejects null.
        if (retval != null && retval instanceof byte[]) {
            return (byte[]) retval;
        }
        return null;
    }

    /**
     * Event channel - specified set if this event is received on a channel.
     *
     * @return event channel (if set)
     */
    public EventChannel getEventChannel() {
        return eventChannel;
    }

    /**
     * List of fields of the event
     *
     * @return list of fields in event
     */
    public List getFields() {
        // The live list is returned. Changes through it do not set modified or refresh the cached
        // group and type.
        return fields;
    }

    /**
     * Time of the event (milliseconds since 1970)
     *
     * @return timestamp of the event
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Set event channel that this event belongs to
     *
     * @param channel event channel
     */
    public void setEventChannel(EventChannel channel) {
        this.eventChannel = channel;
    }

    /**
     * Set fields
     *
     * @param fields fields
     */
    public void setFields(ArrayList fields) {
        // The list is adopted as given, and the cached group and type are kept. They can disagree
        // with the new fields until set again.
        this.fields = fields;
        modified = true;
    }

    /**
     * Set timestamp
     *
     * @param timestamp timestamp
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        modified = true;
    }

    /**
     * Generate an event ID on the event, this will replace any currently
     * existing identifier OR if one is not present, one will be added.
     *
     * @return message id
     */
    byte[] genId() {
        // A new GUID is made on each call. put replaces an existing EID in place, so its position
        // in the field list stays.
        byte[] retval = new GUID().bytes;
        put(IDENTIFIER, retval);
        return retval;
    }

    /**
     * The identifier of this event
     *
     * @return message identifier
     */
    public byte[] getId() {
        Object retval = getObject(IDENTIFIER);
        if (retval != null) {
            // An EID value that is not a byte array throws ClassCastException here.
            return (byte[]) retval;
        } else {
            return null;
        }
    }

    /**
     * The identifier of this event
     *
     * @return message identifier
     */
    public String getIdString() {
        Object retval = getObject(IDENTIFIER);
        if (retval != null) {
            return ByteUtil.bytesToHex((byte[]) retval);
        } else {
            return null;
        }
    }

    /**
     * Return the (optional) request ID associated with the event
     *
     * @return request ID
     */
    public byte[] getRequestId() {
        Object retval = getObject(REQUEST_ID);
        if (retval != null) {
            return (byte[]) retval;
        } else {
            return null;
        }
    }

    /**
     * Set the request ID (messageId)
     *
     * @param id message id
     */
    public void setRequestId(byte[] id) {
        put(REQUEST_ID, id);
    }

    /**
     * The request identifier of this event as hex
     *
     * @return request ID as hex
     */
    public String getRequestIdString() {
        Object retval = getObject(REQUEST_ID);
        if (retval != null) {
            return ByteUtil.bytesToHex((byte[]) retval);
        } else {
            return null;
        }
    }

    /**
     * Create an empty response that uses this event as a request
     *
     * @return response
     */
    public Event createResponse() {
        return Event.createResponse(this);
    }

    /**
     * Create an empty response that uses this event as a request
     *
     * @param request request to respond to
     * @return response
     */
    public static Event createResponse(Event request) {
        if (request != null) {
            Event retval = new Event();
            // The response is addressed to the request's reply group and carries the request's EID
            // as its RID. A request without an EID gives a null RID value.
            retval.setGroup(request.getReplyGroup());
            retval.setRequestId(request.getId());
            return retval;
        } else {
            return null;
        }
    }

    /**
     * Dump this event
     *
     * @return dump of event
     */
    public String dump() {
        // A timestamp of 0 prints as the start of the epoch.
        int length = getBytes().length;
        StringBuffer buffer = new StringBuffer();
        buffer.append("Event message of ");
        buffer.append(length);
        buffer.append(" bytes\r\n");
        buffer.append("Timestamp: ");
        buffer.append(new Date(timestamp));
        buffer.append("\r\n");
        buffer.append(ByteUtil.dump(getBytes(), length));
        buffer.append("\r\n");
        return buffer.toString();
    }

    /**
     * Turn this into XML, all event fields are turned into attributes and
     * any child messages are converted also.
     *
     * @return XML version of this object
     */
    public String toXml() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<Event>");
        for (int i = 0; i < fields.size(); i++) {
            EventField field = (EventField) fields.get(i);
            // type 1 is a nested event
            if (field.getType() == EventField.EVENT) {
                buffer.append(((Event) field.getObjectValue()).toXml());
            } else {
                String fname = field.getName();
                // Unnamed fields get a positional name; for example, the field at index 2 becomes
                // field2.
                if(fname == null) fname = "field" + i;
                buffer.append("<Attribute name='");
                buffer.append(StringUtil.StringToXML(fname));
                buffer.append("' type='");
                buffer.append(field.getTypeName());
                buffer.append("'>");
                buffer.append(StringUtil.StringToXML(field.getStringValue()));
                buffer.append("</Attribute>");
            }
        }
        buffer.append("</Event>");

        return buffer.toString();
    }
}
