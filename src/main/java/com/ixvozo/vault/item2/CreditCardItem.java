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
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Credit card vault item; its card fields are stored in a separate "creditCard" document next to
 * the base AVGItem XML.
 */
public class CreditCardItem extends VaultItem {

	private String cardNumber;

	private String cvv;

	private String pin;

	private int month;

	private int year;

	private String holderName;

	private String notes;
	
	private Bitmap backPicture;
	
	private String backPictureUri;
	
	private Bitmap frontPicture;	
	
	private String frontPictureUri;
	
	private String cardType;
	
	/**
	 * Filled from string resources by initResources; index 0 is January, so month 1 maps to index
	 * 0.
	 */
	String monthNames[] = new String[12];
	
	/**
	 * Keys are localized card type names in lower case, so a lookup must lower-case the key too.
	 */
	HashMap<String, ItemType> cardIconMap = new HashMap<String, ItemType>();
		
	public CreditCardItem(AVGWalletApplication app, VaultItem additionalData, byte[] xml) throws IOException, ParserConfigurationException, SAXException {
		super(app, additionalData, xml);
		
		// Runs after the base constructor, which calls readXml; monthNames and cardIconMap are
		// still empty while readXml runs.
		initResources(app);
	}
	
	/**
	 * Creates new instance.
	 * 
	 * @param app Application context for accessing global data.
	 * @param id Unique identifier of the item.
	 * @param page Page number on which item is located
	 * @param column Column position in the grid
	 * @param row Row position in the grid
	 */
	public CreditCardItem(AVGWalletApplication app, String id, int page, int column, int row) {
		// The default icon is the Visa one until setCardType picks another.
		super(app, "credit_card", id, ItemDataType.CREDITCARD, ItemType.vault_visa, page, column, row);
		//empty CVV and PIN by default
		this.cvv = "";
		this.pin = "";
		
		initResources(app);
	}
	
	private void initResources(Context context) {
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
		
		this.cardIconMap.put(context.getResources().getString(R.string.item_cc_visa).toLowerCase(), ItemType.vault_visa);
		this.cardIconMap.put(context.getResources().getString(R.string.item_cc_master).toLowerCase(), ItemType.vault_mastercard);
		this.cardIconMap.put(context.getResources().getString(R.string.item_cc_amex).toLowerCase(), ItemType.vault_amex);
		// The "discovery" card type has no icon of its own and uses the bank icon.
		this.cardIconMap.put(context.getResources().getString(R.string.item_cc_discovery).toLowerCase(), ItemType.vault_bank);
		
	}
	
	@Override
	protected void readXml(AVGWalletApplication app, Document document) {
	
		// The base readXml is replaced entirely; this parses only a document holding a
		// "creditCard" element.
		Node itemNode = document.getElementsByTagName("creditCard").item(0);
		Element cardElement = (Element) itemNode;
		
		//card number
		this.cardNumber = cardElement.getElementsByTagName("number").item(0)
				.hasChildNodes() ? cardElement.getElementsByTagName("number")
				.item(0).getFirstChild().getNodeValue() : "";

		//card cvv
		this.cvv = cardElement.getElementsByTagName("CVV")
				.item(0).hasChildNodes() ? cardElement
				.getElementsByTagName("CVV").item(0).getFirstChild()
				.getNodeValue() : "";
				
		//card pin
		this.pin = cardElement.getElementsByTagName("PIN")
				.item(0).hasChildNodes() ? cardElement
				.getElementsByTagName("PIN").item(0).getFirstChild()
				.getNodeValue() : "";
				
		// Expiration date
		int year = -1;
		NodeList expirationDateList = cardElement
				.getElementsByTagName("expirationDate");
		Element expirationDateNode = (Element) expirationDateList.item(0);

		// Year
		year = expirationDateNode.getElementsByTagName("year").item(0)
				.hasChildNodes() ? Integer.parseInt(expirationDateNode
				.getElementsByTagName("year").item(0).getFirstChild()
				.getNodeValue()) : -1;

		// Missing year and month read as -1 and 0; createDocument writes month 0 as an empty
		// element, which reads back as 0 again.
		int month = 0;
		// Month
		month = expirationDateNode.getElementsByTagName("month").item(0)
				.hasChildNodes() ? Integer.parseInt(expirationDateNode
				.getElementsByTagName("month").item(0).getFirstChild()
				.getNodeValue()) : 0;

		this.setExpiry(month, year);
		
		//holder name
		this.holderName = cardElement.getElementsByTagName("firstName")
				.item(0).hasChildNodes() ? cardElement
				.getElementsByTagName("firstName").item(0).getFirstChild()
				.getNodeValue() : "";
				
		//note
		this.notes = cardElement.getElementsByTagName("description")
				.item(0).hasChildNodes() ? cardElement
				.getElementsByTagName("description").item(0).getFirstChild()
				.getNodeValue() : "";


		//picture
		this.frontPicture = cardElement
				.getElementsByTagName("picture").item(0).hasChildNodes() ? decodeBase64Bitmap(cardElement
				.getElementsByTagName("picture").item(0).getFirstChild()
				.getNodeValue()) : null;
				
		//picture2
		this.backPicture = cardElement
				.getElementsByTagName("picture2").item(0).hasChildNodes() ? decodeBase64Bitmap(cardElement
				.getElementsByTagName("picture2").item(0).getFirstChild()
				.getNodeValue()) : null;

		//card type
		this.cardType = cardElement.getElementsByTagName("cardType")
				.item(0).hasChildNodes() ? cardElement
				.getElementsByTagName("cardType").item(0).getFirstChild()
				.getNodeValue() : "";	
	}
	

	
	/**
	 * The root is "creditCard", which readXml looks up by tag name.
	 */
	@Override
	protected Document createDocument() throws ParserConfigurationException {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = dbFactory.newDocumentBuilder();
		Document document = builder.newDocument();	
		
		//belongs to creditCard
		Element rootElement = document.createElement("creditCard");
		Node rootNet = document.appendChild(rootElement);
		
		// Card number
		Element child1 = document.createElement("number");
		Node node = rootNet.appendChild(child1);					
		Node textNode = document.createTextNode(TextUtils.isEmpty(this.cardNumber) ? "" : this.cardNumber);
		node.appendChild(textNode);
								
		//card cvv
		Element cvvElement = document.createElement("CVV");
		Node cvvNode = rootNet.appendChild(cvvElement);					
		Node cvvTextNode = document.createTextNode(this.cvv);
		cvvNode.appendChild(cvvTextNode);
		
		//card pin
		Element pinElement = document.createElement("PIN");
		Node pinNode = rootNet.appendChild(pinElement);					
		Node pinTextNode = document.createTextNode(this.pin);
		pinNode.appendChild(pinTextNode);
		
		// Year and month date
		Element child81 = document.createElement("expirationDate");
		Node node81 = rootNet.appendChild(child81);
		Element yearChild = document.createElement("year");
		Node yearNode = node81.appendChild(yearChild);
		Node yearMonth = document.createTextNode(String.valueOf(this.year));
		yearNode.appendChild(yearMonth);
		Element monthChild = document.createElement("month");
		Node monthNode = node81.appendChild(monthChild);
		// Month 0 is written empty; the year is always written, including -1.
		Node textMonth = document.createTextNode(this.month > 0 ? String.valueOf(this.month) : "");
		monthNode.appendChild(textMonth);
		
		
		//holder name
		Element nameElement = document.createElement("firstName");
		Node nameNode = rootNet.appendChild(nameElement);					
		Node nameTextNode = document.createTextNode(TextUtils.isEmpty(this.holderName) ? "" : this.holderName);
		nameNode.appendChild(nameTextNode);
		
		//description
		Element descriptionElement = document.createElement("description");
		Node descriptionNode = rootNet.appendChild(descriptionElement);					
		Node descTextNode = document.createTextNode(TextUtils.isEmpty(this.notes) ? "" : this.notes);
		descriptionNode.appendChild(descTextNode);
		
		
		//picture
		Element pictureElement = document.createElement("picture");
		Node pictureNode= rootNet.appendChild(pictureElement);					
		Node textPicNode = document.createTextNode(this.bitmapToBase64(frontPicture));
		pictureNode.appendChild(textPicNode);
	
		//picture2
		pictureElement = document.createElement("picture2");
		pictureNode= rootNet.appendChild(pictureElement);					
		textPicNode = document.createTextNode(this.bitmapToBase64(backPicture));
		pictureNode.appendChild(textPicNode);
		
		//card type
		Element cardTypeElement = document.createElement("cardType");
		Node cardTypeNode = rootNet.appendChild(cardTypeElement);					
		Node cardTypeTextNode = document.createTextNode(cardType == null ? "" : cardType);
		cardTypeNode.appendChild(cardTypeTextNode);
		
		return document;
	}
	

	/* (non-Javadoc)
	 * @see com.ixvozo.vault.item2.VaultItem#toEmailText(android.content.res.Resources)
	 */
	@Override
	public String toEmailText(Resources res) {
		StringBuilder builder = new StringBuilder();
		
		if (!TextUtils.isEmpty(this.cardType)) {
			builder.append(this.cardType + "\n");
		}
		
		if (!TextUtils.isEmpty(this.cardNumber)) {
			builder.append(res.getString(R.string.item_cc_number_hint) + ": " + this.cardNumber + "\n");
		}		
		
		if (!TextUtils.isEmpty(this.holderName)) {
			builder.append(res.getString(R.string.item_cc_holder_name_hint) + ": " + this.holderName + "\n");
		}		
		
		// formatExpiryDate returns an empty string only when both month and year are unset.
		if (!TextUtils.isEmpty(this.formatExpiryDate())) {
			builder.append(res.getString(R.string.expiry_date_hint) + ": " + this.formatExpiryDate() + "\n");
		}		

		if (!TextUtils.isEmpty(this.cvv)) {
			builder.append(res.getString(R.string.item_cc_cvv) + ": " + this.cvv + "\n");
		}	

		if (!TextUtils.isEmpty(this.pin)) {
			builder.append(res.getString(R.string.pin) + ": " + this.pin + "\n");
		}	
		
		if (!TextUtils.isEmpty(this.notes)) {
			builder.append(res.getString(R.string.notes_hint) + ": " + this.notes + "\n");
		}	
		
		return builder.toString();
	}

	/* (non-Javadoc)
	 * @see com.ixvozo.vault.item2.VaultItem#getAttachmentUris(android.content.Context)
	 */
	@Override
	public ArrayList<Uri> getAttachmentUris(Context context) throws IOException {
		ArrayList<Uri> attachments = new ArrayList<Uri>();
		
		if (frontPicture != null ) {
			attachments.add(MediaFileUtils.createJpegShareUri(context, frontPicture, this.name + "_front"));
		}
		
		if (backPicture != null ) {
			attachments.add(MediaFileUtils.createJpegShareUri(context, backPicture, this.name + "_back"));
		}
		
		return attachments;
	}


	/**
	 * Retrieves card type for this item.
	 * 
	 * @return String object or null if no card type present.
	 */
	public String getCardType() {
		return cardType;
	}
	
	/**
	 * Retrieves card icon type for this item.
	 * 
	 * @return ItemType object or null if the card type has no known icon.
	 */
	public ItemType getCardIconType() {
		return cardType == null ? null : this.cardIconMap.get(cardType.toLowerCase());
	}

	/**
	 * Sets new card type for this item.
	 * 
	 * @param app Application context needed to update item's icon.
	 * @param cardType New card type value. Must not be null.
	 */
	public void setCardType(AVGWalletApplication app, String cardType) {
		
		assert(cardType != null);
		
		// The first type set always updates the icon; an unknown name gives the bank icon.
		if (this.cardType == null) {
			this.cardType = cardType;
			if(cardType != null){
				ItemType newIcon = this.cardIconMap.get(cardType.toLowerCase());					
				if (newIcon == null) {
					this.setIcon(app, ItemType.vault_bank, null);
				} else {
					this.setIcon(app, newIcon, null);
				}
			} 
		} else if (((cardType != null) && (!this.cardType.equals(cardType)))) {
			// find if card type icon is already changed from default
			ItemType oldIcon = this.cardIconMap.get(this.cardType.toLowerCase());
			ItemType newIcon = this.cardIconMap.get(cardType.toLowerCase());
	
			// The icon is changed only when it still equals the default for the old type, so a
			// user-chosen icon is kept.
			if ((oldIcon != null) && (this.getIconType() == oldIcon)) {
				// user didn't change icon (still has default icon) =>
				// change to new default
				if (newIcon == null) {
					this.setIcon(app, ItemType.vault_bank, null);
				} else {
					this.setIcon(app, newIcon, null);
				}
			}
			// Assigned after the lookups, since the old value is needed for oldIcon.
			this.cardType = cardType;
		}
	}

	/**
	 * Retrieves cvv for this item.
	 * 
	 * @return CVC string.
	 */
	public String getCvv() {
		return cvv;
	}

	/**
	 * Sets new cvv for this item.
	 * 
	 * @param cvv Numeric cvv value.
	 */
	public void setCvv(String cvv) {
		this.cvv = cvv;
	}

	/**
	 * Returns expiry date for this item in text form (month name and year).
	 * 
	 * @return Formated expiry date. Can be empty string when date not specified.
	 */
	public String formatExpiryDate() {
		String monthString = "";

		if (0 < this.month)
		{
			// Months above 12 throw ArrayIndexOutOfBoundsException.
			monthString = monthNames[month - 1];
		}
		// For month 5 and year 2020 this gives the May name plus " 2020"; month 0 gives "2020"
		// alone.
		// The -1 "no year" value is shown as empty and gets no separator either.
		String separator = month == 0 || year <= 0 ? "" : " ";
		String yearString = 0 < this.year ? String.valueOf(this.year) : "";
		
		return monthString + separator + yearString;
	}
	
	/**
	 * Retrieves month of expiry date for this item.
	 * 
	 * @return Numeric month value.
	 */
	public int getMonth() {
		return month;
	}

	/**
	 * Retrieves year of expiry date for this item.
	 * 
	 * @return Numeric year value.
	 */
	public int getYear() {
		return year;
	}

	/**
	 * Sets new expiration date.
	 * 
	 * @param month To which date expires.
	 * @param year To which date expires.
	 */
	public void setExpiry(int month, int year) {
		this.month = month;
		this.year = year;
	}

	/**
	 * Returns item's holder name.
	 * 
	 * @return String containing holder's name.
	 */
	public String getHolderName() {
		return holderName;
	}

	/**
	 * Sets item's holder name.
	 * 
	 * @param holderName Textual representation of item's holder name.
	 */
	public void setHolderName(String holderName) {
		this.holderName = holderName;
	}

	/**
	 * Retrieves item's notes.
	 * 
	 * @return Notes text or empty string if not present.
	 */
	public String getNotes() {
		return notes;
	}

	/**
	 * Sets notes text to this item.
	 * 
	 * @param notes Notes text.
	 */
	public void setNotes(String notes) {
		this.notes = notes;
	}
	
	/**
	 * Retrieves number of this item.
	 * 
	 * @return String number.
	 */
	public String getCardNumber() {
		return cardNumber;
	}
	
	/**
	 * Sets item's number.
	 * 
	 * @param number Number to apply to this item.
	 */
	public void setCardNumber(String number) {
		this.cardNumber = number;
	}

	/**
	 * Returns picture of the back side of this picture item.
	 * 
	 * @return Back picture or null if not present.
	 */
	public Bitmap getBackPicture(){
		return this.backPicture;
	}
	
	/**
	 * Returns picture uri of the back side of this picture item.
	 * 
	 * @return Back picture uri or null if not present.
	 */
	public String getBackPictureUri(){
		return this.backPictureUri;
	}
	
	/**
	 * Sets the picture uri of the back side of the item.
	 * 
	 * @param pictureUri
	 *            picture uri
	 */
	public void setBackPictureUri(Uri pictureUri) {
		this.backPictureUri = pictureUri == null ? null : pictureUri.toString();
	}
	
	/**
	 * Sets the picture of the back side of the item.
	 * 
	 * @param picture
	 *            picture
	 */
	public void setBackPicture(Drawable picture) {
		if ((picture != null)
				&& (picture instanceof BitmapDrawable)) {
			this.backPicture = ((BitmapDrawable) picture).getBitmap();
		} else {
			this.backPicture = null;
		}
	}

	/**
	 * Returns picture of the front side of this picture item.
	 * 
	 * @return front picture or null if not present.
	 */
	public Bitmap getFrontPicture(){
		return this.frontPicture;
	}
	
	/**
	 * Returns picture uri of the front side of this picture item.
	 * 
	 * @return front picture uri or null if not present.
	 */
	public String getFrontPictureUri(){
		return this.frontPictureUri;
	}
	
	/**
	 * Sets the picture uri of the front side of the item.
	 * 
	 * @param loadedUri
	 *            picture uri
	 */
	public void setFrontPictureUri(Uri loadedUri) {
		this.frontPictureUri = loadedUri == null ? null : loadedUri.toString();
	}
	
	/**
	 * Sets the picture of the front side of the item.
	 * 
	 * @param picture
	 *            picture
	 */
	public void setFrontPicture(Drawable picture) {
		if ((picture != null)
				&& (picture instanceof BitmapDrawable)) {
			this.frontPicture = ((BitmapDrawable) picture).getBitmap();
		} else {
			this.frontPicture = null;
		}
	}
	
	/**
	 * @return the pin
	 */
	public String getPin() {
		return pin;
	}
	
	/**
	 * @param pin the pin to set
	 */
	public void setPin(String pin) {
		this.pin = pin;
	}
}
