package com.ixvozo.vault.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.crypto.AesCrypto;
import com.ixvozo.vault.file.provider.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Date;

public class MediaFileUtils {
    private static String tempPicturePath;

    /**
     * The path is computed once and cached for the life of the process, taking the files directory
     * from the first context that asks.
     */
    public static final String getTempPicturePath(Context context) {
        if (tempPicturePath == null) {
            File filesDir = context.getFilesDir();
            tempPicturePath = new File(filesDir, "tmp_picture").toString();
        }

        return tempPicturePath;
    }

    /**
     * Returns the number of files deleted at all depths. Directories are emptied but never
     * deleted, and files that fail to delete are not counted.
     */
    public static int deleteFilesRecursively(File directory) {
        int deletedCount = 0;

        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (null != files) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deletedCount += deleteFilesRecursively(file);
                    } else {
                        if (file.delete())
                            ++deletedCount;
                    }
                }
            }
        }

        return deletedCount;
    }

    /**
     * Closes both streams on success only. If an IOException occurs, they are left open and false
     * is returned.
     */
    public static Boolean copyStream(InputStream is, OutputStream os) {
        try {
            byte[] buffer = new byte[100 * 1024];
            int bytesRead;

            while ((bytesRead = is.read(buffer)) != -1)
                os.write(buffer, 0, bytesRead);

            is.close();
            os.close();

            return true;
        } catch (IOException e) {
            Log.e("CameraActivity", "Error copying camera file", e);
        }

        return false;
    }

    public static Boolean copyFile(Context context, String sourcePath, String destPath) {
        try {
            // Open source and dest files
            InputStream streamIn = new FileInputStream(new File(sourcePath));
            OutputStream streamOut;
            try {
                streamOut = new FileOutputStream(new File(destPath));
            } catch (IOException e) {
                // a destination that cannot be opened still closes the source
                streamIn.close();
                throw e;
            }

            // Transfer bytes from in to out
            byte[] buffer = new byte[100 * 1024];
            int bytesRead;

            // The finally block closes both streams even when the copy fails. The IOException then
            // reaches the outer catch, which returns false.
            try {
                while ((bytesRead = streamIn.read(buffer)) != -1)
                    streamOut.write(buffer, 0, bytesRead);
            } finally {
                streamIn.close();
                streamOut.close();
            }

            return true;
        } catch (IOException e) {
            Log.e("CameraActivity", "Error copying file " + sourcePath + " > " + destPath, e);
        }

        return false;
    }

    /**
     *
     * @param context a valid Context
     * @param bitmap a valid Bitmap ready for compression
     * @param fileNameNoExt a file name prefix without extension
     * @return a Uri referencing the encrypted temporary file
     * @throws java.io.IOException
     */
    public static Uri createJpegShareUri(Context context, Bitmap bitmap, String fileNameNoExt) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();

        try {
            // Quality 90 of 100. Any failure is reported to the caller only as a bare IOException.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, raw);
            return MediaFileUtils.createShareUri(context, raw.toByteArray(), fileNameNoExt, "jpg");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new IOException();
        } finally {
            raw.close();
        }
    }

    /**
     *
     * @param context a valid Context
     * @param buffer content which would be encrypted then saved into a temporary file
     * @param fileNameNoExt a file name prefix without extension
     * @param extension an optional file extension without '.' (i.e.: jpg, png, pdf,..)
     * @return a Uri referencing the encrypted temporary file
     * @throws java.io.IOException
     */
    public static Uri createShareUri(Context context, byte[] buffer, String fileNameNoExt, String extension) throws IOException {
        // An empty extension becomes null, so createTempFile uses its default suffix.
        extension = (TextUtils.isEmpty(extension)) ? null : "." + extension;

        File tempFile = File.createTempFile("tmp_share", extension, context.getCacheDir());
        String tempFileName = tempFile.getName();

        FileOutputStream raw = new FileOutputStream(tempFile);

        try {
            // Content is written only in encrypted form, using the wallet's key. Any failure
            // closes the stream and is rethrown as an IOException.
            AesCrypto.encryptToStream(((AVGWalletApplication)context.getApplicationContext()).getWalletManager().getAesKey(), buffer, raw);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new IOException();
        } finally {
            raw.close();
        }

        SharedPreferences.Editor prefs = context.getSharedPreferences("FileProvider.prefs", Context.MODE_PRIVATE).edit();

        // Builds a 16-digit decimal code from SecureRandom, one digit from 0 to 9 per step.
        int verificationLength = 16;
        String verificationId = "";
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < verificationLength; i++){
            verificationId += random.nextInt(10);
        }

        // Entries are keyed by the temp file name: the code, an expiry one minute (60,000 ms) from
        // now, and an optional title.
        prefs.putString(tempFileName, verificationId);
        prefs.putLong(tempFileName + "_time", new Date().getTime() + 1 * 60 * 1000);

        // Without an extension the title is the name alone; an empty title is not stored.
        String fileName = fileNameNoExt + (extension == null ? "" : extension);
        if (!TextUtils.isEmpty(fileName))
            prefs.putString(tempFileName + "_title", fileName);

        // commit is synchronous, so the entries are saved before the Uri is returned to the
        // caller.
        prefs.commit();

        // the verification id travels as the Uri fragment
        Uri.Builder uri = Uri.parse("content://" + FileProvider.class.getName() + "/" + tempFileName).buildUpon();
        uri.encodedFragment(verificationId);

        return uri.build();
    }

    public static File getOldPictureDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "avgvs");
    }

    public static File getVaultPictureDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AVG Vault");
    }
}
