/*
 * Drives the Config preference screen under Robolectric against a local ServidorSig built from
 * stubs/dados.json, covering loading clients, sending lançamentos and answering the pending aceite
 * dialogs. Each test gets a new server on a free port, and its URL is committed with U.G.B. 10 to
 * the default shared preferences before the test builds Config; the server is stopped after the
 * test. Results of clicks are not asserted right away: the helpers wait with espera, which
 * alternates short sleeps with main-looper idles until a toast, a tagged fragment or another
 * condition appears.
 */
package br.com.selvotor.sscontentores;

import static br.com.selvotor.sscontentores.ConfigTest.clica;
import static br.com.selvotor.sscontentores.ConfigTest.idle;
import static br.com.selvotor.sscontentores.ConfigTest.inicia;
import static br.com.selvotor.sscontentores.ConfigTest.insereLancamento;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sig.ServidorSig;

/** Carregar clientes, enviar lançamentos e aceitar pendentes: Config contra o substituto do S.I.G. (stubs/), com os dados de stubs/dados.json. */
@RunWith(RobolectricTestRunner.class)
public class ConfigSigTest {
    /**
     * A new instance per test; the tests read its aceites map to see which pending ids reached the
     * server and with which answer.
     */
    ServidorSig sig;
    String url;

    @Before
    public void iniciaSig() throws Exception {
        // The path is relative to the working directory, so these tests only find the data file
        // when run from the project root.
        sig = new ServidorSig(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/dados.json")), "UTF-8")));
        // Port 0 lets the system pick a free port, and inicia returns the one actually bound, so
        // consecutive tests never depend on a fixed port.
        url = "http://127.0.0.1:" + sig.inicia(0);
        // commit writes synchronously, so the address and U.G.B. are in place before any test
        // builds Config.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .edit().putString("sig_url", url).putString("ugb", "10").commit();
    }

    @After
    public void para() {
        // stop(0) closes the server without waiting, freeing the port before the next test starts
        // its own.
        sig.para();
    }

    /** Deixa a tarefa rodar, com a linha principal andando em passos curtos, até a condição. */
    static void espera(BooleanSupplier condicao) throws InterruptedException {
        // At most 2000 rounds of a 5 ms sleep plus an idle, so at least about 10 seconds before
        // giving up; a condition that is already true costs no round.
        for (int i = 0; i < 2000 && !condicao.getAsBoolean(); i++) {
            Thread.sleep(5);
            // Idling after each sleep runs whatever was posted to the main thread meanwhile, which
            // is where toasts and dialogs appear.
            idle();
        }
        // Checked once more so a condition met during the last idle still passes.
        if (!condicao.getAsBoolean()) fail("tempo esgotado");
    }

    static void esperaToast(String texto) throws InterruptedException {
        // showedToast looks at every toast shown so far in the test, not only the latest, so an
        // earlier toast with the same text also satisfies it.
        espera(() -> ShadowToast.showedToast(texto));
    }

    static AceiteDialogFragment dialogo(Config c, String tag) throws InterruptedException {
        // Both the "login" and "aceite" tags are looked up here, so the tests expect each of them
        // to be an AceiteDialogFragment.
        espera(() -> c.getFragmentManager().findFragmentByTag(tag) != null);
        return (AceiteDialogFragment) c.getFragmentManager().findFragmentByTag(tag);
    }

    /** Digita a senha no diálogo e toca o botão. */
    static void responde(DialogFragment d, String senha, int botao) {
        AceiteDialogFragment a = (AceiteDialogFragment) d;
        // senhaView is reached as a field, which works only because this test is in the same
        // package as the dialog class.
        a.senhaView.setText(senha);
        ((AlertDialog) a.getDialog()).getButton(botao).performClick();
        // Idling after the click lets the dialog's reaction, such as a toast or the next dialog,
        // run before the caller asserts.
        idle();
    }

    /**
     * True only when no showing dialog contains progressBar1 and no fragment is tagged "status",
     * i.e. the progress indicator was dismissed.
     */
    static boolean semStatus(Config c) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.progressBar1) != null) return false;
        }
        return c.getFragmentManager().findFragmentByTag("status") == null;
    }

    @Test
    public void carregaClientes() throws Exception {
        Config c = inicia();
        clica(c, c.findPreference("carrega_clientes"));
        esperaToast("Clientes carregados com sucesso");
        // The extra idle runs anything still queued after the toast before the checks.
        idle();
        assertEquals(5, c.mDb.clientesGetRowCount());
        // The summary reports 2 while the table holds 5 rows, so that figure is not the raw row
        // count.
        assertTrue(c.findPreference("carrega_clientes").getSummary().toString().endsWith(" (2 carregado)"));
        assertTrue(semStatus(c));
    }

    @Test
    public void carregaSemEnderecoNaoDeixaStatus() throws Exception {
        // An empty address overrides the one from iniciaSig; even on this failure the status
        // indicator must be gone.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .edit().putString("sig_url", "").commit();
        Config c = inicia();
        clica(c, c.findPreference("carrega_clientes"));
        esperaToast("Falha carregando clientes - ERRO: Endereço do SIG não informado.");
        idle();
        assertTrue(semStatus(c));
    }

    @Test
    public void enviaLancamentos() throws Exception {
        // A second Db handle on the same application context, used to seed and then inspect the
        // tables Config works on.
        Db db = new Db(RuntimeEnvironment.getApplication());
        // Seeds the U.G.B.'s own row (code 10, matching the ugb preference); its last argument is
        // the password the login dialog checks below.
        db.clientesInsert(10, "U.G.B. Central", 1, "Caixa plástica", 100, 1, "1234");
        // One pending lançamento for client 21, container 1, with saida 4.
        insereLancamento("2026-12-17", 21, 1, 0, 4);
        Config c = inicia();
        clica(c, c.findPreference("tx"));
        // A wrong password is answered with an alert, and the lançamento stays in the table.
        responde(dialogo(c, "login"), "errada", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Senha errada", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(1, db.lancamentoGetRowCount());

        clica(c, c.findPreference("tx"));
        responde(dialogo(c, "login"), "1234", DialogInterface.BUTTON_POSITIVE);
        esperaToast("1 lançamentos enviado com sucesso");
        assertEquals(0, db.lancamentoGetRowCount());
        assertEquals("0 pendente(s) para envio", c.findPreference("tx").getSummary());
        // Only the U.G.B. row was seeded, so a row for client 21 shows the test expects the send
        // to store the client list returned with the reply; the stub adds saida minus entrada (4)
        // to that client's stock before replying.
        Cursor cl = db.clientesContentoresGetRows(21);
        cl.moveToFirst();
        assertEquals(" ... ESTOQUE: 16", cl.getString(cl.getColumnIndexOrThrow("estoque")));

        clica(c, c.findPreference("tx"));
        // With nothing pending, a third send is expected to fail with "sem registros".
        esperaToast("Falha enviando lançamentos - sem registros");
    }

    @Test
    public void aceitaOuRecusaPendentes() throws Exception {
        Config c = inicia();
        clica(c, c.findPreference("carrega_clientes"));
        // Loading clients also brings the pending list, and the test expects one aceite dialog at
        // a time, starting with 501.
        AceiteDialogFragment d = dialogo(c, "aceite");
        assertTrue(d.text.startsWith("Lançamento 501 de Mercado Bom Preço\nObs.:Devolução\n\nItens:"));
        assertTrue(d.text.contains("Caixa plástica") && d.text.contains("Palete"));

        // NEUTRAL skips 501 without answering: the next dialog is 502, and 501 never appears in
        // the server's aceites.
        responde(d, "", DialogInterface.BUTTON_NEUTRAL);
        d = dialogo(c, "aceite");
        assertTrue(d.text.startsWith("Lançamento 502 "));
        responde(d, "", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Senha em branco!!!", ShadowToast.getTextOfLatestToast());
        d = dialogo(c, "aceite");
        assertTrue(d.text.startsWith("Lançamento 502 "));
        responde(d, "999", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Senha inválida", ShadowToast.getTextOfLatestToast());
        // The stub records every aceite whose id it finds without checking a password, so an empty
        // map shows both rejections happened in the app.
        assertTrue(sig.aceites.isEmpty());

        responde(dialogo(c, "aceite"), "1234", DialogInterface.BUTTON_POSITIVE);
        esperaToast("Aceite enviado com sucesso do lançamento 502");
        // POSITIVE with the right password sends 0; NEGATIVE below sends 1.
        assertEquals(Integer.valueOf(0), sig.aceites.get(502L));
        d = dialogo(c, "aceite");
        assertTrue(d.text.startsWith("Lançamento 503 "));
        responde(d, "1234", DialogInterface.BUTTON_NEGATIVE);
        esperaToast("Aceite enviado com sucesso do lançamento 503");
        assertEquals(Integer.valueOf(1), sig.aceites.get(503L));
        assertFalse(sig.aceites.containsKey(501L));
    }

    @Test
    public void aceiteSobreviveARotacao() throws Exception {
        // A controller instead of inicia so the same screen can be recreated as on rotation; the
        // aceite dialog must come back with its buttons rebuilt.
        ActivityController<Config> tela = Robolectric.buildActivity(Config.class).setup();
        clica(tela.get(), tela.get().findPreference("carrega_clientes"));
        dialogo(tela.get(), "aceite");
        // recreate replaces the activity, so the dialog is looked up again through tela.get() on
        // the new instance.
        tela.recreate();
        idle();
        AlertDialog d = (AlertDialog) dialogo(tela.get(), "aceite").getDialog();
        assertEquals("Depois", d.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }
}
