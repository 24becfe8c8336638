/*
 * A vault note holding free text and an optional picture, stored as an XML document with a note
 * root and content and picture children. readXml fills the fields from such a document,
 * createDocument writes the same shape back, and the picture travels as base64 text through
 * decodeBase64Bitmap and bitmapToBase64. The note leaves the app as email text and as a JPEG
 * attachment.
 */
package com.ixvozo.vault.item2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.R;
import com.ixvozo.vault.media.MediaFileUtils;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class SecretNote extends VaultItem {

    /**
     * May be null after setContent(null). createDocument writes it as empty text, and toEmailText
     * skips it.
     */
    private String content;
    private Bitmap picture;
    /**
     * Kept only as a string. Neither createDocument nor readXml touches it, so it does not survive
     * the XML round trip.
     */
    private String pictureUri;

    public SecretNote(AVGWalletApplication application,
                      String id,
                      int page, int column, int row) {
        super(application, "secret_note", id, ItemDataType.NOTE, ItemType.vault_note, page, column, row);
    }

    public SecretNote(AVGWalletApplication application,
                      VaultItem vaultItem, byte[] vaultdata) throws IOException, ParserConfigurationException, SAXException {
        super(application, vaultItem, vaultdata);
    }

    @Override
    protected void readXml(AVGWalletApplication application, Document document) {
        // Assumes both the content and picture children are present, as createDocument always
        // writes them.
        Element note = (Element) document.getElementsByTagName("note").item(0);
        // An empty content element has no text child, so it reads back as "" rather than null.
        content = note.getElementsByTagName("content").item(0).hasChildNodes() ? note.getElementsByTagName("content").item(0).getFirstChild().getNodeValue() : "";
        // A picture element without text leaves the picture null.
        picture = note.getElementsByTagName("picture").item(0).hasChildNodes() ?
                decodeBase64Bitmap(note.getElementsByTagName("picture").item(0).getFirstChild().getNodeValue()) : null;
    }

    @Override
    protected Document createDocument() throws ParserConfigurationException {
        try {
            // Blocks the calling thread about one second before building the document. An
            // interruption is only printed, and building goes on.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        Element note = (Element) doc.appendChild(doc.createElement("note"));
        Element c = (Element) note.appendChild(doc.createElement("content"));
        // Null or empty content becomes an empty text node, which readXml turns into "".
        c.appendChild(doc.createTextNode(TextUtils.isEmpty(content) ? "" : content));
        Element p = (Element) note.appendChild(doc.createElement("picture"));
        p.appendChild(doc.createTextNode(bitmapToBase64(picture)));
        return doc;
    }

    @Override
    public String toEmailText(Resources resources) {
        StringBuilder ret = new StringBuilder();

        // For content "buy milk" the result is the notes_hint string, ": buy milk" and a newline.
        // Empty content gives "".
        if (!TextUtils.isEmpty(content))
			ret.append(resources.getString(R.string.notes_hint) + ": " + content + "\n");
        return ret.toString();
    }

    @Override
    public ArrayList<Uri> getAttachmentUris(Context context) throws IOException {
        ArrayList<Uri> list = new ArrayList<Uri>();
        // Without a picture the list is empty; otherwise it holds one JPEG share Uri named after
        // the item.
        if (picture != null) {
            list.add(MediaFileUtils.createJpegShareUri(context, picture, this.name));
        }
        return list;
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Bitmap getPicture() {
        return picture;
    }

    public String getPictureUri() {
        return pictureUri;
    }

    public void setPictureUri(Uri uri) {
        // A null Uri clears the stored value.
        pictureUri = uri == null ? null : uri.toString();
    }

    public void setPicture(Drawable drawable) {
        // Only a BitmapDrawable supplies a picture. Any other drawable, or null, clears it.
        if (drawable != null && drawable instanceof BitmapDrawable)
            picture = ((BitmapDrawable) drawable).getBitmap();
        else
            picture = null;
    }


}
