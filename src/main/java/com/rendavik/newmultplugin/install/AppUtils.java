/*
 * Static helpers for the install flow. They check a license by comparing an asset's text with an
 * MD5 of device build fields, read a package name from another asset, and build an AppInfo from an
 * installed package. The first two catch every exception and fall back to false and an empty
 * string.
 */
package com.rendavik.newmultplugin.install;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.rendavik.newmultplugin.AbiUtil;
import com.rendavik.newmultplugin.PackageUtils;
import com.rendavik.newmultplugin.bean.AppInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppUtils
{
    /**
     * 十六进制字符表
     */
    private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * 是否授权
     */
    public static boolean isLicensed(Context context)
    {
        try
        {
            String packageName = context.getPackageName();
            // One hardcoded package name passes without reading the asset.
            if ("com.huihu.multplugin00".equals(packageName))
            {
                return true;
            }
            //读取mydata文件里面的密钥
            InputStream open = context.getAssets().open("mydata");
            // Lines are joined with no separators, and the result is compared case-insensitively
            // with the MD5 hex of BOARD+BRAND+PRODUCT. A missing asset, or a null digest, lands in
            // the catch and gives false.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    open));
            StringBuffer buffer = new StringBuffer();
            String readLine = null;
            while ((readLine = reader.readLine()) != null)
            {
                buffer.append(readLine);
            }
            String keyStr = buffer.toString();

            //获取手机对应信息并进行md5加密得到一串字符串
            String s2 = Build.BOARD+Build.BRAND+Build.PRODUCT;
            String md5Hex = md5Hex(s2.getBytes());
            if (keyStr.toLowerCase().equals(md5Hex.toLowerCase())) //比较两串密钥
            {
                return true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    //读取apk.s里的包名
    public static String readPluginPackageName(Context context){
        //得到apk.s文件里面的应用包名
        try (InputStream open = context.getAssets().open("apk.s");
             BufferedReader reader = new BufferedReader(new InputStreamReader(
                    open)))
        {
            StringBuffer buffer = new StringBuffer();
            String readLine = null;
            while ((readLine = reader.readLine()) != null)
            {
                buffer.append(readLine);
            }
            // Takes the second space-separated token of the joined lines. Text with no space
            // throws ArrayIndexOutOfBoundsException, which the catch turns into "".
            String pluginPackageName = buffer.toString().split(" ")[1];
            Log.e("FFF", "read apks packageName-->"+pluginPackageName);
            return pluginPackageName;

        }catch (Exception e){
            e.printStackTrace();
            Log.e("FFF", "read apks error");
        }
        return "";
    }

    /*
     * 使用md5加密
     */
    private static String md5Hex(byte[] bytes)
    {
        // Each digest byte becomes two uppercase hex digits from the table, high nibble first:
        // 0xA3 gives "A3", and 16 bytes give 32 characters. Returns null only if MD5 is
        // unavailable.
        try
        {
            MessageDigest msgDigest = MessageDigest.getInstance("MD5");
            byte[] digest = msgDigest.digest(bytes);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < digest.length; i++)
            {
                byte value = digest[i];
                builder.append(HEX_DIGITS[(value & 0xF0) >> 4]);
                builder.append(HEX_DIGITS[value & 0xF]);
            }
            return builder.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            // do nothing
        }
        return null;
    }

    public static AppInfo buildAppInfo(Context context,
            String packageName)
    {
        PackageInfo pi = PackageUtils.getUnhookedPackageInfo(packageName);

        // No package info means no AppInfo; callers must handle null.
        if (pi == null)
        {
            return null;
        }
        AppInfo info = new AppInfo();
        info.isInstalled = true;
        // Bitness comes from AbiUtil.is64BitPackage, not from the PackageInfo.
        boolean is64Bit = AbiUtil.is64BitPackage(context, packageName);
        PackageManager pm = context.getPackageManager();
        ApplicationInfo app = pi.applicationInfo;
        info.packageName = packageName;
        info.versionCode = pi.versionCode;
        info.versionName = pi.versionName;
        info.name = app.loadLabel(pm);
        info.is64bit = is64Bit;
        info.icon = app.loadIcon(pm);
         // Prefers publicSourceDir and falls back to sourceDir when it is null.
         info.path = app.publicSourceDir == null ? app.sourceDir
                : app.publicSourceDir;

        return info;
    }
}
