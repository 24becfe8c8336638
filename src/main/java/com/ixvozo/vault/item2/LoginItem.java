/*
 * Holds a website login entry (URL, login name, password, secret question and answer, and a
 * description) stored as a loginData XML document. readXml and createDocument mirror each other:
 * every field is written as its own element, with empty text for a missing value. When an element
 * has no text, readXml reads that field back as "". toEmailText lists the filled fields under
 * localized labels, and no attachments are ever produced.
 */
package com.ixvozo.vault.item2;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.ixvozo.vault.AVGWalletApplication;
import com.ixvozo.vault.R;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LoginItem extends VaultItem {

    /**
     * Kept as a parsed Uri; after readXml it is never null, though it may be empty.
     */
    private Uri url;
    private String description;
    private String login;
    private String password;
    private String secretQuestion;
    private String secretAnswer;

    public LoginItem(AVGWalletApplication app, String id, int page,
                     int column, int row) {
        super(app, "login", id, ItemDataType.LOGIN, ItemType.vault_id_icon, page, column, row);
    }

    public LoginItem(AVGWalletApplication app, VaultItem item, byte[] extraBytes) throws IOException, ParserConfigurationException, SAXException {
        super(app, item, extraBytes);

    }


    @Override
    protected void readXml(AVGWalletApplication app, Document xmlDoc) {

        // Expects a loginData root holding all six child tags, as createDocument writes them; a
        // missing tag gives a null item(0).
        final Element root = (Element) xmlDoc.getElementsByTagName("loginData").item(0);

        // Read login data fields
        url = Uri.parse(root.getElementsByTagName("url").item(0).hasChildNodes() ? root
                .getElementsByTagName("url").item(0).getFirstChild().getNodeValue() : "");

        description = root.getElementsByTagName("description").item(0).hasChildNodes() ? root
                .getElementsByTagName("description").item(0).getFirstChild().getNodeValue()
                : "";

        login = root.getElementsByTagName("login").item(0).hasChildNodes() ? root
                .getElementsByTagName("login").item(0).getFirstChild().getNodeValue() : "";

        password = root.getElementsByTagName("password").item(0).hasChildNodes() ? root
                .getElementsByTagName("password").item(0).getFirstChild().getNodeValue() : "";

        secretQuestion = root.getElementsByTagName("secretQuestion").item(0).hasChildNodes() ? root
                .getElementsByTagName("secretQuestion").item(0).getFirstChild().getNodeValue() : "";

        secretAnswer = root.getElementsByTagName("secretAnswer").item(0).hasChildNodes() ? root
                .getElementsByTagName("secretAnswer").item(0).getFirstChild().getNodeValue() : "";

    }

    @Override
    protected Document createDocument() throws ParserConfigurationException {

        final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        final Element root = doc.createElement("loginData");
        doc.appendChild(root);

        Element elem = doc.createElement("url");
        // A null URL is written as empty text, which readXml turns into an empty Uri.
        elem.appendChild(doc.createTextNode(url==null ? "" : url.toString() ));
        root.appendChild(elem);

        elem = doc.createElement("description");
        elem.appendChild(doc
                .createTextNode(TextUtils.isEmpty(description) ? "" : description));
        root.appendChild(elem);

        elem = doc.createElement("login");
        elem.appendChild(doc
                .createTextNode(TextUtils.isEmpty(login) ? "" : login));
        root.appendChild(elem);

        elem = doc.createElement("password");
        elem.appendChild(doc
                .createTextNode(TextUtils.isEmpty(password) ? "" : password));
        root.appendChild(elem);

        elem = doc.createElement("secretQuestion");
        elem.appendChild(doc
                .createTextNode(TextUtils.isEmpty(secretQuestion) ? "" : secretQuestion));
        root.appendChild(elem);

        elem = doc.createElement("secretAnswer");
        elem.appendChild(doc
                .createTextNode(TextUtils.isEmpty(secretAnswer) ? "" : secretAnswer));
        root.appendChild(elem);

        return doc;
    }

    @Override
    public String toEmailText(Resources res) {
        final StringBuilder text = new StringBuilder();

        // Both checks are needed, because url is null until one is set or read, and empty after an
        // empty element is read.
        if (url!=null && !TextUtils.isEmpty(url.toString())) {
            // The URL line has no label, while the description comes last under the notes label.
            text.append(url  + "\n");
        }
        if (!TextUtils.isEmpty(login)) {
            text.append(res.getString(R.string.item_login_username_hint) + ": "
                    + login + "\n");
        }
        if (!TextUtils.isEmpty(password)) {
            text.append(res.getString(R.string.item_login_password_hint) + ": "
                    + password + "\n");
        }
        if (!TextUtils.isEmpty(secretQuestion)) {
            text.append(res.getString(R.string.item_login_secret_question_hint) + ": "
                    + secretQuestion + "\n");
        }
        if (!TextUtils.isEmpty(secretAnswer)) {
            text.append(res.getString(R.string.item_login_secret_answer_hint) + ": "
                    + secretAnswer + "\n");
        }
        if (!TextUtils.isEmpty(description)) {
            text.append(res.getString(R.string.notes_hint) + ": " + description + "\n");
        }
        return text.toString();
    }

    @Override
    public ArrayList<Uri> getAttachmentUris(Context ctx) {
        // Always returns a new, empty list.
        return new ArrayList<Uri>();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Uri getUrl() {
        return url;
    }

    public String getUrlString() {
        // Returns null only while no Uri has been set or read; otherwise returns the Uri's text,
        // which may be "".
        return url==null ? null : url.toString();
    }

    public void setUrl(Uri url) {
        this.url = url;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getSecretAnswer() {
        return secretAnswer;
    }

    public void setSecretAnswer(String secretAnswer) {
        this.secretAnswer = secretAnswer;
    }


    public String getSecretQuestion() {
        return secretQuestion;
    }

    public void setSecretQuestion(String secretQuestion) {
        this.secretQuestion = secretQuestion;
    }




}
