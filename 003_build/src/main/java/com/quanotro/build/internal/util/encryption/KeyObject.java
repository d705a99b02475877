package com.quanotro.build.internal.util.encryption;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * This class wraps a key object and provides various methods to make it
 * Serializable and convert it to and from bytes.
 */

public class KeyObject implements Serializable {
    /**
     * Only the serialized key bytes are part of the stream form; the live key is transient and
     * rebuilt on read.
     */
    private static final long serialVersionUID = 1L;
    private transient Key key = null;
    private byte[] bytes = null;

    /**
     * Utility method to retrieve a Java security Key.
     * 
     * @return a Java Security Key
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public Key getKey() throws IOException, ClassNotFoundException {
        // The key is deserialized again from the stored bytes on every call, so each call returns
        // a new object; with no bytes set this fails.
        return (Key) bytesToObject(bytes);
    }

    /**
     * Utility method to set up a Java security key.
     * 
     * @param inKey
     * @throws IOException
     */
    public void setKey(Key inKey) throws IOException {
        // Only the bytes are updated; the transient key field keeps its earlier value, so toString
        // can still show an older key.
        this.bytes = objectToBytes(inKey);
    }

    /**
     * Main - create and print out a key
     * 
     * @param argv
     */
    public static void main(String[] argv) {
        // Prints a freshly generated key in Base-64 form.
        KeyObject ko = new KeyObject();
        Key k = null;
        try {
            k = ko.generateRandomKey();
            System.out.println(ko);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Private method to write a Java security Key to the stream.
     * 
     * @param anObject
     * @return
     * @throws IOException
     */
    private byte[] objectToBytes(Object anObject) throws IOException {
        // Java serialization of the whole Key object, not its raw encoded form.
        ByteArrayOutputStream _baos = new ByteArrayOutputStream();
        ObjectOutputStream _oos = new ObjectOutputStream(_baos);
        _oos.writeObject(anObject);
        _oos.flush();

        return _baos.toByteArray();
    }

    /**
     * Private method to read a byte array into a Java Security Key.
     * 
     * @param bytes
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private Object bytesToObject(byte[] bytes) throws IOException, ClassNotFoundException {
        // Reverses objectToBytes; throws ClassNotFoundException if the key class is not on the
        // classpath.
        ByteArrayInputStream _bais = new ByteArrayInputStream(bytes);
        ObjectInputStream _ois = new ObjectInputStream(_bais);

        return _ois.readObject();
    }

    /**
     * Generate a newly allocated random DES key.
     * 
     * @return a newly-generated random key
     * @exception NoSuchAlgorithmException
     * @exception IOException
     */
    public Key generateRandomKey() throws NoSuchAlgorithmException, IOException {

        // DES keys carry 56 effective bits in 8 encoded bytes, so encodeKey yields a 12-character
        // Base-64 string.
        KeyGenerator keyGenerator = KeyGenerator.getInstance("DES");
        keyGenerator.init(new SecureRandom());
        key = keyGenerator.generateKey();

        // The bytes are kept in step with the new key so that getKey and serialization return this
        // same key.
        bytes = objectToBytes(key);
        return key;
    }

    /**
     * Returns a Base-64 encoded String representing the given key.
     * 
     * @param key
     *            the key to encode
     * @return a String representation of the given key.
     */
    private static String encodeKey(Key key) {
        // Encodes the raw key bytes, not the serialized form held in bytes.
        BASE64Encoder encoder = new BASE64Encoder();
        return encoder.encode(key.getEncoded());
    }

    /**
     * Returns a Key represented by the given string.
     * 
     * @param encodedKey
     *            the given key encoded in a string
     * @return a Key
     * @throws IOException
     */
    private static Key decodeKey(String encodedKey) throws IOException {
        // Accepts any byte length; the result is always labelled as a DES key.
        BASE64Decoder decoder = new BASE64Decoder();

        byte[] raw = decoder.decodeBuffer(encodedKey);
        SecretKey key = new SecretKeySpec(raw, "DES");

        return key;
    }

    /**
     * Overloads the readObject method for this class, so that we can ensure the
     * declared transient key is properly initialized.
     * 
     * @param in
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Read the byte array from the input stream
        this.bytes = (byte[]) in.readObject();

        // Initialize the key
        this.key = (Key) bytesToObject(this.bytes);
    }

    /**
     * Overloads the writeObject method for this class, so that only the
     * serialized key bytes are written.
     * 
     * @param out
     * @throws IOException
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Must match readObject: exactly one object, the byte array, is written.
        out.writeObject(this.bytes);
    }

    @Override
    public String toString() {
        // Throws NullPointerException when no key has been generated or read, because key is only
        // set by generateRandomKey and readObject.
        return "Key : " + encodeKey(key);
    }

}
