package com.zentetix.miacore.mcommerce;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.mcommerce.interfaces.ShopAPICallEndBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopActionEndBlockWithData;
import com.zentetix.miacore.mcommerce.interfaces.ShopCartBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopDataBlock;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The Class MIAShopCart.
 */
public class MIAShopCart {

	/** The currency. */
	private String currency;
	
	/** The count. */
	private int count;
	
	/** The total. */
	private float total;
	
	/** The items. */
	private ArrayList<MIAShopItem> items = new ArrayList<MIAShopItem>();
	
	/** The cart id. */
	private MIAShopCartID cartId;
	
	/** The remote cart. */
	private MIARemoteCart remoteCart;
	
	/** The update quantity. */
	private boolean updateQty;
	
	/**
	 * Instantiates a new mIA shop cart.
	 *
	 * @param cartID the shop cart instance id
	 * @param endpoint the endpoint
	 */
	public MIAShopCart(MIAShopCartID cartID, String endpoint) {
		// items stays empty until updateCartFromData first sees an "items" key.
		cartId = cartID;
		remoteCart = new MIARemoteCart(endpoint, cartID);
	}
	
	/**
	 * Sets the update quantity.
	 *
	 * @param updateQty the new update quantity
	 */
	public void setUpdateQuantity(boolean updateQty) {
		this.updateQty = updateQty;
		// Mirrors the flag into the remote cart so both agree on quantity handling.
		remoteCart.setUpdateQty(updateQty);
	}
	
	/**
	 * Gets the cart id.
	 *
	 * @return the cart id
	 */
	public MIAShopCartID getCartId() {
		return cartId;
	}
	
	/**
	 * Update cart from data.
	 *
	 * @param data the data
	 */
	public void updateCartFromData(JSONObject data) {
		// Null data leaves the cart untouched. Keys that are absent keep their previous values.
		if (data != null) {
			if (data.opt("count") != null) {
				// Parsed as float then truncated, so "3.0" gives 3 and "2.9" gives 2. Non-numeric
				// text throws NumberFormatException.
				count = (int)Float.parseFloat(""+data.opt("count"));
			}
			if (data.opt("currency") != null) {
				currency = data.optString("currency");
			}
			if (data.opt("total") != null) {
				total = Float.parseFloat(""+data.opt("total"));
			}
			// The list is cleared whenever "items" is present, even if its value is not a list.
			if (data.opt("items") != null) {
				if (items == null) {
					items = new ArrayList<MIAShopItem>();
				} else {
					items.clear();
				}
				// Only an ArrayList of LinkedTreeMap is read. Any other form, such as a JSONArray,
				// leaves the cart with no items.
				if (data.opt("items") instanceof ArrayList) {
					ArrayList<LinkedTreeMap<String, Object>> currentItems = (ArrayList<LinkedTreeMap<String, Object>>)data.opt("items");
					if (currentItems != null && currentItems.size() > 0) {
						for (LinkedTreeMap<String, Object> currentItem : currentItems) {
							items.add(new MIAShopItem(JSONUtils.HashMapToJSONObject(HashMapUtils.linkedTreeMapToHashMap(currentItem))));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Update cart.
	 *
	 * @param shopCartBlock the shop cart block
	 */
	public void updateCart(final ShopCartBlock shopCartBlock) {
		
		remoteCart.updateCartFromRemote(new ShopAPICallEndBlock() {
			
			@Override
			public void onCallback(Object error, JSONObject data, boolean success) {
				// Runs on failure too. With null data the cart keeps its prior state, and the
				// caller still receives the cart.
				updateCartFromData(data);
				if (shopCartBlock != null) {
					shopCartBlock.onCallback(MIAShopCart.this, error, success);
				}
			}
		});
	}
	
	/**
	 * Adds the item.
	 *
	 * @param item the item
	 * @param quantity the quantity
	 * @param shopDataBlock the shop data block
	 */
	public void addItem(JSONObject item, int quantity, final ShopDataBlock shopDataBlock) {
		// When a block is given, a null item is answered at once with failure and no request is
		// made.
		if (item == null && shopDataBlock != null) {
			shopDataBlock.onCallback(null, false, null, null);
		} else {
			remoteCart.addRemoteItem(item, quantity, null, new ShopActionEndBlockWithData() {
				
				@Override
				public void onCallback(Object error, boolean success, MIAShopItem shopItem, JSONObject shopData) {
					// On error, local totals and items are left as they were.
					if (error == null) {
						updateCartFromData(shopData);
						if (shopDataBlock != null) {
							shopDataBlock.onCallback(null, success, shopItem, MIAShopCart.this);
						}
					} else {
						if (shopDataBlock != null) {
							shopDataBlock.onCallback(error, false, shopItem, MIAShopCart.this);
						}
					}
				}
			});
		}
	}
	/**
	 * Adds the item.
	 *
	 * @param item the item
	 * @param quantity the quantity
	 * @param args the args
	 * @param shopDataBlock the shop data block
	 */
	public void addItem(JSONObject item, int quantity, JSONObject args, final ShopDataBlock shopDataBlock) {
		if (item == null && shopDataBlock != null) {
			shopDataBlock.onCallback(null, false, null, null);
		} else {
			remoteCart.addRemoteItem(item, quantity, args, new ShopActionEndBlockWithData() {
				
				@Override
				public void onCallback(Object error, boolean success, MIAShopItem shopItem, JSONObject shopData) {
					if (error == null) {
						updateCartFromData(shopData);
						if (shopDataBlock != null) {
							shopDataBlock.onCallback(null, success, shopItem, MIAShopCart.this);
						}
					} else {
						if (shopDataBlock != null) {
							// Unlike the other overload, failure reports the response data in the
							// error slot, not the remote error.
							shopDataBlock.onCallback(shopData, false, shopItem, MIAShopCart.this);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Removes the item.
	 *
	 * @param shopItem the shop item
	 * @param shopDataBlock the shop data block
	 */
	public void removeItem(MIAShopItem shopItem, final ShopDataBlock shopDataBlock) {
		if (shopItem == null && shopDataBlock != null) {
			shopDataBlock.onCallback(null, false, null, null);
		} else {
			remoteCart.removeRemoteItem(shopItem, new ShopActionEndBlockWithData() {
				
				@Override
				public void onCallback(Object error, boolean success, MIAShopItem shopItem, JSONObject shopData) {
					// Applied whatever the outcome; data left null by a failure changes nothing.
					updateCartFromData(shopData);
					if (shopDataBlock != null) {
						shopDataBlock.onCallback(error, success, shopItem, MIAShopCart.this);
					}
				}
			});
		}
	}
	
	/**
	 * Update item.
	 *
	 * @param shopItem the shop item
	 * @param quantity the quantity
	 * @param shopDataBlock the shop data block
	 */
	public void updateItem(MIAShopItem shopItem, int quantity, final ShopDataBlock shopDataBlock) {
		if (shopItem == null && shopDataBlock != null) {
			shopDataBlock.onCallback(null, false, null, null);
		} else {
			remoteCart.updateItem(shopItem, quantity, new ShopActionEndBlockWithData() {
				
				@Override
				public void onCallback(Object error, boolean success, MIAShopItem shopItem, JSONObject shopData) {
					if (error == null) {
						updateCartFromData(shopData);
						if (shopDataBlock != null) {
							shopDataBlock.onCallback(null, success, shopItem, MIAShopCart.this);
						}
					} else {
						if (shopDataBlock != null) {
							shopDataBlock.onCallback(error, false, shopItem, MIAShopCart.this);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Empty cart with completion.
	 *
	 * @param shopAPICallEndBlock the shop api call end block
	 */
	public void emptyCartWithCompletion(final ShopAPICallEndBlock shopAPICallEndBlock) {
		remoteCart.emptyCartWithCompletion(new ShopAPICallEndBlock() {
			
			@Override
			public void onCallback(Object error, JSONObject data, boolean success) {
				if (success) {
					// Only items is cleared. count and total keep their old values until the next
					// update.
					items.clear();
					
					if (shopAPICallEndBlock != null) {
						shopAPICallEndBlock.onCallback(null, data, success);
					}
				} else {
					if (shopAPICallEndBlock != null) {
						shopAPICallEndBlock.onCallback(error, data, success);
					}
				}
			}
		});
	}
	
	/**
	 * Find item in cart from item id.
	 *
	 * @param itemID the item id
	 * @return the mIA shop item
	 */
	public MIAShopItem findItemInCartFromItemId(String itemID) {
		MIAShopItem shopItem = null;
		// Linear scan that returns the first item whose id matches, or null.
		Iterator<MIAShopItem> iterator = items.iterator();
		while (iterator.hasNext()) {
			shopItem = iterator.next();
    		if (shopItem.compareItemID(itemID)) {
    			return shopItem;
    		}
		}
		return null;
	}
	/**
	 * Read item at index.
	 *
	 * @param index the index
	 * @return the mIA shop item
	 */
	public MIAShopItem readItemAtIndex(int index) {
		// Indices at or past the size return null. index must not be negative.
		if (items.size() > index) {
			return items.get(index);
		} else {
			return null;
		}
	}
	/**
	 * Gets the items.
	 *
	 * @return the items
	 */
	public ArrayList<MIAShopItem> getItems() {
		// Returns the live list, so changes made by the caller affect the cart.
		return items;
	}
	
	/**
	 * Gets the count.
	 *
	 * @return the count
	 */
	public int getCount() {
		return count;
	}
	
	/**
	 * Gets the currency.
	 *
	 * @return the currency
	 */
	public String getCurrency() {
		return currency;
	}
	
	/**
	 * Gets the total.
	 *
	 * @return the total
	 */
	public float getTotal() {
		return total;
	}

}
