/*
 * Keeps the app's SQLite file with one coupons table whose columns come from CouponInfoDto's
 * fields through reflection. getInstance hands out one shared helper. The platform calls onCreate
 * to build the table, and it calls onUpgrade when DB_VERSION rises above the stored version;
 * onUpgrade adds each missing DTO field as a TEXT column. Columns are never dropped or renamed.
 */
package jp.co.albelio.android.coupon.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import jp.co.albelio.android.coupon.dto.CouponInfoDto;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * Raising this number is what makes onUpgrade run on existing installs, so a new CouponInfoDto
     * field reaches old databases only after a bump.
     */
    private static final int DB_VERSION = 7;

    private static final String DB_NAME = "hiscoupon.db";

    private static final String FIELD_NAME_PK = "_id";

    private static final String COUPON_TABLE = "coupons";
    private static DbHelper instance;

    public static DbHelper getInstance(Context ctx) {
    	// Created from the first context passed in; contexts from later calls are ignored.
    	if(instance == null) {
    		instance = new DbHelper(ctx);
    	}
    	return instance;
    }
	private DbHelper(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
    	// For a DTO with one field foo this yields "create table coupons ( _id integer primary key
    	// autoincrement not null , foo text )".
    	String ddl = getDDL();
    	db.execSQL(ddl);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    // カラム単位で管理する場合
	    alterTableByColumns(db);
	}

	/**
	 * テーブルをカラム単位で比較しALTER文を実行する
	 *
	 * @param db
	 */
	private void alterTableByColumns(SQLiteDatabase db) {

	    ArrayList<String> sqls = getAlterSQLs(db, COUPON_TABLE, CouponInfoDto.class);
	    if (!sqls.isEmpty()) {
	        for (String sql : sqls) {
	            db.execSQL(sql);
	        }
	    }
	}
    /**
     * CouponInfoDtoのフィールドからテーブル作成文を生成する
     *
     * @return CREATE TABLE文
     */
    private String getDDL(){


    	// getFields returns public fields, including inherited ones, while getAlterSQLs uses
    	// getDeclaredFields, which returns every field declared on the class itself.
    	Field[] fiels = CouponInfoDto.class.getFields();

    	StringBuilder sb = new StringBuilder();
    	sb.append("create table ").append(COUPON_TABLE).append(" ( ");

    	sb.append(FIELD_NAME_PK)
    		.append(" integer primary key autoincrement not null");

    	for(Field f : fiels) {
    		if(!Modifier.isStatic(f.getModifiers())) {
    			sb.append(" , " + f.getName() + " text");
    		}
    	}
    	sb.append(" )");

    	return sb.toString();
    }

	/**
	 * 指定されたDTOとDBカラムを比較しALTER文のリストを取得する
	 *
	 * @param db DB
	 * @param tableName テーブル名
	 * @param dto 比較対象のDTO
	 * @return ALTER文のリスト
	 */
	private ArrayList<String> getAlterSQLs(SQLiteDatabase db, String tableName, Class<?> dto) {
		// DB
	    Cursor c = db.query(tableName, null, null, null, null, null, null);
	    // Only the column names are needed, so the cursor is closed right after reading them.
	    String[] columns = c.getColumnNames();
	    c.close();

	    // 返値
	    ArrayList<String> sqls = new ArrayList<String>();
	    Field[] fields = dto.getDeclaredFields();

	    // DTOを一つずつDBと比較
	    for (Field field : fields) {
	        if (!Modifier.isStatic(field.getModifiers())) {
	            boolean exist = false;
	            String fieldName = field.getName();
	            for (String column : columns) {
	                if (column.equals(fieldName)) {
	                    exist = true;
	                    break;
	                }
	            }
	            // テーブルにDTOフィールド名のカラムが存在しない場合、ALTERリストに追加
	            if (!exist) {
	                // すべてString型で統一しているため型は固定値
	                sqls.add("ALTER TABLE " + tableName + " ADD COLUMN " + fieldName
	                        + " TEXT");
	            }
	        }
	    }
	    return sqls;
	}
}
