/*
 * Three package levels, with ordinals 0 to 2 in the order BRONZE, SILVER, GOLD.
 */
package com.miretra.api;

public enum PackageType {
    BRONZE, SILVER, GOLD
}
