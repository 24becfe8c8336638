package com.ixvozo.toolkit.license2;

public class LicensePreset {
	public final LicenseType licenseType;
	public final LicenseEntitlementType editionType;
	public final boolean perpetual;
	
	
	/**
	 * Indexed by position; the order must stay fixed, since the index picks a preset.
	 */
	static final LicensePreset[] presets = {
		new LicensePreset(LicenseType.LIC_LT_TRIAL, LicenseEntitlementType.LIC_ET_UNDEFINED, false), // 0 "Trial", 
		new LicensePreset(LicenseType.LIC_LT_SALES, LicenseEntitlementType.LIC_ET_UNDEFINED, false), // 1 "Sales", 
		new LicensePreset(LicenseType.LIC_LT_FULL, LicenseEntitlementType.LIC_ET_SOFT, false),	// 2 "Full Soft", 
		new LicensePreset(LicenseType.LIC_LT_FULL, LicenseEntitlementType.LIC_ET_HARD, false),// 3 "Full Hard",
		new LicensePreset(LicenseType.LIC_LT_FULL, LicenseEntitlementType.LIC_ET_VIP, false),	// 4 "Full VIP",
		
		new LicensePreset(LicenseType.LIC_LT_FREE, LicenseEntitlementType.LIC_ET_UNDEFINED, false), 	// 5 "Free", 
		new LicensePreset(LicenseType.LIC_LT_FULL, LicenseEntitlementType.LIC_ET_HARD, true)		// 6 "Perpetual", 		
	};
	
	static final int presetCount = presets.length;
	
	public LicensePreset(LicenseType licenseType, LicenseEntitlementType editionType, boolean perpetual) {
		this.licenseType = licenseType;
		this.editionType = editionType;
		this.perpetual = perpetual;
	}
}
