// Stand-in for the platform's transactions.
package kd.bos.db.tx;

public class TX {

    public static TXHandle beginRequired() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
