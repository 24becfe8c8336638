/*
 * Copies one encrypted file to an output stream as plaintext on its own thread, decrypting it with
 * the wallet manager's AES key. FileProvider.openFile gives it the write end of a pipe and returns
 * the read end to the caller. Output is closed on every path, so the reader reaches end of stream
 * instead of blocking.
 */
package com.ixvozo.vault.file.provider;

import android.content.Context;

import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.crypto.AesCrypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

class DecryptingCopyThread extends Thread {

    File source;
    OutputStream output;
    Context context;

    public DecryptingCopyThread(final File source, final OutputStream output, Context context) {
        this.source = source;
        this.output = output;
        this.context = context;
    }

    @Override
    public void run() {
        // A missing source closes output at once, so the reader sees the end of an empty stream
        // rather than waiting on an open pipe.
        if(!(source.exists()) || (output == null))
        {
            if (output != null) {
                try { output.close(); } catch (IOException ignore) {}
            }
            return;
        }

        try {
            byte[] plaintext;
            FileInputStream in = null;
            try {
                in = new FileInputStream(source);
                // The whole file is decrypted into one array before anything is written, so memory
                // use grows with the file size.
                plaintext = AesCrypto.decryptFromStream(
                        ((AVGWalletApplication)context.getApplicationContext()).getWalletManager().getAesKey(), in);
            } finally {
                in.close();
            }

            // A null result writes nothing, and the reader just sees an empty stream.
            if (plaintext != null) {
                output.write(plaintext, 0 , plaintext.length);
                output.flush();
            }
        } catch (Exception e) {
            // Any failure, decryption included, is only logged; the finally block still closes
            // output, so the reader gets a short or empty stream.
            e.printStackTrace();
        } finally {
            try { output.close(); } catch (IOException ignore) {}
        }
    }
}
