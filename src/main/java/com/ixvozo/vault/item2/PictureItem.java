/*
 * Holds a single picture whose bytes are the whole payload, with no XML document. The byte
 * constructor decodes those bytes into a bitmap, and toXmlBytes encodes the bitmap back as PNG.
 * Sharing exports the picture as a JPEG attachment with no email text.
 */
package com.ixvozo.vault.item2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.media.MediaFileUtils;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class PictureItem extends VaultItem {

    private String uriString;
    private Bitmap bitmap;

    public PictureItem(AVGWalletApplication app, String id, int page, int column, int row) {
        super(app, "jpg", id, ItemDataType.PICTURE, ItemType.vault_picture, page, column, row);
    }

    public PictureItem(AVGWalletApplication app, VaultItem item, byte[] extraBytes) throws IOException, ParserConfigurationException, SAXException {
        // The superclass receives no bytes, because the payload is decoded here.
        super(app, item, null);

        bitmap = decodeBitmap(extraBytes);
    }

    @Override
    public byte[] toXmlBytes() {
        // The payload is PNG image bytes rather than XML, which is the form the byte constructor
        // decodes.
        return bitmapToPng(bitmap);
    }

    @Override
    public String toEmailText(Resources res) {
        return "";
    }

    @Override
    public ArrayList<Uri> getAttachmentUris(Context ctx) throws IOException {

        ArrayList<Uri> uris = new ArrayList<Uri>();
        // Without a bitmap, no attachment is produced.
        if(bitmap != null) {
            uris.add(MediaFileUtils.createJpegShareUri(ctx, bitmap, name));
        }

        return uris;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getUriString() {
        return uriString;
    }

    public void setUri(Uri uri) {
        this.uriString = uri == null ? null : uri.toString();
    }

    /**
     * Only a BitmapDrawable supplies a bitmap; null or any other Drawable clears it.
     */
    public void setBitmap(Drawable pic) {
        if (pic != null && pic instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) pic).getBitmap();
        } else {
            bitmap = null;
        }
    }

}
