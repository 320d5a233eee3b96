// Stand-in for the Amazon IAP RequestId: each request is its own id.
package com.amazon.device.iap.model;

public final class RequestId {
}
