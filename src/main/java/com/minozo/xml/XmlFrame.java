/*
 * Keeps XML text in a growable char buffer and parses one node at a time from a chosen offset with
 * a table-driven state machine. Each parse records the node's span, its content span, its name,
 * type and nesting depth, and for an element its own attributes. add, replace, reset, the remove
 * methods, nextNode, step and positionToTag all change the buffer or the start offset and then
 * reparse, so the node getters reflect the last parse. A node cut off by the end of the buffer
 * leaves isComplete false without an error, which lets add() feed text in pieces until a node
 * closes; malformed text throws XmlException and sets the error fields. nextNode walks siblings
 * from the current node's end, while step visits every opening tag through an index built by
 * buildPath, which is dropped whenever the buffer changes.
 */
package com.minozo.xml;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class XmlFrame
{

    /**
     * Name of the parsed node, taken from the bottom of the tag stack; for comments, instructions,
     * declarations and CDATA it is a marker such as "!--" rather than a tag name.
     */
    private String rootname = "";
    /**
     * Buffer offsets of the node's content, end exclusive; for an element this is everything
     * between its opening tag and its closing tag, child markup included.
     */
    private int valuestart = 0;
    private int valueend = 0;
	private boolean isleaf = true;

    /**
     * Buffer offsets of the whole node, from its '<' to just past its final '>'; rootend is -1
     * after a parse that ran out of text.
     */
    private int rootstart = 0;
    private int rootend = 0;

    /**
     * Node kind set at the end of a parse: 1 element, 2 comment, 3 instruction, 4 declaration, 5
     * CDATA; 0 after clearing.
     */
    private int type = 0;

    private String error;

    /**
     * Buffer index of the char that drove the parser into the error state, or -1 for errors found
     * at a closing '>' and before any error.
     */
    private int errorPointer = -1;
    private boolean inerror = false;

    private boolean complete = false;

    /**
     * path holds the offsets of opening '<' chars found by buildPath, pathused entries in use
     * followed by a bufferlength sentinel; pathsize mirrors path.length.
     */
    private boolean pathbuilt = false;
    private int[] path = new int[15];
    private int pathused = 0;
    private int nextNode[] = new int[200];

    private int pathsize = 15;
    private int pathsizeincrement = 5;


    /**
     * Names of the nodes open during a parse, indexed by nesting level; stacksize mirrors its
     * length so parse can grow it before a push would overflow.
     */
    String [] tagstack = new String[15];
	int stacksize = 15;

	/**
	 * Only the first bufferlength chars are text; the array may be longer and is reused when the
	 * text shrinks.
	 */
	private char[] buffer = new char[200];
	private int bufferlength = 0;

	/**
	 * Attributes of the root element only, keyed by upper-cased name while attributesCaseSensitive
	 * is false; values are kept exactly as written between the quotes, entities included.
	 */
	private HashMap attributeList = new HashMap();

	private boolean attributesCaseSensitive = false;

	/**
	 * Deepest nesting level reached by the last parse: 0 for a node with no nested markup, -1 when
	 * no tag was seen.
	 */
	private int depth = 0;


	//constructors

    public XmlFrame() {
    }

    /**
     * Appends and parses at once, so a malformed string throws here and a cut-off one gives an
     * incomplete frame.
     */
    public XmlFrame(String data) throws XmlException {
		this.add(data);
	}

	public int getDepth() {
		return depth;
	}

	/**
	 * Returns null before a complete parse, so attributes left by a partial or failed parse are
	 * hidden; the key is upper-cased to match how addAttribute stores it.
	 */
	public String getAttribute(String key) {
		if(!complete || key==null) return null;
		if(!attributesCaseSensitive)
			return (String) attributeList.get(key.toUpperCase());
		return (String) attributeList.get(key);
	}

	public String getName() {
		return complete ? rootname : null;
	}

	/**
	 * Copies the content span out of the buffer on each call; for "<a>x</a>" valuestart 3 and
	 * valueend 4 give "x".
	 */
	public String getValue() {
		return complete ? new String(buffer,valuestart,valueend-valuestart) : null;
	}

    public String getNodeString() {
		return complete ? new String(buffer, rootstart, rootend - rootstart) : null;
    }

	/**
	 * Positions to the first node in the buffer with the specified tag,
	 * unless the current node already has that name.
	 *
	 */
	public boolean positionToTag(String tag) {
		// Matching the current name is case-insensitive and returns at once without reparsing.
		if(tag == null || !this.isComplete()) return false;
		if(tag.equalsIgnoreCase(rootname)) return true;
		String s = this.getBuffer();
		String searchString = new StringBuffer("<").append(tag).toString();
		int loc = 0;
		while(true) {
			// The search always starts at the buffer start, not at the current node.
			loc = s.indexOf(searchString, loc);
			int endLoc = loc + searchString.length();
			// A match reaching the last buffer char cannot be followed by a delimiter, so it ends
			// the search; when indexOf finds nothing loc stays -1 either way.
			if(endLoc >= bufferlength) loc = -1;
			if(loc >= 0) {
				// The char after "<tag" must be whitespace, '/' or '>', so searching for "item"
				// skips "<items"; on a longer name the scan resumes after it.
				if(!Character.isWhitespace(buffer[endLoc])) {
					if(buffer[endLoc] != '/' && buffer[endLoc] != '>') {
						loc = endLoc;
						continue;
					}
				}
				// Keeps the current start so a failed candidate can be undone.
				int curRoot = rootstart;
				try {
					// Parse errors are swallowed here; only isComplete decides the outcome.
					this.parse(loc);
				} catch(XmlException e) {}
				if(this.isComplete()) return true;
				// The first candidate that does not parse into a complete node ends the search:
				// the old node is reparsed and false returned, and later matches are not tried.
				try {
					this.parse(curRoot);
				} catch(XmlException e) {}
				loc = -1;
			}
			if(loc < 0) break;
		}
		return false;
	}

	/**
	 * Builds an index of the start positions of all opening tags in the
	 * buffer, used by step().
	 */

	public void buildPath() {
        // Every '<' not followed by '/' counts, so comments, instructions and CDATA starts are
        // indexed along with elements; a '<' in the last position is skipped.
        pathused = 0;
		// Presets the slot after the first: with no entries found, path[0] and path[1] both end up
		// as bufferlength, which step relies on when it reads path[point+1] with point 0.
		path[1] = bufferlength;
        for(int i=0; i < bufferlength ; i++)
        {
            if(buffer[i] == '<' && i+1 < bufferlength && buffer[i+1] != '/')
            {
                path[pathused++] = i;
                if(pathused == pathsize)
                {
					// Grows as soon as the array is full, from 15 to 35 slots, so the final
					// path[pathused] write is always in range; the new tail is prefilled with
					// bufferlength before the old entries are copied over it.
					pathsize = pathsize * 2 + pathsizeincrement;
					int[] newpath = new int[pathsize];
					Arrays.fill(newpath, path.length, pathsize, bufferlength);
                    System.arraycopy(path, 0, newpath, 0, path.length);
                    path = newpath;
                }
            }
        }
		pathbuilt = true;
		path[pathused] = bufferlength;
	}

	/**
	 * Moves to the next opening '<' after rootstart in document order, so it enters children,
	 * unlike nextNode, which jumps past the whole node.
	 */
	public void step() throws XmlException {
		if(!pathbuilt) this.buildPath();
		// Binary search for the first indexed offset greater than rootstart, stopping at the last
		// entry; with path [0,5,12] and rootstart 5, point goes 1 then 2 and lands on 12.
		int top = pathused - 1;
		int bottom = 0;
		int point = top / 2;
		while (bottom < top) {
			if(rootstart >= path[point]) bottom = point+1;
			else top = point;
			point = (top + bottom) >> 1;
		}
		// If the landing entry equals rootstart, every entry is at or before it, so the sentinel
		// after it is taken; from 12 in the example this yields bufferlength and ends the walk
		// with complete false.
		rootstart = (path[point] == rootstart) ? path[point+1] : path[point];
		// Parse errors propagate, and rootstart already holds the new offset.
		if(rootstart < bufferlength) this.parse(rootstart);
		else complete = false;
	}

    /**
     * Moves to the node after the current one, skipping any text between them. Parse errors are
     * swallowed and show only as a false return, as does a current node still incomplete, which
     * has no end (rootend -1) to move to.
     */
    public boolean nextNode() throws XmlException {
		// If the parse below fails, rootstart keeps the old end, so calling again retries the same
		// spot.
		rootstart = rootend;
        if(rootstart >= 0 && rootstart < bufferlength)
		{
			try {
				this.parse(rootstart);
			} catch(XmlException e) {
				complete = false;
			}
		}
        else complete = false;

        return complete;
    }

	public String getType() {
		// An incomplete frame reports "incomplete" whatever type code is still held.
		if(!complete) return "incomplete";
		if(type == 1) return "data";
		if(type == 2) return "comment";
		if(type == 3) return "instruction";
		if(type == 4) return "declaration";
		if(type == 5) return "cdata";
		return "unknown";
	}

	public String getRemainder() {
		// Text after the current node up to the buffer end; empty when the node closes the buffer.
		return new String(buffer,rootend,bufferlength-rootend);
	}

	/**
	 * Drops the current node and everything before it, leaving the text after it at offset 0 and
	 * parsed; if nothing follows, the frame is cleared.
	 */
	public void removeNode() {
		if(rootend < bufferlength) {
			rootstart = rootend;
			this.removePrevious();
		}
		else clear();
	}

	/**
	 * Drops the text before rootstart; every offset shifts by rootstart, so the path index is
	 * invalidated and the frame reparsed from 0 with errors ignored. A node already at 0 leaves
	 * everything untouched.
	 */
	public void removePrevious() {
		if(rootstart > 0) {
			System.arraycopy(buffer,rootstart,buffer,0,bufferlength-rootstart);
			bufferlength -= rootstart;
			pathbuilt = false;
			try {
				this.parse(0);
			}
			catch(XmlException e) {}
		}
	}

	/**
	 * Cuts the buffer at the current node's end; the node's own offsets stay valid because all lie
	 * before the cut.
	 */
	public void removeRemainder() {
		if(bufferlength != rootend) {
			bufferlength = rootend;
			pathbuilt = false;
		}
	}

	public String getBuffer() {
		return new String(buffer,0,bufferlength);
	}

	public String getErrorString() {
		return error;
	}

	public boolean isLeaf() {
		return isleaf;
	}

	public boolean hasError() {
		return inerror;
	}

	/**
	 * Reparses from the buffer start with a fresh path index; errors propagate.
	 */
	public void reset() throws XmlException {
		pathbuilt = false;
		this.parse(0);
	}

	public void clear() {
		// Keeps the buffer array and only sets its length to 0.
		clearBuffer();
		clearAttributes();
	}

	/**
	 * Resets the node fields so isComplete is false; error becomes an empty string rather than
	 * null.
	 */
	private void clearAttributes() {
    	rootname = "";
		valuestart = 0;
		valueend = 0;
    	rootstart = 0;
    	rootend = 0;
    	type = 0;
    	error = "";
    	inerror = false;
    	complete = false;
		attributeList.clear();
	}

	private void clearBuffer() {
    	pathbuilt = false;
		bufferlength = 0;
	}

	public String toXML() {
		String result = new StringBuffer("<").append(rootname).toString();
		// The self-closing form is picked when valueend, a buffer offset, is 0 rather than by the
		// value being empty, so "<a/>" parsed at offset 0 (valueend 4) is written "<a></a>";
		// attributes are left out.
		if(valueend==0) result = new StringBuffer(result).append("/>").toString();
		else result = new StringBuffer(result).append(">").append(this.getValue()).append("</").append(rootname).append(">").toString();
		return result;
	}

	public void add(String data) throws XmlException {
		// A null string is ignored.
		if(data != null) this.add(data.toCharArray());
	}

	public void add(char[] data) throws XmlException {
		if(data == null || data.length == 0) return;
		pathbuilt = false;
		// When the array is full it grows to exactly the needed length, with no spare room.
		int newBufferLength = bufferlength + data.length;
		if(newBufferLength <= buffer.length) System.arraycopy(data,0,buffer,bufferlength,data.length);
		else {
			char[] temp = new char[newBufferLength];
			System.arraycopy(buffer,0,temp,0,bufferlength);
			System.arraycopy(data,0,temp,bufferlength,data.length);
			buffer = temp;
		}
		bufferlength = newBufferLength;
		// Reparses from 0 only while no node is complete or the last one ran out of text; once a
		// node is complete, appended text lies after it and is not parsed until the caller moves.
		// Feeding "<a>" then "x</a>" gives an incomplete frame, then a complete one with value
		// "x".
		if(!isComplete() || rootend < 0) parse(0);
	}


	public void replace(String data) throws XmlException {
		char [] c = null;
		if(data != null)c = data.toCharArray();
		this.replace(c);
	}
	public void replace(char[] data) throws XmlException {
		// Replaces all text and parses from 0; with null only the node fields are reset and the
		// buffer keeps its text.
		clearAttributes();
		pathbuilt = false;
		if(data != null) {
			// Shorter input is copied into the existing array; input at least as long becomes the
			// buffer itself.
			if(data.length < buffer.length) System.arraycopy(data,0,buffer,0,data.length);
			else buffer = data;
			bufferlength = data.length;
			parse(0);
		}
	}


	//State defs
	final static int semicolon_int = 59;	// end of entity

    /**
     * State numbers index both the rows of stateArray and stateNames, so all three lists must keep
     * one order; DoneState, the last, has neither a row nor a name and only ends the loop in
     * parse.
     */
    final static int ErrorState = 0;
    final static int StartState = 1;
    final static int TagNameState = 2;
    final static int GetValueState = 3;
    final static int EndTagMustEndState = 4;
    final static int FindAttributeState = 5;
    final static int AttributeSingleState = 6;
    final static int AttributeDoubleState = 7;
    final static int AttributeDoneState = 8;
    final static int EndTagStartState = 9;
    final static int EndTagNameState = 10;
    final static int FindAttributeValueState = 11;
    final static int StartTagState = 12;
    final static int StartTagNameState = 13;
    final static int ProcessingInstructionState = 14;
    final static int ProcessingInstruction2State = 15;
    final static int DocumentInstructionState = 16;
	final static int DeclarationStartState = 17;
	final static int DeclarationValueState = 18;
	final static int CommentState = 19;
	final static int Comment1State = 20;
	final static int Comment2State = 21;
	final static int AttributeNameState = 22;
	final static int NewCommentState = 23;
	final static int NestedComment1State = 24;
	final static int NestedComment2State = 25;
	final static int NestedComment3State = 26;
	final static int EntityReferenceState = 27;
	final static int CDATAFirstBracketState = 28;
	final static int CDATA_C_State = 29;
	final static int CDATA_CD_State = 30;
	final static int CDATA_CDA_State = 31;
	final static int CDATA_CDAT_State = 32;
	final static int CDATA_CDATA_State = 33;
	final static int CDATAState = 34;
	final static int CDATA_Close_1_State = 35;
	final static int CDATA_Close_2_State = 36;
    final static int DoneState = 37;


	/**
	 * Width of each table row; parse sends chars at or above it through the 'a' column, so they
	 * act as letters in names and text.
	 */
	final static int AsciiHighValue = 256;
	/**
	 * Markers pushed on the tag stack for comments, declarations, instructions and CDATA; parse
	 * matches them to set the type, and toString prints them as the opening markup.
	 */
	final static String commentName = "!--";
	final static String decName = "!";
	final static String procName = "?";
	final static String cdataName = "![CDATA[";

	/**
	 * Used only to build error messages, indexed by state number.
	 */
	final static String[] stateNames = {
			"Error","Start","TagName","GetValue","EndTagMustEnd","FindAttribute",
			"AttributeSingle","AttributeDouble","AttributeDone","EndTagStart",
			"EndTagName","FindAttributeValue","StartTag","StartTagName",
			"ProcessingInstruction","ProcessingInstruction2","DocumentInstruction",
			"DeclarationStart","DeclarationValue","Comment","Comment1","Comment2",
			"AttributeName","NewComment","NestedComment1","NestedComment2","NestedComment3",
			"EntityReference","CDATAFirstBracket","CDATA_C","CDATA_CD",
			"CDATA_CDA","CDATA_CDAT","CDATA_CDATA","CDATA","CDATA_Close_1","CDATA_Close_2"
	};

	final static boolean PromiscuousComments = false;

	//END of State defs

	private static int[][] stateArray = null;

	private static void setWhiteSpaceStateChange(int[] aStateArray,
		int newState) {
		// Only chars below 128 are checked, so whitespace beyond that range keeps the row's
		// default.
		char maxChar = 128;
		for(char i = 0; i < maxChar; i++) {
			if(Character.isWhitespace(i)) aStateArray[i] = newState;
		}
	}

	private static void setAlphaStateChange(int[] aStateArray, int newState) {
		for(int i = 'a'; i <= 'z'; i++) {
			aStateArray[i] = newState;
		}
		for(int i = 'A'; i <= 'Z'; i++) {
			aStateArray[i] = newState;
		}
	}

	private static void setPunctuationStateChange(int[] aStateArray,
		int newState) {
		// Marks the punctuation that may not appear in names; callers then re-allow the few name
		// chars they accept.
		aStateArray['`'] = newState;
		aStateArray['~'] = newState;
		aStateArray['@'] = newState;
		aStateArray['#'] = newState;
		aStateArray['$'] = newState;
		aStateArray['%'] = newState;
		aStateArray['^'] = newState;
		aStateArray['&'] = newState;
		aStateArray['*'] = newState;
		aStateArray['('] = newState;
		aStateArray[')'] = newState;
		aStateArray['-'] = newState;
		aStateArray['+'] = newState;
		aStateArray['='] = newState;
		aStateArray['['] = newState;
		aStateArray[']'] = newState;
		aStateArray['{'] = newState;
		aStateArray['}'] = newState;
		aStateArray['|'] = newState;
		aStateArray['\\'] = newState;
		aStateArray[semicolon_int] = newState;
		aStateArray[':'] = newState;
		aStateArray['\''] = newState;
		aStateArray['"'] = newState;
		aStateArray[','] = newState;
		aStateArray['<'] = newState;
		aStateArray['>'] = newState;
		aStateArray['?'] = newState;
		aStateArray['/'] = newState;
	}

	static {
		// One row per state below DoneState, each first filled with its default next state and
		// then given its exceptions.
		stateArray = new int[DoneState][AsciiHighValue]; //HACK default is zero,
		// which is the Error state.

		// State: ErrorState

		int currentState = ErrorState;
		Arrays.fill(stateArray[currentState], currentState);

		// State: Start State

		currentState = StartState;
		// Text before a node is skipped; a bare '>' in it is an error.
		Arrays.fill(stateArray[currentState], currentState);

		stateArray[currentState]['>'] = ErrorState;	//not valid
		stateArray[currentState]['<'] = StartTagState;
		stateArray[currentState]['&'] = EntityReferenceState;

		// State: StartTagState

		currentState = StartTagState;
		// After '<', a letter, '_', ':' or '.' starts a tag name, whitespace defers it, '/' starts
		// a closing tag, '?' an instruction and '!' a comment, declaration or CDATA; anything
		// else, digits included, is an error.
		Arrays.fill(stateArray[currentState], ErrorState);

		setWhiteSpaceStateChange(stateArray[currentState],StartTagNameState);
		setAlphaStateChange(stateArray[currentState],TagNameState);

		stateArray[currentState]['/'] = EndTagStartState;
		stateArray[currentState]['_'] = TagNameState;
		stateArray[currentState][':'] = TagNameState;
		stateArray[currentState]['.'] = TagNameState;
		stateArray[currentState]['?'] = ProcessingInstructionState;

		stateArray[currentState]['!'] = DocumentInstructionState;

		stateArray[currentState]['&'] = EntityReferenceState;

		// State: StartTagNameState

		currentState = StartTagNameState;
		// Whitespace after '<' is skipped; the first char that is not punctuation begins the name.
		Arrays.fill(stateArray[currentState], TagNameState);
		setWhiteSpaceStateChange(stateArray[currentState],currentState);
		setPunctuationStateChange(stateArray[currentState],ErrorState);

		stateArray[currentState]['_'] = TagNameState;
		stateArray[currentState][':'] = TagNameState;
		stateArray[currentState]['.'] = TagNameState;

		stateArray[currentState]['&'] = EntityReferenceState;

		// State: TagNameState

		currentState = TagNameState;
		// Letters, digits and - _ : . continue the name; whitespace leads to attributes, '>' to
		// content and '/' to a self-closing end.
		Arrays.fill(stateArray[currentState], currentState);

		setWhiteSpaceStateChange(stateArray[currentState],FindAttributeState);
		setPunctuationStateChange(stateArray[currentState],ErrorState);

		stateArray[currentState]['-'] = currentState;
		stateArray[currentState]['_'] = currentState;
		stateArray[currentState][':'] = currentState;
		stateArray[currentState]['.'] = currentState;

		stateArray[currentState]['>'] = GetValueState;
		stateArray[currentState]['/'] = EndTagMustEndState;

		stateArray[currentState]['&'] = EntityReferenceState;

		// State: GetValueState

		currentState = GetValueState;
		// Content: '<' begins a child or the closing tag; a raw '>' is an error.
		Arrays.fill(stateArray[currentState], currentState);
		stateArray[currentState]['>'] = ErrorState;
		stateArray[currentState]['<'] = StartTagState;

		stateArray[currentState]['&'] = EntityReferenceState;

		// State: FindAttributeState

		currentState = FindAttributeState;
		// Between attributes only whitespace repeats; a name start, '>' or '/' leaves.
		Arrays.fill(stateArray[currentState], AttributeNameState);
		setWhiteSpaceStateChange(stateArray[currentState],currentState);
		setPunctuationStateChange(stateArray[currentState],ErrorState);

		stateArray[currentState]['.'] = AttributeNameState;
		stateArray[currentState][':'] = AttributeNameState;
		stateArray[currentState]['_'] = AttributeNameState;

		stateArray[currentState]['>'] = GetValueState;
		stateArray[currentState]['/'] = EndTagMustEndState;

		stateArray[currentState]['&'] = EntityReferenceState;

		// State: AttributeNameState

		currentState = AttributeNameState;
		// Whitespace or '=' ends the name; FindAttributeValueState then waits for the opening
		// quote.
		Arrays.fill(stateArray[currentState], currentState);
		setWhiteSpaceStateChange(stateArray[currentState],FindAttributeValueState);
		setPunctuationStateChange(stateArray[currentState],ErrorState);

		stateArray[currentState]['-'] = currentState;
		stateArray[currentState]['.'] = currentState;
		stateArray[currentState][':'] = currentState;
		stateArray[currentState]['_'] = currentState;

		stateArray[currentState]['='] = FindAttributeValueState;

		stateArray[currentState]['&'] = EntityReferenceState;

		// State: FindAttributeValueState

		currentState = FindAttributeValueState;
		// Any mix of whitespace and '=' may come before the quote; an unquoted value is an error.
		Arrays.fill(stateArray[currentState],ErrorState);
		setWhiteSpaceStateChange(stateArray[currentState],currentState);

		stateArray[currentState]['='] = currentState;
		stateArray[currentState]['\''] = AttributeSingleState;
		stateArray[currentState]['"'] = AttributeDoubleState;

		stateArray[currentState]['&'] = EntityReferenceState;

		// State: AttributeSingleState

		currentState = AttributeSingleState;
		// Inside a quoted value raw '<' and '>' are errors and entities are checked; the other
		// kind of quote is plain text.
		Arrays.fill(stateArray[currentState], currentState);
		stateArray[currentState]['>'] = ErrorState;
		stateArray[currentState]['<'] = ErrorState;
		stateArray[currentState]['\''] = AttributeDoneState;

		stateArray[currentState]['&'] = EntityReferenceState;

		// State: AttributeDoubleState

		currentState = AttributeDoubleState;
		Arrays.fill(stateArray[currentState], currentState);
		stateArray[currentState]['>'] = ErrorState;
		stateArray[currentState]['<'] = ErrorState;
		stateArray[currentState]['"'] = AttributeDoneState;

		stateArray[currentState]['&'] = EntityReferenceState;

		// State: AttributeDoneState

		currentState = AttributeDoneState;
		// After the closing quote only whitespace, '/' or '>' may follow.
		Arrays.fill(stateArray[currentState], ErrorState);
		setWhiteSpaceStateChange(stateArray[currentState],FindAttributeState);

		stateArray[currentState]['/'] = EndTagMustEndState;
		stateArray[currentState]['>'] = GetValueState;

		stateArray[currentState]['&'] = EntityReferenceState;


		// State: EndTagStartState

		currentState = EndTagStartState;
		// End tag: optional whitespace, then a name whose first char is not punctuation.
		Arrays.fill(stateArray[currentState], EndTagNameState);
		setWhiteSpaceStateChange(stateArray[currentState],currentState);
		setPunctuationStateChange(stateArray[currentState],ErrorState);

		stateArray[currentState]['.'] = EndTagNameState;
		stateArray[currentState][':'] = EndTagNameState;
		stateArray[currentState]['_'] = EndTagNameState;

		stateArray[currentState]['&'] = EntityReferenceState;

		// State: EndTagNameState

		currentState = EndTagNameState;
		Arrays.fill(stateArray[currentState], currentState);
		setWhiteSpaceStateChange(stateArray[currentState],EndTagMustEndState);
		setPunctuationStateChange(stateArray[currentState],ErrorState);
		stateArray[currentState]['-'] = currentState;
		stateArray[currentState]['.'] = currentState;
		stateArray[currentState][':'] = currentState;
		stateArray[currentState]['_'] = currentState;

		stateArray[currentState]['>'] = GetValueState;

		stateArray[currentState]['&'] = EntityReferenceState;

		// State: EndTagMustEndState

		currentState = EndTagMustEndState;
		// After a '/' or an end tag name, only whitespace may come before '>'.
		Arrays.fill(stateArray[currentState], ErrorState);
		setWhiteSpaceStateChange(stateArray[currentState],currentState);
		stateArray[currentState]['>'] = GetValueState;

		stateArray[currentState]['&'] = EntityReferenceState;

		// State: ProcessingInstructionState

		currentState = ProcessingInstructionState;
		// Instruction body: '?' may begin the "?>" close, and raw '<' or '>' are errors.
		Arrays.fill(stateArray[currentState], currentState);
		stateArray[currentState]['?'] = ProcessingInstruction2State;
		stateArray[currentState]['>'] = ErrorState;
		stateArray[currentState]['<'] = ErrorState;

		stateArray[currentState]['&'] = EntityReferenceState;

		// State: ProcessingInstruction2State

		currentState = ProcessingInstruction2State;
		// Repeated '?' keeps waiting for '>'; any other char returns to the body.
		Arrays.fill(stateArray[currentState], ProcessingInstructionState);
		stateArray[currentState]['?'] = ProcessingInstruction2State;
		stateArray[currentState]['>'] = GetValueState;
		stateArray[currentState]['<'] = ErrorState;

		stateArray[currentState]['&'] = EntityReferenceState;

		//State: DocumentInstructionState

		currentState = DocumentInstructionState;
		// After "<!", '-' heads for a comment, '[' for CDATA, and anything else starts a
		// declaration that runs to the next '>'.
		Arrays.fill(stateArray[currentState], DeclarationValueState);

		stateArray[currentState]['-'] = DeclarationStartState;

		stateArray[currentState]['&'] = EntityReferenceState;


		stateArray[currentState]['['] = CDATAFirstBracketState;




		//State: DeclarationStartState

		currentState = DeclarationStartState;
		Arrays.fill(stateArray[currentState], ErrorState);
		stateArray[currentState]['-'] = NewCommentState;

		stateArray[currentState]['&'] = EntityReferenceState;

		//State: DeclarationValueState

		currentState = DeclarationValueState;
		Arrays.fill(stateArray[currentState], currentState);
		stateArray[currentState]['>'] = GetValueState;
		stateArray[currentState]['<'] = ErrorState;

		stateArray[currentState]['&'] = EntityReferenceState;



		//State: CommentState

		currentState = CommentState;
		// Comment body is free text with no entity checks; '-' may begin the close and '<' a
		// nested "<!--".
		Arrays.fill(stateArray[currentState], currentState);
		stateArray[currentState]['-'] = Comment1State;
		stateArray[currentState]['<'] = NestedComment1State;



		//State: NestedComment1State

		currentState = NestedComment1State;
		// Each step of a nested "<!--" falls back to the body on any other char; the final '-'
		// reaches NewCommentState, where parse pushes another comment level.
		Arrays.fill(stateArray[currentState], CommentState);
		stateArray[currentState]['!'] = NestedComment2State;

		stateArray[currentState]['&'] = EntityReferenceState;

		//State: NestedComment2State

		currentState = NestedComment2State;
		Arrays.fill(stateArray[currentState], CommentState);
		stateArray[currentState]['-'] = NestedComment3State;

		stateArray[currentState]['&'] = EntityReferenceState;

		//State: NestedComment3State

		currentState = NestedComment3State;
		Arrays.fill(stateArray[currentState], CommentState);
		stateArray[currentState]['-'] = NewCommentState;

		stateArray[currentState]['&'] = EntityReferenceState;

		//State: NewCommentState

		currentState = NewCommentState;
		// A '>' right after the opening "<!--" or after a single '-' is an error, so "<!-->" does
		// not parse.
		Arrays.fill(stateArray[currentState], CommentState);
		stateArray[currentState]['-'] = Comment1State;
		stateArray[currentState]['<'] = NestedComment1State;
		stateArray[currentState]['&'] = EntityReferenceState;
		stateArray[currentState]['>'] = ErrorState;

		//State: Comment1State

		currentState = Comment1State;
		Arrays.fill(stateArray[currentState], CommentState);
		stateArray[currentState]['-'] = Comment2State;
		stateArray[currentState]['&'] = EntityReferenceState;
		stateArray[currentState]['>'] = ErrorState;

		//State: Comment2State

		currentState = Comment2State;
		// After "--", more dashes keep waiting and '>' closes; other chars return to the body.
		Arrays.fill(stateArray[currentState], CommentState);
		stateArray[currentState]['-'] = currentState;
		stateArray[currentState]['>'] = GetValueState;

		stateArray[currentState]['&'] = EntityReferenceState;

		// State: EntityReferenceState

		currentState = EntityReferenceState;
		// Entity names may hold letters, digits and '#', anything else is an error; the end char
		// maps back to this state because parse replaces it with the saved return state.
		Arrays.fill(stateArray[currentState], ErrorState);

		// change this to be any alpha next
		setAlphaStateChange(stateArray[currentState],currentState);

		stateArray[currentState]['#'] = currentState;
		stateArray[currentState]['0'] = currentState;
	    stateArray[currentState]['1'] = currentState;
	    stateArray[currentState]['2'] = currentState;
	    stateArray[currentState]['3'] = currentState;
	    stateArray[currentState]['4'] = currentState;
	    stateArray[currentState]['5'] = currentState;
	    stateArray[currentState]['6'] = currentState;
	    stateArray[currentState]['7'] = currentState;
	    stateArray[currentState]['8'] = currentState;
	    stateArray[currentState]['9'] = currentState;

		stateArray[currentState][';'] = currentState;

		// State: CDATAFirstBracketState

		currentState = CDATAFirstBracketState;
		// The keyword after "<![" must be exactly "CDATA[" in upper case; any other char is an
		// error.
		Arrays.fill(stateArray[currentState], ErrorState);
		stateArray[currentState]['C'] = CDATA_C_State;

		// State: CDATA_C_State

		currentState = CDATA_C_State;
		Arrays.fill(stateArray[currentState], ErrorState);
		stateArray[currentState]['D'] = CDATA_CD_State;

 		// State: CDATA_CD_State

		currentState = CDATA_CD_State;
		Arrays.fill(stateArray[currentState], ErrorState);
		stateArray[currentState]['A'] = CDATA_CDA_State;

		// State: CDATA_CDA_State

		currentState = CDATA_CDA_State;
		Arrays.fill(stateArray[currentState], ErrorState);
		stateArray[currentState]['T'] = CDATA_CDAT_State;

		// State: CDATA_CDAT_State

		currentState = CDATA_CDAT_State;
		Arrays.fill(stateArray[currentState], ErrorState);
		stateArray[currentState]['A'] = CDATA_CDATA_State;

		// State: CDATA_CDATA_State

		currentState = CDATA_CDATA_State;
		Arrays.fill(stateArray[currentState], ErrorState);
		stateArray[currentState]['['] = CDATAState;

		// State: CDATAState

		currentState = CDATAState;
		// CDATA body is free text; "]]" followed by '>' closes it, extra ']' keep waiting,
		// anything else resumes the body.
		Arrays.fill(stateArray[currentState], CDATAState);
		stateArray[currentState][']'] = CDATA_Close_1_State;

		// State: CDATA_Close_1_State

		currentState = CDATA_Close_1_State;
		Arrays.fill(stateArray[currentState], CDATAState);
		stateArray[currentState][']'] = CDATA_Close_2_State;

		// State: CDATA_Close_2_State

		currentState = CDATA_Close_2_State;
		Arrays.fill(stateArray[currentState], CDATAState);
		stateArray[currentState][']'] = CDATA_Close_2_State;
		stateArray[currentState]['>'] = GetValueState;
	}

	// END of init static state arrays

    public static String[] xmlToString_ = {
    	"&","&amp;",
    	"<","&lt;",
    	">","&gt;",
    	""+'"',"&quot;",
    	"'","&apos;"
    };

    /**
     * Runs the state table from startmark until the first node closes, the text ends or an error
     * occurs. Each node opening pushes a name on tagstack and each close pops it after a
     * case-insensitive match, so level is the current nesting and the node is done when it drops
     * below 0. Offsets are gathered in locals and copied to the fields only at the end, and only
     * when a tag was seen; for "<a>x</a>" the node spans 0 to 8 and the value 3 to 4.
     */
    public void parse(int startmark) throws XmlException {
        int nameStart = -1;
        int nameEnd = -1;
		String currentName = "";
        int attrStart = -1;
        int attrEnd = -1;
        int vstart = -1;
        int vend = -1;
        int rstart = -1;
        int rend = -1;

	    complete = false;
        inerror = false;
		isleaf = true;
        error = "";
        // level is the count of open nodes minus one; depth keeps its maximum.
        int level = -1;
        depth = -1;

		attributeList.clear();

		int lastState = StartState;
		int currentState = StartState;
		// Return state after an entity; overwritten each time an entity is entered.
		int leaveEntityState = stateArray[EntityReferenceState][semicolon_int];

		int i;
		int charCode = 0;
        for(i=startmark;
            i<bufferlength && currentState != ErrorState && currentState != DoneState;
            i++)
        {
			lastState = currentState;

			charCode = buffer[i];
			// Chars beyond the table width use the 'a' column.
			if(charCode < AsciiHighValue) {
				// The entity's end char is special-cased to return to the saved state, since the
				// table row maps it to the entity state itself.
				currentState = (currentState == EntityReferenceState && charCode==semicolon_int) ? leaveEntityState : stateArray[currentState][charCode];
			} else currentState = stateArray[currentState]['a'];

			// Bookkeeping runs only on a state change, and never on leaving an entity reference.
			// So "&lt;" inside a value or attribute does not restart a name or value capture.
			if(lastState != currentState && lastState != EntityReferenceState) {
				// Remembers where to resume once the entity ends.
				if(currentState == EntityReferenceState) leaveEntityState = lastState;
				else {

				// Leaving a name state cuts the name out: an opening tag name is pushed, a closing
				// one is held for the match at '>', and the CDATA keyword is taken as "![CDATA[".
				if(lastState == TagNameState) {
					currentName = new String(buffer,nameStart,i-nameStart);
					tagstack[++level] = currentName;
				} else if(lastState == EndTagNameState) {
					currentName = new String(buffer,nameStart,i-nameStart);
				} else if(lastState == CDATA_CDATA_State) {
					// Length i-nameStart+1 includes the '[' at i; nameStart was set to the '!' on
					// entering CDATAFirstBracketState.
					currentName = new String(buffer,nameStart,i-nameStart+1);
					tagstack[++level] = currentName;
				}

                switch(currentState)
                {
					case TagNameState:
					case EndTagNameState:
					case AttributeNameState:
                        nameStart = i;
                        break;
					case AttributeSingleState:
					case AttributeDoubleState:
                        attrStart = i+1;
                        break;
                    case AttributeDoneState:
                        // Only root attributes (level 0) are stored; the name spans nameStart to
                        // nameEnd and the value is the text between the quotes.
                        if(level == 0)
                        	this.addAttribute(new String(buffer,nameStart,nameEnd-nameStart),
								new String(buffer,attrStart,i-attrStart));
                        break;
					case FindAttributeValueState:
						// Set on the first whitespace or '=' after the name; further '=' or spaces
						// keep the state, so the end is not moved.
						nameEnd = i;
						break;
					case GetValueState:
						// A close with nothing open, as at the start of "</a>".
						if(level<0) {
							this.setError("Error at position " + i + " moving from state " + stateNames[lastState] +
								" to state " + stateNames[currentState] +
								" attempting to close "+ currentName+ " which is not open",-1);
							return;
						}
						switch(lastState) {
							case TagNameState:
							case FindAttributeState:
							case AttributeDoneState:
							    // The root's opening tag ends here, so content starts after this
							    // '>'; the span stays empty until a later '<' moves vend.
							    if(level == 0) {
								    vend = i+1;
								    vstart = i+1;
							    }
								break;
							case EndTagMustEndState:
							case EndTagNameState:
								// A mismatched close throws; a match pops, and popping the root
								// ends the parse. A self-closed root such as "<a/>" has no content
								// start yet, so vstart takes rend and the value is empty.
								if(tagstack[level].equalsIgnoreCase(currentName)) {
									level--;
									if(level < 0) {
										currentState = DoneState;
										rend = i+1;
										if(vstart < 0) vstart = rend;
									}
								} else {
									this.setError("Error at position " + i + " moving from state " + stateNames[lastState] +
										" to state " + stateNames[currentState] +
										" attempting to close "+ tagstack[level] + " with "+currentName,-1);
									return;
								}
								break;
							case ProcessingInstruction2State:
							case DeclarationValueState:
							case Comment2State:
							case CDATA_Close_2_State:
								if(tagstack[level].equalsIgnoreCase(currentName)) {
									level--;
									if(level < 0) {
										currentState = DoneState;
										// For "<!--hi-->" with '<' at 0 and '>' at 8: vend becomes
										// 8-1-1 = 6 and vstart 0+2+2 = 4, so the value is "hi"
										// without the dashes. For "<?a?>", vstart 2 and vend 3
										// give "a". For "<!a>", vend is raised to the '>' at 3,
										// also giving "a".
										vend = i-1;  //  minus no of dashes
										vstart = rstart + 2 ; // rstart + no of chars in <!--
										if(lastState == Comment2State) {
											vend--;
											vstart += 2;
										} else if(lastState == CDATA_Close_2_State) {
											 vend--;
											 vstart = nameStart + 8 ;
										} else if(lastState == DeclarationValueState) {
											vend++;
										}

										rend = i+1;
									}
									else if(tagstack[level].equalsIgnoreCase(commentName)) {
										// back inside an enclosing comment
										currentState = CommentState;
									};
								} else {
									this.setError("Error at position " + i + " moving from state " + stateNames[lastState] +
										" to state " + stateNames[currentState] +
										" attempting to close "+ tagstack[level] + " with "+currentName,-1);
									return;
								}
								break;
							default:
								this.setError("Error at position " + i + " moving from state " + stateNames[lastState] +
									" to state " + stateNames[currentState] +
									" is currently NOT supported",-1);
								return;
						} // inner switch on state before GetValueState
						break;
					case StartTagState:
						// Every '<' moves vend, so when the root closes vend is the '<' of its
						// closing tag; a '<' reached from StartState is the root's own start.
						vend = i;
						// start of the root node
						if(lastState == StartState) rstart = i;
						break;
					case ProcessingInstructionState:
						// Pushed only on "<?", not when the body is re-entered from
						// ProcessingInstruction2State.
						if(lastState == StartTagState) {
							currentName = procName;
							tagstack[++level] = procName;
						}
						break;
					case DeclarationValueState:
						currentName = decName;
						// Entered once per declaration, since its body loops in
						// DeclarationValueState.
						tagstack[++level] = decName;
						break;
					case NewCommentState:
						currentName = commentName;
						// Reached for the outer comment and for every nested one, so each level is
						// pushed.
						tagstack[++level] = commentName;
						break;
					case CDATAFirstBracketState:
						// Points at the '!' so the CDATA keyword and content offsets can be
						// measured from it.
						nameStart = i-1;
						break;
				}
				// Grows the stack when its top slot is in use, from 15 to 35, so the next push
				// stays in range.
				if(level == stacksize - 1) {
					stacksize = 2 * stacksize + 5;
					String [] newtagstack = new String[stacksize];
					System.arraycopy(tagstack,0,newtagstack,0,tagstack.length);
					tagstack = newtagstack;
				}
				// Any nested markup, comments and CDATA included, makes the node a non-leaf.
				if(level > 0) isleaf = false;
				if(level > depth) depth = level;

				}

			} // if lastState != currentState
        }

		if(currentState == ErrorState) {
			// i has already stepped past the failing char, hence i-1.
			this.setError("Error at position " + (i-1) + " character '" + (char)charCode + "', moving from state " + stateNames[lastState] +
					" to state " + stateNames[currentState],i-1);
			return;
		}

        // With no tag seen, as for text only, the old node fields are left as they were.
        if(depth >= 0)
        {
			rootname = tagstack[0];
			// Type comes from the bottom name; any name other than the markers is an element.
			if(rootname.equalsIgnoreCase(commentName)) type = 2;
			else if(rootname.equalsIgnoreCase(procName)) type = 3;
			else if(rootname.equalsIgnoreCase(decName)) type = 4;
			else if(rootname.equalsIgnoreCase(cdataName)) type = 5;
			else type = 1;
			// A root with empty content, as in "<a/>" (vend 0, vstart 4), can leave vend before
			// vstart; clamping gives an empty value.
			if(vend < vstart) vend = vstart;
			rootstart = rstart;
			rootend = rend;
			valuestart = vstart;
            valueend = vend;

            // Complete needs the root's start, end and content end and every opened node closed;
            // text that runs out mid-node leaves rend -1.
            if(rstart < 0) complete = false;
            else complete = true;

			if(rootend < 0 || valueend < 0) complete = false;

			// check if fully executed the tag stack.
			if(level >= 0) complete = false;

        }
        else
        {
			complete = false;
        }
    }

	private void setError(String msg, int index) throws XmlException
	{
		// Always throws. With a known index and more than 20 chars, the exception also carries
		// context: chars from index-10 up to index+10 with the failing one wrapped in "#[" and
		// "]#", so index 25 shows 15 to 34; an index of 10 or less shows the whole buffer.
		error = msg;
        inerror = true;
        complete = false;
		errorPointer=index;
			if (index > -1)
			{
				StringBuffer context = new StringBuffer();
				if (bufferlength > 20)
				{
					if (index > 10)
					{
						for (int i=index-10;i<index+10 && i<bufferlength;i++)
						{
							if (i==index)
							{
								context.append("#[");
								context.append(buffer[i]);
								context.append("]#");
							}
							else
								context.append(buffer[i]);
						}
					}
					else
					{
						for (int i=0;i<bufferlength;i++)
						{
							if (i==index)
							{
								context.append("#[");
								context.append(buffer[i]);
								context.append("]#");
							}
							else
								context.append(buffer[i]);
						}
					}

					throw new XmlException(msg, context.toString());
				}
				else
					throw new XmlException(msg);
			}
			else
			{
				throw new XmlException(msg);
			}
	}


	public boolean isComplete()	{
		return complete;
	}

    public int getBufferLength() {
        return bufferlength;
    }


    public int getRootStart() {
        return rootstart;
    }

	public boolean isPartial() {
		// True when no node is complete but some markup has begun, whether the text was cut off or
		// failed to parse.
		if(complete) return false;
		for(int i=0;i<bufferlength;i++) if(buffer[i] == '<') return true;
		return false;
	}

	public boolean END() {
		// True once the current node reaches the buffer end; false while rootend is -1.
		if(rootend >= bufferlength) return true;
		return false;
	}

	//statics

	public static String XMLToString(String s) {
		// Escapes markup characters: "a<b" becomes "a&lt;b". '&' is handled first so the '&' of
		// inserted entities is not escaped again.
		return tokenSubst(xmlToString_,s,true);
	}

	public static String StringToXML(String s) {
		// Reverses XMLToString. Pairs run last to first so "&amp;" is undone last, and "&amp;lt;"
		// becomes "&lt;" rather than "<".
		return tokenSubst(xmlToString_,s,false);
	}

	//Getters

	public Iterator attributeKeyIterator() {return attributeList.keySet().iterator();}

	//Checks if key names an attribute
	public boolean containsAttrib(String key) {
		// Unlike getAttribute, this reads the map even when the frame is incomplete.
		if(!attributesCaseSensitive) return attributeList.containsKey(key.toUpperCase());
		return attributeList.containsKey(key);
	}

	//Routines

	public boolean attributeListIsEmpty() {return attributeList.isEmpty();}




	public void addAttribute(String key, String val){
		// Upper-cases the key here, so every lookup must do the same; a duplicate key replaces the
		// earlier value.
		if(!attributesCaseSensitive) attributeList.put(key.toUpperCase(), val);
		else	attributeList.put(key, val);
	}


	//Deletes an attribute from the attribute list
	public void removeAttribute(String key){
		if(!attributesCaseSensitive) attributeList.remove(key.toUpperCase());
		else attributeList.remove(key);
	}


	//to string


	public String toString() {
		// Empty when incomplete. Attributes print with the stored, upper-cased keys, quoted with '
		// unless the value holds one, then with ".
		StringBuffer buf = new StringBuffer();

		if(this.isComplete()) {

		buf.append(new StringBuffer("<").append(getName()).toString());
		if(!attributeListIsEmpty()) {
			Iterator it = attributeKeyIterator();
			while(it!=null && it.hasNext()) {
				String attributeKey = (String)it.next();
				String attributeValue = getAttribute(attributeKey);
				char attributeDelim = '\'';
				if(attributeValue.indexOf(attributeDelim)>=0) attributeDelim = '"';
				buf.append(new StringBuffer(" ").append(
					attributeKey).append("=").
					append(attributeDelim).
					append(attributeValue).
					append(attributeDelim).toString());
			}
		}

		// Comment, CDATA, instruction and declaration names already include their opening
		// markers, so only the matching closer is appended.
		String theValue = getValue();
		// depends if is comment
		if(getType().equalsIgnoreCase("comment")) {
			// An empty comment body still gets its closer appended.
			if(theValue.length() == 0) buf.append("-->");
			else buf.append(new StringBuffer(theValue).append("-->").toString());

		} else
		if(getType().equalsIgnoreCase("cdata")) {
			if(theValue.length() == 0) buf.append("]]>");
			else buf.append(new StringBuffer(theValue).append("]]>").toString());
		} else
		if(getType().equalsIgnoreCase("instruction")) {
			buf.append(new StringBuffer(theValue).append("?>").toString());
		} else
		if(getType().equalsIgnoreCase("declaration")) {
			buf.append(new StringBuffer(theValue).append(">").toString());
		} else {
			// An element with empty content prints as self-closing, whatever its source form.
			if(theValue.length() == 0) buf.append("/>");
			else buf.append(new StringBuffer(">").append(
				theValue).append("</").append(getName()).append(">").toString());}
		}
	return buf.toString();
	}

	public String prettyPrint(String indentAppend, String indent) {
		return prettyPrintString(toString(),indentAppend,indent);
	}

	public String prettyPrint(String indentAppend) {
		return prettyPrintString(toString(),indentAppend);
	}

	public String prettyPrint() {
		return prettyPrintString(toString());
	}

	public static String prettyPrintString(String xmlString) {
		return prettyPrintString(xmlString,"  ");
	}

	public static String prettyPrintString(String xmlString, String indentAppend) {
		return prettyPrintString(xmlString,indentAppend,"\n");
	}

	public static String prettyPrintString(String xmlString,
		String indentAppend, String indent) {
		// Formats each node on its own line: indent is the prefix written before each line (a
		// newline by default via the shorter overloads), and each nested level appends
		// indentAppend to it. Elements recurse into their content; other nodes print value and
		// closer on one line. "<a><b/></a>" with defaults gives "\n<a>\n  <b/>\n</a>"; any parse
		// error stops the output where it stands.
		if(xmlString == null || xmlString.length()==0) return "";
		if(indent==null) indent = "";
		if(indentAppend==null) indentAppend = "  ";

		int first_lt = xmlString.indexOf('<');
		// Text without markup comes back as one line.
		if(first_lt < 0) return new StringBuffer(indent).append(xmlString).toString();
		StringBuffer buf = new StringBuffer();
		// Leading text before the first markup is written as its own line.
		if(first_lt!=0) {
			buf.append(new StringBuffer(indent).append(xmlString.substring(0,first_lt)).toString());
			xmlString = xmlString.substring(first_lt);
		}
		try {
			XmlFrame xml = new XmlFrame(xmlString);
			while(xml.isComplete()) {
				buf.append(new StringBuffer(indent).append("<").append(xml.getName()).toString());
				// Only elements get attribute lines and recursion.
				if(xml.type == 1) {
					if(!xml.attributeListIsEmpty()) {
						Iterator it = xml.attributeKeyIterator();
						while(it!=null && it.hasNext()) {
							String attributeKey = (String)it.next();
							String attributeValue = xml.getAttribute(attributeKey);
							char attributeDelim = '\'';
							if(attributeValue.indexOf(attributeDelim)>=0) attributeDelim = '"';
							// Each attribute goes on its own line, one step deeper.
							buf.append(new StringBuffer(indent).append(indentAppend).append(" ").
								append(attributeKey).append("=").append(attributeDelim).append(
								attributeValue).append(attributeDelim).toString());
						}
					}

					// With attributes, the closing "/>" or ">" goes on a new line.
					if(!xml.attributeListIsEmpty()) buf.append(indent);
					if(xml.getValue().length()==0) buf.append("/>");
					else {
						buf.append(">");
						buf.append(prettyPrintString(xml.getValue(),indentAppend,new StringBuffer(indent).append(indentAppend).toString()));
						buf.append(new StringBuffer(indent).append("</").append(xml.getName()).append(">").toString());
					}
				} else if (xml.type == 2) {
					buf.append(new StringBuffer(xml.getValue()).append("-->").toString());
				} else if (xml.type == 3) {
					buf.append(new StringBuffer(xml.getValue()).append("?>").toString());
				} else if (xml.type == 5) {
					buf.append(new StringBuffer(xml.getValue()).append("]]>").toString());
				} else {
					buf.append(new StringBuffer(xml.getValue()).append(">").toString());
				};

				// Text between this node and the next sibling is written as its own line.
				String r = xml.getRemainder();
				if(r != null && r.length() > 0) {
					first_lt = r.indexOf('<');
					if(first_lt < 0) buf.append(new StringBuffer(indent).append(r).toString());
					else if(first_lt!=0) {
						buf.append(new StringBuffer(indent).append(r.substring(0,first_lt)).toString());
						r = r.substring(first_lt);
					}
				}

				// Moves to the next sibling; the loop ends when none parses completely.
				xml.nextNode();
			} // while
		} catch(Exception e) {}
		return buf.toString();
	}
	//clones this XmlFrame

	public XmlFrame cloneXML(){
		// Builds a separate copy: buffer, path and attributes go into new storage, and the tag
		// stack starts empty because it only matters during a parse.
		XmlFrame xml = new XmlFrame();
		xml.rootname = this.rootname;
		xml.valuestart = this.valuestart;
		xml.valueend = this.valueend;
		xml.isleaf = this.isleaf;
		xml.rootstart = this.rootstart;
		xml.rootend = this.rootend;
		xml.type = this.type;
		xml.error = this.error;
		xml.inerror = this.inerror;
		xml.complete = this.complete;
		xml.pathbuilt = this.pathbuilt;
		xml.pathsize = this.pathsize;
		xml.stacksize = this.stacksize;
		// The tag stack and path arrays are given the copied sizes, so their growth checks hold.
		xml.tagstack = new String[this.stacksize];
		xml.bufferlength = this.bufferlength;
		xml.depth = this.depth;

		if(this.path!=null) {
			xml.path = new int[this.path.length];
			System.arraycopy(this.path, 0, xml.path, 0, this.path.length);
		}

		if(this.buffer!=null && this.bufferlength>0) {
			// The copy's default array is reused when large enough; otherwise a new one matches
			// the source's capacity.
			if(xml.buffer==null || xml.buffer.length<this.bufferlength)
				xml.buffer = new char[this.buffer.length];
			System.arraycopy(this.buffer, 0, xml.buffer, 0, this.bufferlength);
		}

		if(!attributeListIsEmpty()){
			Iterator it = attributeKeyIterator();

			while(it!=null && it.hasNext()){
				String attributeKey = (String)it.next();
				// Keys pass through addAttribute, so the copy stores them upper-cased as well.
				xml.addAttribute(attributeKey, this.getAttribute(attributeKey));
			}

		}
		return xml;
	}

	public void copyInto(XmlFrame xml) {
		if(xml==null) return;
		// Clearing first removes the target's old attributes, which would otherwise mix with the
		// copied ones.
		xml.clear();
		xml.rootname = this.rootname;
		xml.valuestart = this.valuestart;
		xml.valueend = this.valueend;
		xml.isleaf = this.isleaf;
		xml.rootstart = this.rootstart;
		xml.rootend = this.rootend;
		xml.type = this.type;
		xml.error = this.error;
		xml.inerror = this.inerror;
		xml.complete = this.complete;
		xml.pathbuilt = this.pathbuilt;
		xml.pathsize = this.pathsize;
		xml.stacksize = this.stacksize;
		// The tag stack and path arrays are given the copied sizes, so their growth checks hold.
		xml.tagstack = new String[this.stacksize];
		xml.bufferlength = this.bufferlength;
		xml.depth = this.depth;

		if(this.path!=null) {
			xml.path = new int[this.path.length];
			System.arraycopy(this.path, 0, xml.path, 0, this.path.length);
		}

		if(this.buffer!=null && this.bufferlength>0) {
			if(xml.buffer==null || xml.buffer.length<this.bufferlength)
				xml.buffer = new char[this.buffer.length];
			System.arraycopy(this.buffer, 0, xml.buffer, 0, this.bufferlength);
		}

		if(!attributeListIsEmpty()){
			Iterator it = attributeKeyIterator();

			while(it!=null && it.hasNext()){
				String attributeKey = (String)it.next();
				xml.addAttribute(attributeKey, this.getAttribute(attributeKey));
			}

		}
	}

	public int getErrorPointer()
	{
		return errorPointer;
	}
	public void setErrorPointer(int errorPointer)
	{
		this.errorPointer = errorPointer;
	}


//------------------Statics---------------------
	public static final String tokenSubst(String[] tokens,
			String string, boolean fromStart) {
		// Applies each from/to pair to the whole string in turn, each pass working on the previous
		// result. Forward reads pairs as raw then replacement; backward starts at the last entry
		// and replaces the second item of each pair with the first. For "a<b&c" forward, "&" first
		// gives "a<b&amp;c", then "<" gives "a&lt;b&amp;c"; null gives "".
		String temps = (string==null) ? "" : string;
		if(temps.length()<=0) return temps;
		int delta = (fromStart ? 2 : -2);
		int i_old = fromStart ? 0 : tokens.length-1;
		// Pair indexes: forward 0 and 1; backward, for the ten-entry xmlToString_, 9 and 8.
		int i_new = i_old+delta/2;
		int num_to_do = tokens.length/2;
		for(int cnt=0;cnt<num_to_do;cnt++) {
			StringBuffer buf=null;
			int last_pos = 0;
			String tok_string = tokens[i_old];
			int tok_pos;
			int tok_len = tok_string.length();
			while((tok_pos = temps.indexOf(tok_string,last_pos))>=0) {
				// The buffer is made only on a match, so a token that never occurs leaves temps as
				// it was.
				if(buf == null) buf = new StringBuffer();
				if(last_pos != tok_pos) buf.append(temps.substring(last_pos,tok_pos));
				buf.append(tokens[i_new]);
				last_pos = tok_pos+tok_len;
			}
			if((last_pos < temps.length()) && buf!=null) buf.append(temps.substring(last_pos));
			if(buf != null) temps = buf.toString();
			i_old = i_old+delta;
			i_new = i_new+delta;
		}

	    return temps;
	}

	
	/**
	 * Reads one node from the stream a byte at a time, each byte taken as one char. After every
	 * '>' the text read so far replaces the buffer and is reparsed; the first complete parse
	 * returns the byte count, so reading stops just after that node and the next call starts with
	 * what follows. Parse errors are ignored and reading goes on; end of stream without a complete
	 * node returns 0. For "<a>x</a><b/>" calls return 8, then 4.
	 */
	public int readNext(InputStream in) throws IOException {
		DataInputStream reader = new DataInputStream(in);
		StringBuffer text = new StringBuffer();
		int count =0;
		int c;
		// Starts from an empty frame; text before the node is kept in the buffer and counted.
		clear();
		
		while ((c = reader.read()) != -1) {
			count++;
	    	char ch = (char)c;
	    	text.append(ch);
		    if(ch=='>') {
			    try {
			    	replace(text.toString().toCharArray());
			    	if(isComplete()){
			    		return count;
			    	}
			    }catch(XmlException excpt) {
			    }

			}
	    }
	    return 0;
	}
	
}
