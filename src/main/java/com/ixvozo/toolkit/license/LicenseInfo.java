/*
 * Records a license's product, editions, tier, validity and code, and derives per-item
 * availability from them in the constructor. Seven protection items, from antivirus to cleaner,
 * share one state that needs the Full edition. The four items from privacy to location share
 * another that needs Advanced or Full. In both groups a negative validity or a lower edition falls
 * back to Disabled or Hidden, chosen by the default edition.
 */
package com.ixvozo.toolkit.license;

public class LicenseInfo {

    public final boolean isSpecial;
    /**
     * Unlike most fields, edition and count are not final and may be changed after construction.
     */
    public Edition edition;
    public final Tier tier;
    public final int validity;
    public final int code;
    public final int product;
    public int count;

    // items
    public final ItemState antivirusState;
    public final ItemState webShieldState;
    public final ItemState firewallState;
    public final ItemState appLockState;
    public final ItemState callBlockState;
    public final ItemState backupState;
    public final ItemState cleanerState;
    public final ItemState privacyState;
    public final ItemState wifiState;
    public final ItemState sosState;
    public final ItemState locationState;

    public final boolean upgradable;
    public final boolean isStandard;
    public final boolean isLifetime;
    public final boolean isUnlimited;
    public final boolean isBaseSpecial;

    public final long expiryTime;

    public LicenseInfo(int productId, Edition availableEdition, Edition defaultEdition, int validityDays, int lic, Tier tier, boolean upgrade, long expiryTimeDays) {
        this.isSpecial = lic == 301;

        this.edition = availableEdition;
        this.tier = tier;

        // init validity
        this.validity = validityDays;

        // set license info
        this.code = lic;
        this.product = productId;

         // set items
        ItemState defaultEditionState = defaultEdition == Edition.Full ? ItemState.Disabled : ItemState.Hidden;

        // Example: validity 10, available Advanced, default Full gives Disabled here but Active
        // for the privacy group; validity -1 with Full for both gives Disabled everywhere.
        antivirusState = (validity >= 0 && availableEdition == Edition.Full) ? ItemState.Active : defaultEditionState;
        webShieldState = antivirusState;
        firewallState = webShieldState;

        appLockState = firewallState;
        callBlockState = appLockState;
        backupState = callBlockState;
        cleanerState = backupState;

        ItemState defaultAdvState = defaultEdition == Edition.Full || defaultEdition == Edition.Advanced ? ItemState.Disabled : ItemState.Hidden;
        privacyState = !(validity >= 0 && (availableEdition == Edition.Full || availableEdition == Edition.Advanced)) ? defaultAdvState : ItemState.Active;

        wifiState = privacyState;
        sosState = wifiState;
        locationState = sosState;

        this.upgradable = upgrade;
        // Codes 0, 300, 301 and 332 are the only ones not counted as standard; 301 also sets
        // isSpecial and isLifetime.
        this.isStandard = code != 0 && code != 301 && code != 300 && code != 332;
        this.isLifetime = code == 301;
        // Needs all three: Base edition, validity exactly Integer.MAX_VALUE and the PRO tier.
        this.isUnlimited = availableEdition == Edition.Base && validityDays == Integer.MAX_VALUE && this.tier == Tier.PRO;
        this.isBaseSpecial = availableEdition == Edition.Base && lic == 332;

        this.expiryTime = expiryTimeDays;
    }

    public boolean isFree() {
        return this.tier == Tier.FREE;
    }
}
