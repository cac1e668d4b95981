/*
 * Checks Db directly on Robolectric's SQLite: lançamentos keyed by date, client and container with
 * a transmitted flag, the client/container rows, the stock strings derived from both, and the JSON
 * export. The ugb preference tells Db which client code is the U.G.B., so tests commit it before
 * queries that depend on it. clientes seeds U.G.B. 10 and clients 21 and 22, which gives the fixed
 * counts and stock figures asserted below.
 */
package br.com.selvotor.sscontentores;

import static br.com.selvotor.sscontentores.ConfigTest.insereLancamento;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbTest {
    Db db;

    @Before
    public void cria() {
        db = new Db(RuntimeEnvironment.getApplication());
    }

    /**
     * Committed synchronously, since Db reads the U.G.B. code from this preference at query time.
     */
    void ugb(String codigo) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .edit().putString("ugb", codigo).commit();
    }

    /** U.G.B. 10 com dois contentores, clientes 21 e 22. */
    void clientes() {
        // Arguments as used here: client code, name, container code, container name, stock, a
        // value of 1 for the U.G.B. and 2 for clients (what clientesGetUGBTipo returns), and the
        // password.
        db.clientesInsert(10, "Central", 1, "Caixa", 100, 1, "1234");
        db.clientesInsert(10, "Central", 2, "Palete", 40, 1, "1234");
        db.clientesInsert(21, "Bom Preço", 1, "Caixa", 12, 2, "");
        db.clientesInsert(21, "Bom Preço", 2, "Palete", 3, 2, "");
        db.clientesInsert(22, "Alvorada", 1, "Caixa", 7, 2, "");
    }

    static String texto(Cursor c, String coluna) {
        return c.getString(c.getColumnIndexOrThrow(coluna));
    }

    @Test
    public void registraLancamentos() {
        // -1 means no row exists for that date, client and container.
        assertEquals(-1, db.lancamentoGetID("2026-12-01", 21, 1));
        insereLancamento("2026-12-01", 21, 1, 0, 5);
        long id = db.lancamentoGetID("2026-12-01", 21, 1);
        assertTrue(id > 0);
        // Same key again: still one row, and entrada reads 2, so the later insert overwrote the
        // values instead of adding a row.
        insereLancamento("2026-12-01", 21, 1, 2, 0);
        assertEquals(1, db.lancamentoGetRowCount());
        Cursor c = db.lancamentoGetRows();
        c.moveToFirst();
        assertEquals("2", texto(c, Db.LANCAMENTO_COL_ENTRADA));
        // Setting LANCAMENTO_COL_TX to 1 marks the row transmitted, so it no longer counts as
        // pending.
        db.lancamentoUpdate(db.lancamentoGetID("2026-12-01", 21, 1), Db.LANCAMENTO_COL_TX, 1);
        assertEquals(0, db.lancamentoGetRowCountPendentes());
    }

    @Test
    public void listasDeClientesComEstoque() {
        clientes();
        ugb("10");
        insereLancamento("2026-12-01", 21, 1, 2, 5);
        Cursor c = db.clientesGetRows();
        // All five rows, the U.G.B.'s own included.
        assertEquals(5, c.getCount());
        c.moveToFirst();
        assertEquals("Alvorada", texto(c, Db.CLIENTES_COL_NOME));

        c = db.clientesGetRows2();
        // Three rows, those of clients 21 and 22; row 1 is client 21's Caixa, with stock 12 plus
        // saida 5 minus entrada 2 = 15.
        assertEquals(3, c.getCount());
        c.moveToPosition(1);
        assertEquals("Caixa ... ESTOQUE: 15", texto(c, "estoque"));

        c = db.clientesDistinctGetRows();
        // One row per client, the U.G.B. excluded, with a count in parentheses: 1 for client 21,
        // which has the one lançamento, and 0 for client 22.
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Alvorada (0)", texto(c, Db.CLIENTES_COL_NOME));
        c.moveToNext();
        assertEquals("Bom Preço (1)", texto(c, Db.CLIENTES_COL_NOME));

        c = db.clientesContentoresGetRows(21);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Caixa", texto(c, Db.CLIENTES_COL_CONT_NOME));
        // Same 15 as above, but as a separate column with only the prefix, the container name
        // sitting in its own column.
        assertEquals(" ... ESTOQUE: 15", texto(c, "estoque"));
    }

    @Test
    public void estoqueEDadosDaUgb() {
        clientes();
        // With no ugb set, and then with code 99, which has no rows, the U.G.B. queries give null.
        assertNull(db.estoqueUGB());
        assertNull(db.clientesGetUGBsenha());
        assertNull(db.clientesGetUGBTipo());
        ugb("99");
        assertNull(db.clientesGetUGBsenha());
        assertNull(db.clientesGetUGBTipo());
        ugb("10");
        insereLancamento("2026-12-01", 21, 1, 4, 1);
        insereLancamento("2026-12-01", 22, 1, 0, 2);
        // One row per U.G.B. container; Caixa goes from 100 plus entrada minus saida over clients:
        // 100 + (4 - 1) + (0 - 2) = 101.
        Cursor c = db.estoqueUGB();
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Caixa", texto(c, Db.CLIENTES_COL_CONT_NOME));
        assertEquals(101, c.getInt(c.getColumnIndexOrThrow(Db.CLIENTES_COL_ESTOQUE)));
        assertEquals("1234", db.clientesGetUGBsenha());
        assertEquals(Integer.valueOf(1), db.clientesGetUGBTipo());
    }

    @Test
    public void listasDeLancamentos() {
        clientes();
        insereLancamento("2026-12-03", 21, 2, 0, 1);
        // Inserted out of date order: the first row returned is the earliest date, not the first
        // inserted.
        insereLancamento("2026-12-01", 21, 1, 0, 5);
        insereLancamento("2026-12-02", 22, 1, 0, 2);
        Cursor c = db.lancamentoGetRows();
        assertEquals(3, c.getCount());
        c.moveToFirst();
        assertEquals("2026-12-01", texto(c, Db.LANCAMENTO_COL_DATA));

        c = db.lancamentoGetRowsFromClienteContentores(21);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        // For client 21 the first row is the latest-dated, with the container name joined in from
        // the client rows.
        assertEquals("2026-12-03", texto(c, Db.LANCAMENTO_COL_DATA));
        assertEquals("Palete", texto(c, Db.CLIENTES_COL_CONT_NOME));
        assertEquals("1", texto(c, Db.LANCAMENTO_COL_SAIDA));
    }

    @Test
    public void lancamentosEmJson() throws Exception {
        // Nothing pending gives null, not an empty array.
        assertNull(db.lancamentoGetJSONArray(true));
        insereLancamento("2026-12-02", 22, 1, 0, 2);
        insereLancamento("2026-12-01", 21, 1, 3, 0);
        // Marking client 22's row transmitted leaves one pending; the no-argument call still
        // returns both.
        db.lancamentoUpdate(db.lancamentoGetID("2026-12-02", 22, 1), Db.LANCAMENTO_COL_TX, 1);
        assertEquals(2, db.lancamentoGetJSONArray().length());
        JSONArray pend = db.lancamentoGetJSONArray(true);
        assertEquals(1, pend.length());
        JSONObject l = pend.getJSONObject(0);
        // Exactly these nine keys; obs is an empty string for a row inserted without it.
        assertEquals(9, l.length());
        for (String k : new String[] {"_id", "data", "id_cliente", "id_contentor", "entrada", "saida", "obs", "carimbo", "nviag"}) {
            assertTrue(k, l.has(k));
        }
        assertEquals(21, l.getInt("id_cliente"));
        assertEquals(3, l.getInt("entrada"));
        assertEquals("", l.getString("obs"));

        // createJsonRecords works on any cursor; over lancamentoGetRows it gives both rows,
        // earliest date first, with nviag empty.
        JSONArray rec = Db.createJsonRecords(db.lancamentoGetRows());
        assertEquals(2, rec.length());
        assertEquals("2026-12-01", rec.getJSONObject(0).getString("data"));
        assertEquals("", rec.getJSONObject(0).getString("nviag"));
    }

    @Test
    public void contagensEExclusoes() {
        // On an empty table clientesDeleteAll returns false, so its result says whether anything
        // was removed.
        assertFalse(db.clientesDeleteAll());
        assertEquals(0, db.clientesGetDistinctRowCount());
        clientes();
        assertEquals(5, db.clientesGetRowCount());
        // Three client codes but a distinct count of 2, the same two clients
        // clientesDistinctGetRows lists.
        assertEquals(2, db.clientesGetDistinctRowCount());
        insereLancamento("2026-12-01", 21, 1, 0, 5);
        assertEquals(1, db.lancamentoGetRowCount());
        assertEquals(1, db.lancamentoGetRowCountPendentes());
        Cursor c = db.clientesContentoresGetRows(21);
        long[] ids = new long[c.getCount()];
        // Column 0 is taken as the row id that clientesDelete expects.
        for (int i = 0; c.moveToNext(); i++) ids[i] = c.getLong(0);
        db.clientesDelete(ids);
        // Deleting client 21's two rows leaves 3 rows and one distinct client.
        assertEquals(3, db.clientesGetRowCount());
        assertEquals(1, db.clientesGetDistinctRowCount());
        assertTrue(db.clientesDeleteAll());
        assertEquals(0, db.clientesGetRowCount());
    }
}
