/*
 * Stand-in for the AdButler ad SDK's Placement, which is not served: ad services are not rebuilt.
 * PromotionAd only holds a reference to one, so it has no members.
 */
package com.sparklit.adbutler;

public class Placement {
}
