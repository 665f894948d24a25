/*
 * Stand-in for the FBReader engine's org.geometerplus.fbreader.network.NetworkBookItem (outside code that can't be
 * had): named only by the unused Basket interface.
 */
package org.geometerplus.fbreader.network;

public class NetworkBookItem {
}
