package com.miretra.myevents;

/**
 * The app's tracking service, started and bound by GPSLocation through the action
 * com.miretra.services.TrackingService.
 */
public class TrackingService extends com.miretra.services.TrackingService {
}
