/*
 * Stand-in for aclasdriver.aclasMagcardApi (the magnetic card reader) of the Aclas device SDK,
 * which no registry serves. It reads nothing: read always reports no card.
 */
package aclasdriver;

public class aclasMagcardApi {
    public void open() {
    }

    /** Returns 0: no card was read, and tracks is left as it is. */
    public int read(String[] tracks) {
        return 0;
    }

    public void beep() {
    }
}
