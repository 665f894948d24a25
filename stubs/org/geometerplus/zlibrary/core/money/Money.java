/*
 * Stand-in for the FBReader engine's org.geometerplus.zlibrary.core.money.Money (outside code that can't be had):
 * named only by the unused Basket interface.
 */
package org.geometerplus.zlibrary.core.money;

public class Money {
}
