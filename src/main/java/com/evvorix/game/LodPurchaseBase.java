/*
 * Contract for in-app purchase handlers: enable check, result code and teardown.
 */
package com.evvorix.game;

interface LodPurchaseBase {
	public void Destroy();

	public boolean IsInappEnable();

	public int GetPurchaseResult();
}
