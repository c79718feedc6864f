/*
 * Reads and writes Purchase rows in the unconfirmed_purchases table through Room, using order_id
 * as the key for deletes and updates. The constructor prepares four entity adapters (a replacing
 * insert, an ignoring insert, a delete by order_id and an update by order_id). It also prepares
 * two shared statements for the query-based remove and clear. Each write method runs one adapter
 * or statement inside its own transaction, so a batch commits or rolls back as a whole. getAll
 * builds its query eagerly but reads the cursor only when the returned Maybe is subscribed,
 * turning each row into a Purchase made of seven strings.
 */
package dssl.client.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import dssl.client.billing.Purchase;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class PurchaseDao_Impl implements PurchaseDao {
  private final RoomDatabase __db;

  /**
   * Backs insert with INSERT OR REPLACE, so a stored row that clashes with the new one on a unique
   * key is replaced by it.
   */
  private final EntityInsertionAdapter<Purchase> __insertionAdapterOfPurchase;

  /**
   * Backs insertIfEmpty with INSERT OR IGNORE, which keeps the stored row on a clash; the id
   * returned for that purchase is then -1.
   */
  private final EntityInsertionAdapter<Purchase> __insertionAdapterOfPurchase_1;

  private final EntityDeletionOrUpdateAdapter<Purchase> __deletionAdapterOfPurchase;

  private final EntityDeletionOrUpdateAdapter<Purchase> __updateAdapterOfPurchase;

  /**
   * These are compiled statements reused across calls. Each acquire must be matched by a release,
   * as remove(String) and clear do in their finally blocks.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemove;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public PurchaseDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPurchase = new EntityInsertionAdapter<Purchase>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `unconfirmed_purchases` (`order_id`,`package_name`,`product_id`,`purchase_time`,`purchase_state`,`developer_payload`,`purchase_token`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Purchase value) {
        // Every column is bound as nullable text: a null field binds SQL NULL and any other value
        // binds as a string. The binding follows the INSERT column list, from 1 for order_id to 7
        // for purchase_token.
        if (value.orderId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.orderId);
        }
        if (value.packageName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.packageName);
        }
        if (value.productId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.productId);
        }
        if (value.purchaseTime == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.purchaseTime);
        }
        if (value.purchaseState == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.purchaseState);
        }
        if (value.developerPayload == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.developerPayload);
        }
        if (value.purchaseToken == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.purchaseToken);
        }
      }
    };
    this.__insertionAdapterOfPurchase_1 = new EntityInsertionAdapter<Purchase>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `unconfirmed_purchases` (`order_id`,`package_name`,`product_id`,`purchase_time`,`purchase_state`,`developer_payload`,`purchase_token`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Purchase value) {
        if (value.orderId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.orderId);
        }
        if (value.packageName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.packageName);
        }
        if (value.productId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.productId);
        }
        if (value.purchaseTime == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.purchaseTime);
        }
        if (value.purchaseState == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.purchaseState);
        }
        if (value.developerPayload == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.developerPayload);
        }
        if (value.purchaseToken == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.purchaseToken);
        }
      }
    };
    this.__deletionAdapterOfPurchase = new EntityDeletionOrUpdateAdapter<Purchase>(__db) {
      @Override
      public String createQuery() {
        // A purchase whose orderId is null binds NULL here. Since order_id = NULL is never true in
        // SQL, such a purchase deletes nothing.
        return "DELETE FROM `unconfirmed_purchases` WHERE `order_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Purchase value) {
        if (value.orderId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.orderId);
        }
      }
    };
    this.__updateAdapterOfPurchase = new EntityDeletionOrUpdateAdapter<Purchase>(__db) {
      @Override
      public String createQuery() {
        // order_id is set to the value it is matched on, so an update rewrites the other six
        // columns in place and never changes the key.
        return "UPDATE OR REPLACE `unconfirmed_purchases` SET `order_id` = ?,`package_name` = ?,`product_id` = ?,`purchase_time` = ?,`purchase_state` = ?,`developer_payload` = ?,`purchase_token` = ? WHERE `order_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Purchase value) {
        if (value.orderId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.orderId);
        }
        if (value.packageName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.packageName);
        }
        if (value.productId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.productId);
        }
        if (value.purchaseTime == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.purchaseTime);
        }
        if (value.purchaseState == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.purchaseState);
        }
        if (value.developerPayload == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.developerPayload);
        }
        if (value.purchaseToken == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.purchaseToken);
        }
        // Parameter 8 is the WHERE order_id and repeats parameter 1. A null orderId matches no
        // row, so the update then changes nothing.
        if (value.orderId == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.orderId);
        }
      }
    };
    this.__preparedStmtOfRemove = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM unconfirmed_purchases WHERE order_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM unconfirmed_purchases";
        return _query;
      }
    };
  }

  @Override
  public long insert(Purchase item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the SQLite rowid of the written row, not the order_id, since order_id is stored as
      // text.
      long _result = __insertionAdapterOfPurchase.insertAndReturnId(item);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(Purchase... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns one rowid per purchase, in the order given. If any insert throws, none of the
      // batch is kept.
      List<Long> _result = __insertionAdapterOfPurchase.insertAndReturnIdsList(items);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(Collection<? extends Purchase> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfPurchase.insertAndReturnIdsList(items);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertIfEmpty(Purchase item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Gives -1 for a purchase that was skipped on a clash, which tells the caller the stored row
      // was left as it was.
      long _result = __insertionAdapterOfPurchase_1.insertAndReturnId(item);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertIfEmpty(Purchase... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfPurchase_1.insertAndReturnIdsList(items);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertIfEmpty(Collection<? extends Purchase> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfPurchase_1.insertAndReturnIdsList(items);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(Purchase item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deletes by order_id only; the other fields of the passed purchase are not compared.
      __deletionAdapterOfPurchase.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(Purchase... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfPurchase.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(Collection<? extends Purchase> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfPurchase.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Purchase item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfPurchase.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Purchase... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfPurchase.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Collection<? extends Purchase> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfPurchase.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void remove(String orderId) {
    __db.assertNotSuspendingTransaction();
    // The argument is bound before the transaction opens. The statement is released in finally
    // after the transaction ends, so it is returned even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemove.acquire();
    int _argIndex = 1;
    if (orderId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, orderId);
    }
    __db.beginTransaction();
    try {
      // Has the same effect as remove(Purchase) but needs only the order id. A null id binds NULL
      // and removes no row.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemove.release(_stmt);
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      // Deletes every row with one statement. The row count that executeUpdateDelete returns is
      // discarded.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public Maybe<List<Purchase>> getAll() {
    final String _sql = "SELECT * FROM unconfirmed_purchases";
    // The query takes no arguments, so it is acquired with zero bind slots. It stays usable for
    // each subscription until the callable is garbage-collected.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Maybe.fromCallable(new Callable<List<Purchase>>() {
      @Override
      public List<Purchase> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name once per run. A missing column makes
          // getColumnIndexOrThrow throw, and the exception reaches the subscriber as onError.
          final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
          final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "product_id");
          final int _cursorIndexOfPurchaseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_time");
          final int _cursorIndexOfPurchaseState = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_state");
          final int _cursorIndexOfDeveloperPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "developer_payload");
          final int _cursorIndexOfPurchaseToken = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_token");
          // The list is sized to the row count so it does not grow while being filled. An empty
          // table gives an empty list, which the Maybe emits as a value rather than completing
          // empty.
          final List<Purchase> _result = new ArrayList<Purchase>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Purchase _item;
            final String _tmpOrderId;
            _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId);
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpProductId;
            _tmpProductId = _cursor.getString(_cursorIndexOfProductId);
            final String _tmpPurchaseTime;
            _tmpPurchaseTime = _cursor.getString(_cursorIndexOfPurchaseTime);
            final String _tmpPurchaseState;
            _tmpPurchaseState = _cursor.getString(_cursorIndexOfPurchaseState);
            final String _tmpDeveloperPayload;
            _tmpDeveloperPayload = _cursor.getString(_cursorIndexOfDeveloperPayload);
            final String _tmpPurchaseToken;
            _tmpPurchaseToken = _cursor.getString(_cursorIndexOfPurchaseToken);
            // Values are passed in the same column order as the INSERT list, from order_id through
            // purchase_token.
            _item = new Purchase(_tmpOrderId,_tmpPackageName,_tmpProductId,_tmpPurchaseTime,_tmpPurchaseState,_tmpDeveloperPayload,_tmpPurchaseToken);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed on every path, including a failed column lookup.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query goes back to Room only once this callable is collected, since each
        // subscription runs it again.
        _statement.release();
      }
    });
  }
}
