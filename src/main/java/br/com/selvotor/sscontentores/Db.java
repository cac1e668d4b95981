/*
 * Manages a SQLite database with two tables: clients, which has one row per client code and
 * container code with an opening balance, and entries, which record containers in and out per
 * date. Whenever the schema version changes, both tables are dropped and recreated. Most queries
 * compute stock as the balance plus a sum over matching entries. Several queries read the "ugb"
 * preference, which SelecionaPerfilPreference sets, to leave out or select that client code.
 * Entries whose tx is 0 count as pending and can be exported as JSON. The returned cursors are
 * left open for the caller to close.
 */
package br.com.selvotor.sscontentores;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class Db extends SQLiteOpenHelper {
	private static final String TAG = "Db";
	private static final String DATABASE_NAME = "sig.db";
	/**
	 * Raising this number runs onUpgrade, which discards every stored row.
	 */
	private static final int DATABASE_VERSION = 13;

	public static final String CLIENTES_TABLE_NAME = "clientes";
	public static final String CLIENTES_COL_ID = "_id";
	public static final String CLIENTES_COL_CODIGO = "codigo";
	public static final String CLIENTES_COL_NOME = "nome";
	public static final String CLIENTES_COL_CONT_CODIGO = "cont_codigo";
	public static final String CLIENTES_COL_CONT_NOME = "cont_nome";
	public static final String CLIENTES_COL_SALDO = "saldo";
	public static final String CLIENTES_COL_ESTOQUE = "estoque";
	public static final String CLIENTES_COL_SENHA = "senha";
	public static final String CLIENTES_COL_TIPO = "tipo";
	/**
	 * One client code may have many rows, one for each container code, and the UNIQUE pair blocks
	 * duplicates. The CLIENTES_COL_ESTOQUE name is not a column of this table and appears only as
	 * a result alias in queries.
	 */
	public static final String CLIENTES_CREATE_TABLE = "CREATE TABLE " + CLIENTES_TABLE_NAME + "(" +
			 CLIENTES_COL_ID + " INTEGER PRIMARY KEY, " + 
			 CLIENTES_COL_CODIGO + " INTEGER, " + 
			 CLIENTES_COL_NOME + " TEXT NOT NULL, " +
			 CLIENTES_COL_CONT_CODIGO + " INTEGER, " + 
			 CLIENTES_COL_CONT_NOME + " TEXT NOT NULL, " +
			 CLIENTES_COL_SALDO + " INTEGER, " + 
			 CLIENTES_COL_SENHA + " TEXT NULL, " +
			 CLIENTES_COL_TIPO + " INTEGER, " +
			 "UNIQUE (" + CLIENTES_COL_CODIGO + "," + CLIENTES_COL_CONT_CODIGO + "))";
	public static final String CLIENTES_DROP_TABLE = "DROP TABLE IF EXISTS " + CLIENTES_TABLE_NAME;

	public static final String LANCAMENTO_TABLE_NAME = "lancamentos";
	public static final String LANCAMENTO_COL_ID = "_id";
	public static final String LANCAMENTO_COL_DATA = "data";
	public static final String LANCAMENTO_COL_CL_COD = "cl_cod";
	public static final String LANCAMENTO_COL_CONT_COD = "cont_cod";
	public static final String LANCAMENTO_COL_ENTRADA = "entrada";
	public static final String LANCAMENTO_COL_SAIDA = "saida";
	public static final String LANCAMENTO_COL_OBS = "obs";
	public static final String LANCAMENTO_COL_NVIAG = "nviag";
	public static final String LANCAMENTO_COL_TX = "tx";
	public static final String LANCAMENTO_COL_CARIMBO = "carimbo";
	/**
	 * ON CONFLICT REPLACE means that inserting an existing (data, cl_cod, cont_cod) deletes the
	 * old row and inserts the new one with a new _id. Any columns not supplied take their defaults
	 * again: tx becomes 0 and carimbo becomes the insert time.
	 */
	public static final String LANCAMENTO_CREATE_TABLE = "CREATE TABLE " + LANCAMENTO_TABLE_NAME + "(" +
			 LANCAMENTO_COL_ID + " INTEGER PRIMARY KEY, " + 
			 LANCAMENTO_COL_DATA + " TEXT NOT NULL, " + 
			 LANCAMENTO_COL_CL_COD + " INTEGER, " +
			 LANCAMENTO_COL_CONT_COD + " INTEGER, " +
			 LANCAMENTO_COL_ENTRADA + " INTEGER, " +
			 LANCAMENTO_COL_SAIDA + " INTEGER, " + 
			 LANCAMENTO_COL_OBS + " TEXT NULL, " + 
			 LANCAMENTO_COL_NVIAG + " INTEGER NULL, " + 
			 LANCAMENTO_COL_TX + " INTEGER DEFAULT(0), " + 
			 LANCAMENTO_COL_CARIMBO + " TEXT DEFAULT CURRENT_TIMESTAMP, " + 
			 "UNIQUE(" + LANCAMENTO_COL_DATA + 
			 "," + LANCAMENTO_COL_CL_COD + "," + LANCAMENTO_COL_CONT_COD +
			 ") ON CONFLICT REPLACE" +
			 " )";
	public static final String LANCAMENTO_DROP_TABLE = "DROP TABLE IF EXISTS " + LANCAMENTO_TABLE_NAME;

	/**
	 * Read on each query, so a change to "ugb" applies without recreating this helper.
	 */
	SharedPreferences mPrefs;

	public Db(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		Log.w(TAG, "Iniciando db");
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.w(TAG, "Criando db");
		db.execSQL("PRAGMA encoding=\"UTF-8\"");
		db.execSQL(CLIENTES_CREATE_TABLE); 
		db.execSQL(LANCAMENTO_CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrade db");
		// No migration is performed, so both tables are rebuilt empty.
		db.execSQL(CLIENTES_DROP_TABLE);
		db.execSQL(LANCAMENTO_DROP_TABLE);
		onCreate(db);
	}

	public Cursor clientesGetRows() {
		// Opening the database here may itself run onCreate or onUpgrade.
		SQLiteDatabase db = this.getWritableDatabase();
		return db.query(
			CLIENTES_TABLE_NAME, new String[] {Db.CLIENTES_COL_ID, Db.CLIENTES_COL_CODIGO, Db.CLIENTES_COL_NOME, Db.CLIENTES_COL_CONT_CODIGO, Db.CLIENTES_COL_CONT_NOME},
			null, null, null, null, Db.CLIENTES_COL_NOME, null
		);
	}

	public Cursor clientesGetRows2() {
		String codigoUGB = mPrefs.getString("ugb", "");
		SQLiteDatabase db = this.getWritableDatabase();
		// Each client/container row gets cont_nome followed by " ... ESTOQUE: " and saldo plus the
		// sum of (saida - entrada) for that pair. For example, saldo 10 with an entry of entrada 3
		// and saida 5 shows "… ESTOQUE: 12". COALESCE turns a pair with no entries into saldo + 0.
		String query =
			"SELECT _id,"+Db.CLIENTES_COL_CODIGO+","+Db.CLIENTES_COL_NOME+","+Db.CLIENTES_COL_CONT_CODIGO+",(("+Db.CLIENTES_COL_CONT_NOME+")||' ... ESTOQUE: '||("+Db.CLIENTES_COL_SALDO+"+ COALESCE((SELECT SUM("+Db.LANCAMENTO_COL_SAIDA+"-"+
				Db.LANCAMENTO_COL_ENTRADA+") FROM "+Db.LANCAMENTO_TABLE_NAME+" WHERE "+Db.LANCAMENTO_COL_CL_COD+"=c."+Db.CLIENTES_COL_CODIGO+
				" AND "+Db.LANCAMENTO_COL_CONT_COD+"=c."+Db.CLIENTES_COL_CONT_CODIGO+
				" ), 0))) AS estoque"+
				",senha"+
			" FROM "+Db.CLIENTES_TABLE_NAME+" c ";
		// An empty "ugb" applies no filter; otherwise rows of that client code are left out. The
		// value is spliced in unquoted, so it is expected to be a number.
		query += (codigoUGB.length() != 0 ? (" WHERE "+Db.CLIENTES_COL_CODIGO+"<>"+codigoUGB+" ") : "");
		query += "ORDER BY "+Db.CLIENTES_COL_NOME+","+Db.CLIENTES_COL_CONT_NOME;
		return db.rawQuery(query, null);
	}

	public Cursor clientesDistinctGetRows() {
		String codigoUGB = mPrefs.getString("ugb", "");
		SQLiteDatabase db = this.getWritableDatabase();
		// Produces one row per client code, with the number of joined entries in parentheses after
		// the name. The LEFT JOIN makes a client without entries show "(0)". The entries of all
		// that code's container rows are counted together, so containers with 3 and 1 entries give
		// "Name (4)". Under GROUP BY, the _id, senha and tipo values come from one of the group's
		// rows.
		String query =
				"SELECT c." + Db.CLIENTES_COL_ID + "," +
				"c." + Db.CLIENTES_COL_CODIGO + ", (" +
				Db.CLIENTES_COL_NOME + " || ' (' || COUNT(l." + Db.LANCAMENTO_COL_CL_COD + ") || ')' ) AS " +
				Db.CLIENTES_COL_NOME + "," +
				Db.CLIENTES_COL_SENHA + "," +
				Db.CLIENTES_COL_TIPO +
				" FROM " + Db.CLIENTES_TABLE_NAME + " c" +
				" LEFT JOIN " + Db.LANCAMENTO_TABLE_NAME + " l ON l." + Db.LANCAMENTO_COL_CL_COD + "=c." + Db.CLIENTES_COL_CODIGO + " AND l." + Db.LANCAMENTO_COL_CONT_COD + "=c." + Db.CLIENTES_COL_CONT_CODIGO;
		query += (codigoUGB.length() != 0 ? (" WHERE " + Db.CLIENTES_COL_CODIGO + "<>" + codigoUGB) : "");
		query += " GROUP BY " + Db.CLIENTES_COL_CODIGO + " ORDER BY " + Db.CLIENTES_COL_NOME;
		return db.rawQuery(query, null);
	}

	public Cursor clientesContentoresGetRows(long codigoCliente) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Lists the container rows of one client; unlike clientesGetRows2, the estoque text holds
		// only " ... ESTOQUE: n" without the container name.
		String query =
			"SELECT _id,"+Db.CLIENTES_COL_CODIGO+","+Db.CLIENTES_COL_SENHA+","+Db.CLIENTES_COL_CONT_CODIGO+","+Db.CLIENTES_COL_CONT_NOME+","+Db.CLIENTES_COL_TIPO+","+		
			"(' ... ESTOQUE: '||("+Db.CLIENTES_COL_SALDO+"+ COALESCE((SELECT SUM("+Db.LANCAMENTO_COL_SAIDA+"-"+
				Db.LANCAMENTO_COL_ENTRADA+") FROM "+Db.LANCAMENTO_TABLE_NAME+" WHERE "+Db.LANCAMENTO_COL_CL_COD+"=c."+Db.CLIENTES_COL_CODIGO+
				" AND "+Db.LANCAMENTO_COL_CONT_COD+"=c."+Db.CLIENTES_COL_CONT_CODIGO+
				"), 0))) AS estoque"+
			" FROM "+Db.CLIENTES_TABLE_NAME+" c "+
			" WHERE "+Db.CLIENTES_COL_CODIGO+"="+codigoCliente+
			" ORDER BY "+Db.CLIENTES_COL_CONT_NOME;
		return db.rawQuery(query, null);
	}

	public Cursor estoqueUGB() {
		String codigoUGB = mPrefs.getString("ugb", "");
		// Returns null when no profile code is stored.
		if (codigoUGB.length() == 0) {
			return null;
		}
		SQLiteDatabase db = this.getWritableDatabase();
		// The stock here is saldo plus (entrada - saida), and the sum covers entries of every
		// client for that container code. For example, saldo 50 with another client's entry of
		// saida 5 and entrada 2 gives 47.
		String query =
			"SELECT "+Db.CLIENTES_COL_CONT_CODIGO+","+Db.CLIENTES_COL_CONT_NOME+","+
			"("+Db.CLIENTES_COL_SALDO+"+ COALESCE((SELECT SUM("+Db.LANCAMENTO_COL_ENTRADA+"-"+
				Db.LANCAMENTO_COL_SAIDA+") FROM "+Db.LANCAMENTO_TABLE_NAME+" l WHERE l."+Db.LANCAMENTO_COL_CONT_COD+
				"=c."+Db.CLIENTES_COL_CONT_CODIGO+
				"), 0)) AS "+Db.CLIENTES_COL_ESTOQUE+","+
				Db.CLIENTES_COL_NOME+
			" FROM "+Db.CLIENTES_TABLE_NAME+" c"+
			" WHERE "+Db.CLIENTES_COL_CODIGO+"="+codigoUGB+
			" ORDER BY "+Db.CLIENTES_COL_CONT_NOME;
		Log.d("SSContentores", query);
		return db.rawQuery(query, null);
	}

	public String clientesGetUGBsenha() {
		String codigoUGB = mPrefs.getString("ugb", "");
		if (codigoUGB.length() == 0) {
			return null;
		}
		SQLiteDatabase db = this.getWritableDatabase();
		// A code has one row per container, so LIMIT 1 takes the first row found. The result is
		// null when no "ugb" is set or no row matches.
		String query =
			"SELECT "+Db.CLIENTES_COL_SENHA+
			" FROM "+Db.CLIENTES_TABLE_NAME+" AS cl"+
			" WHERE "+Db.CLIENTES_COL_CODIGO+"="+codigoUGB+
			" LIMIT 1";
		Cursor c = db.rawQuery(query, null);
		String senha = null;
		if (c != null && c.moveToFirst()){
			senha = c.getString(0);
		}
		if (c != null) c.close();
		return senha;
	}

	public Integer clientesGetUGBTipo() {
		String codigoUGB = mPrefs.getString("ugb", "");
		if (codigoUGB.length() == 0) {
			return null;
		}
		SQLiteDatabase db = this.getWritableDatabase();
		// Like clientesGetUGBsenha, this reads the tipo of the first matching row and returns null
		// in the same two cases.
		String query =
			"SELECT "+Db.CLIENTES_COL_TIPO+
			" FROM "+Db.CLIENTES_TABLE_NAME+" AS cl"+
			" WHERE "+Db.CLIENTES_COL_CODIGO+"="+codigoUGB+
			" LIMIT 1";
		Cursor c = db.rawQuery(query, null);
		Integer tipo = null;
		if (c != null && c.moveToFirst()){
			tipo = c.getInt(0);
		}
		if (c != null) c.close();
		return tipo;
	}

	public int clientesGetRowCount() {
		int rows = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "SELECT COUNT(*) FROM "+Db.CLIENTES_TABLE_NAME;
		Cursor c = db.rawQuery(query, null);
		if (c != null && c.moveToFirst()){
			rows = c.getInt(0);
		}
		if (c != null) c.close();
		return rows;
	}

	public int clientesGetDistinctRowCount() {
		int rows = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		// The count of distinct codes is reduced by one but never goes below zero: codes 1, 2 and
		// 3 give 2, and an empty table gives 0.
		String query = "SELECT COUNT(DISTINCT "+Db.CLIENTES_COL_CODIGO+") FROM "+Db.CLIENTES_TABLE_NAME;
		Cursor c = db.rawQuery(query, null);
		if (c != null && c.moveToFirst()){
			rows = c.getInt(0);
			if (rows > 0)
				rows--;
		}
		if (c != null) c.close();
		return rows;
	}

	public void clientesDelete(long[] ids) {
		// Joins the ids into a comma list, so {4, 7} becomes "4,7" for the IN clause.
		String listOfIDs = "";
		for (int i = 0; i < ids.length; i++) {
			if (i > 0) {
				listOfIDs += ',';
			}
			listOfIDs += ids[i];
		}
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM "+Db.CLIENTES_TABLE_NAME+" WHERE "+Db.CLIENTES_COL_ID+" IN (" + listOfIDs + ") ");
	}
	
	public boolean clientesDeleteAll() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Returns true only if at least one client row was removed; entries are left untouched.
		return db.delete(Db.CLIENTES_TABLE_NAME, null, null) > 0;
	}
	
	/**
	 * Returns the new row id, or -1 from insert when the (codigo, cont_codigo) pair is already
	 * stored.
	 */
	public long clientesInsert(int codigo, String nome, int cont_codigo, String cont_nome, long saldo, int tipo, String senha) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(Db.CLIENTES_COL_CODIGO, codigo);
		values.put(Db.CLIENTES_COL_NOME, nome);
		values.put(Db.CLIENTES_COL_CONT_CODIGO, cont_codigo);
		values.put(Db.CLIENTES_COL_CONT_NOME, cont_nome);
		values.put(Db.CLIENTES_COL_SALDO, saldo);
		values.put(Db.CLIENTES_COL_TIPO, tipo);
		values.put(Db.CLIENTES_COL_SENHA, senha);
		return db.insert(Db.CLIENTES_TABLE_NAME, null, values);
	}

	/**
	 * A row with an existing (data, cl_cod, cont_cod) replaces the old one, so the id returned is
	 * a new one.
	 */
	public long lancamentoInsert(ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		return db.insert(Db.LANCAMENTO_TABLE_NAME, null, values);
	}

	/**
	 * coluna is inserted as a column name and valor as a literal, so coluna must name a column of
	 * the entries table.
	 */
	public void lancamentoUpdate(long id, String coluna, int valor) {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("UPDATE "+Db.LANCAMENTO_TABLE_NAME+
			" SET "+coluna+"="+valor+
			" WHERE "+Db.LANCAMENTO_COL_ID+"="+id);
	}

	/**
	 * The values are bound as parameters; -1 means no matching row.
	 */
	public long lancamentoGetID(String data, long cl_cod, long cont_cod) {  // verify if there is a record with the given date,client and container codes, return its id
		long id = -1;
		SQLiteDatabase db = getWritableDatabase();
		String query =
			"SELECT "+
			Db.LANCAMENTO_COL_ID+
			" FROM "+Db.LANCAMENTO_TABLE_NAME+
			" WHERE "+
			Db.LANCAMENTO_COL_DATA+"=?"+" AND "+
			Db.LANCAMENTO_COL_CL_COD+"=?"+" AND "+
			Db.LANCAMENTO_COL_CONT_COD+"=?";
		Cursor cr = db.rawQuery(query, new String[] { data, String.valueOf(cl_cod), String.valueOf(cont_cod) });
		if (cr != null) {
			if (cr.getCount() > 0) {
				if (cr.moveToFirst()) {
					id = cr.getLong(0);
				}
			}
			cr.close();
		}
		return id;
	}

	public Cursor lancamentoGetRows() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Dates are stored as TEXT, so the order is string order.
		String query = "SELECT * FROM "+Db.LANCAMENTO_TABLE_NAME+" ORDER BY "+Db.LANCAMENTO_COL_DATA;
		return db.rawQuery(query, null);
	}

	public Cursor lancamentoGetRowsFromClienteContentores(long cl_cod) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Lists one client's entries with their container names, newest date first. The INNER JOIN
		// drops entries whose pair has no client row.
		String query = 
			"SELECT "+
				"l."+Db.LANCAMENTO_COL_DATA+
				",c."+Db.CLIENTES_COL_CONT_NOME+
				",l."+Db.LANCAMENTO_COL_ENTRADA+
				",l."+Db.LANCAMENTO_COL_SAIDA+
			" FROM "+Db.LANCAMENTO_TABLE_NAME+" l"+
			" INNER JOIN "+Db.CLIENTES_TABLE_NAME+" c ON c."+Db.CLIENTES_COL_CODIGO+"=l."+Db.LANCAMENTO_COL_CL_COD+
			" AND c."+Db.CLIENTES_COL_CONT_CODIGO+"=l."+Db.LANCAMENTO_COL_CONT_COD+
			" WHERE c."+Db.CLIENTES_COL_CODIGO+"="+cl_cod+
			" ORDER BY "+Db.LANCAMENTO_COL_DATA + " DESC";
		return db.rawQuery(query, null);
	}

	public JSONArray lancamentoGetJSONArray() {
		return lancamentoGetJSONArray(false);  // all records, not only the pending ones
	}
	/**
	 * Each row becomes an object keyed by column name, with cl_cod and cont_cod renamed to
	 * id_cliente and id_contentor. With apenasPendentes set, only rows with tx 0 are included. The
	 * result is null, not an empty array, when there are no rows.
	 */
	public JSONArray lancamentoGetJSONArray(boolean apenasPendentes) {
		SQLiteDatabase db = this.getWritableDatabase();
		String query =
			"SELECT l." + Db.LANCAMENTO_COL_ID + "," +
				 Db.LANCAMENTO_COL_DATA + "," +
				 "l."+Db.LANCAMENTO_COL_CL_COD+" AS id_cliente" +
				 ",l."+Db.LANCAMENTO_COL_CONT_COD+" AS id_contentor" +
				 ",l."+Db.LANCAMENTO_COL_ENTRADA +
				 ",l."+Db.LANCAMENTO_COL_SAIDA +
				 ",l."+Db.LANCAMENTO_COL_OBS +
				 ",l."+Db.LANCAMENTO_COL_CARIMBO +
				 ",l."+Db.LANCAMENTO_COL_NVIAG +
			" FROM "+Db.LANCAMENTO_TABLE_NAME+" l" +
			(apenasPendentes ? (" WHERE "+Db.LANCAMENTO_COL_TX+"=0") : "") +
			" ORDER BY " + Db.LANCAMENTO_COL_DATA;
		Cursor cr = db.rawQuery(query, null);
    JSONArray resultSet = null;
		try {
		if (cr != null) {
			if (cr.getCount() > 0) {
				if (cr.moveToFirst()) {
					resultSet = new JSONArray();
					int totalColumn = cr.getColumnCount();
					// loop through our result set and build our JSON array
					do {
						JSONObject rowObject = new JSONObject();
						for (int i = 0; i < totalColumn; i++) {
							int fieldType = cr.getType(i);
							String fieldName = cr.getColumnName(i);
							if (fieldType == Cursor.FIELD_TYPE_NULL) {
								// SQL NULL becomes an empty string, integers are read with getInt,
								// and blobs are omitted.
								rowObject.put(fieldName, "");// if null value replace with ""
							} else if (fieldType == Cursor.FIELD_TYPE_INTEGER) {
								rowObject.put(fieldName, cr.getInt(i));
							} else if (fieldType == Cursor.FIELD_TYPE_BLOB) {
								// blobs are not exported
							} else if (fieldType == Cursor.FIELD_TYPE_FLOAT) {
								rowObject.put(fieldName, cr.getFloat(i));
							} else if (fieldType == Cursor.FIELD_TYPE_STRING) {
								rowObject.put(fieldName, cr.getString(i));
							}
						}
						resultSet.put(rowObject);
					} while (cr.moveToNext());
				}
			}
		}
		}
		catch (Exception e) {
			e.printStackTrace();
			// On an exception, the rows converted so far are returned.
			return resultSet;
		}
		// Closing is done in its own try, so a failure to close still returns the array.
		try {
		cr.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return resultSet;
	}

	public int lancamentoGetRowCount() {
		int rows = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "SELECT COUNT(*) FROM "+Db.LANCAMENTO_TABLE_NAME;
		Cursor c = db.rawQuery(query, null);
		if (c != null && c.moveToFirst()){
			rows = c.getInt(0);
		}
		if (c != null) c.close();
		return rows;
	}

	public int lancamentoGetRowCountPendentes() {
		int rows = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		// Counts the same rows that lancamentoGetJSONArray(true) exports.
		String query = "SELECT COUNT(*) FROM "+Db.LANCAMENTO_TABLE_NAME+" WHERE "+Db.LANCAMENTO_COL_TX+" = 0";
		Cursor c = db.rawQuery(query, null);
		if (c != null && c.moveToFirst()){
			rows = c.getInt(0);
		}
		if (c != null) c.close();
		return rows;
	}

	/**
	 * Applies the same row-to-JSON conversion to any cursor and closes that cursor. It returns
	 * null for a null or empty cursor.
	 */
	public static JSONArray createJsonRecords(Cursor cr) {
    JSONArray resultSet = null;
		try {
		if (cr != null) {
			if (cr.getCount() > 0) {
				if (cr.moveToFirst()) {
					resultSet = new JSONArray();

					// loop through our result set and build our JSON array
					do {
						JSONObject rowObject = new JSONObject();
						for (int i = 0; i < cr.getColumnCount(); i++) {
							int fieldType = cr.getType(i);
							if (fieldType == Cursor.FIELD_TYPE_NULL) {
								rowObject.put(cr.getColumnName(i), "");// if null value replace with ""
							} else if (fieldType == Cursor.FIELD_TYPE_INTEGER) {
								rowObject.put(cr.getColumnName(i), cr.getInt(i));
							} else if (fieldType == Cursor.FIELD_TYPE_BLOB) {
								// blobs are not exported
							} else if (fieldType == Cursor.FIELD_TYPE_FLOAT) {
								rowObject.put(cr.getColumnName(i), cr.getFloat(i));
							} else if (fieldType == Cursor.FIELD_TYPE_STRING) {
								rowObject.put(cr.getColumnName(i), cr.getString(i));
							}
						}
						resultSet.put(rowObject);
					} while (cr.moveToNext());
				}
			}
		}
		}
		catch (Exception e) {
			e.printStackTrace();
			return resultSet;
		}
		try {
		cr.close();
		}
		catch (Exception e){
			 e.printStackTrace();
		}
		return resultSet;
	}
}
