// Stand-in for the Amazon IAP FulfillmentResult.
package com.amazon.device.iap.model;

public enum FulfillmentResult { FULFILLED, UNAVAILABLE }
