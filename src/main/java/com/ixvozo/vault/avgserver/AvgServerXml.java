package com.ixvozo.vault.avgserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XML of the account server commands. A request is an element named after its command with one
 * child element per argument; every reply is a "response" element with "status" ("Success" or an
 * error) and "body" children.
 */
public class AvgServerXml {

	/** The registration request. */
	public static String buildRegisterRequest(String email, String password) throws IOException {
		return build("register", "email", email, "password", password);
	}

	public static String buildAuthRequest(String email, String password) throws IOException {
		return build("auth", "email", email, "password", password);
	}

	public static String buildGetUserDataRequest(String sessionId) throws IOException {
		return build("getUserData", "session", sessionId);
	}

	public static String buildPutUserDataRequest(String sessionId, String token) throws IOException {
		return build("putUserData", "session", sessionId, "userData", token);
	}

	/** Body "1" when the account already exists. */
	public static ServerResponse parseRegisterResponse(InputStream in) throws IOException {
		return parseResponse(in);
	}

	/** Body is the session id. */
	public static ServerResponse parseSessionId(InputStream in) throws IOException {
		return parseResponse(in);
	}

	/** Body is the stored user data. */
	public static ServerResponse parseUserData(InputStream in) throws IOException {
		return parseResponse(in);
	}

	public static ServerResponse parseStatus(InputStream in) throws IOException {
		return parseResponse(in);
	}

	/**
	 * A missing status or body becomes "". A reply without status therefore never reads as
	 * "Success".
	 */
	static ServerResponse parseResponse(InputStream in) throws IOException {
		Element root = parse(in);
		return new ServerResponse(field(root, "status"), field(root, "body"));
	}

	/**
	 * Builds an element with the given name holding one child per name/value pair.
	 */
	public static String build(String name, String... fields) throws IOException {
		try {
			final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			final Element root = doc.createElement(name);
			doc.appendChild(root);
			// fields are name/value pairs. An odd count throws inside the try and surfaces as
			// IOException. Example: build("auth", "email", "a@b", "password", "x") gives an auth
			// element with email "a@b" and password "x".
			for (int i = 0; i < fields.length; i += 2) {
				Element elem = doc.createElement(fields[i]);
				// A null value becomes an empty element, not a missing one.
				elem.appendChild(doc.createTextNode(fields[i + 1] == null ? "" : fields[i + 1]));
				root.appendChild(elem);
			}
			StringWriter out = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			// Any parser or transformer failure is rethrown as IOException with the cause kept.
			throw new IOException(e);
		}
	}

	public static Element parse(InputStream in) throws IOException {
		try {
			// Returns the root element whatever its name; the name is not checked.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** Text of the first child element of that name, "" when there is none. */
	public static String field(Element root, String name) {
		// getElementsByTagName searches all descendants in document order. The first match may
		// therefore sit deeper than a direct child.
		NodeList nodes = root.getElementsByTagName(name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}
}
