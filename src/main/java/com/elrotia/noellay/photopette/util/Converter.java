package com.elrotia.noellay.photopette.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class Converter {

    /**
     * @desc Convert byte[] to int array and filter the invalide default value(255).
     */
    public static final ArrayList<Integer> byteArraytoIntArray(byte[] inBytes) {
        ArrayList<Integer> returnedValue = new ArrayList<Integer>();
        int intValue;

        if (inBytes != null && inBytes.length > 0) {
            for(byte b : inBytes) {
                intValue = b & 0xFF;
                // Save to List here
                if (intValue != 255)
                    returnedValue.add(intValue);
            }
        }

        return returnedValue;
    }

    /**
     * @desc convert bytes to string in UTF-8 encoding
     */
    public static final String ByteArrayToString(byte[] bytes) {
        String text = null;
        try {
            text = new String(bytes, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return text;
    }

    /**
     * @desc Convert string to byte[].
     */
    public static final byte[] stringToByteArray(String inString) {
        return inString.getBytes();
    }

    public static final int buildUint16fromByte(byte highByte, byte lowByte) {
        return (highByte << 8) + (lowByte & 0xFF);
    }

    public static final byte hiUint16(int inputShort)
    {
        return (byte)(inputShort >> 8);
    }

    public static final byte loUint16(int inputShort)
    {
        return (byte)(inputShort & 0xFF);
    }
}
