/*
 * Constant order matters: eventType integers are compared against these ordinals.
 */
package com.bravenia.robloxnotifier;

public enum CatalogEventType {
  NONE,
  RELEASED,
  WENT_FOR_SALE,
  SOLD_OUT,
  PRICE_CHANGED,
  WENT_LIMITED,
  GOING_OFF_SALE,
  WENT_OFF_SALE,
  WENT_LIMITED_UNIQUE
}
