/*
 * Declares the Room queries for the unconfirmed_purchases table on top of BaseDao's generic
 * writes. These delete one purchase by order id, delete all purchases, and read every row lazily.
 */
package dssl.client.db.dao;

import androidx.room.Dao;
import androidx.room.Query;

import dssl.client.billing.Purchase;

import io.reactivex.Maybe;

import java.util.List;

@Dao
public interface PurchaseDao extends BaseDao<Purchase> {
    @Query("DELETE FROM unconfirmed_purchases WHERE order_id = :orderId")
    void remove(String orderId);

    @Query("DELETE FROM unconfirmed_purchases")
    void clear();

    @Query("SELECT * FROM unconfirmed_purchases")
    Maybe<List<Purchase>> getAll();

}
