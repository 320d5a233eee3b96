/*
 * A served ad response; its unit id is what error events carry.
 */
package com.fyber.inneractive.sdk.response;

public class AdResponse {
    public String unitId;
}
