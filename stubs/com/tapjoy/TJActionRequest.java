/*
 * Stand-in for Tapjoy's action request (com.tapjoy.TJActionRequest). The app only names the
 * type in its placement listener; the stand-in placement never makes such a request.
 */
package com.tapjoy;

public interface TJActionRequest {
}
