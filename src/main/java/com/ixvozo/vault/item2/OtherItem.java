/*
 * Holds an arbitrary file in the vault: its raw bytes, its path on the device, a description, and
 * the UUID of the device that added it. The file constructor splits the file name into name and
 * extension, picks an icon from the extension, and records the current device's UUID as the owner.
 * The byte constructor and toXmlBytes share one layout: a version byte of 1, a four-byte
 * big-endian length, that many file bytes, then an otherItemData XML document. The path is
 * reported only to the device whose UUID matches the stored owner, and only while the file still
 * exists there.
 */
package com.ixvozo.vault.item2;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.R;
import com.ixvozo.vault.media.MediaFileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OtherItem extends VaultItem {

    private byte[] extraData;
    private String filePath;
    private String description;
    /**
     * The owner device's UUID; it stays "" until the file constructor sets it or it is read from
     * saved data.
     */
    private String avgUuid = "";

    /**
     * This device's UUID, fetched in both constructors and compared with the stored owner.
     */
    private String uid;

    public OtherItem(AVGWalletApplication app, String id, File sourceFile, int page, int column, int row) {

        super(app, "", id, ItemDataType.OTHER, ItemType.vault_generic_file, page, column, row);


        filePath = sourceFile.getAbsolutePath();

        final String fName = sourceFile.getName();
        if (fName.contains(".") ) {
            // "report.final.pdf" gives extension "pdf" and name "report.final"; without a dot,
            // only the name is set.
            extension = fName.substring(fName.lastIndexOf('.') + 1, fName.length());
            this.name = fName.substring(0, fName.length() - extension.length() - 1);
        } else {
            this.name = fName;
        }

        //Sets the appropriate icon for the file type.
        Pattern pattern = Pattern.compile(app.getString(R.string.regex_extension_icon));
        // Each numbered group of the resource pattern maps to one icon, and the first group that
        // matched wins. When the whole extension does not match, the icon given to the superclass
        // stays.
        Matcher matcher = pattern.matcher(extension.toLowerCase());

        if(matcher.matches()){
            if(matcher.group(1) != null)
                setIcon(app, ItemType.vault_doc_file, null);
            else if(matcher.group(2) != null)
                setIcon(app, ItemType.vault_xls_file, null);
            else if(matcher.group(3) != null)
                setIcon(app, ItemType.vault_pdf_file, null);
            else if(matcher.group(4) != null)
                setIcon(app, ItemType.vault_txt_file, null);
            else if(matcher.group(5) != null)
                setIcon(app, ItemType.vault_picture, null);
            else if( matcher.group(6) != null)
                setIcon(app, ItemType.vault_music_file, null);
            else if( matcher.group(7) != null)
                setIcon(app, ItemType.vault_video_file, null);
            else if( matcher.group(8) != null)
                setIcon(app, ItemType.vault_avi_file, null);
            else if( matcher.group(9) != null)
                setIcon(app, ItemType.vault_bmp_file, null);
            else if( matcher.group(10) != null)
                setIcon(app, ItemType.vault_png_file, null);
            else if( matcher.group(11) != null)
                setIcon(app, ItemType.vault_jpg_file, null);
            else if( matcher.group(12) != null)
                setIcon(app, ItemType.vault_tif_file, null);
            else if( matcher.group(13) != null)
                setIcon(app, ItemType.vault_mp3_file, null);
            else if( matcher.group(14) != null)
                setIcon(app, ItemType.vault_ogg_file, null);
            else if( matcher.group(15) != null)
                setIcon(app, ItemType.vault_wav_file, null);
        }

        uid = new com.ixvozo.toolkit.uid.UuidProvider(app).getUuid();
        avgUuid = uid;
    }

    public OtherItem(AVGWalletApplication app, VaultItem item, byte[] bytes) throws Exception {

        // The superclass receives no bytes, because this constructor parses the layout itself.
        super(app, item, null);
        uid = new com.ixvozo.toolkit.uid.UuidProvider(app).getUuid();


        final ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.BIG_ENDIAN);

        // Check version compatibility
        final byte version = buffer.get();
        // Only version 1 is read; any other first byte throws before any field is set.
        if (version != 1)
            throw new Exception("Invalid version " + version);

        // For example, 58 bytes holding a length of 3 contain 3 file bytes followed by 50 bytes of
        // XML. A length of zero leaves extraData null.
        int size = buffer.getInt();
        if (size > 0) {
            extraData = new byte[size];
            buffer.get(extraData);
        }

        // Whatever follows the file bytes is the XML; if nothing is left, description and path
        // stay unset.
        size = buffer.capacity() - buffer.position();
        if (size > 0) {
            final byte[] xmlBytes = new byte[size];
            buffer.get(xmlBytes);
            final Document xmlDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xmlBytes));

            final Element root = (Element) xmlDoc.getElementsByTagName(
                    "otherItemData").item(0);

            // An empty element gives null here, unlike the "" used for the owner UUID.
            description = root.getElementsByTagName("description").item(0)
                    .hasChildNodes() ? root.getElementsByTagName("description")
                    .item(0).getFirstChild().getNodeValue() : null;

            filePath = root.getElementsByTagName("androidFilePath").item(0)
                    .hasChildNodes() ? root.getElementsByTagName("androidFilePath")
                    .item(0).getFirstChild().getNodeValue() : null;

            avgUuid = root.getElementsByTagName("androidAVGUUID").item(0).hasChildNodes()?
                    root.getElementsByTagName("androidAVGUUID").item(0).getFirstChild().getNodeValue() : "";

            // On the owning device, a path to a missing file is cleared to "", so getFilePath and
            // later saves see no path.
            if (filePath !=null && avgUuid.equals(uid) && !new File (filePath).isFile()) filePath="";
        }

    }




    @Override
    public byte[] toXmlBytes() throws ParserConfigurationException, TransformerException {

        final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        final Element root = doc.createElement("otherItemData");
        doc.appendChild(root);

        Element elem = doc.createElement("description");
        elem.appendChild(doc.createTextNode(description == null ? "" : description));
        root.appendChild(elem);

        elem = doc.createElement("androidFilePath");
        elem.appendChild(doc.createTextNode(filePath == null ? "" : filePath));
        root.appendChild(elem);

        elem = doc.createElement("androidAVGUUID");
        elem.appendChild(doc.createTextNode(avgUuid));
        root.appendChild(elem);

        // Serializes the root element through a default Transformer into an in-memory stream.
        final DOMSource domSource = new DOMSource(doc.getFirstChild());

        final StreamResult streamResult =  new StreamResult(new ByteArrayOutputStream());
        final Transformer transformer =  TransformerFactory.newInstance().newTransformer();
        transformer.transform(domSource, streamResult);
        // The XML text is encoded with the platform default charset.
        final byte [] xmlBytes = streamResult.getOutputStream().toString().getBytes();

        // Combine xmlBytes with extraBytes, and return the result

        final ByteBuffer bytes = ByteBuffer.allocate(1 + (extraData!= null? 4+ extraData.length : 4 ) + xmlBytes.length);
        bytes.order(ByteOrder.BIG_ENDIAN);
        bytes.put( (byte) 1); // Version

        if (extraData == null) {
            // A zero length is written when there is no data, and the byte constructor reads it
            // back as null extraData.
            bytes.putInt(0);
        } else {
            bytes.putInt(extraData.length);
            bytes.put(extraData);
        }
        bytes.put(xmlBytes);
        return bytes.array();

    }

    @Override
    public String toEmailText(Resources res) {

        final StringBuilder text = new StringBuilder();


        if (!TextUtils.isEmpty(description)) {
            text.append(res.getString(R.string.notes_hint) + ": " + description + "\n");
        }

        return text.toString();
    }

    @Override
    public ArrayList<Uri> getAttachmentUris(Context ctx) throws IOException {

        ArrayList<Uri>  uris = new ArrayList<Uri >();

        if (extraData != null)  {
            // Produces at most one attachment, built from the stored bytes with the item's name
            // and extension.
            uris.add(MediaFileUtils.createShareUri(ctx, extraData, name, extension));
        }

        return uris ;
    }

    public byte[] getData() {
        return extraData;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setDescription(String descriptionText){
        description = descriptionText;
    }

    public String getDescriptionText() {
        return description == null ? "" : description;
    }

    public void setExtraData(byte[] bytes) {
        extraData = bytes;
    }

    public String getFilePath() {

        // Returns "" unless the path is non-empty, this device owns the item, and the file still
        // exists.
        return (filePath != null && filePath.length()>0 && avgUuid.equals(uid) && new File (filePath).isFile()) ?
                filePath : "";
    }

    public boolean isOwnedByThisDevice() {
        // Compares the stored owner UUID with this device's UUID.
        return (avgUuid.equals(uid));
    }

}
