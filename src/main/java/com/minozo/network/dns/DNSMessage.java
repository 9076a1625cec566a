package com.minozo.network.dns;

import com.minozo.util.ChainedException;

import java.awt.TextArea;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Class to retrieve informations about a domain from a Dns
 */
public class DNSMessage {
  /**
   * <p>Declarations of dns query types</p>
   */
  public static int ADDRESS = 1;
  static int NAME_SERVER = 2; /// Nameserver
  static int CNAME = 5;        /// canonical name
  public static int POINTER = 12; /// pointed name, reverse lookup
  public static int HINFO = 13; /// host information: CPU and OS
  public static int MAIL_EXCHANGER = 15;
  public static int TEXT = 16;
  public static int AAAA = 28;     /// IPv6 address

  public static int AXFR = 252;  /// Entire zone transfer
  public static int ANY = 255;  /// A request for all records

  /// Message of default 1024 bytes length message
  private static final int DEFAULT_MSG_LENGTH = 1024;
  /// DNS message header
  private static byte[] header = {
    (byte) 0x00, (byte) 0x02,
    (byte) 0x01, (byte) 0x00,
    (byte) 0x00, (byte) 0x01,
    (byte) 0x00, (byte) 0x00,
    (byte) 0x00, (byte) 0x00,
    (byte) 0x00, (byte) 0x00
  };

  /// DNS header length
  private static final int DNS_HEADER_LENGTH = 12;
  /// source of query ids
  private static final SecureRandom ID_RANDOM = new SecureRandom();
  /// DNS query constants
  static int OP_ST_QUERY = 0;    ///  Standard query
  static int OP_IN_QUERY = 1;   ///  Inverse query
  static int OP_SER_STATUS = 2;  ///  Server status request

  /// Parameters of the DNS Header
  int id;
  private boolean responseFlag = false;
  private boolean aaFlag = false;

  int f_TC;
  int f_RD = 1;
  int f_RA;

  int f_opcode = OP_ST_QUERY;
  int returnCode;
  int q_num;  /// Number of Questions
  int numberOfAnswers, numberOfAuthorityRecords, numberOfAdditionalRecords; /// Numbers of RR
  String RR_dnames[]; /// Domain names, RR type, RR RDATA, MX preference, RDLength
  String RR_rdata[];
  int RR_type[];
  int RR_dlength[];
  int RR_mxpref[];

  int pos; /// Pointer to a octet in a message
  int totalAnswers; /// messages vars
  DatagramSocket dgs; /// for sending and receiving datagrams

  int query_id, queryMessage_len, query_type; /// message
  byte[] queryMessage = new byte[DEFAULT_MSG_LENGTH];
  boolean debug;

  /**
   * Constructor of the DNSMessage class
   */
  public DNSMessage() {
    this(false);
  }

  /**
   *  Constructor of the DNSMessage class
   *
   * @param timeout socket timeout in milliseconds
   */
  public DNSMessage(int timeout) {
    this(false, timeout);
  }

  /**
   *  Constructor of the DNSMessage class
   *
   * @param debug debug flag for debugging
   */
  public DNSMessage(boolean debug) {
    try {
      dgs = new DatagramSocket(); /// get a socket
      dgs.setSoTimeout(1000); /// maximum time waiting for data
      dgs.setReuseAddress(true);
    } catch (Exception e) {
    }
    query_id = nextQueryId(); /// random number between 4096 and 32767
    this.debug = debug;
  }

  /**
   *  Constructor of the DNSMessage class
   *
   * @param debug debug flag for debugging
   * @param timeout socket timeout in milliseconds
   */
  public DNSMessage(boolean debug, int timeout) {
    try {
      dgs = new DatagramSocket(); /// get a socket
      dgs.setSoTimeout(timeout); /// maximum ms time waiting for data
      dgs.setReuseAddress(true);
    } catch (Exception e) {
    }
    query_id = nextQueryId(); /// random number between 4096 and 32767
    this.debug = debug;
  }

  /**
   * @return a random query id between 4096 and 32767
   */
  private static int nextQueryId() {
    return 4096 + ID_RANDOM.nextInt(28672);
  }

  /**
   * Set up a DNS message (header + data)
   */
  public int setMessage(String dname, int queryType) {
    query_id = nextQueryId(); /// new random ID between 4096 and 32767 for each query
    String domain;
    if ((queryType == POINTER) && (dname.indexOf("in-addr.arpa") == -1)) { /// A revers DNS Query ?
      StringBuffer srvbuf = new StringBuffer();
      boolean nosuffix = false;
      int dot1 = dname.length() - 1;
      int dot2 = 0;
      while (dot1 >= 0) {
        dot2 = dname.lastIndexOf(".", dot1);
        srvbuf.append(dname.substring(dot2 + 1, dot1 + 1) + ".");
        dot1 = dot2 - 1;
      }
      domain = new String(srvbuf.toString() + "in-addr.arpa"); /// then domain string is e.g.: 4.113.0.203.in-addr.arpa
    } else {
      domain = new String(dname);
      if (domain.endsWith(".")) domain = domain.substring(0, domain.length() - 1); /// the root label is added by toDNSdomain
    }
    for (int i = 0; i < DNS_HEADER_LENGTH; i++) { /// copy header data
      queryMessage[i] = header[i];
    }
    byte[] by = new byte[2];
    toByte(Integer.toHexString(query_id), by, 0);
    queryMessage[0] = by[0];
    queryMessage[1] = by[1];
/*********************************************************** DNS QUERY **************************************************
 The domain is written as a sequence of labels, each preceded by its length and terminated by a 0 byte.
 example: www.example.cx
 final DNS String: 03 'www' 07 'example' 02 'cx' 00 (end)
 followed by 2 bytes query type, 2 bytes query class
 **************************************************************************************************************************/
    int queryLength = toDNSdomain(queryMessage, DNS_HEADER_LENGTH, domain.length(), domain.getBytes());
    queryLength += DNS_HEADER_LENGTH;
    queryMessage[queryLength] = 0; /// MSB of querytype

    /*
     * Query type, e.g.:
     * A = 1
     * NS = 2
     * CNAME = 5
     * SOA = 6
     * PTR = 12
     * MX = 15
     * TXT = 16
     * AAAA = 28   (IPV6)
     * ANY = 255
     */
    queryMessage[++queryLength] = (byte) queryType; /// LSB of query type
    queryMessage[++queryLength] = 0; /// MSB of query class
    queryMessage[++queryLength] = 1; /// LSB of query class
    queryMessage_len = ++queryLength;
    return queryMessage_len;
  }

  /**
   * Convert to DNS Domain
   *
   */
  private int toDNSdomain(byte[] message, int start, int length, byte[] domain) {
    int lastcount = length - 1;
    int i;
    for (i = length - 1; i > -1; i--) {
      if (domain[i] != '.') {
        message[start + i + 1] = domain[i];
      }
      if ((domain[i] == '.') /// end of charcount
              && (i != (length - 1))) /// exclude last "."
      {
        message[start + i + 1] = (byte) (lastcount - i);
        lastcount = i - 1;
      }
    }
    message[start] = (byte) (lastcount - i);
    message[start + length + 1] = 0; /// end byte
    return length + 2;
  }

  /**
   * Convert to ascii String
   *
   */
  private String outDNSdomain(byte[] in, int position, int maxlength, int querytype, int dataLength) {
    int i = position, j;
    int num = 0, bytesRead = 0;
    StringBuffer data = new StringBuffer();
    pos = 0;
    try {
      for (; ((i < maxlength) && (in[i] != 0) && ((bytesRead < dataLength) || (dataLength < 0) || (pos > 0))); i++) {
        if ((querytype != TEXT) && (querytype != HINFO) && ((fromByte(in[i], 0, 2)) == 3)) { /// compression pointer in a name ?
          if (pos == 0) {
            pos = i + 1;   /// pos -> octect right behind current String
          }
          i = (fromByte(in[i], 2, 6, true)) + Byte2Int(in[i + 1]);//  6 bits
          bytesRead += 1;
        }
        for (num = 0, j = i + 1; (j < (i + Byte2Int(in[i]) + 1)); j++, num++) {
          data.append((char) in[j]);
        }
        if ((querytype != HINFO) || (i != position)) {
          if ((querytype == TEXT) || (querytype == HINFO)) {
          } else {
            data.append(".");
          }
        } else {
          data.append("; OS = ");
        }
        if ((pos == 0) && (dataLength >= 0)) {
          bytesRead = bytesRead + num + 1; /// count the bytes read so far
        }
        i += num; /// skip the label just read
      }
    } catch (Exception e) {
      System.out.println("Error DNSMessage.outDnsdomain: " + e.getMessage());
      System.out.println(ChainedException.stackTrace(e));
    }

    if (i >= in.length) {
      System.out.println("Error DNSMessage.outDnsdomain: Returning null strbuf.length = " + data.length() + " " + data.toString());
      return null;
    }
    if ((bytesRead >= dataLength) && (pos == 0) && (dataLength >= 0)) {
      pos = i - 1;
    } else {
      if (pos == 0) {
        pos = i;
      }
    }
    return data.toString();
  }

  /**
   * Dump the information about the datagram
   */
  public int dump(Object destination) {
    try {
      append(destination, "HEADER: \n");
      append(destination, "  opcode = ");
      if (f_opcode == OP_ST_QUERY) {
        append(destination, "QUERY");
      } else if (f_opcode == OP_SER_STATUS) {
        append(destination, "SERVER STATUS REQUEST");
      } else if (f_opcode == OP_IN_QUERY) {
        append(destination, "INVERSE QUERY");
      }
      append(destination, ", id = " + id);
      append(destination, ", rcode = ");
      if (returnCode == 0) {
        append(destination, "NOERROR\n");
      } else if (returnCode == 3) {
        append(destination, "NAME_ERROR\n");
      } else if (returnCode == 2) {
        append(destination, "SERVFAIL\n");
      } else {
        append(destination, returnCode + "\n");
      }
      append(destination, "  header flags: ");
      if (responseFlag) {
        append(destination, "response");
      } else {
        append(destination, "query");
      }
      if (f_TC == 1) {
        append(destination, ", truncated");
      }

      if (aaFlag) {
        append(destination, ", authoritative answer");
      } else {
        append(destination, ", non-authoritative answer");
      }
      if (f_RD == 1) {
        append(destination, ", want recursion");
      }
      if (f_RA == 1) {
        append(destination, ", recursion available\n");
      } else {
        append(destination, ", recursion is not available\n");
      }

      append(destination, "  questions = 1, answers = " + numberOfAnswers + ", authority records = " + numberOfAuthorityRecords + ", additional = " + numberOfAdditionalRecords + "\n");

      for (int i = 0; i < totalAnswers; i++) {
        if ((i == 0) && (numberOfAnswers > 0)) {
          append(destination, "ANSWERS: \n");
        } else if ((i == numberOfAnswers) && (numberOfAuthorityRecords > 0)) {
          append(destination, "AUTHORITY RECORDS: \n");
        } else if ((i == (numberOfAuthorityRecords + numberOfAnswers)) && (numberOfAdditionalRecords > 0)) {
          append(destination, "ADDITIONAL RECORDS: \n");
        }

        if (RR_dnames[i].length() > 0) {
          append(destination, " -> " + RR_dnames[i] + "\n");
        } else {
          append(destination, " -> (root)\n");
        }

        if (RR_type[i] == ADDRESS) {
          append(destination, "    internet address = ");
        } else if (RR_type[i] == CNAME) {
          append(destination, "    canonical name = ");
        } else if (RR_type[i] == POINTER) {
          append(destination, "    name = ");
        } else if (RR_type[i] == NAME_SERVER) {
          append(destination, "    nameserver = ");
        } else if (RR_type[i] == 6) {
          append(destination, "    origin = ");
        } else if (RR_type[i] == HINFO) {
          append(destination, "    host information  CPU = ");
        } else if (RR_type[i] == MAIL_EXCHANGER) {
          append(destination, "   preference = " + RR_mxpref[i] + ", mail exchanger = ");
        } else if (RR_type[i] == TEXT) {
          append(destination, "   text = ");
        } else {
          append(destination, "    type (" + RR_type[i] + ") = ");
        }
        append(destination, RR_rdata[i] + "\n");

      }

      append(destination, "\n");
      return 0;
    } catch (java.io.IOException e) {
      return -1;
    }

  }

  /**
   * @param destination the object to which string is appended: a java.awt.TextArea, FileOutputStream, PrintStream, StringBuffer or String
   */
  private void append(Object destination, String str) throws IOException {
    if (destination instanceof TextArea) {
      ((TextArea) destination).append(str);
    } else if (destination instanceof FileOutputStream) {
      (((FileOutputStream) destination)).write(str.getBytes());
    } else if (destination instanceof PrintStream) {
      ((PrintStream) destination).print(str);
    } else if (destination instanceof StringBuffer) {
      (((StringBuffer) destination)).append(str);
    } else if (destination instanceof String) {
      ((String) destination).concat(str);
    }
  }

  /**
   * Method to send UDP message over the network
   */
  public int sendMessage(String host) {
    try {
      DatagramPacket dgp = new DatagramPacket(queryMessage, queryMessage_len, InetAddress.getByName(host), 53);
      dgs.send(dgp);
    } catch (UnknownHostException e) {
      return -1;
    } catch (IOException e) {
      return -2;
    }
    return 0;
  }

  /**
   * Parse a DNS message received from the network
   */
  private int getMessage(byte[] in, int size) {
    int i;
    id = Bytes2Int(in[0], in[1]);
    if ((fromByte(in[2], 0, 1)) == 1) {
      responseFlag = true;
    } else {
      responseFlag = false;
    }
    f_opcode = fromByte(in[2], 1, 4);     /// bit 0 = main bit !
    if ((fromByte(in[2], 5, 1)) == 1) {
      aaFlag = true;
    } else {
      aaFlag = false;
    }
    f_TC = fromByte(in[2], 6, 1);
    f_RD = fromByte(in[2], 7, 1);
    f_RA = fromByte(in[3], 0, 1);
    returnCode = fromByte(in[3], 4, 4);
    q_num = Bytes2Int(in[4], in[5]);
    numberOfAnswers = Bytes2Int(in[6], in[7]);
    numberOfAuthorityRecords = Bytes2Int(in[8], in[9]);
    numberOfAdditionalRecords = Bytes2Int(in[10], in[11]);
    totalAnswers = numberOfAnswers + numberOfAuthorityRecords + numberOfAdditionalRecords;
    if (totalAnswers > 0) {
      RR_dnames = new String[totalAnswers];
      RR_type = new int[totalAnswers];
      RR_rdata = new String[totalAnswers];
      RR_dlength = new int[totalAnswers];
      RR_mxpref = new int[totalAnswers];
      /* Skip the question section: here outDNSdomain only sets pos behind the queried
         domain name, then query type and class are skipped; the resource records follow. */
      outDNSdomain(in, DNS_HEADER_LENGTH, size, 0, -1);
      pos += 4;
      for (i = 0; i < totalAnswers; i++) {
        RR_dnames[i] = outDNSdomain(in, pos + 1, size, 0, -1);
        if (RR_dnames[i] == null) {
          break;
        }
        if (debug) {
          System.out.println("Position just after dom. name: " + pos);
        }
        RR_type[i] = Bytes2Int(in[pos + 1], in[pos + 2]);
        RR_dlength[i] = Bytes2Int(in[pos + 9], in[pos + 10]);
        int rdEnd = pos + 10 + RR_dlength[i]; /// last octet of this record's data
        if (RR_type[i] == ADDRESS) {
          RR_rdata[i] = (new String(Byte2Int(in[pos + 11]) + "." + Byte2Int(in[pos + 12]) + "." + Byte2Int(in[pos + 13]) + "." + Byte2Int(in[pos + 14])));
          pos += 14;
        } else if (RR_type[i] == AAAA) {
          StringBuffer v6 = new StringBuffer(Integer.toHexString(Bytes2Int(in[pos + 11], in[pos + 12])));
          for (int k = 2; k < 16; k += 2) {
            v6.append(":").append(Integer.toHexString(Bytes2Int(in[pos + 11 + k], in[pos + 12 + k])));
          }
          RR_rdata[i] = v6.toString();
        } else if (RR_type[i] == MAIL_EXCHANGER) {
          RR_mxpref[i] = Bytes2Int(in[pos + 11], in[pos + 12]);
          pos = pos + 2;
          RR_rdata[i] = outDNSdomain(in, pos + 11, size, RR_type[i], RR_dlength[i]);
        } else if ((RR_type[i] == NAME_SERVER) || (RR_type[i] == CNAME) || (RR_type[i] == 6) || (RR_type[i] == POINTER) || (RR_type[i] == HINFO) || (RR_type[i] == TEXT)) { /// names and text strings
          RR_rdata[i] = outDNSdomain(in, pos + 11, size, RR_type[i], RR_dlength[i]);
        } else { /// other binary rdata, in hexadecimal
          RR_rdata[i] = tohexString(in, RR_dlength[i], pos + 11);
        }
        pos = rdEnd;
        if (debug) {
          System.out.println("After retrieving RR - pos: " + pos + " type: " + RR_type[i] + " length: " + RR_dlength[i]);
        }
      }
    }
    return 0;
  }

  /**
   * Recieve a UDP message from the network
   */
  public int receiveMessage() {
    DatagramPacket dgp = new DatagramPacket(queryMessage, queryMessage.length);
    int recv_id = 0;
    try {
      dgs.receive(dgp);
      recv_id = Bytes2Int(dgp.getData()[0], dgp.getData()[1]);   /// try to get same id
      if (recv_id == query_id) {
        if (debug) {
          printString(tohexString(dgp.getData(), dgp.getLength(), 0), 1, 4);
        }
        getMessage(dgp.getData(), dgp.getLength());
        recv_id = 0;
      }
    } catch (InterruptedIOException e) { /// TimeOut
      if (debug) {
        System.out.println("DNS packet timeout\r\n" + (ChainedException.stackTrace(e)));
      }
      return -1;
    } catch (IOException e) { /// real IOException
      if (debug) {
        System.out.println("DNS packet IO error: " + e.getMessage());
      }
      return -2;
    }
    if (debug) {
      System.out.println("received DNS packets, return code = " + recv_id);
    }
    return recv_id;
  }

  /**
   * Close the socket used for sending and receiving datagrams
   */
  public void close() {
    if (dgs != null) dgs.close();
  }

  /**
   * @return the value returned by the DNS
   */
  public int getReturnCode() {
    return returnCode;
  }

  /**
   * @return a value contained within the answers section of the message; null if we ask for an invalid row
   */
  public String getAnswer(int index) {
    if (index >= 0 && index < totalAnswers) {
      return RR_rdata[index];
    }
    return null;
  }

  /**
   * @return the domain name contained within the answers section of the message; null if we ask for an invalid row
   */
  public String getDomainName(int index) {
    if (index >= 0 && index < totalAnswers) {
      return RR_dnames[index];
    }
    return null;
  }

  /**
   * @return the MX preference of an host; -1 if the host is not a valid MX host or we ask for an invalid row
   */
  public int getMXPreference(int index) {
    if (index >= 0 && index < totalAnswers && RR_type[index] == MAIL_EXCHANGER) {
      return RR_mxpref[index];
    }
    return -1;
  }

  /**
   * @return the type (MX preference not included) if we ask a row in answers section; -1 if we ask for an invalid row
   */
  public int getType(int index) {
    if (index >= 0 && index < totalAnswers) {
      return RR_type[index];
    }
    return -1;
  }

  /**
   * @return Total number of records for this DNS query
   */
  public int getTotalAnswers() {
    return totalAnswers;
  }

  /**
   * @return Number of answers for this domain
   */
  public int getNumberOfAnswers() {
    return numberOfAnswers;
  }

  /**
   * @return Number of domain name authoritative servers
   */
  public int getNumberOfAuthorityRecords() {
    return numberOfAuthorityRecords;
  }

  /**
   * @return Number of additional fields
   */
  public int getNumberOfAdditionalRec() {
    return numberOfAdditionalRecords;
  }

  /**
   * return integer (4 bytes)
   */
  private int fromByte(byte b, int firstBit, int nbits, boolean highByte) {
    int returnsize = 0;
    int val = Byte2Int(b);
    int multiplier = 1;
    if (highByte) {
      multiplier = 256;
    }
    String binstr = Integer.toBinaryString(val);
    while (binstr.length() < 8) {
      binstr = '0' + binstr;
    }
    binstr = binstr.substring(firstBit, firstBit + nbits);
    for (int i = binstr.length() - 1; i >= 0; i--) {
      if (binstr.charAt(i) == '1') {
        returnsize += multiplier;
      }
      multiplier = multiplier * 2;
    }
    return returnsize;
  }

  /**
   * return integer (4 bytes)
   */
  private int fromByte(byte b, int firstBit, int nbits) {
    return fromByte(b, firstBit, nbits, false);
  }


  /**
   * return value of two byte (16 bits) array
   */
  private int Bytes2Int(byte high, byte low) {
    int lb = 0;
    if (high == 0 && low == 0) {
      return 0;
    }
    if (low != 0) {
      lb = Byte2Int(low);
    }
    if (high == 0) {
      return lb;
    }
    return lb + (fromByte(high, 0, 8, true));
  }

  /**
   * return integer (4 bytes)
   */
  private int Byte2Int(byte b) {
    if (b < 0) {
      return (256 + b);
    }
    return b;
  }

  private byte hextoByte(char ch) {
    if (ch <= '9' && ch >= '0') {
      return (byte) (ch - '0');
    }
    if (ch >= 'a' && ch <= 'f') {
      return (byte) (ch - 'a' + 10);
    }
    if (ch >= 'A' && ch <= 'F') {
      return (byte) (ch - 'A' + 10);
    }
    return 0;
  }


  /**
   * convert to hexadecimal String
   */
  private char halfBytetoHex(int hbyte) {
    if (hbyte <= 0x9) {
      return (char) (0x30 + hbyte);
    }
    if (hbyte <= 0xf) {
      return (char) (0x41 + (hbyte - 0xa));
    }
    return '-';
  }

  private byte[] toByte(String str, byte[] buf, int pos) {
    byte tmp;
    for (int i = 0; i < (str.length() + 1) / 2; i++) {
      tmp = (byte) (0x10 * hextoByte(str.charAt(2 * i)));
      buf[i + pos] = tmp;
      if (i != str.length() - 1) {
        tmp = hextoByte(str.charAt(2 * i + 1));
        buf[i + pos] += tmp;
      }
    }
    return buf;
  }

  private String tohexString(byte[] buf, int len, int pos) {
    StringBuffer oustrbuf = new StringBuffer(len * 2);
    int buff;
    for (int i = 0; i < len; i++) {
      if (buf[i + pos] < 0) {
        buff = buf[i + pos] + 256;
      } else {
        buff = buf[i + pos];
      }
      oustrbuf.insert(2 * i, halfBytetoHex(buff / 0x10));
      oustrbuf.insert(2 * i + 1, halfBytetoHex(buff - (0x10 * (buff / 0x10))));
    }
    return oustrbuf.toString();
  }

  private String tohexString(byte[] buf, int len) {
    return tohexString(buf, len, 0);
  }

  private String tohexString(byte[] buf) {
    return tohexString(buf, buf.length, 0);
  }

  private void printString(String str, int show, int lines) {
    for (int i = 0; i < str.length() - (lines * 2); i = i + (lines * 2)) {
      System.out.print(i / 2 + ": ");
      for (int j = 0; j < lines * 2; j = j + 2) {
        if ((i + j + 2) < str.length()) {
          System.out.print(str.substring(i + j, i + j + 2) + " ");
        }
        System.out.println("");
      }
    }
  }

  /*
  * This method will return an array of MX hosts sorted accordingly to their preference.
  *
  */
  public String[] getMXHosts() {
    if (numberOfAnswers > 0) {
      HashMap answerMap = new HashMap();

      for (int i = 0; i < numberOfAnswers; i++) {
        if (RR_type[i] == MAIL_EXCHANGER) {
          answerMap.put(RR_rdata[i], new Integer(RR_mxpref[i]));
        }
      }

      String[] retval = new String[answerMap.size()];

      Iterator it = answerMap.keySet().iterator();

      // loop the hashtable and add in order every entry
      while (it.hasNext()) {
        String host = (String) it.next();
        int pref = ((Integer) answerMap.get(host)).intValue();

        // loop through retval to find its seat!
        for (int i = 0; i < retval.length; i++) {
          if (retval[i] == null) {
            // the seat is free, get it!
            retval[i] = host;
            break;
          } else {
            // check if this preference is less then the preference of the host in i-th position
            if (((Integer) answerMap.get(retval[i])).intValue() > pref) {
              // this is our guy, make room!
              for (int j = retval.length - 2; j >= i; j--) {
                retval[j + 1] = retval[j];
              }
              retval[i] = host;
              break;
            }
          }
        }
      }
      return retval;
    } else {
      return new String[0];
    }
  }
}
