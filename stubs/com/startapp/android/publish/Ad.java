/* Stand-in for the StartApp SDK's Ad (the SDK is not served here): an ad that never arrives. */
package com.startapp.android.publish;

public class Ad {
}
