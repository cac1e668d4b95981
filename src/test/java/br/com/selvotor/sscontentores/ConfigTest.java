/*
 * Tests the Config screen offline under Robolectric and provides the helpers ConfigSigTest reuses:
 * idle, clica, insereLancamento and inicia. Clicks go through the screen's ListView as a user tap
 * would, and each is followed by idling the main looper so dialogs, summaries and started
 * activities exist before the asserts. Tests seed the default shared preferences and the Db tables
 * before building Config, then check summaries, stored preferences and alert messages.
 */
package br.com.selvotor.sscontentores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    /**
     * Read after each action to see what the screen stored.
     */
    SharedPreferences prefs;

    @Before
    public void prefs() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void idle() {
        // Runs the tasks queued on the main looper; every UI step here is followed by it before
        // results are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Toca no item da lista da tela, como o usuário. */
    static void clica(PreferenceActivity a, Preference p) {
        // Idle first so the adapter reflects preferences added or changed by earlier steps.
        idle();
        ListView lv = a.getListView();
        ListAdapter itens = lv.getAdapter();
        for (int i = 0; i < itens.getCount(); i++) {
            // Matched by identity, so p must be the very Preference object shown; an item that is
            // not in the list ends in fail.
            if (itens.getItem(i) == p) {
                // A null view is accepted here; position and id come from the adapter, as in a
                // real tap.
                lv.performItemClick(null, i, itens.getItemId(i));
                idle();
                return;
            }
        }
        fail("item fora da tela: " + p.getTitle());
    }

    /** Abre o diálogo do campo, digita o texto e toca OK. */
    static void digita(PreferenceActivity a, String key, String texto) {
        // The cast requires the key to name an EditTextPreference; clicking it opens the dialog
        // whose EditText and OK button are used next.
        EditTextPreference p = (EditTextPreference) a.findPreference(key);
        clica(a, p);
        p.getEditText().setText(texto);
        ((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void insereLancamento(String data, int cliente, int contentor, int entrada, int saida) {
        ContentValues v = new ContentValues();
        v.put(Db.LANCAMENTO_COL_DATA, data);
        v.put(Db.LANCAMENTO_COL_CL_COD, cliente);
        v.put(Db.LANCAMENTO_COL_CONT_COD, contentor);
        v.put(Db.LANCAMENTO_COL_ENTRADA, entrada);
        v.put(Db.LANCAMENTO_COL_SAIDA, saida);
        // Seeds lançamentos without the UI; a new Db on the application context reaches the same
        // tables that Config and DbTest read.
        new Db(RuntimeEnvironment.getApplication()).lancamentoInsert(v);
    }

    static Config inicia() {
        // setup creates, starts, resumes and shows the activity, so its list is ready to click.
        return Robolectric.buildActivity(Config.class).setup().get();
    }

    @Test
    public void telaMostraEnderecoUgbClientesEPendentes() {
        prefs.edit().putString("sig_url", "http://sig.exemplo/").putString("ugb", "10").commit();
        insereLancamento("2026-12-01", 21, 1, 0, 3);
        Config c = inicia();
        assertEquals("http://sig.exemplo/", c.findPreference("sig_url").getSummary());
        assertEquals("10", c.findPreference("ugb").getSummary());
        // No clients loaded yet, so the count reads 0.
        assertTrue(c.findPreference("carrega_clientes").getSummary().toString().endsWith(" (0 carregado)"));
        // The one seeded lançamento counts as pending.
        assertEquals("1 pendente(s) para envio", c.findPreference("tx").getSummary());
    }

    @Test
    public void enderecoDoSigVaiParaOSumario() {
        Config c = inicia();
        digita(c, "sig_url", "http://127.0.0.1:8080");
        assertEquals("http://127.0.0.1:8080", prefs.getString("sig_url", ""));
        assertEquals("http://127.0.0.1:8080", c.findPreference("sig_url").getSummary());
    }

    @Test
    public void adicionaRecusaERemovePerfis() {
        ActivityController<Config> tela = Robolectric.buildActivity(Config.class).setup();
        Config c = tela.get();
        // Adding a profile appends a category titled with its name, holding a code field keyed
        // with index 0 and a remove item, and perfil_c becomes 1.
        digita(c, "adic_perfil", "Central");
        PreferenceCategory pc = (PreferenceCategory) c.getPreferenceScreen()
            .getPreference(c.getPreferenceScreen().getPreferenceCount() - 1);
        assertEquals("Central", pc.getTitle());
        assertEquals("perfil0_cod_ugb", pc.getPreference(0).getKey());
        assertEquals("Remover perfil Central", pc.getPreference(1).getTitle());
        assertEquals(1, prefs.getInt("perfil_c", 0));

        // A duplicate name is refused with an alert and the count stays 1.
        digita(c, "adic_perfil", "Central");
        assertEquals("Esse perfil já existe", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(1, prefs.getInt("perfil_c", 0));

        digita(c, "adic_perfil", "Norte");
        digita(c, "perfil1_cod_ugb", "20");
        // pc still holds the first profile's category; item 1 is its remove entry.
        clica(c, pc.getPreference(1));
        assertEquals(1, prefs.getInt("perfil_c", 0));
        assertEquals("Norte", prefs.getString("perfil0_nome", ""));
        assertEquals("20", prefs.getString("perfil0_cod_ugb", ""));
        // Removing profile 0 shifts the second down: its name and the code typed as
        // perfil1_cod_ugb end up under perfil0_*, and the perfil1 keys are gone.
        assertTrue(!prefs.contains("perfil1_nome"));

        // o código digitado no perfil que restou na tela vai para o perfil guardado
        c = tela.get();
        pc = (PreferenceCategory) c.getPreferenceScreen().getPreference(c.getPreferenceScreen().getPreferenceCount() - 1);
        assertEquals("Norte", pc.getTitle());
        // The key is taken from the field on screen rather than assumed, and the test expects it
        // to write the shifted index 0.
        digita(c, pc.getPreference(0).getKey(), "30");
        assertEquals("30", prefs.getString("perfil0_cod_ugb", ""));
    }

    /** Escolhe o perfil de índice i na tela que o item "ugb" abre. */
    Activity escolhePerfil(Config c, int i) {
        // Clicking ugb starts SelecionaPerfilPreference; Robolectric only records started
        // activities, so the helper builds the chooser by hand from the recorded intent.
        clica(c, c.findPreference("ugb"));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SelecionaPerfilPreference.class.getName(), intent.getComponent().getClassName());
        SelecionaPerfilPreference s = Robolectric.buildActivity(SelecionaPerfilPreference.class, intent).setup().get();
        // Profiles are expected in the first category in index order, so item i is perfil i.
        PreferenceCategory cat = (PreferenceCategory) s.getPreferenceScreen().getPreference(0);
        clica(s, cat.getPreference(i));
        return s;
    }

    @Test
    public void escolheUgbPeloPerfil() {
        // Two profiles: index 0 with code 10, index 1 with code 20.
        prefs.edit().putInt("perfil_c", 2)
            .putString("perfil0_nome", "Central").putString("perfil0_cod_ugb", "10")
            .putString("perfil1_nome", "Norte").putString("perfil1_cod_ugb", "20").commit();
        Config c = inicia();
        Activity s = escolhePerfil(c, 1);
        assertEquals("20", prefs.getString("ugb", ""));
        // The chooser finishes with RESULT_OK, and Config's summary follows the new code.
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertTrue(s.isFinishing());
        assertEquals("20", c.findPreference("ugb").getSummary());
    }

    @Test
    public void naoTrocaUgbComLancamentosPendentes() {
        // ugb is 10 with a lançamento pending, and the only profile carries code 20.
        prefs.edit().putString("ugb", "10").putInt("perfil_c", 1)
            .putString("perfil0_nome", "Norte").putString("perfil0_cod_ugb", "20").commit();
        insereLancamento("2026-12-01", 21, 1, 0, 3);
        Config c = inicia();
        escolhePerfil(c, 0);
        // The extra idle lets the refusal alert appear.
        idle();
        assertEquals("Antes de mudar o código da UGB, transmita os registros pendentes",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Both the stored value and the summary stay at 10.
        assertEquals("10", prefs.getString("ugb", ""));
        assertEquals("10", c.findPreference("ugb").getSummary());
    }
}
