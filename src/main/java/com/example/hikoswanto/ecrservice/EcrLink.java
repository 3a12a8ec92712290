/*
 * Sends an encrypted request to an ECR host over TCP and returns the decrypted reply. The
 * constructor derives the triple-DES key from a key file on external storage, and the setters
 * choose host, port and read timeout. sendECRMessage does everything in one call on a fresh
 * socket. The atom* methods split the same steps so a caller can report progress, sharing
 * cipBytes, the socket, its streams and decBytes, and must run as encrypt, connect, send, receive,
 * disconnect, decrypt.
 */
package com.example.hikoswanto.ecrservice;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;

public class EcrLink {
    private final String INIT_VECTOR = "00000000";
    private final int    DEFAULT_TIMEOUT = 30000;
    private final int    DEFAULT_PORT_TARGET = 80;

    private byte[] encryptionKey;
    private String targetIP;
    private int    targetSocketNum;
    private int    receiveTimeOut;
    /**
     * atomReceiveMessage reads into this buffer and trims it to the bytes read, and atomDecrypt
     * then decrypts it.
     */
    private byte[] decBytes = new byte[1024];

    public EcrLink(){
        byte[] keks_bytes = "000000000000000000000000".getBytes();
        byte[] IV_vector  = "00000000".getBytes();
        // The key file's text is itself ciphertext, decrypted with fixed bytes, so its length must
        // be a multiple of 8. A fixed fallback string is used when no file text is returned.
        String keks = encLoadKey();
        if (keks == null) {
            keks = "XXXXXXXXXXXXXXXX";
        }
        try {
            // An exception here is swallowed, leaving encryptionKey null, so later encrypt and
            // decrypt calls throw and their callers report failure.
            encryptionKey = Cryptography.decrypt(keks.getBytes(),keks_bytes,IV_vector);
            // Expand the 16-byte key to a 24-byte triple-DES key (K1 K2 K1)
            encryptionKey = Arrays.copyOf(encryptionKey,24);
            System.arraycopy(encryptionKey,0,encryptionKey,16,8);
        }catch (Exception e) {
        }
        targetIP = "0.0.0.0";
        targetSocketNum = DEFAULT_PORT_TARGET;
        receiveTimeOut = DEFAULT_TIMEOUT;
    }

    public void setIP(String pIP){
        targetIP = pIP;
    }

    public void setPort(int pPort){
        targetSocketNum = pPort;
    }

    public void setReceiveTimeOut(int pReceiveTimeOut){
        receiveTimeOut = pReceiveTimeOut;
    }

    public void atomEncrypt(String pMessage) throws Exception{
        int len = pMessage.getBytes().length;
        // Zero-fills up to the next multiple of 8, because the cipher adds no padding: 13 bytes
        // become 16, while 16 bytes go through unchanged.
        if (len%8!= 0){
            int numBlocks = (len/8)+1;
            byte[] msgBytes = new byte[8*numBlocks];
            System.arraycopy(pMessage.getBytes(),0,msgBytes,0,pMessage.getBytes().length);
            cipBytes = Cryptography.encrypt(msgBytes,encryptionKey,INIT_VECTOR.getBytes());
        }
        else{
            cipBytes = Cryptography.encrypt(pMessage.getBytes(),encryptionKey,INIT_VECTOR.getBytes());
        }
    }

    public String atomDecrypt() throws Exception{
        decBytes = Cryptography.decrypt(decBytes,encryptionKey,INIT_VECTOR.getBytes());
        String returnMessage = "";
        for (byte b:decBytes) {
            returnMessage +=  String.format("%c",b);
        }
        // A fresh 512-byte buffer replaces the decrypted bytes, so the next atomReceiveMessage
        // reads at most 512 bytes.
        decBytes= new byte[512];
        return returnMessage;
    }

    public void atomConnectSocket() throws Exception{
        SocketAddress socketAddress = new InetSocketAddress(InetAddress.getByName(targetIP),targetSocketNum);
        connectionSocket = new Socket();
        // The connect attempt waits at most 2000 ms, and the read timeout applies to every later
        // read on this socket.
        connectionSocket.connect(socketAddress,2000);
        connectionSocket.setSoTimeout(receiveTimeOut);
    }

    public void atomSendMessage() throws Exception{
        tcpOut = new DataOutputStream(connectionSocket.getOutputStream());
        tcpOut.write(cipBytes);
    }

    public void atomReceiveMessage() throws Exception{
        tcpInp = new DataInputStream(connectionSocket.getInputStream());
        // A single read takes whatever has arrived, up to the buffer size, and the buffer is then
        // trimmed to that count.
        int numReceived = tcpInp.read(decBytes);
        decBytes = Arrays.copyOf(decBytes,numReceived);
    }

    public void atomDisconnectSocket(){
        // The null checks let this run after an earlier step failed before the streams existed,
        // and close errors are ignored.
        try {
            if (tcpInp != null) tcpInp.close();
            if (tcpOut != null) tcpOut.close();
            if (connectionSocket != null) connectionSocket.close();
        }catch (Exception e){
        }
    }

    public String sendECRMessage(String pMessage){
        try {
            // Rounds the length up to a multiple of 8 with zero bytes: (13+7)/8*8 = 16 and
            // (16+7)/8*8 = 16.
            byte[] clearText = Arrays.copyOf(pMessage.getBytes(),((pMessage.getBytes().length+7)/8)*8);
            byte[] cipText   = Cryptography.encrypt(clearText,encryptionKey,INIT_VECTOR.getBytes());
            byte[] ecrBytes = sendBytesViaTCP(cipText);
            ecrBytes = Cryptography.decrypt(ecrBytes,encryptionKey,INIT_VECTOR.getBytes());
            String returnMessage = "";
            for (byte b:ecrBytes) {
                returnMessage +=  String.format("%c",b);
            }
            return returnMessage;
        }catch (Exception e){
            // Any failure, whether from the cipher, the network or an unset key, yields this fixed
            // code instead of an exception.
            return "99";
        }
    }
    /**
     * Opens a new socket for each call and closes it in finally, even when connect, write or read
     * throws. It uses the same 2000 ms connect limit and receiveTimeOut as atomConnectSocket.
     */
    private byte[] sendBytesViaTCP(byte[] pBytes) throws IOException{
        Socket connectToECR;
        DataOutputStream tcpOut;
        DataInputStream tcpInp;
        byte[] receivedBytes = new byte[1024];
        SocketAddress socketAddress = new InetSocketAddress(InetAddress.getByName(targetIP),targetSocketNum);
        connectToECR = new Socket();
        try {
            connectToECR.connect(socketAddress,2000);
            if (connectToECR.isConnected()){
                tcpOut = new DataOutputStream(connectToECR.getOutputStream());
                tcpOut.write(pBytes);
                connectToECR.setSoTimeout(receiveTimeOut);
                tcpInp = new DataInputStream(connectToECR.getInputStream());
                int numReceived = tcpInp.read(receivedBytes);
                receivedBytes = Arrays.copyOf(receivedBytes,numReceived);
                tcpInp.close();tcpOut.close();
            }
        } finally {
            connectToECR.close();
        }
        return receivedBytes;
    }

    /**
     * Each field is set by an earlier atom* step, so calling a step before its predecessor hits a
     * null field.
     */
    Socket connectionSocket;
    private DataInputStream  tcpInp;
    private DataOutputStream tcpOut;
    private byte[]           cipBytes;

    private String encLoadKey(){
        String state = Environment.getExternalStorageState();
        FileInputStream fis;
        DataInputStream dis;
        File targetFile;
        // Returns null when external storage is neither mounted nor mounted read-only, or when
        // reading fails.
        if(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            File folder = Environment.getExternalStorageDirectory();
            String dirPath = folder.getAbsolutePath();
            String fileName = "ECRHEX.KEK";
            targetFile = new File(dirPath + File.separator + fileName);
            if (targetFile == null) {
                return  (null);
            }
        } else {
            return  (null);
        }
        try {
            fis = new FileInputStream (targetFile);
            dis = new DataInputStream(fis);
            StringBuilder result =new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(dis));
            String line;
            // Lines are joined without separators, so a file holding the lines "AB" and "CD"
            // yields "ABCD".
            while((line = br.readLine())!= null) {
                result.append(line);
            }
            dis.close();
            return (result.toString());
        }catch (Exception e){
            return (null);
        }
    }
}
