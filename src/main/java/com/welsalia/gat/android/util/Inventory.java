package com.welsalia.gat.android.util;

import java.util.ArrayList;
import java.util.List;

/** The purchases that the Play Store holds for this app. */
public class Inventory
{
    private final List<Purchase> mPurchases = new ArrayList<Purchase>();

    /**
     * Package-private: only this package fills an inventory.
     */
    void addPurchase(Purchase purchase)
    {
        mPurchases.add(purchase);
    }

    public List<Purchase> getAllOwnedPurchases()
    {
        // Returns a copy; changing it leaves the inventory unchanged.
        return new ArrayList<Purchase>(mPurchases);
    }
}
