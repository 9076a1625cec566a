package com.minozo.event;

import com.minozo.util.ByteUtil;
import com.minozo.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;

/**
 * This class represents an event field.
 * An event is composed of a collection of event fields.
 */
public class EventField implements Cloneable {
    final public static String LOG_CATEGORY = "ESP";

    private static final long ESP = Log.getCode(LOG_CATEGORY);

    /**
     * contains the name of this field
     */
    String name = null;

    /**
     * Contains the object representation type of this field.
     */
    private short type;

    /**
     * Contains the byte representation of this field's value.
     */
    private byte[] value;

    /**
     * the type BYTE representation of a byte field.
     */
    public static final short BYTE = 0;

    /**
     * the type EVENT representation of an event field.
     */
    public static final short EVENT = 1;

    /**
     * the type STRING representation of a String field.
     */
    public static final short STRING = 2;

    public static final short U8 = 3;

    public static final short S8 = 4;

    public static final short U16 = 5;

    /**
     * the type S16 representation of a Short field. (-32,768 to
     * 32,767)
     */
    public static final short S16 = 6;

    public static final short U32 = 7;

    /**
     * the type S32 representation of an Integer field.
     */
    public static final short S32 = 8;

    public static final short U64 = 9;

    /**
     * the type S64 representation of a Long field.
     */
    public static final short S64 = 10;

    /**
     * the type FLOAT representation of a Float field.
     */
    public static final short FLOAT = 11;

    /**
     * the type DOUBLE representation of a Double field.
     */
    public static final short DOUBLE = 12;

    public static final short BOOLEAN = 13;

    public static final short DATE = 14;

    public static final short ARRAY = 15;

    public static final short URI = 16;

    static final String STRING_ENCODING = "ASCII";

    /**
     * Indexed by type code, so the order must match the constants 0 to 16.
     */
    static final String[] types = { "BYTE", "EVENT", "STRING", "U8", "S8", "U16", "S16", "U32", "S32", "U64", "S64",
            "FLOAT", "DOUBLE", "BOOLEAN", "DATE", "ARRAY", "URI" };

    // Encodings
    static final String ENC_8859_1 = "8859_1", ENC_CP1252 = "Cp1252";

    /**
     * The default Java String encoding used when rendering string values.
     */
    public static String DEFAULT_ENCODING = ENC_8859_1;
    static {
        try {
            // Falls back to 8859_1 when the property is absent or can't be read.
            DEFAULT_ENCODING = System.getProperty("file.encoding", ENC_8859_1);
        } catch (SecurityException se) {
            DEFAULT_ENCODING = ENC_8859_1;
            System.err.println("Security settings preclude accessing Java System Property \"file.encoding\" - Using default string encoding of "
                    + DEFAULT_ENCODING + " instead.");
        } catch (Exception e) {
            DEFAULT_ENCODING = ENC_8859_1;
        }
    }
    /**
     * Declared after the static block so it takes the file.encoding value, since static
     * initialisers run in text order. Moving it above the block would fix it at 8859_1.
     */
    protected static String strEnc = DEFAULT_ENCODING;

    /**
     * Used by clone(); the caller populates the fields.
     */
    private EventField() {
    }

    public EventField(Object obj) {
        this.type = getType(obj);
        this.value = encode(obj, type);
    }

    public EventField(String name, Object obj) throws IllegalArgumentException {
        this.name = nameCheck(name);
        this.type = getType(obj);
        this.value = encode(obj, type);
    }

    public EventField(long val) throws IllegalArgumentException {
        type = EventField.S64;
        this.value = ByteUtil.renderLong(val);
    }

    public EventField(String name, long val) throws IllegalArgumentException {
        this.name = nameCheck(name);
        type = EventField.S64;
        this.value = ByteUtil.renderLong(val);
    }

    public EventField(int val) throws IllegalArgumentException {
        type = EventField.S32;
        this.value = ByteUtil.renderInt(val);
    }

    public EventField(String name, int val) throws IllegalArgumentException {
        this.name = nameCheck(name);
        type = EventField.S32;
        this.value = ByteUtil.renderInt(val);
    }

    public EventField(short val) throws IllegalArgumentException {
        type = EventField.S16;
        this.value = ByteUtil.renderShort(val);
    }

    public EventField(String name, short val) throws IllegalArgumentException {
        this.name = nameCheck(name);
        type = EventField.S16;
        this.value = ByteUtil.renderShort(val);
    }

    /**
     * The array is kept by reference, so later changes by the caller show in this field.
     */
    public EventField(byte[] val) throws IllegalArgumentException {
        type = EventField.BYTE;
        this.value = val;
    }

    public EventField(String name, byte[] val) throws IllegalArgumentException {
        this.name = nameCheck(name);
        type = EventField.BYTE;
        this.value = val;
    }

    public EventField(float val) throws IllegalArgumentException {
        type = EventField.FLOAT;
        // Stored as the 4-octet IEEE bit pattern of the float. The double constructors use the
        // 8-octet pattern.
        this.value = ByteUtil.renderInt(Float.floatToIntBits(val));
    }

    public EventField(String name, float val) throws IllegalArgumentException {
        this.name = nameCheck(name);
        type = EventField.FLOAT;
        this.value = ByteUtil.renderInt(Float.floatToIntBits(val));
    }

    public EventField(double val) throws IllegalArgumentException {
        type = EventField.DOUBLE;
        this.value = ByteUtil.renderLong(Double.doubleToLongBits(val));
    }

    public EventField(String name, double val) throws IllegalArgumentException {
        this.name = nameCheck(name);
        type = EventField.DOUBLE;
        this.value = ByteUtil.renderLong(Double.doubleToLongBits(val));
    }

    public EventField(boolean val) throws IllegalArgumentException {
        type = EventField.BOOLEAN;
        this.value = new byte[1];
        // A boolean is one octet: 1 for true, 0 for false.
        this.value[0] = ByteUtil.renderShortByte((short) (val ? 1 : 0));
    }

    public EventField(String name, boolean val) throws IllegalArgumentException {
        this.name = nameCheck(name);
        type = EventField.BOOLEAN;
        this.value = new byte[1];
        this.value[0] = ByteUtil.renderShortByte((short) (val ? 1 : 0));
    }

    public EventField(java.util.Date obj) throws IllegalArgumentException {
        this.type = EventField.DATE;
        this.value = encode(obj, type);
    }

    public EventField(String name, java.util.Date obj) throws IllegalArgumentException {
        this.name = nameCheck(name);
        this.type = EventField.DATE;
        this.value = encode(obj, type);
    }

    public EventField(URI obj) throws IllegalArgumentException {
        this.type = EventField.URI;
        this.value = encode(obj, type);
    }

    public EventField(String name, URI obj) throws IllegalArgumentException {
        this.name = nameCheck(name);
        this.type = EventField.URI;
        this.value = encode(obj, type);
    }

    public Object clone() {
        EventField retval = new EventField();
        if (this.name != null) {
            retval.name = new String(this.name.getBytes());
        }
        retval.type = this.type;
        // The value bytes are copied so that edits to one field's array don't reach the other.
        if (this.value != null) {
            retval.value = new byte[this.value.length];
            System.arraycopy(this.value, 0, retval.value, 0, this.value.length);
        }
        return retval;
    }

    private static String nameCheck(String name) throws IllegalArgumentException {
        // The limit matches the single length octet written by write. Names are written as ASCII,
        // one octet per char. A null name throws NullPointerException here.
        if (name.length() > 255) {
            throw new IllegalArgumentException("Name too long - 255 char limit");
        }
        return name;
    }

    /**
     * This constructor will take a DataInputStream in the EventField
     * serialization format and build this field from it.
     */
    public EventField(java.io.DataInputStream dis) throws java.io.IOException {

        // Get the NAME of the field
        int nameLength = dis.readUnsignedByte();

        if (Log.isLogging(ESP))
            Log.append(ESP, "EventField ctor name length: " + nameLength);
        // A zero name length leaves name null, which matches what write emits for a null name.
        if (nameLength > 0) {
            // The length is checked against available() before allocating, so a short stream fails
            // with an IOException instead of a partial name.
            int available = dis.available();
            if (available < nameLength) {
                throw new java.io.IOException("value underflow: name length specified as " + nameLength
                        + " but only " + available + " octets are available");
            }

            byte[] nameData = new byte[nameLength];

            dis.readFully(nameData);

            if (Log.isLogging(ESP)) {
                Log.append(ESP, "EventField ctor name data:\r\n" + ByteUtil.dump(nameData));
            }

            // Decoded as ASCII to match the encoding used by write.
            name = new String(nameData, STRING_ENCODING);
        }

        // shift into the Data Type code and value length
        type = dis.readByte();
        if (Log.isLogging(ESP)) {
            Log.append(ESP, "EventField ctor event type=" + type + " '"+getTypeName(type)+"' \r\n"
                    + ByteUtil.dump((byte) type));
        }

        // Get the Value for this field
        if ((type <= EventField.STRING) || (type == EventField.URI) || (type == EventField.ARRAY)) {
            // this type can have unknown length.
            int length = dis.readUnsignedShort();
            // Variable-length values are limited to 65535 octets because the length is an unsigned
            // short.
            if (Log.isLogging(ESP))
                Log.append(ESP, "Event ctor event length = '" + length + "'");
            // Are we sane?
            if (length < 0) {
                // No we aren't sane.
                throw new java.io.IOException("read length bad value: length = " + length + " type = " + type);
            }
            // is this too good to be true?
            int available = dis.available();
            // Same underflow check as for the name, made before the value array is allocated.
            if (available < length) {
                throw new java.io.IOException("value underflow: length specified as " + length + " but only "
                        + available + " octets are available");
            }
            // alright, its tru ...
            this.value = new byte[length];
            // read just the same, sometimes this part is empty (empty string, or array may be all this)
            if (length > 0)
                dis.read(value, 0, length);
        } else if ((type == EventField.U8) || (type == EventField.S8) || (type == EventField.BOOLEAN)) {
            // Fixed-size types take their size from the type code: 1 octet for U8, S8 and BOOLEAN,
            // 2 for U16 and S16, 4 for U32, S32 and FLOAT, 8 for U64, S64, DATE and DOUBLE. A code
            // in none of these groups leaves value null and consumes no value octets.
            this.value = new byte[1];
            dis.readFully(value);
        } else if ((type == EventField.U16) || (type == EventField.S16)) {
            this.value = new byte[2];
            dis.readFully(value);
        } else if ((type == EventField.U32) || (type == EventField.S32) || (type == EventField.FLOAT)) {
            this.value = new byte[4];
            dis.readFully(value);
        } else if ((type == EventField.U64) || (type == EventField.S64) || (type == EventField.DATE) || (type == EventField.DOUBLE)) {
            this.value = new byte[8];
            dis.readFully(value);
        }
    }

    /**
     * Returns the EventField type for the object given.
     * 
     * @param obj the event value to find the type of
     * @return the ESP type code
     */
    public static short getType(Object obj) throws IllegalArgumentException {
        // Only byte[] maps to BYTE. Any other object, such as a Character or a Byte, is not
        // supported.
        if (obj instanceof String) {
            return EventField.STRING;
        }
        else if (obj instanceof Long) {
            return EventField.S64;
        }
        else if (obj instanceof Integer) {
            return EventField.S32;
        }
        else if (obj instanceof Double) {
            return EventField.DOUBLE;
        }
        else if (obj instanceof java.util.Date) {
            return EventField.DATE;
        }
        else if (obj instanceof Boolean) {
            return EventField.BOOLEAN;
        }
        else if (obj instanceof Float) {
            return EventField.FLOAT;
        }
        else if (obj instanceof Short) {
            return EventField.S16;
        }
        else if (obj instanceof Event) {
            return EventField.EVENT;
        }
        else if (obj instanceof URI) {
            return EventField.URI;
        }
        else if (obj instanceof Object[]) {
            return EventField.ARRAY;
        }
        else if (obj instanceof byte[]) {
            return EventField.BYTE;
        }
        else if (obj == null) {
            // null maps to BYTE. encode then returns null for it, which write and the ARRAY
            // encoding render as a zero length.
            return EventField.BYTE;
        }
        else {
            throw new IllegalArgumentException("Unsupported Object Type");
        }
    }


    /**
     * convert the given java object into the esp byte representation
     * 
     * @param obj the java object to convert
     * @return the esp serialized bytes.
     * @throws IllegalArgumentException for un-sypported object types
     */
    public static byte[] encode(Object obj) throws IllegalArgumentException {
        return encode(obj, getType(obj));
    }
   /**
     * convert the given java object into the esp byte representation
     * 
     * @param obj the java object to convert
     * @return the esp serialized bytes.
     * @throws IllegalArgumentException for un-supported object types
     */
    public static byte[] encode(Object obj, short type) throws IllegalArgumentException {
        byte[] retval = null;
        switch (type) {
        case EventField.S16:
            retval = ByteUtil.renderUnsignedShort(((Short) obj).shortValue());
            break;
        case EventField.S32:
            retval = ByteUtil.renderInt(((Integer) obj).intValue());
            break;
        case EventField.U32:
            retval = ByteUtil.renderUnsignedInt(((Integer) obj).intValue());
            break;
        case EventField.U16:
            retval = ByteUtil.renderUnsignedShort(((Short) obj).shortValue());
            break;
        case EventField.S64:
            retval = ByteUtil.renderLong(((Long) obj).longValue());
            break;
        case EventField.FLOAT:
            retval = ByteUtil.renderFloat(((Float) obj).floatValue());
            break;
        case EventField.DOUBLE:
            retval = ByteUtil.renderDouble(((Double) obj).doubleValue());
            break;
        case EventField.BOOLEAN:
            retval = ByteUtil.renderBoolean(((Boolean) obj).booleanValue());
            break;
        case EventField.DATE:
            retval = ByteUtil.renderDate((java.util.Date) obj);
            break;
        case EventField.STRING:
            try {
                // Strings are encoded with strEnc. If the JVM rejects that name, the platform
                // default charset is used instead.
                retval = ((String) obj).getBytes(strEnc);
            } catch (java.io.UnsupportedEncodingException uee) {
                uee.printStackTrace();
                retval = ((String) obj).getBytes();
            }
            break;
        case EventField.BYTE:
            // The caller's array becomes the value as is, without a copy.
            retval = (byte[]) obj;
            break;
        case EventField.EVENT:
            retval = ((Event) obj).getBytes();
            break;
        case EventField.URI:
            retval = ((URI) obj).toASCIIString().getBytes(); // toASCIIString properly handles unicode characters
            break;
        case EventField.U64:
            retval = ByteUtil.renderLong(((Long) obj).longValue());
            break;
        case EventField.ARRAY:
            // Each ARRAY element is written as one type octet, then a two-octet length for
            // variable-length types only, then its data. {"ab", 7} takes 1+2+2 for the string plus
            // 1+4 for the S32, 10 octets in all. Nested Object[] elements recurse.
            Object[] ary = (Object[]) obj;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            java.io.DataOutputStream dos = new java.io.DataOutputStream(out);
            for (int x = 0; x < ary.length; x++) {
                // An element whose type or encoding throws fails the whole array; only the writes to
                // the in-memory stream are caught, and they do not fail.
                try {
                    short tipe = getType(ary[x]);
                    byte[] data = encode(ary[x], tipe);
                    dos.write(ByteUtil.renderShortByte(tipe));
                    if (data != null) {
                        // embed length notation ...
                        if ((tipe<=EventField.STRING) || (tipe==EventField.URI) ||  (tipe==EventField.ARRAY)) {
                            dos.writeShort(data.length);
                        }
                        dos.write(data);
                    }
                    else {
                        // A null element becomes type BYTE with a zero length, which decodes back
                        // as an empty byte[].
                        dos.writeShort(0);
                    }
                }
                catch (IOException t) {
                }
            }
            retval = out.toByteArray();
            break;
        default:
            throw new IllegalArgumentException("Unsupported Object type '"+getTypeName(type)+"'");
        }
        return retval;
    }


    /**
     * does search for tagged value within the data.
     * @param tag a simple integer tag to identify the named value
     * @param data the data object to search within
     * @return the tagged value
     */
    public static byte[] getTaggedValue(int tag, byte[] data) {
        // Scans records, each a two-octet tag, a two-octet length and that many octets, all read
        // unsigned. Records that don't match are skipped by their length. Returns null when the
        // tag is absent or a read fails.
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            while (dis.available() > 0) {
                int recordTag = dis.readUnsignedShort();
                int len = dis.readUnsignedShort();
                if (recordTag == tag) {
                    if (len < 0 || len > (1024*8)) {
                        return null;
                    }
                    int available = dis.available();
                    // When fewer octets remain than len, the array is still len long but stays
                    // zero-filled. A zero len gives an empty array.
                    byte[] retval = new byte[len];
                    if ((available >= len) && (len>0)) {
                        dis.read(retval, 0, len);
                    }
                    return retval;
                }
                dis.skip(len);
            }
        }
        catch (Exception e) {
            return null;
        }
        finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            }
            catch (java.io.IOException ioe) {
            }
        }
        return null;
    }

    /**
     * Returns the code for the type of this field.
     * 
     * @return the code for the type of this field.
     */
    public short getType() {
        return this.type;
    }

    /**
     * Returns the length of the actual value of this field
     * 
     * @return the length of the value of this field
     */
    public int getLength() {
        return this.value.length;
    }

    /**
     * Returns the byte[] Object value of this field
     * 
     * @return the byte[] value of this field.
     */
    public byte[] getValue() {
        return value;
    }

    /**
     * Returns the java.lang.Object value of this field
     * 
     * @return the java.lang.Object value of this field.
     */
    public Object getObjectValue() {
        return getObjectValue(type, value);
    }


    /**
     * Returns the java.lang.Object value of this field given a different 
     * object type and data buffer.
     * 
     * @return the java.lang.Object value of this field.
     */
    public Object getObjectValue(short typ, byte[] val) {
        Object obj = null;

        switch (typ) {

        case EventField.S16:
            obj = new Short(ByteUtil.retrieveShort(val, 0));
            break;
        case EventField.S32:
            obj = new Integer(ByteUtil.retrieveInt(val, 0));
            break;
        case EventField.U32:
            // U32 comes back as a Long because values up to 4294967295 don't fit an int. U16
            // likewise comes back as an Integer for 0 to 65535.
            obj = new Long(ByteUtil.retrieveUnsignedInt(val, 0));
            break;
        case EventField.S64:
            obj = new Long(ByteUtil.retrieveLong(val, 0));
            break;
        case EventField.U16:
            obj = new Integer(ByteUtil.retrieveUnsignedShort(val, 0));
            break;
        case EventField.FLOAT:
            obj = new Float(ByteUtil.retrieveFloat(val, 0));
            break;
        case EventField.DOUBLE:
            obj = new Double(ByteUtil.retrieveDouble(val, 0));
            break;
        case EventField.U64:
            obj = new Long(ByteUtil.retrieveLong(val, 0));
            break;
        case EventField.EVENT:
            try {
                // A nested event that fails to decode is replaced by an empty Event instead of
                // failing the whole field.
                obj = new Event(val);
            }
            catch (Exception e) {
                e.printStackTrace();
                obj = new Event();
            }
            break;
        case EventField.STRING:
            // Decoded with the platform default charset rather than strEnc.
            obj = new String(val);
            break;
        case EventField.BOOLEAN:
            obj = new Boolean(ByteUtil.retrieveBoolean(val, 0));
            break;
        case EventField.U8:
            obj = new Byte(val[0]);
            break;
        case EventField.S8:
            obj = new Byte(val[0]);
            break;
        case EventField.DATE:
            obj = ByteUtil.retrieveDate(val, 0);
            break;
        case EventField.BYTE:
            obj = val;
            break;
        case EventField.URI:
            try {
                obj = new URI(new String(val));
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // An unparsable URI falls back to "/" so that callers still receive a URI.
                    obj = new URI("/");
                } catch (Exception x) {
                    x.printStackTrace();                    
                }
                
            }
            break;
        case EventField.ARRAY:
            {
                ArrayList retval = new ArrayList();
                java.io.DataInputStream dis = new java.io.DataInputStream(new java.io.ByteArrayInputStream(val));
                try {
                    while (dis.available() > 0) {
                        // This mirrors the ARRAY layout built by encode. A type code outside the
                        // known groups gets length 0, and nested arrays decode recursively into
                        // Object[].
                        short tipe = dis.readByte();
                        int valen=0;
                        if ((tipe <= EventField.STRING) || (tipe == EventField.URI) || (tipe == EventField.ARRAY)) {
                            valen = dis.readUnsignedShort();
                        }
                        else {
                            if ((tipe == EventField.U8) || (tipe == EventField.S8) || (tipe == EventField.BOOLEAN)) {
                                valen = 1;
                            }
                            else if ((tipe == EventField.U16) || (tipe == EventField.S16)) {
                                valen = 2;
                            }
                            else if ((tipe == EventField.U32) || (tipe == EventField.S32) || (tipe == EventField.FLOAT)) {
                                valen = 4;
                            }
                            else if ((tipe == EventField.U64) || (tipe == EventField.S64) || (tipe == EventField.DATE) || (tipe == EventField.DOUBLE)) {
                                valen = 8;
                            }
                        }
                        byte[] fld = new byte[valen];
                        dis.readFully(fld);
                        retval.add(getObjectValue(tipe, fld));
                    }
                    return retval.toArray();
                }
                catch (Exception e) {
                }
                finally {
                    try {
                        if (dis != null) {
                            dis.close();
                        }
                    }
                    catch (java.io.IOException ioe) {
                    }
                }
                // Any read failure discards the whole array and yields null rather than a partial
                // list.
                return null;
            }
        default:
            throw new IllegalArgumentException("Unsupported Object type of '" + type + "'");
        }

        return obj;
    }

    /**
     * Returns the string representation of the value of this field
     * 
     * @return the string representation of the value of this field.
     */
    public String getStringValue() {
        // BYTE values are shown as hex. Any other type that fails to decode is logged and gives
        // null.
        if (this.type == EventField.BYTE) {
            return ByteUtil.bytesToHex(this.value);
        }
        else {
            try {
                return getObjectValue().toString();
            } catch (Exception e) {
                e.printStackTrace();
                Log.error("Event Field '"+name+"' of type '"+type+"' is not supported by getObjectValue:\r\n"+ByteUtil.dump(value));
            }
            return null;
        }
    }
        
    /**
     * Returns the string representation of the value of this field in the given
     * encoding.
     * 
     * @param enc is the character encoding for the string conversion
     * 
     * @return the string representation of the value of this field using the
     *         given character encoding.
     */
    public String getStringValue(String enc) throws java.io.UnsupportedEncodingException {
        // Decodes the raw value bytes in the given charset, whatever the field's type.
        return new String(value, enc);
    }

    /**
     * This method render this EventField to an OutputStream in the EventField
     * Serialization format.
     * 
     * @param dos is the DataOutputStream to accept this rendered EventField
     */
    public void write(DataOutputStream dos) throws java.io.IOException {
        // Wire layout: one octet of name length, the name as ASCII, one octet of type code, then,
        // for BYTE, EVENT, STRING, URI and ARRAY only, a two-octet big-endian length, then the
        // value. A field named "id" holding S32 5 takes 1+2+1+4 = 8 octets, and the same name
        // holding the string "ab" takes 1+2+1+2+2 = 8 as well.
        if (name != null) {
            byte[] nameField = name.getBytes(STRING_ENCODING);
            int nameLength = nameField.length;
            
            dos.write(ByteUtil.renderShortByte((short) nameLength)); // pads left with 0 if only 1 octet
            dos.write(nameField);
        }
        else {
            dos.write(ByteUtil.renderShortByte((short) 0)); // pads left with 0 if only 1 octet
        }
        
        // Type Length Code
        dos.write(ByteUtil.renderShortByte(type)); // pads left with 0 if only 1 octet
        
        if (value != null) {
            // This list of variable-length types must match the stream constructor, the ARRAY case
            // of encode and the ARRAY case of getObjectValue. Fixed-size types carry no length and
            // are read back by their size alone.
            if ((type<=EventField.STRING) || (type == EventField.URI) ||  (type==EventField.ARRAY)) {
                dos.writeShort(value.length);
            }
            dos.write(value);
        }
        else {
            // A null value is written as a two-octet zero, whatever the type.
            dos.writeShort(0);
        }
    }

    /**
     * Returns the byte[] representation of this EventField (EventField
     * Serialization). That is: name length, name, data-type code,
     * value length and value data.
     * 
     * @return byte[] containing the esp representation of the event field.
     */
    public byte[] getBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        try {
            write(dos);
        }
        catch (java.io.IOException ioe) {
        }
        return out.toByteArray();
    }

    /**
     * Returns the string containing the hex and char dump of the value of this
     * field
     * 
     * @return the hex dump of the value of this field.
     */
    public String dumpValue() {
        return ByteUtil.dump(this.value);
    }

    /**
     * Returns the string containing the hex and char dump of this entire
     * serialized field.
     * 
     * @return the hex dump of this field.
     */
    public String dumpAll() {
        return ByteUtil.dump(this.getBytes());
    }

    /**
     * Returns the name of this field
     * 
     * @return the name of this field.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Sets the name of this field
     * 
     * @param name the name of this field
     */
    public void setName(String name) {
        // This skips nameCheck, so keeping the name within 255 chars is up to the caller.
        this.name = name;
    }

    /**
     * Returns the name for the short <code>code</code> representation of an
     * event field value type.
     * 
     * @return the name of the given Event Field data type
     */
    static public String getTypeName(short code) {
        // Codes outside 0 to 16 give null.
        if ((code > -1) && (code < types.length)) {
            return types[code];
        }
        return null;
    }

    /**
     * Returns the name for the data type <code>type</code> of this
     * EventField.
     * 
     * @return the name of this Event Field's data type
     */
    public String getTypeName() {
        return getTypeName(this.type);
    }


    /**
     * @return as long int only if type is S64
     */
    public long getAsLong() throws EventException {
        // Only S64 is accepted. Other integer types throw rather than widen.
        if (type == EventField.S64) {
            return ByteUtil.retrieveLong(this.value, 0);
        }
        else {
            throw new EventException("Can not retrieve EventField type " + getTypeName() + " as a long value");
        }
    }

    /**
     * @return as an URI type only if type is URI or String
     * @throws EventException for rendering and str encoding exceptions
     */
    public URI getAsUri() throws EventException {
        if (type == EventField.URI) {
            try {
                // URI values are decoded as ASCII, matching how encode writes them. STRING values
                // below use the platform charset.
                return new URI(new String(value, STRING_ENCODING));
            }
            catch (java.io.UnsupportedEncodingException usee) {
                throw new EventException("ASCII Not Supported");
            }
            catch (java.net.URISyntaxException urise) {
                throw new EventException(urise.getMessage());
            }
        }
        else if (type == EventField.STRING) {
            try {
                return new URI(new String(this.value));
            }
            catch (java.net.URISyntaxException urise) {
                throw new EventException(urise.getMessage());
            }
        }
        else {
            throw new EventException("Can not retrieve EventField type " + getTypeName() + " as a URI value");
        }
    }

    /**
     * @return as long int only if type is S32
     */
    public long getAsInt() throws EventException {
        // Only S32 is accepted, though the result is widened to long.
        if (type == EventField.S32) {
            return ByteUtil.retrieveInt(this.value, 0);
        }
        else {
            throw new EventException("Can not retrieve EventField type " + getTypeName() + " as an int value");
        }
    }

    /**
     * Set the character encoding to be used by the JVM for rendering Java
     * Strings to and from byte arrays. 
     * 
     * @param encoding is a String name of a String encoding to use.
     * @throws UnsupportedEncodingException when the given encoding is bogus.
     */
    public static final synchronized void setStringEncoding(String encoding)
            throws java.io.UnsupportedEncodingException {
        if (encoding != null) {
            String sample = "abc";
            // Encoding a sample makes an unknown charset name fail here, before strEnc changes. A
            // null name skips this check and is stored.
            sample.getBytes(encoding);
        }
        strEnc = encoding;
    }

    /**
     * Returns the string representation of this EventField
     * 
     * @return the string representation of this field
     */
    public String toString() {
        StringBuffer buf = new StringBuffer("EventField:");
        buf.append(" name='" + name + "'");
        buf.append(" type=" + this.type);
        buf.append(" value='" + getStringValue() + "'");
        return buf.toString();
    }
}
