/*
 * Stand-in for sunmi.ds.data.DataPacket of the secondary-display SDK, which no registry serves:
 * a packet made by UPacketFactory that DSKernel.sendData sends. It holds the text to show.
 */
package sunmi.ds.data;

public class DataPacket {
    private final String content;

    public DataPacket(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
