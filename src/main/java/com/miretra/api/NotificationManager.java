/*
 * Declares an empty public class with no fields or methods.
 */
package com.miretra.api;

public class NotificationManager {
}
