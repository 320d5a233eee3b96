/*
 * Tracks the purchase state of each in-app item in a concurrent map keyed by item ID, and mirrors
 * it into a GameState table named "PurchaseTable". The table handle is looked up lazily by init()
 * and cached until onDestroy clears it. Reading a row's ID also registers that ID in the map as
 * unpurchased. SetItemState changes only the map, so callers must follow it with
 * UpdatePurchaseTable, which copies every known state into the STATE column on the renderer
 * thread.
 */
package com.welbelia.common;

import java.util.AbstractMap;
import java.util.concurrent.ConcurrentHashMap;

public class GSPurchaseTable {
	
	/**
	 * init() looks the table up by this name; the column indexes address cells through CellValue
	 * and SetCellValue.
	 */
	public static final String PURCHASE_TABLE_NAME         = "PurchaseTable";
	public static final int    PURCHASE_TABLE_COLUMN_ID    = 0;
	public static final int    PURCHASE_TABLE_COLUMN_CONSUMABLE = 1;
	public static final int    PURCHASE_TABLE_COLUMN_NAME  = 2;
	public static final int    PURCHASE_TABLE_COLUMN_PRICE = 3;
	public static final int    PURCHASE_TABLE_COLUMN_STATE = 4;
	
	/**
	 * These strings are stored in _purchases and copied verbatim into the STATE column.
	 */
	public static final String PURCHASE_TABLE_STATE_UNPURCHASED = "unpurchased";
	public static final String PURCHASE_TABLE_STATE_PENDING     = "pending";
	public static final String PURCHASE_TABLE_STATE_PURCHASED   = "purchased";
	public static final String PURCHASE_TABLE_STATE_EXPIRING    = "expiring";

	/**
	 * Zero means "not looked up yet"; init() fetches again while it is zero, so the first access
	 * after onDestroy repeats the lookup.
	 */
	private static long _purchaseTableHandle = 0;

	/**
	 * Holds the state for each item; the table's STATE column only catches up when
	 * UpdatePurchaseTable runs. It is written from store callbacks and from renderer-thread tasks.
	 */
	private static AbstractMap<String, String> _purchases = new ConcurrentHashMap<String, String>();
	
	@SuppressWarnings("unused")
	private static void init() {
		if (0 == _purchaseTableHandle) {
			_purchaseTableHandle = GameState.GetTableNamed(PURCHASE_TABLE_NAME);
		}
	}
	
	@SuppressWarnings("unused")
	public static void onDestroy() {
		_purchaseTableHandle = 0;
	}
		
	@SuppressWarnings("unused")
	public static int NumberOfRows() {
		init();
		return (int) GameState.NumberOfRows(_purchaseTableHandle);
	}
	
	@SuppressWarnings("unused")
	public static String ItemId(int row) {
		String id = null;
		// An out-of-range row returns null and registers nothing, e.g. row == NumberOfRows().
		if (row >= 0 && row < NumberOfRows()) {
			init();
			id = GameState.CellValue(_purchaseTableHandle, row, PURCHASE_TABLE_COLUMN_ID);
			if (null != id && id.length() > 0) {
				// An existing entry is kept, so reading a row never resets a purchased or pending
				// item back to unpurchased.
				if (!_purchases.containsKey(id)) {
					_purchases.put(id, PURCHASE_TABLE_STATE_UNPURCHASED);
				}
			}
		}
		return id;
	}
	
	@SuppressWarnings("unused")
	public static boolean IsConsumable(int row) {
		boolean consumable = false;
		if (row >= 0 && row < NumberOfRows()) {
			init();
			String c = GameState.CellValue(_purchaseTableHandle, row, PURCHASE_TABLE_COLUMN_CONSUMABLE);
			// Only "true" (in any case) or "1" count as consumable; anything else, including a
			// null cell, gives false.
			if ("true".equalsIgnoreCase(c) || "1".equals(c)) {
				consumable = true;
			}
		}
		return consumable;
	}
	
	@SuppressWarnings("unused")
	public static int GetRowForItemId(String itemId) {
		int rows = NumberOfRows();
		// Linear scan that returns the first matching row, or -1 if none matches; each ItemId call
		// along the way also registers that row's ID.
		for (int row = 0; row < rows; ++row) {
			String testId = ItemId(row);
			if (testId.equals(itemId)) {
				if (row >= 0 && !_purchases.containsKey(itemId)) {
					_purchases.put(itemId,  PURCHASE_TABLE_STATE_UNPURCHASED);
				}

				return row;
			}
		}
		return -1;
	}
	
	@SuppressWarnings("unused")
	public static void SetItemName(int row, String name) {
		init();
		if (row >= 0 && row < NumberOfRows()) {
			GameState.SetCellValue(_purchaseTableHandle, row, PURCHASE_TABLE_COLUMN_NAME, name);
		}
	}
	
	@SuppressWarnings("unused")
	public static void SetItemPrice(int row, String price) {
		init();
		if (row >= 0 && row < NumberOfRows()) {
			GameState.SetCellValue(_purchaseTableHandle, row, PURCHASE_TABLE_COLUMN_PRICE, price);
		}
	}

	@SuppressWarnings("unused")
	public static String GetItemState(int row) {
		// Rows out of range report unpurchased; for rows in range, the value comes from the map,
		// which ItemId has just filled for non-empty IDs.
		String state = PURCHASE_TABLE_STATE_UNPURCHASED;
		init();
		if (row >= 0 && row < NumberOfRows()) {
			String itemId = ItemId(row);  // Yes, this will call init() and add the item_id if it's not there already.
			state = _purchases.get(itemId);
		}
		
		return state;
	}
	
	@SuppressWarnings("unused")
	public static void SetItemState(int row, String state) {
		init();
		if (row >= 0 && row < NumberOfRows()) {
			String itemId = ItemId(row);  // Yes, this will call init() and add the item_id if it's not there already.
			// This writes only the map; the table shows the new state after UpdatePurchaseTable.
			_purchases.put(itemId, state);
		}
	}
	
	@SuppressWarnings("unused")
	public static void UpdatePurchaseTable() {
		GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();
		// The copy runs later on the renderer thread, so this method returns before the table is
		// written.
		gameRenderer.threadSafeRaiseEvent(new Runnable(){
			public void run() {
				init();
				int count = NumberOfRows();
				for (int row = 0; row < count; ++row) {
					String id = ItemId(row);  // Yes, this will call init() and add the item_id if it's not there already.
					// Rows with empty IDs, or IDs missing from the map, keep their current STATE
					// cell.
					if (null != id && id.length() > 0 && _purchases.containsKey(id)) {
						GameState.SetCellValue(_purchaseTableHandle, row, PURCHASE_TABLE_COLUMN_STATE, _purchases.get(id));
					}
				}
			}
		});
	}
}
