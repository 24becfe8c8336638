package com.ixvozo.toolkit.license2;

import java.util.HashSet;

/**
 * Decoded license fields; defaults describe an unknown, invalid license with no expiry.
 */
public class LicenseInfo {
	public LicenseVersion avgVersion = LicenseVersion.LIC_AVG_UNKNOWN;
	public Byte checksum = 0;
	public String code = "";
	
	public LicenseType licenseType = LicenseType.LIC_LT_INVALID;
	public ProductPreset preparation = ProductPreset.LIC_PREP_CUSTOM;
	public int sequence = 0;
	public int revision = 0;
	public ExpiryType expiry = ExpiryType.LIC_EX_UNDEFINED;
	public int index = 0;
	/**
	 * Long.MAX_VALUE stands for no expiry time set.
	 */
	public long expiryTime = Long.MAX_VALUE;
	
	public LicenseEntitlementType editionType = LicenseEntitlementType.LIC_ET_UNDEFINED;
	/**
	 * Raw HashSet, so any element type can be stored.
	 */
	public HashSet features = new HashSet();
	public int maxCount = 0;
	
	
	public boolean locked = false;
	public RetentionPeriod durationType = RetentionPeriod.LIC_DTD_SIXTY;	
	public int period = 0;
	
	public String customerName;
	public String customerEmail;
	
	public ProductPreset secondaryPreparation = ProductPreset.LIC_PREP_CUSTOM;
	public int multiplier = 1;
	public int offset = 0;
	
	
	/**
	 * Exchanges every field with rhs through a scratch instance; a new field must be added here or
	 * it stays unswapped.
	 */
	void swapFields(LicenseInfo rhs){
		LicenseInfo tmp = new LicenseInfo();
		
		tmp.avgVersion = rhs.avgVersion;
		rhs.avgVersion = this.avgVersion;
		this.avgVersion = tmp.avgVersion;
		
		tmp.checksum = rhs.checksum;
		rhs.checksum = this.checksum;
		this.checksum = tmp.checksum;
		
		tmp.code = rhs.code;
		rhs.code = this.code;
		this.code = tmp.code;
		
		
		tmp.licenseType = rhs.licenseType;
		rhs.licenseType = this.licenseType;
		this.licenseType = tmp.licenseType;
		
		tmp.preparation = rhs.preparation;
		rhs.preparation = this.preparation;
		this.preparation = tmp.preparation;
		
		tmp.sequence = rhs.sequence;
		rhs.sequence = this.sequence;
		this.sequence = tmp.sequence;
		
		tmp.revision = rhs.revision;
		rhs.revision = this.revision;
		this.revision = tmp.revision;
		
		tmp.expiry = rhs.expiry;
		rhs.expiry = this.expiry;
		this.expiry = tmp.expiry;
		
		tmp.index = rhs.index;
		rhs.index = this.index;
		this.index = tmp.index;
		
		tmp.expiryTime = rhs.expiryTime;
		rhs.expiryTime = this.expiryTime;
		this.expiryTime = tmp.expiryTime;
		
		
		tmp.editionType = rhs.editionType;
		rhs.editionType = this.editionType;
		this.editionType = tmp.editionType;
		
		// Only the set reference moves, so both objects keep sharing no set afterwards.
		tmp.features = rhs.features;
		rhs.features = this.features;
		this.features = tmp.features;
		
		tmp.maxCount = rhs.maxCount;
		rhs.maxCount = this.maxCount;
		this.maxCount = tmp.maxCount;
		
		
		tmp.secondaryPreparation = rhs.secondaryPreparation;
		rhs.secondaryPreparation = this.secondaryPreparation;
		this.secondaryPreparation = tmp.secondaryPreparation;
		
		tmp.multiplier = rhs.multiplier;
		rhs.multiplier = this.multiplier;
		this.multiplier = tmp.multiplier;
		
		tmp.offset = rhs.offset;
		rhs.offset = this.offset;
		this.offset = tmp.offset;
		
		
		tmp.locked = rhs.locked;
		rhs.locked = this.locked;
		this.locked = tmp.locked;
		
		tmp.durationType = rhs.durationType;
		rhs.durationType = this.durationType;
		this.durationType = tmp.durationType;
		
		tmp.period = rhs.period;
		rhs.period = this.period;
		this.period = tmp.period;
		
		tmp.customerName = rhs.customerName;
		rhs.customerName = this.customerName;
		this.customerName = tmp.customerName;
		
		tmp.customerEmail = rhs.customerEmail;
		rhs.customerEmail = this.customerEmail;
		this.customerEmail = tmp.customerEmail;
	}
	
	public void setPreparation(ProductPreset preparation) {
		this.preparation = preparation;
	}
	
	/**
	 * Does nothing; fields keep their values.
	 */
	void reset() {
		
	}
}
