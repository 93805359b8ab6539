/*
 * Maps parameter names to short codes with encode and applies a code and its value to the query
 * dissemination layer with execute; a code is an index into NAMES.
 */
package gsd.appl;

import gsd.impl.queryDissemination.OvernesiaQueryDissemination;

/**
 * A parameter of the query layer that the primary node sets on every node.
 */
public class Parameter {

    // Parameter names, indexed by code.
    private static final String[] NAMES = {"ttl", "fanout"};

    private short code;
    private short value;

    public Parameter(short code, short value) {
        this.code = code;
        this.value = value;
    }

    /**
     * The code of the named parameter, or -1 for an unknown name.
     */
    public static short encode(String name) {
        // The search ignores case, so "TTL" and "ttl" both give 0, and the index it returns is the
        // code that execute tests.
        for (short i = 0; i < NAMES.length; i++)
            if (NAMES[i].equalsIgnoreCase(name))
                return i;
        return -1;
    }

    public void execute(OvernesiaQueryDissemination queryDissemination) {
        // Any other code, including the -1 that encode gives for an unknown name, changes nothing.
        if (code == 0)
            queryDissemination.setTTL(value);
        else if (code == 1)
            queryDissemination.setFanout(value);
    }

    public String toString() {
        // A code outside NAMES prints as unknown, so code 5 with value 3 gives "unknown(5) 3".
        return (code >= 0 && code < NAMES.length ? NAMES[code] : "unknown(" + code + ")") + " " + value;
    }
}
