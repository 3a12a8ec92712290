/*
 * Drives EcrLink against a peer socket on this machine. In the first test the peer reads one
 * 16-byte block, decrypts it with the key EcrLink uses by default, and writes back an encrypted
 * answer; the test checks both what EcrLink sent and what it returns. The second test points
 * EcrLink at a port where nothing listens.
 */
package com.example.hikoswanto.ecrservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The card terminal link: a peer on this machine reads and answers the 3DES blocks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EcrLinkTest {

    /** The key that EcrLink derives when no key file is on the device. */
    private static byte[] defaultKey() throws Exception {
        // Derives the key the same way: Cryptography decrypts a fixed value under a fixed key and
        // IV.
        byte[] key = Cryptography.decrypt("XXXXXXXXXXXXXXXX".getBytes(), "000000000000000000000000".getBytes(), "00000000".getBytes());
        key = Arrays.copyOf(key, 24);
        // Copies bytes 0 to 7 into bytes 16 to 23, so the 24-byte key repeats its first part at
        // the end, the two-key form of 3DES.
        System.arraycopy(key, 0, key, 16, 8);
        return key;
    }

    @Test
    public void messageGoesEncryptedAndAnswerComesBackWithoutPadding() throws Exception {
        byte[] key = defaultKey();
        // The two 0xFF bytes fill the answer out to an 8-byte block; expecting "00APPR" checks
        // that EcrLink drops them.
        byte[] answer = {'0', '0', 'A', 'P', 'P', 'R', (byte) 255, (byte) 255};
        AtomicReference<byte[]> received = new AtomicReference<>();
        // Port 0 lets the system pick a free port.
        try (ServerSocket terminal = new ServerSocket(0)) {
            Thread peer = new Thread(() -> {
                try (Socket s = terminal.accept()) {
                    byte[] block = new byte[16];
                    // The message is 16 ASCII characters, exactly two 8-byte blocks, so the peer
                    // reads exactly 16 bytes.
                    new DataInputStream(s.getInputStream()).readFully(block);
                    received.set(Cryptography.decrypt(block, key, "00000000".getBytes()));
                    s.getOutputStream().write(Cryptography.encrypt(answer, key, "00000000".getBytes()));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            peer.start();
            EcrLink link = new EcrLink();
            link.setIP("127.0.0.1");
            link.setPort(terminal.getLocalPort());
            assertEquals("00APPR", link.sendECRMessage("SALE0001AMT00100"));
            // The timeout keeps a peer that never finishes from hanging the test.
            peer.join(5000);
        }
        assertArrayEquals("SALE0001AMT00100".getBytes(), received.get());
    }

    @Test
    public void unreachableTerminalAnswers99() throws Exception {
        int port;
        // Binding and then closing leaves a port nothing listens on, so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) { port = closed.getLocalPort(); }
        EcrLink link = new EcrLink();
        link.setIP("127.0.0.1");
        link.setPort(port);
        assertEquals("99", link.sendECRMessage("SALE0001AMT00100"));
    }
}
