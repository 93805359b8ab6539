/*
 * Holds an operation code with an optional payload for a connection that is still opening, and
 * names the code for logs.
 */
package gsd.impl.overnesia;

/**
 * An operation pending on a connection that is being opened, with what it needs once open.
 */
public class Operation {

    // Names of the operation codes that OvernesiaA.open() runs.
    private static final String[] NAMES = {"UNKNOWN", "JOIN", "ACCEPT-JOIN", "UNKNOWN", "EXTERNAL-NEIGHBORING-TMP",
            "NESOS-NEIGHBORING", "EXTERNAL-NEIGHBORING", "REALLOCATE-TMP", "REALLOCATE"};

    private short operationId;
    private Object additionalInformation;

    public Operation(short operationId, Object additionalInformation) {
        this.operationId = operationId;
        this.additionalInformation = additionalInformation;
    }

    public Operation(short operationId) {
        this(operationId, null);
    }

    public short getOperationId() {
        return operationId;
    }

    public Object getAdditionalInformation() {
        return additionalInformation;
    }

    @Override
    public String toString() {
        // Codes 0, 3 and any code outside the table print as UNKNOWN: 0 gives "UNKNOWN(0)" and 9
        // gives "UNKNOWN(9)"; 2 gives "ACCEPT-JOIN(2)".
        return (operationId > 0 && operationId < NAMES.length ? NAMES[operationId] : NAMES[0]) + "(" + operationId + ")";
    }
}
