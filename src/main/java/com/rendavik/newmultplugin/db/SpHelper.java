/*
 * Keeps Java-serialized objects in SharedPreferences as uppercase hex text. saveObject serializes
 * with ObjectOutputStream, hex-encodes with bytesToHexString and commits. getObject reads the text
 * back, decodes it with hexStringToBytes and deserializes it. Read and write failures are printed,
 * and getObject then returns null.
 */
package com.rendavik.newmultplugin.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class SpHelper {
    public static byte[] hexStringToBytes(String hexString){
        // Upper-cases and trims the text first, so "7f " decodes like "7F".
        hexString = hexString.toUpperCase().trim();
        if(hexString.length()%2!=0){
            // Odd length, or any character outside 0-9 and A-F, gives null rather than a partial
            // array.
            return null;
        }
        byte[] retData = new byte[hexString.length()/2];
        for(int i=0;i<hexString.length();i++){
            int int_ch;  //两位16进制数对应的十进制值
            char hex_char1 = hexString.charAt(i); ////两位16进制数中的第一位(高位*16)   
            int int_ch1;
            if(hex_char1 >= '0' && hex_char1 <='9')
                int_ch1 = (hex_char1-48)*16;   //  0 的Ascll - 48   
            else if(hex_char1 >= 'A' && hex_char1 <='F')
                int_ch1 = (hex_char1-55)*16;   //  A 的Ascll 为65, 减55得10
            else
                return null;
            // Each pass consumes two digits because i is also advanced inside the body.
            i++;
            char hex_char2 = hexString.charAt(i); ///两位16进制数中的第二位(低位)   
            int int_ch2;
            if(hex_char2 >= '0' && hex_char2 <='9')
                int_ch2 = (hex_char2-48);
            else if(hex_char2 >= 'A' && hex_char2 <='F')
                int_ch2 = hex_char2-55;
            else
                return null;
            int_ch = int_ch1+int_ch2;
            // i now points at the second digit, so i/2 is the byte index: digits 2 and 3 end with
            // i=3, which gives index 1. For example, "7F" becomes 7*16+15=127.
            retData[i/2] = (byte)int_ch;//将转化后的数放入Byte里   
        }  
        return retData;   
    }

    /**
     * 字节数组转16进制字符串
     * @param bytes 需要转换的byte数组
     * @return  转换后的Hex字符串
     */
    public static String bytesToHexString(byte[] bytes)
    {
        if (bytes == null)
        {
            return null;
        }
        else if (bytes.length == 0)
        {
            return "";
        }
        else
        {
            StringBuffer sb = new StringBuffer(bytes.length);
            String temp;
            for (int i = 0; i < bytes.length; i++)
            {
                // Masking with 0xFF keeps negative bytes positive: -1 becomes "ff". Single digits
                // get a leading 0, so 0x0A becomes "0A".
                temp = Integer.toHexString(0xFF & bytes[i]);
                if (temp.length() < 2)
                    sb.append(0);

                sb.append(temp.toUpperCase());
            }
            return sb.toString();
        }
    }

    /**
     * 从缓存中获取object
     */
    public static Object getObject(Context context, String fileName, String key) {
        try {
            SharedPreferences sp = context.getSharedPreferences(fileName,
                    Context.MODE_PRIVATE);
            // A missing key and an empty value both end in null.
            if (sp.contains(key)) {
                String objHex = sp.getString(key, "");
                if (TextUtils.isEmpty(objHex)) {
                    return null;
                }
                byte[] temp = hexStringToBytes(objHex);

                ByteArrayInputStream bai = new ByteArrayInputStream(temp);

                ObjectInputStream is = new ObjectInputStream(bai);
                return is.readObject();

            }
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * kv方式保存object 到缓存中
     */
    public static void saveObject(Context context, Object data, String fileName,
            String key) {
        try {
            SharedPreferences sp = context.getSharedPreferences(fileName,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            ByteArrayOutputStream bao = new ByteArrayOutputStream();
        
            ObjectOutputStream oos = new ObjectOutputStream(bao);
            oos.writeObject(data);

            editor.putString(key, bytesToHexString(bao.toByteArray()));
            // commit writes to disk synchronously before returning.
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(fileName, "保存obj失败");
        }
    }

}
