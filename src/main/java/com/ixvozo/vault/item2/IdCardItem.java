/*
 * Holds an identity card entry: first and last name, ID number, expiry date, note, and front and
 * back pictures, stored as an IDData XML document. readXml fills the fields from that document and
 * createDocument writes them back. createDocument always emits all seven elements, so a later read
 * finds every tag it looks for. The expiry date travels as dd/MM/yyyy text but is shown in the
 * device's default date format. toEmailText and getAttachmentUris turn the same fields into
 * shareable text and JPEG attachments.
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
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class IdCardItem extends VaultItem {

    private String firstName;
    private String lastName;
    private String idNumber;
    /**
     * Null means the card has no expiry date; it is set from text by setExpiryDateString or
     * directly by setExpiryDate.
     */
    private Calendar expiryDate;
    private String note;
    private Bitmap frontPicture;
    private Bitmap backPicture;
    /**
     * The picture URIs are kept as strings; setFrontUri and setBackUri store null when given null.
     */
    private String frontUri;
    private String backUri;
    /**
     * Localized month labels, from index 0 for January through 11 for December, filled by
     * loadMonthNames.
     */
    String [] monthNames = new String [12];


    public IdCardItem(AVGWalletApplication app, VaultItem item, byte[] extraBytes) throws IOException, ParserConfigurationException, SAXException {

        super(app, item, extraBytes);
        // The labels are loaded only after the superclass constructor has returned.
        loadMonthNames(app);

    }

    public IdCardItem(AVGWalletApplication app, String id, int page, int column, int row) {
        super(app, "id", id, ItemDataType.ID, ItemType.vault_credit2, page, column, row);
        loadMonthNames(app);
    }


    private void loadMonthNames(Context context){
        monthNames[0] = context.getResources().getString(R.string.item_jan);
        monthNames[1] = context.getResources().getString(R.string.item_feb);
        monthNames[2] = context.getResources().getString(R.string.item_mar);
        monthNames[3] = context.getResources().getString(R.string.item_apr);
        monthNames[4] = context.getResources().getString(R.string.item_may);
        monthNames[5] = context.getResources().getString(R.string.item_jun);
        monthNames[6] = context.getResources().getString(R.string.item_jul);
        monthNames[7] = context.getResources().getString(R.string.item_aug);
        monthNames[8] = context.getResources().getString(R.string.item_sep);
        monthNames[9] = context.getResources().getString(R.string.item_oct);
        monthNames[10] = context.getResources().getString(R.string.item_nov);
        monthNames[11] = context.getResources().getString(R.string.item_dec);
    }
    @Override
    protected void readXml(AVGWalletApplication app, Document xmlDoc) {

        // Expects an IDData root with each child tag present, since item(0) of a missing tag is
        // null.
        final Element root = (Element) xmlDoc.getElementsByTagName("IDData").item(0);

        // Read ID card data fields
        firstName = root.getElementsByTagName("firstName").item(0).hasChildNodes() ? root
                .getElementsByTagName("firstName").item(0)
                .getFirstChild().getNodeValue() : "";

        lastName = root.getElementsByTagName("lastName").item(0).hasChildNodes() ? root
                .getElementsByTagName("lastName").item(0).getFirstChild().getNodeValue()
                : "";

        idNumber = root.getElementsByTagName("ID1").item(0).hasChildNodes() ? root
                .getElementsByTagName("ID1").item(0).getFirstChild().getNodeValue() : "";

        // The text is parsed as dd/MM/yyyy, the pattern createDocument writes; text that does not
        // parse leaves no expiry date.
        setExpiryDateString( root.getElementsByTagName("expirationDate").item(0).hasChildNodes() ? root
                .getElementsByTagName("expirationDate").item(0).getFirstChild().getNodeValue() : "");

        note = root.getElementsByTagName("note").item(0).hasChildNodes() ? root
                .getElementsByTagName("note").item(0).getFirstChild().getNodeValue()
                : "";

        // An empty picture element leaves the bitmap null.
        frontPicture = root.getElementsByTagName("picture").item(0).hasChildNodes() ? decodeBase64Bitmap( root
                .getElementsByTagName("picture").item(0).getFirstChild().getNodeValue()) : null;

        backPicture = root.getElementsByTagName("picture2").item(0).hasChildNodes() ? decodeBase64Bitmap( root
                .getElementsByTagName("picture2").item(0).getFirstChild().getNodeValue()) : null;

    }

    @Override
    protected Document createDocument() throws ParserConfigurationException {

        final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        final Element root = doc.createElement("IDData");
        doc.appendChild(root);

        Element elem = doc.createElement("firstName");
        elem.appendChild(doc
                .createTextNode(TextUtils.isEmpty(firstName) ? "" : firstName));
        root.appendChild(elem);

        elem = doc.createElement("lastName");
        elem.appendChild(doc
                .createTextNode(TextUtils.isEmpty(lastName) ? "" : lastName));
        root.appendChild(elem);

        elem = doc.createElement("ID1");
        elem.appendChild(doc
                .createTextNode(TextUtils.isEmpty(idNumber) ? "" : idNumber));
        root.appendChild(elem);

        // With "dd/MM/yyyy", 5 March 2025 is written as "05/03/2025", which setExpiryDateString
        // reads back.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        elem = doc.createElement("expirationDate");
        elem.appendChild(doc
                .createTextNode(expiryDate==null ? "" : formatter.format(expiryDate.getTime())));
        root.appendChild(elem);

        elem = doc.createElement("note");
        elem.appendChild(doc
                .createTextNode(TextUtils.isEmpty(note) ? "" : note));
        root.appendChild(elem);

        // Pictures are stored as base64 text, which readXml turns back into bitmaps with
        // decodeBase64Bitmap.
        elem = doc.createElement("picture");
        elem.appendChild(doc
                .createTextNode(bitmapToBase64(frontPicture )));
        root.appendChild(elem);

        elem = doc.createElement("picture2");
        elem.appendChild(doc
                .createTextNode(bitmapToBase64(backPicture)) );
        root.appendChild(elem);

        return doc;
    }

    @Override
    public String toEmailText(Resources res) {

        final StringBuilder text = new StringBuilder();

        // First and last name share one line: "Ann" and "Lee" give "Ann Lee" and a newline, "Lee"
        // alone gives "Lee" and a newline, and with neither name no line is added.
        if (!TextUtils.isEmpty(firstName)) {
            text.append(firstName);
            if (!TextUtils.isEmpty(lastName)) {
                text.append(" " + lastName);
            }
            text.append("\n");
        } else if (!TextUtils.isEmpty(lastName)) {
            text.append(lastName + "\n");
        }
        if (!TextUtils.isEmpty(idNumber)) {
            text.append(res.getString(R.string.item_id_id1) + ": "
                    + idNumber + "\n");
        }
        // Uses the display form, so the email shows the locale's date format rather than
        // dd/MM/yyyy.
        if (!TextUtils.isEmpty(getExpiryDateString() )) {
            text.append(res.getString(R.string.expiry_date_hint) + ": "
                    + getExpiryDateString()  + "\n");
        }

        if (!TextUtils.isEmpty(note)) {
            text.append(res.getString(R.string.notes_hint) + ": " + note + "\n");
        }
        return text.toString();

    }

    @Override
    public ArrayList<Uri> getAttachmentUris(Context context) throws IOException  {

        // Returns zero, one or two URIs, one for each picture present, named after the item with a
        // _front or _back suffix.
        ArrayList<Uri> uris = new ArrayList<Uri>();
        if (frontPicture != null) {
            uris.add(MediaFileUtils.createJpegShareUri(context, frontPicture, name + "_front"));
        }
        if (backPicture != null) {
            uris.add(MediaFileUtils.createJpegShareUri(context, backPicture, name + "_back"));
        }

        return uris;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(String id) {
        idNumber = id;
    }

    public Calendar getExpiryDate() {
        return expiryDate;
    }

    public String getExpiryDateString(){
        // Formats in the default locale's medium style, for example "Mar 5, 2025" in US English.
        return expiryDate == null ? "" :
        DateFormat.getDateInstance().format(expiryDate.getTime());

    }

    public void setExpiryDate(Calendar date) {
        expiryDate = date;
    }


    /**
     * Each call builds its own formatter, so the Calendar taken from it after parse holds the
     * parsed date and is not shared with other items. Text that fails to parse as dd/MM/yyyy
     * clears the date.
     */
    public void setExpiryDateString(String date) {
        if (TextUtils.isEmpty(date)) expiryDate = null;
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        try {
            formatter.parse(date);
            expiryDate= formatter.getCalendar();
        } catch (ParseException ex) {
            expiryDate = null;
        }


    }


    public String getLastName() {
        return lastName;
    }

    public void setLastName(String name) {
        lastName = name;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }



    public Bitmap getBackPicture() {
        return backPicture;
    }

    public String getBackUri() {
        return backUri;
    }

    public void setBackUri(Uri backUri) {
        this.backUri = backUri == null ? null : backUri.toString();
    }

    /**
     * Only a BitmapDrawable supplies a bitmap; null or any other Drawable clears the back picture.
     */
    public void setBackPicture(Drawable backPic) {
        if (backPic != null && backPic instanceof BitmapDrawable) {
            backPicture = ((BitmapDrawable) backPic).getBitmap();
        } else {
            backPicture = null;
        }
    }

    public Bitmap getFrontPicture() {
        return frontPicture;
    }

    public String getFrontUri() {
        return frontUri;
    }

    public void setFrontUri(Uri frontUri) {
        this.frontUri = frontUri == null ? null : frontUri.toString();
    }

    /**
     * Follows the same rule as setBackPicture, for the front side.
     */
    public void setFrontPicture(Drawable frontPic) {
        if (frontPic != null && frontPic instanceof BitmapDrawable) {
            frontPicture = ((BitmapDrawable) frontPic).getBitmap();
        } else {
            frontPicture = null;
        }
    }


}
