package app.tools;

import hob.headm.K;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 This class represents a node in a Property Hierarchy.  It contains
 some internal relations and presentations that make it possible
 for the entire hierarchy to stay in sync.
 */
public final class PropertyNode {
    /**
     * Maps each unescaped attribute name to its unescaped String value.
     */
    protected Hashtable attributes;
    /**
     * Maps each child's name to the child node. A node appears here under the name it currently
     * holds.
     */
    protected Hashtable children;
    protected String name;
    private PropertyNode parent;
    public boolean changed = false;
    
    /**
     * Constructs a new, empty PropertyNode
     */
    public PropertyNode() {
        this(null);
    }

    /**
     * Construct a new PropertyNode by parsing the supplied property string
     */ 
    public PropertyNode(String propertyString) {
        parent = null;
        name = null;
        attributes = new Hashtable(11);
        children = new Hashtable(11);
        parse(propertyString);
    }

    /**
     * Add the node to this node as a child
     */
    public void addChild(PropertyNode child) {
        PropertyNode p = child.getParent();
        if (p != null)
            p.removeChild(child.getName());
        children.put(child.name, child);
        child.parent = this;
    }

    /**
     * Retrieve the named property if it exists as a direct child of this node.
     */
    public PropertyNode getChild(String name) {
        return (PropertyNode) children.get(name);
    }

    /**
     * Return this nodes parent.
     */
    public PropertyNode getParent() {
        return parent;
    }

    /**
     * Clone the node and all its children, including the attributes.
     */
    public Object clone() {
        // The copy starts with no parent. The children are copied in depth, so changing the copy
        // leaves this subtree unchanged.
        PropertyNode p = new PropertyNode();
        p.setName(name);
        // The values are Strings, so copying the table gives an independent attribute set.
        p.attributes = (Hashtable) attributes.clone();
        Enumeration e = children.keys();
        while (e.hasMoreElements()) {
            PropertyNode child = (PropertyNode) children.get(e.nextElement());
            PropertyNode clone = (PropertyNode) child.clone();
            p.addChild(clone);
        }
        return p;
    }

    /**
     * Escapes the string when escape is true, otherwise unescapes it.
     */
    protected String escape(String in, boolean escape) {
        // '¡' is the escape marker. In escaped form, the characters | < > = ¡ and tab, CR and LF
        // never appear literally, so the parser can split on them.
        StringBuffer out = new StringBuffer();
        if (!escape) {
            int i = 0;
            while (i < in.length()) {
                char key = in.charAt(i);
                if (key == '¡') {
                    i++;
                    // A '¡' at the very end of the input has no code letter, so it is dropped.
                    try { key = in.charAt(i); } catch (Exception e) { e.printStackTrace(); }
                    // An unknown code letter is not consumed: the marker is dropped and the letter
                    // is then copied as a plain character.
                    switch (key) {
                    case 'e':
                        out.append('¡');
                        i++;
                        break;
                    case 'g':
                        out.append('>');
                        i++;
                        break;
                    case 'i':
                        out.append('=');
                        i++;
                        break;
                    case 'l':
                        out.append('<');
                        i++;
                        break;
                    case 'n':
                        out.append('\n');
                        i++;
                        break;
                    case 'r':
                        out.append('\r');
                        i++;
                        break;
                    case 't':
                        out.append('\t');
                        i++;
                        break;
                    case 'p':
                        out.append('|');
                        i++;
                        break;
                    case 'x':
                        i++;
                        // Takes exactly two hex digits, e.g. "¡x01" gives char 0x01.
                        out.append((char) Integer.parseInt(in.substring(i, i + 2), 16));
                        i += 2;
                        break;
                    case 'u':
                        i++;
                        // Takes exactly four hex digits, e.g. "¡u263a" gives char 0x263A.
                        out.append((char) Integer.parseInt(in.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    }
                }
                else {
                    out.append(key);
                    i++;
                }
            }
        }
        else {
            for (int i = 0; i < in.length(); i++) {
                char next = in.charAt(i);
                switch (next) {
                case '¡':
                    out.append("¡e");
                    break;
                case '<':
                    out.append("¡l");
                    break;
                case '>':
                    out.append("¡g");
                    break;
                case '=':
                    out.append("¡i");
                    break;
                case '|':
                    out.append("¡p");
                    break;
                case '\t':
                    out.append("¡t");
                    break;
                case '\r':
                    out.append("¡r");
                    break;
                case '\n':
                    out.append("¡n");
                    break;
                default:
                    // Control characters become ¡x with 2 lowercase hex digits, and characters
                    // above 0xFF become ¡u with 4. For example, 0x1 gives "¡x01" and 0x263A gives
                    // "¡u263a". Latin-1 characters pass through unchanged.
                    if (next < 0x20 || next > 0xff) {
                        out.append('¡');
                        String hs = Integer.toString(next, 16);
                        int l;
                        if (next < 0x20) {
                            out.append('x');
                            l = 2;
                        }
                        else {
                            out.append('u');
                            l = 4;
                        }
                        // Left-pads the hex digits with zeros to the fixed width that the unescape
                        // side reads.
                        for (l -= hs.length(); l > 0; l--)
                            out.append('0');
                        out.append(hs);
                    }
                    else
                        out.append(next);
                }
            }
        }
        return out.toString();
    }

    /**
     * Unlink and remove a child from the collection.  If a matching child was not
     * found, then null is returned.
     */
    public PropertyNode removeChild(String name) {
        // Clears the removed node's parent link so that it can be added elsewhere.
        PropertyNode p = (PropertyNode) children.remove(name);
        if (p != null)
            p.parent = null;
        return p;
    }

    /**
     * Returns the string representation (property string) of this node.
     */
    public String serialize() {
        // Output form: name|att=val|att=val<child><child>. Attribute and child order follow
        // Hashtable enumeration, so it is not stable between runs.
        StringBuffer out = new StringBuffer();
        out.append(escape(name, true));
        Enumeration e = attributeNames();
        while (e.hasMoreElements()) {
            out.append('|');
            String aname = (String) e.nextElement();
            out.append(escape(aname, true));
            out.append('=');
            out.append(escape((String) attributes.get(aname), true));
        }
        e = children.keys();
        while (e.hasMoreElements()) {
            PropertyNode child = (PropertyNode) children.get(e.nextElement());
            String nested = child.serialize();
            if (nested.length() > 0)
                out.append('<').append(nested).append('>');
        }
        return out.toString();
    }

    /**
     * Enumerate all the attribute names in the node.
     */
    public Enumeration attributeNames() {
        return attributes.keys();
    }

    /**
     * Returns the first index at or after offset whose character is in chSet, or -1 if there is
     * none.
     */
    protected int indexOfAny(String s, char[] chSet, int offset) {
        int rc = -1;
        chSet: for (int i = offset; i < s.length(); i++) {
            char nchar = s.charAt(i);
            for (int j = 0; j < chSet.length; j++) {
                if (nchar == chSet[j]) {
                    rc = i;
                    break chSet;
                }
            }
        }
        return rc;
    }

    /**
     * Returns the name of the current node.  This value is always a string without
     * escapes.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the topmost node for this hierarchy (node with no parent).
     */
    public PropertyNode getRoot() {
        PropertyNode p = this, q;
        do {
            q = p;
            p = q.getParent();
        }
        while (p != null);
        return q;
    }

    /**
     * Retrieves the PropertyNode specified in path (ex: \Root\Folder\Node)
     * If the path is invalid or there is no such element, then a new element will be created with
     * the specified path.
     */
    public PropertyNode getChildByPath(String path) {
        // A backslash separates segments. "\\" inside a segment is a literal backslash, and "\,"
        // is kept as-is. A leading odd run of backslashes resolves from the root, e.g. "\a\b"
        // finds a under the root and then b under a. Missing nodes are created on the way.
        PropertyNode c = null;
        boolean rootAbs = false;
        String cPath = "";
        String tPath = "";

        // If there are no separators in this path, we can skip all the processing below
        int i = path.indexOf('\\');
        // With no separator, the whole string is one child name. It is created if it is absent.
        if (i == -1) {
            if (!children.containsKey(path)) {
                PropertyNode p = new PropertyNode();
                p.setName(path);
                addChild(p);
                c = p;
            }
            else
                c = (PropertyNode) children.get(path);
            return c;
        }

        // If the first character is an escape, we might be referring to
        // the root of the tree.
        if (i == 0) {
            int j = 0;
            for (j = 0; j < path.length() && path.charAt(j) == '\\'; j++)
                ;
            if (j % 2 != 0) { // We have an odd number of consectutive escapes
                rootAbs = true;
                // Removes only the root marker. Any remaining leading backslashes pair up as
                // literal ones.
                path = path.substring(1);
            }
        }
        // Path contains an escape.  Since escapes can be recursive, we have
        // to parse out (and unescape) each segment in the path.
        char ch;
        StringBuffer currNameTrue = new StringBuffer();
        StringBuffer currNameEsc = new StringBuffer();
        for (int j = 0; j < path.length(); j++) {
            ch = path.charAt(j);
            if (ch != '\\') {
                currNameEsc.append(ch);
                currNameTrue.append(ch);
            }
            else if (j < path.length() - 1) {
                ch = path.charAt(j + 1);
                if (ch == '\\') {
                    currNameEsc.append('\\').append('\\');
                    currNameTrue.append('\\');
                    j++;
                }
                else if (ch == ',') {
                    currNameEsc.append(path.charAt(j)).append(path.charAt(j + 1));
                    currNameTrue.append(path.charAt(j)).append(path.charAt(j + 1));
                    j++;
                }
                else {
                    // Remainder of the path below the current segment
                    tPath = path.substring(j + 1);
                    break;
                }
            }
        }
        // cPath keeps the escapes doubled, so prefixing it with a backslash resolves again to this
        // same segment.
        cPath = currNameEsc.toString();
        String trueName = currNameTrue.toString();

        if (rootAbs) {
            PropertyNode root = getRoot();
            PropertyNode p = root.getChild(trueName);
            if (p == null) {
                // unable to find node with this path.
                p = new PropertyNode();
                p.setName(trueName);
                root.addChild(p);
            }
            if (tPath.equals(""))
                return p;
            return p.getChildByPath(tPath);
        }
        if (!children.containsKey(trueName)) {
            PropertyNode p = new PropertyNode();
            p.setName(trueName);
            addChild(p);
            c = p;
        }
        else
            c = (PropertyNode) children.get(trueName);
        if (!tPath.equals(""))
            c = c.getChildByPath(tPath);
        return c;
    }

    /**
     * List the names of all the children of this node.
     */
    public Enumeration childNames() {
        return children.keys();
    }

    /**
     * Gets an integer representation of the named attribute.  If the
     * attribute is not defined or is invalid, then def is returned
     */
    public int getInt(String key, int def) {
        String val = getAttribute(key, null);
        if (val != null) {
            try { return Integer.parseInt(val); }
            catch (NumberFormatException e) { return def; }
        }
        return def;
    }

    /**
     * Gets the string representation of the named attribute.  If there
     * is no attribute for the specified key, then defVal is used instead.
     */
    public String getAttribute(String key, String defVal) {
        String val = (String) attributes.get(key);
        return (val == null) ? defVal : val;
    }

    /**
     * Changes the name associated with this node.  The name will be translated
     * back into the child hashtable of the parent node if necessary.
     */
    public void setName(String name) {
        // Null or empty names become "." because Hashtable rejects null keys, and the name is used
        // as the key in the parent's table.
        if (name == null || name.length() == 0)
            name = ".";
        if (!name.equals(this.name)) {
            PropertyNode p = getParent();
            // Re-keys this node in the parent's table so that getChild finds it under the new
            // name.
            if (p != null) {
                p.children.remove(this.name);
                p.children.put(name, this);
            }
            this.name = name;
        }
    }

    /**
     * This sets key to the string representation of val or removes it
     * (if it exists) if the value is equal to def.
     */
    public void setIntAttribute(String key, int val, int def) {
        // A value equal to the default is not stored. getInt with the same default still returns
        // it, and serialize stays shorter.
        if (val == def)
            attributes.remove(key);
        else
            attributes.put(key, Integer.toString(val));
    }

    /**
     * Main parse method.  This method takes the supplied property string,
     * unescapes it, and builds a node hierarchy as necessary.
     */
    public int parse(String in) {
        // Returns how many characters of "in" this node consumed. A caller parsing children adds
        // this value to its own offset.
        if (in == null || in.length() == 0) {
            setName(null);
            return 0;
        }
        int index = 0; 
        char ch = 0;
        StringBuffer rawName = new StringBuffer();
        // First we extract the raw (still escaped) name of the node
        while (index < in.length()) {
            ch = in.charAt(index++);
            if (ch == '|' || ch == '<' || ch == '>')
                break;
            rawName.append(ch);
        }
        setName(escape(rawName.toString(), false));
        // Bail out if we've hit the end of the string, or if the current character
        // is a close child operative.
        if (ch == 0 || ch == '>')
            return index;
        char[] separators = {'|', '<', '>'};
        // Following the name are the node attributes...
        while (ch == '|' && index < in.length()) {
            int mark = index;
            // Each attribute is read as name=value, and the value ends at the next '|', '<' or '>'
            // or at the end of the input.
            index = in.indexOf('=', index);
            if (index == -1)
                return in.length(); // mal-formed string
            String attName = in.substring(mark, index);
            mark = index + 1;
            index = indexOfAny(in, separators, index);
            if (index == -1)
                index = in.length();
            String attVal = in.substring(mark, index);
            attName = escape(attName, false);
            attVal = escape(attVal, false);
            attributes.put(attName, attVal);
            if (index >= in.length() - 1)
                return in.length();
            ch = in.charAt(index++);
        }
        // Following the attributes are the node children (if any)
        if (ch == '<') {
            boolean done = false;
            while (!done) {
                PropertyNode current = new PropertyNode();
                // The parent is set before parsing so that the child's setName enters it in this
                // node's table under its parsed name.
                current.parent = this;
                index += current.parse(in.substring(index));
                // A later child with the same name replaces an earlier one.
                addChild(current);
                if (index >= in.length())
                    return in.length();
                // Siblings are written back to back as "<a><b>". After each child, another '<'
                // means one more child follows.
                if (in.charAt(index) == '<')
                    index++;
                else
                    done = true;
            }
            if (in.charAt(index) == '>')
                return index + 1;
        }
        // Tag should be closed as well...
        return index;
    }

    // The names below are the ones that hob.tools.CHM calls; values are texts, booleans K.PNODE_TRUE
    // or K.PNODE_FALSE, and a value equal to its default is not stored.

    public String readString(String key, String def) {
        return getAttribute(key, def);
    }

    public int readInt(String key, int def) {
        return getInt(key, def);
    }

    public boolean readBool(String key, boolean def) {
        String val = getAttribute(key, null);
        return (val == null) ? def : val.equals(K.PNODE_TRUE);
    }

    public PropertyNode getNode(String path) {
        return getChildByPath(path);
    }

    public boolean attrExists(String key) {
        return attributes.containsKey(key);
    }

    public Enumeration enumAttrs() {
        return attributeNames();
    }

    public Enumeration enumNodes() {
        return childNames();
    }

    /**
     * A null value that differs from def is kept as "", so attrExists still finds it: CHM marks
     * null fields that way.
     */
    public void writeString(String key, String val, String def) {
        if (val == null ? def == null : val.equals(def))
            attributes.remove(key);
        else
            attributes.put(key, (val == null) ? "" : val);
    }

    public void writeInt(String key, int val, int def) {
        setIntAttribute(key, val, def);
    }

    public void writeBool(String key, boolean val, boolean def) {
        writeString(key, val ? K.PNODE_TRUE : K.PNODE_FALSE, def ? K.PNODE_TRUE : K.PNODE_FALSE);
    }

    public String encode() {
        return serialize();
    }
}
