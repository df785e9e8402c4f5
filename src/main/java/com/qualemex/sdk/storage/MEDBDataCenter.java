/*
 * Stores DCBean records in a SQLite table dcbean with an autoincrement _id, a timestamp and an
 * info text, using only static methods. Every public method first creates the table if it is
 * missing, then gets the database from the helper. The add and delete methods on arrays each run
 * inside one transaction and close the database afterwards. queryRecent also closes the database
 * and returns the oldest rows first, so the uploader drains the log in insertion order.
 */
package com.qualemex.sdk.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.qualemex.sdk.model.DCBean;

/**
 * 实现数据的保存
 * 
 */
public class MEDBDataCenter {

	/**
	 * 创建表
	 * 
	 * @param helper
	 */
	public static void createTable(MEDBHelper helper) {
		SQLiteDatabase db = helper.getDB();
		if (db != null) {
			// IF NOT EXISTS makes the repeated call from each add, delete and query a no-op once
			// the table exists.
			String sql = "CREATE TABLE IF NOT EXISTS dcbean("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "timestamp LONG,"
					+ "info TEXT)";
			db.execSQL(sql);
		}
	}

	/**
	 * 添加数据
	 * 
	 * @param bean
	 */
	public static void add(MEDBHelper helper, DCBean bean) {
		// The single bean is wrapped so it takes the same transactional path as a batch.
		add(helper, new DCBean[] { bean });
	}

	/**
	 * 添加数据
	 * 
	 * @param beans
	 */
	public static void add(MEDBHelper helper, DCBean[] beans) {
		createTable(helper);
		SQLiteDatabase db = helper.getDB();
		if (db != null && beans != null) {
			db.beginTransaction(); // 开始事务
			for (DCBean bean : beans) {
				ContentValues cv = new ContentValues();
				cv.put("timestamp", bean.getTimestamp());
				cv.put("info", bean.getInfo());
				db.insert("dcbean", null, cv);
			}
			db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
			db.endTransaction(); // 处理完成
			// The database is closed after each batch, so the next call obtains it again through
			// the helper.
			db.close();
		}
	}

	/**
	 * 删除某条数据
	 * 
	 * @param bean
	 */
	public static void delete(MEDBHelper helper, DCBean bean) {
		delete(helper, new DCBean[] { bean });
	}

	/**
	 * 删除数据
	 * 
	 * @param beans
	 */
	public static void delete(MEDBHelper helper, DCBean[] beans) {
		createTable(helper);
		SQLiteDatabase db = helper.getDB();
		if (db != null && beans != null) {
			db.beginTransaction(); // 开始事务
			for (DCBean bean : beans) {
				// Rows are matched by the _id that queryRecent stored in each bean.
				int i = db.delete("dcbean", "_id=?", new String[] { bean.getId() + "" });
				Log.e("delete", "delete row id = " + i);
			}
			db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
			db.endTransaction(); // 处理完成
			db.close();
		}

	}

	/**
	 * 按插入顺序查询最多 maxCount 条数据
	 * 
	 * @return 查询结果
	 */
	public static DCBean[] queryRecent(MEDBHelper helper, int maxCount) {
		DCBean[] beans = null;
		createTable(helper);
		SQLiteDatabase db = helper.getDB();
		if (db != null) {
			// Ascending _id with limit "0,maxCount" returns the oldest rows, e.g. ids 1 to 10 when
			// maxCount is 10 and 25 rows are stored.
			Cursor cu = db.query("dcbean", null, null, null, null, null, "_id asc", "0,"
					+ maxCount);
			if (cu == null || cu.getCount() < 0) { // 查询错误
				db.close();
				return beans;
			}
			// The array length equals the row count and each bean goes to its cursor position, so
			// an empty table gives a zero-length array; null comes back only when there is no
			// database or cursor.
			beans = new DCBean[cu.getCount()];
			while (cu.moveToNext()) {
				DCBean bean = new DCBean();
				bean.setId(cu.getInt(cu.getColumnIndex("_id")));
				bean.setTimestamp(cu.getLong(cu.getColumnIndex("timestamp")) + "");
				bean.setInfo(cu.getString(cu.getColumnIndex("info")));
				beans[cu.getPosition()] = bean;
			}
			cu.close();
			db.close();
		}
		return beans;
	}
}
