/*
 * Holds a key together with its Java-serialized byte form, and serializing this object writes only
 * those bytes. readObject rebuilds the transient key field from them. setKey and generateRandomKey
 * each set both fields together, while getKey deserializes from the bytes instead of returning the
 * field. toString shows the key's encoded form in Base64.
 */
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
import java.util.Base64;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * KeyObject - 
 *  Holds a Key together with its serialized byte array representation,
 *  which is what gets written when this object is serialized.
 */
public class KeyObject implements Serializable
{

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is not written directly and is restored in readObject from bytes.
     */
    private transient Key            key   = null;

    private byte[]                  bytes = null;

    public Key getKey()
        throws IOException, ClassNotFoundException
    {
        // Rebuilt from the serialized bytes on each call, not read from the key field.
        return (Key) bytesToObject(bytes);
    }

    public void setKey(Key inKey)
        throws IOException
    {
        // The bytes are computed first, so if serialization throws, neither field is changed.
        bytes = objectToBytes(inKey);
        key = inKey;
    }

    public static void main(String[] argv)
    {

        KeyObject ko = new KeyObject();

        try
        {

            ko.generateRandomKey();

            System.out.println(ko);

        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }

    private byte[] objectToBytes(Object anObject)
        throws IOException
    {

        ByteArrayOutputStream _baos = new ByteArrayOutputStream();
        ObjectOutputStream _oos = new ObjectOutputStream(_baos);
        _oos.writeObject(anObject);
        _oos.flush();

        return _baos.toByteArray();
    }

    private Object bytesToObject(byte[] bytes)
        throws IOException, ClassNotFoundException
    {

        ByteArrayInputStream _bais = new ByteArrayInputStream(bytes);
        ObjectInputStream _ois = new ObjectInputStream(_bais);

        return _ois.readObject();
    }

    public Key generateRandomKey()
        throws NoSuchAlgorithmException, IOException
    {

        KeyGenerator keyGenerator = KeyGenerator.getInstance("DES");
        // No key size is given, so the generator uses the default size for DES.
        keyGenerator.init(new SecureRandom());
        key = keyGenerator.generateKey();
        bytes = objectToBytes(key);

        return key;

    }

    private static String encodeKey(Key key)
    {

        return Base64.getEncoder().encodeToString(key.getEncoded());

    }

    private static Key decodeKey(String encodedKey)
        throws IOException
    {

        // The MIME decoder ignores line breaks and other characters outside the Base64 alphabet,
        // so it also reads wrapped text.
        byte[] raw = Base64.getMimeDecoder().decode(encodedKey);
        SecretKey key = new SecretKeySpec(raw, "DES");

        return key;

    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        bytes = (byte[]) in.readObject();
        // This mirrors writeObject, which writes only the byte array.
        key = (Key) bytesToObject(bytes);
    }

    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
        out.writeObject(bytes);
    }

    @Override
    public String toString()
    {
        return "Key : " + KeyObject.encodeKey(key);
    }

}
