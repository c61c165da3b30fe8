/*
 * Marks a reply without error keys and adds nothing to IFTTTResponse.
 */
package com.cyrolor.e.helpers.IFTTT;

public class IftttResponseSuccess extends IFTTTResponse {
}
