/*
 * Four outcomes of a purchase attempt: success, restore, failure, cancel.
 */
package com.welbelia.player;

enum PurchaseResult 
{
	SUCCESS,
	RESTORED,
	FAIL,
	CANCEL
};
