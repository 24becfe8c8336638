package com.ixvozo.vault.item2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.ixvozo.vault.AVGWalletApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Basic data type for vault items, stored as XML.
 * This can be used for previewing items data in the ui.
 * Subclasses add the data of a particular item type.
 * */
public class VaultItem {
	
	//--- Item identification/metadata section ---------------------
	
	// Hold unique item id
	public String itemId;
	
	// Hold item name provided by user
	public String name;
	
	// Hold item file extension
	public String extension;
	
	// Hold the creation date of the item
	public Date creationDate;
	
	// Hold the last modification date of the item
	public Date modificationDate;
	
	// Indication whether item is deleted
	public boolean deleted;
	
	//--- Item location section ---------------------
	
	// Vault page number
	public int page;
	
	// Vault column number
	public int column;
	
	// Vault row number
	public int row;
	
	//--- Item icon/type section ---------------------
	
	// Determines the type of the item
	public ItemDataType dataType;
		
	// Determines the icon of the item
	private ItemType iconType;

	// Thumbnail image of the item
	private Bitmap thumbnail;
	
	//--- Item state section -------------------------
	
	// Determine whether item is copied
	public boolean copied;
	
	/**
	 * Lookup key of the item, initialized with the item id.
	 */
	public String lookupKey = null;
	
	/**
	 * Limit for width x height x 3 of bitmaps saved in Vault Items.
	 * Bigger areas must be scaled down.
	 */
	
	private final int maxPixelArea = 1440000;

	/**
	 * Default constructor that creates a clean item.
	 */
	public VaultItem() {
		// No code required, all members keep their defaults. 
	}
	
	/**
	 * Creates an item from XML file byte buffer. Fields of the given item override the data read from XML.
	 * 
	 * @param app Application context for accessing resources.
	 * @param additionalData Item whose fields override those read from XML.
	 * @param xml XML file in a byte buffer. Leave null when there should be no XML parsing - a clean item with default values will be created.
	 * @throws IOException Malformed XML.
	 * @throws ParserConfigurationException 
	 * @throws SAXException 
	 */
	public VaultItem(AVGWalletApplication app, VaultItem additionalData, byte[] xml) throws IOException, ParserConfigurationException, SAXException {
		//build document and read it
		if (xml != null) {
			// The factory is built per call and left at its defaults; nothing here changes its
			// namespace or entity settings.
			DocumentBuilderFactory db = DocumentBuilderFactory.newInstance();
			DocumentBuilder parser = db.newDocumentBuilder();
			
			ByteArrayInputStream inputStream = new ByteArrayInputStream(xml);
			Document document = parser.parse(inputStream);
			
			// Parsing happens before the override block below, so fields from additionalData
			// always win over values read from the XML.
			this.readXml(app, document);
		}
		
		//override some fields by given data
		if (additionalData != null) {
			itemId = additionalData.itemId;
			name = additionalData.name;
			extension = additionalData.extension;
			creationDate = additionalData.creationDate;
			modificationDate = additionalData.modificationDate;
			deleted = additionalData.deleted;
			
			page = additionalData.page;
			column = additionalData.column;
			row = additionalData.row;
			
			dataType = additionalData.dataType;
			this.iconType = additionalData.iconType;
			this.thumbnail = additionalData.thumbnail;
			
			// A custom icon with no thumbnail is not passed to setIcon, so the copied custom
			// iconType and null thumbnail stay as they are instead of falling back to the generic
			// icon.
			if (additionalData.iconType != ItemType.custom || additionalData.thumbnail != null) {
				this.setIcon(app, additionalData.iconType, additionalData.thumbnail);
			}
			
			// Set only when additionalData is given; an item built from XML alone keeps copied
			// false.
			this.copied = true;
			lookupKey = additionalData.lookupKey;
		}
	}
	
	/**
	 * Creates item with minimal data set.
	 * 
	 * @param app
	 * @param id
	 * @param dataType
	 * @param iconType
	 */
	public VaultItem(AVGWalletApplication app, String extension, String id, ItemDataType dataType, ItemType iconType, int page, int column, int row) {
		//identification/metadata
		itemId = id;
		this.extension = extension;
		// The lookup key starts equal to the id and is kept separately so it can diverge from
		// itemId later.
		lookupKey = id;	
		this.name = ""; //this will be provided by user later
		this.deleted = false;
		
		this.dataType = dataType;		
		// With a null thumbnail, a null or custom iconType falls back to the generic icon inside
		// setIcon.
		this.setIcon(app, iconType, null);
	
		this.page = page;
		this.column = column;
		this.row = row;
	}

	/**
	 * Creates a byte array containing the basic XML data of this item.
	 * @param modificationTiming Whether to update modification or creation date.
	 * @return The XML document data, ready to be saved to a file.
	 * @throws ParserConfigurationException 
	 * @throws TransformerException 
	 */
	public byte[] toXmlBytesTouched(boolean modificationTiming) throws ParserConfigurationException, TransformerException {
		//Update modification date before write if it is getting modified
		if (modificationTiming) {
			// A null creation date marks a never-saved item: the first touched save stamps
			// creation only and leaves modificationDate null, later saves stamp modification only.
			if (this.creationDate == null) {
				this.creationDate = VaultItem.currentTimestamp();
			} else {
				this.modificationDate = VaultItem.currentTimestamp();
			}
		}	
		DOMSource source = new DOMSource(this.buildXml().getFirstChild());
		StreamResult str = new StreamResult(new ByteArrayOutputStream());
		TransformerFactory.newInstance().newTransformer().transform(source, str);
		// toString and getBytes use the platform default charset, so non-ASCII names round-trip
		// only while reader and writer share that charset.
		return str.getOutputStream().toString().getBytes();
	}
	
	/**
	 * Creates a byte array containing XML data of this item.
	 * @return The XML document data, ready to be saved to a file. Or <code>null</code> when the XML should not be disk-stored.
	 * @throws ParserConfigurationException 
	 * @throws TransformerException 
	 */
	public byte[] toXmlBytes() throws ParserConfigurationException, TransformerException {
		byte[] result = null;
		
		Document doc = this.createDocument();
		if (doc != null) {
			// Subclass data goes out as a separate document; null means the subclass has no
			// type-specific data to store.
			DOMSource source = new DOMSource(doc.getFirstChild());
		
			StreamResult str = new StreamResult(new ByteArrayOutputStream());
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.transform(source, str);
			
			String strResult = str.getOutputStream().toString();
			result = strResult.getBytes();
		}
		
		return result;
	}
	
	/**
	 * Parses the string to a date. Supports the format of <code>-1</code> for null dates.
	 * @param source String containing the date.
	 * @return The parsed date or <code>null</code> if the string does not represent a valid valid date.
	 */
	protected Date parseDate(String source) {
		Date result = null;
		// Dates are stored as whole seconds; "-1" or "0" give null, for example "1400000000"
		// becomes 1400000000000 ms. A non-numeric string throws NumberFormatException.
		if (!TextUtils.isEmpty(source) && (Long.parseLong(source) > 0)) {
			result = new Date(Long.parseLong(source) * 1000);
		}
		return result;
	}
	
	/**
	 * Converts the text string into a type that is used in XML.
	 * @param typeText Type of the item.
	 * @return The item type or <code>null</code> when the text is empty.
	 */
	protected ItemDataType parseItemType(String typeText) {
		ItemDataType result = null;
		if (!TextUtils.isEmpty(typeText)) {
			for (ItemDataType type : ItemDataType.values()) {
				// Matching ignores case because dataTypeToString writes names in lower case.
				if (type.toString().equalsIgnoreCase(typeText)) {
					result = type;
					break;
				}
			}
			// Non-empty but unknown text maps to OTHER, so only an empty string yields null.
			if (result == null) {
				//if the type is not known, we'll treat it as other type
				result = ItemDataType.OTHER;
			}
		}
		return result;
	}
	
	/**
	 * Converts the text string into an icon type that is used in XML.
	 * @param typeText Icon type of the item.
	 * @return The icon type or <code>null</code> when the text is empty.
	 */
	private ItemType parseIconType(String typeText) {
		ItemType result = null;
		if (!TextUtils.isEmpty(typeText)) {
			for (ItemType type : ItemType.values()) {
				if (type.toString().equalsIgnoreCase(typeText)) {
					result = type;
					break;
				}
			}
			// Unknown non-empty icon text becomes custom; readXml then keeps the decoded
			// thumbnail, or setIcon falls back to the generic icon if there is none.
			if (result == null) {
				//if the type is not known, we'll treat it as custom icon
				result = ItemType.custom;
			}
		}
		return result;
	}
	
	/**
	 * Creates a bitmap from a byte buffer. 
	 * @param bitmapData The byte buffer containing JPG, PNG or other Adroid-supported image data.
	 * @return The decoded bitmap or <code>null</code> when decoding failed or there was no data.
	 */
	protected Bitmap decodeBitmap(byte[] bitmapData) {
		Bitmap result = null;
		// Null or empty data returns null without calling the decoder.
		if ((bitmapData != null) && (bitmapData.length != 0)) {
			//get bitmap dimensions
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 1;
			// The first pass reads only the dimensions; no pixels are allocated.
			opts.inJustDecodeBounds = true;  
			BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, opts);
			
			//create correct size
			while (opts.outWidth * opts.outHeight > opts.inSampleSize * 800 * 800 * opts.inSampleSize) {
				opts.inSampleSize = opts.inSampleSize * 2;
			}
			// Must be reset or the second decode would return no bitmap again.
			opts.inJustDecodeBounds = false;

			//get bitmap
			result = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, opts);
		}
		return result;
	}
	
	/**
	 * Creates a bitmap from a byte buffer converted from BASE64 to binary. 
	 * @param base64Png The string containing the BASE64-packed PNG image.
	 * @return The decoded bitmap or <code>null</code> when decoding failed or there was no data.
	 */
	protected Bitmap decodeBase64Bitmap(String base64Png) {
		Bitmap result = null;
		
		if (!TextUtils.isEmpty(base64Png)) {
			// NO_WRAP matches encodeBitmap, which writes the Base64 text without line breaks.
			byte[] png = Base64.decode(base64Png, Base64.NO_WRAP);
			result = this.decodeBitmap(png);
		}
		
		return result;
	}
	
	/**
	 * Fills the item data object with data loaded from the XML file.
	 * Sub-classes override this function when they want to support their custom-needed XML format.
	 * @param app Application context for accessing resources.
	 * @param document Parsed document with the items data.
	 */
	protected void readXml(AVGWalletApplication app, Document document) {
		//item root
		Node itemRoot = document.getElementsByTagName("AVGItem").item(0);
		// The document must contain an AVGItem element; otherwise itemNode is null and the next
		// call throws.
		Element itemNode = (Element)itemRoot;
						
		//name
		NodeList nameList = itemNode.getElementsByTagName("name");
		
		//name may be missing or empty
		if (nameList.getLength() > 0 && nameList.item(0).hasChildNodes()) {
			this.name = nameList.item(0).getFirstChild().getNodeValue();
		} else {
			this.name = "";
		}

		//ID
		NodeList idList = itemNode.getElementsByTagName("ID");
		//ID may be missing
		if (idList.getLength() > 0 ){
			// An ID element with no text child throws here, unlike name and extension, which
			// tolerate empty elements.
			this.itemId = idList.item(0).getFirstChild().getNodeValue();
		} else {
			this.itemId = null;
		}
		
		
		//extension
		NodeList extensionList = itemNode.getElementsByTagName("extension");
		// Unlike name, extension, creationDate, modificationDate, deleted, position and dataType
		// must be present or a NullPointerException follows.
		if (extensionList.item(0).hasChildNodes()) {
			this.extension = extensionList.item(0).getFirstChild().getNodeValue();
		}
		else {
			this.extension = "";
		}


		//creation date
		NodeList creationDateList = itemNode.getElementsByTagName("creationDate");
		this.creationDate = this.parseDate(creationDateList.item(0).getFirstChild().getNodeValue());
		
		//modification date
		NodeList lastModifiedTimestamp = itemNode.getElementsByTagName("modificationDate");
		this.modificationDate = this.parseDate(lastModifiedTimestamp.item(0).getFirstChild().getNodeValue());
		
		//state
		NodeList stateList = itemNode.getElementsByTagName("deleted");
		// Any text other than "true" (case ignored) reads as not deleted.
		boolean deleted = Boolean.parseBoolean(stateList.item(0).getFirstChild().getNodeValue());
		this.deleted = deleted;

		// get item location
		NodeList positionList = itemNode.getElementsByTagName("position");
		Element positionNode = (Element) positionList.item(0);

		// column
		NodeList columnList = positionNode.getElementsByTagName("column");

		int column = Integer.parseInt(columnList.item(0).getFirstChild()
				.getNodeValue());
		this.column = column;

		// row
		NodeList rowList = positionNode.getElementsByTagName("row");

		int row = Integer.parseInt(rowList.item(0).getFirstChild()
				.getNodeValue());
		this.row = row;

		// page
		NodeList pageList = positionNode.getElementsByTagName("page");

		int page = Integer.parseInt(pageList.item(0).getFirstChild()
				.getNodeValue());
		this.page = page;

		//data type
		NodeList typeList = itemNode.getElementsByTagName("dataType");
		this.dataType = this.parseItemType(typeList.item(0).getFirstChild().getNodeValue());
		
		//icon type
		NodeList iconList = itemNode.getElementsByTagName("icon");
		// The icon element is optional; without it iconType keeps its prior value, which is null
		// on a fresh item.
		if (iconList != null && iconList.item(0) != null) {
			Node untypedIconNode = iconList.item(0).getFirstChild();
			if (untypedIconNode != null) {
				this.iconType = this.parseIconType(untypedIconNode.getNodeValue());
			}
		}
		
		//thumbnail
		NodeList thumbnailList = itemNode.getElementsByTagName("thumbnail");
		Bitmap tmpThumbnail = null;
		// The thumbnail element must exist, but it may be empty.
		if (thumbnailList.item(0).hasChildNodes()) {
			//thumbnail node exists
			tmpThumbnail = this.decodeBase64Bitmap(thumbnailList.item(0).getFirstChild().getNodeValue());		
		}
		
		//create thumbnail with proper size
		if (tmpThumbnail != null) {
			DisplayMetrics dm = app.getResources().getDisplayMetrics();
			// Thumbnails are normalised to 48 dp square, for example 96x96 pixels at density 2.0,
			// regardless of the stored size.
			this.thumbnail = Bitmap.createScaledBitmap(tmpThumbnail, (int)(48.f * dm.density), (int)(48.f * dm.density), true);
			// createScaledBitmap may return the source itself when the size already matches;
			// recycling it then would break the stored thumbnail.
			if (this.thumbnail != tmpThumbnail) {
				tmpThumbnail.recycle();
			}
		} else {
			this.thumbnail = null;
		}
		
		//if there was no icon type loaded (from xml), we should set it now programmaticaly
		if (iconType == null) {
			// A missing icon type is treated as custom, so the thumbnail is kept when present and
			// the generic icon is used otherwise.
			this.setIcon(app, ItemType.custom, this.thumbnail);	
		} else {
			this.setIcon(app, iconType, this.thumbnail);	
		}
	
	}
	
	/**
	 * Formats the given date to text for storing to text files.
	 * @param date The date to format or <code>null</code> to use the "never" date.
	 * @return Date string in the right format.
	 */
	protected String formatDate(Date date) {
		// Null dates are written as "-1", which parseDate reads back as null.
		String result = "-1";
		if (date != null) {
			result = Long.toString(date.getTime() / 1000);
		}
		return result;
	}	
	
	/**
	 * Converts item data type to the string used in the XML attribute.
	 * @param type The item data type.
	 * @return Name of the item data type string.
	 */
	protected String dataTypeToString(ItemDataType type) {
		String result = "";
		if (type != null) {
			// Written in lower case; the parse methods match ignoring case, so the round trip
			// holds.
			result = type.toString().toLowerCase(Locale.getDefault());
		}
		return result;
	}
	
	/**
	 * Converts item icon type to the string used in the XML attribute.
	 * @param type The item icon type.
	 * @return Name of the item icon type string.
	 */
	protected String iconTypeToString(ItemType type) {
		String result = "";
		if (type != null) {
			result = type.toString().toLowerCase(Locale.getDefault());
		}
		return result;
	}
	
	/**
	 * Converts a bitmap to a PNG byte array.
	 * @param bitmap The bitmap to convert or <code>null</code> to return an empty buffer.
	 * @return Array of bytes containing the binary PNG file data.
	 */
	protected byte[] bitmapToPng(Bitmap bitmap) {
		byte[] result;
		
		if (bitmap == null) {
			result = new byte[0];
		} else {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(); 
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream); 
			try {
				// Closing a ByteArrayOutputStream has no effect, and its data stays readable
				// afterwards.
				byteArrayOutputStream.close();
			} catch (IOException e) { 
				// Nothing to do here
			}
			result = byteArrayOutputStream.toByteArray();
		}
		
		return result;
	}
	
	/**
	 * Converts a bitmap to a string by first storing it in a .png byte array
	 * and second converting the byte array to a Base64 text string. 
	 * @param bitmap The bitmap to convert or <code>null</code> to return an empty string.
	 * @return String containing the Base64-encoded bitmap.
	 */
	protected String bitmapToBase64(Bitmap bitmap) {
		return this.encodeBitmap(ItemType.custom, bitmap);
	}
	
	/**
	 * Converts a bitmap to a string by first storing it in a .png byte array
	 * and second converting the byte array to a Base64 text string. 
	 * @param type Only custom icons are stored as images.
	 * @param bitmap The bitmap to convert or <code>null</code> to return an empty string.
	 * @return String containing the Base64-encoded bitmap.
	 */
	protected String encodeBitmap(ItemType type, Bitmap bitmap) {
		String result = "";
		if (bitmap == null) {
			result = "";
		} else {
			// Built-in icon types are written as an empty string, since setIcon reloads their
			// image from the wallet manager.
			if ((type == null) || (type == ItemType.custom)) {
		
				byte[] bytes;
				
				// The limit is 3 x width x height, so the pixel count itself is capped at 480 000.
				// For 1200x1200: relativeArea = 4 320 000 / 1 440 000 = 3, xYRatio is about 1.732,
				// and the result is 692x692.
				if ((3 * bitmap.getHeight() * bitmap.getWidth()) > this.maxPixelArea) {
					Bitmap newBitmap = null;
					double relativeArea = 3.0 * bitmap.getHeight() * bitmap.getWidth() / this.maxPixelArea;
					double xYRatio = Math.sqrt(relativeArea);
					int newWidth = (int) (bitmap.getWidth() / xYRatio);
					int newHeight = (int) (bitmap.getHeight() / xYRatio);
					newBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);

					bytes = this.bitmapToPng(newBitmap);
					// Only the scaled copy is recycled; the caller's bitmap is left untouched.
					newBitmap.recycle();
				} else {
					bytes = this.bitmapToPng(bitmap);
				}
				result = Base64.encodeToString(bytes, Base64.NO_WRAP);
			}
		}
		return result;
	}
	
	/**
	 * Creates and fills the XML document object representing this object.
	 * @return The created XML document.
	 * @throws ParserConfigurationException
	 */
	private Document buildXml() throws ParserConfigurationException {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = dbFactory.newDocumentBuilder();
		Document document = builder.newDocument();	
		
		//belongs to AVGItem
		Element itemNode = document.createElement("AVGItem");
		Node rootNet = document.appendChild(itemNode);
		
		// Set item name
		Element child1 = document.createElement("name");
		Node node = rootNet.appendChild(child1);					
		Node textNode = document.createTextNode(this.name);
		node.appendChild(textNode);
		
		
		//ID
		Element child3 = document.createElement("ID");
		Node node3 = rootNet.appendChild(child3);					
		// A null itemId gives a text node with no value, which readXml cannot read back as an ID.
		Node textNode3 = document.createTextNode(this.itemId);
		node3.appendChild(textNode3);
				
		//Item extension
		Element extensionNode = document.createElement("extension");
		Node node9 = rootNet.appendChild(extensionNode);					
		Node textNode9 = document.createTextNode(this.extension);
		node9.appendChild(textNode9);
		
		// Set item creation date
		Element child31 = document.createElement("creationDate");
		Node node31 = rootNet.appendChild(child31);					
		Node textNode31 = document.createTextNode(this.formatDate(this.creationDate));
		node31.appendChild(textNode31);

		// Set item modification date
		Element child4 = document.createElement("modificationDate");
		Node node4 = rootNet.appendChild(child4);					
		Node textNode4 = document.createTextNode(this.formatDate(this.modificationDate));
		node4.appendChild(textNode4);
		
		//item state
		Element stateNode = document.createElement("deleted");
		Node node5 = rootNet.appendChild(stateNode);					
		Node textNode5 = document.createTextNode(Boolean.toString(this.deleted));
		node5.appendChild(textNode5);
			
		// Set item location
		Element child7 = document.createElement("position");
		Node node7 = rootNet.appendChild(child7);

		// Node Column
		Element child71 = document.createElement("column");
		Node node71 = node7.appendChild(child71);
		Node textNode71 = document.createTextNode(Integer.toString(this.column));
		node71.appendChild(textNode71);

		// Node Row
		Element child72 = document.createElement("row");
		Node node72 = node7.appendChild(child72);
		Node textNode72 = document.createTextNode(Integer.toString(this.row));
		node72.appendChild(textNode72);

		// Node Page
		Element child73 = document.createElement("page");
		Node node73 = node7.appendChild(child73);
		Node textNode73 = document.createTextNode(Integer
				.toString(this.page));
		node73.appendChild(textNode73);

		
		
		//type
		Element typeNode = document.createElement("dataType");
		Node node13 = rootNet.appendChild(typeNode);					
		Node textNode13 = document.createTextNode(this.dataTypeToString(this.dataType));
		node13.appendChild(textNode13);
		
		//icon
		Element iconNode = document.createElement("icon");
		Node node17 = rootNet.appendChild(iconNode);					
		Node textNode17 = document.createTextNode(this.iconTypeToString(this.iconType));
		node17.appendChild(textNode17);
		
		//thumbnail
		Element thumbnailNode = document.createElement("thumbnail");
		Node node15 = rootNet.appendChild(thumbnailNode);					
		Node textNode15 = document.createTextNode(this.encodeBitmap(this.iconType, this.thumbnail));
		node15.appendChild(textNode15);

		
		return document;
	}
	
	/**
	 * Creates and fills the XML document object with the type-specific data of this object. Subclasses override this and return their own document.
	 * @return The created XML document or <code>null</code> when there is no such data.
	 * @throws ParserConfigurationException
	 */
	protected Document createDocument() throws ParserConfigurationException {
		return null;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// toGMTString is deprecated in java.util.Date; the method still works.
		return "\n" + (this.deleted == true ? "XXX " : " ") + this.name + " " + (this.modificationDate == null ? "" : this.modificationDate.toGMTString());
	}

	@Override
	public int hashCode() {
		// Items are identified by itemId alone; two items with the same id are equal whatever
		// their other fields.
		return itemId == null ? 0 : itemId.hashCode(); 
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}
	    VaultItem item = (VaultItem)o;
		return TextUtils.equals(itemId, item.itemId);
	}

	public String toEmailText(Resources res) {
		// The base type has no content to share; subclasses with data override this.
		throw new RuntimeException("Email text can't be created from item description");
	}

	public ArrayList<Uri> getAttachmentUris(Context context) throws IOException {
		throw new RuntimeException("Email attachment can't be created from item description");
	}

	/**
	 * Returns current time with GMT timezone set.
	 * @return
	 */
	public static Date currentTimestamp() {
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// A Date holds only milliseconds, so the time zone set here has no effect on the returned
		// value.
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		return calendar.getTime();
	}
	
	/**
	 * Sets new item icon. For non-custom icons the image is taken from the wallet manager.
	 * 
	 * @param icon New icon type value.
	 * @param thumbnail New thumbnail icon, used for custom icons. Without it the generic icon is used.
	 */
	public void setIcon(AVGWalletApplication app, ItemType icon, Bitmap thumbnail) {

		// check if given parameters for icon are valid
		if (((icon == null) || (icon == ItemType.custom)) && (thumbnail == null)) {
			//fall back to the generic icon
			icon = ItemType.vault_generic_icon;
			Log.e("AVGItem", "Item without icon or thumbnail " + this.name);
		}

		this.iconType = icon;

		if (icon == ItemType.custom) {
			//we just save the image
			this.thumbnail = thumbnail;

		} else if (app != null) { //only when application is available
			//set icon resource image
			this.thumbnail = app.getWalletManager().getIcon(this.iconType);
		}
		
		// Explicit collection request after a bitmap may have been replaced.
		System.gc();
	}
	
	public Bitmap getThumbnail() {
		return this.thumbnail;
	}
	
	public ItemDataType getDataType() {
		return this.dataType;
	}
	
	public ItemType getIconType() {
		return this.iconType;
	}
	
}
