/*
 * Shared tier names plus plain integer intervals between IAP price fetches, ad reloads and credit
 * fetches.
 */
package com.fenroren.tsugunai;

public class Const {
    public static final String Tiers[] = { "bronze", "silver", "gold", "platinum" };
    public static final int IAPPriceFetchInterval = 60;
    public static final int InterstitialReloadInterval = 90;
    public static final int RewardedVideoReloadInterval = 60;
    public static final int CreditFetchInterval = 60;
}
