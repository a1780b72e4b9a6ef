/*
 * Stand-in for the accessory SDK's SAAuthenticationToken; the app receives it and reads nothing.
 */
package com.samsung.android.sdk.accessory;

public class SAAuthenticationToken {
}
