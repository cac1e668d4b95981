/*
 * Shows a settings screen for the server address and UGB code, and keeps a user-edited list of
 * profiles in shared preferences. It also runs three background jobs against the server: posting
 * pending lancamentos, reloading the clientes table, and sending an accept or reject for each
 * pending item the server returns. The two loading tasks rewrite the local clientes rows and put
 * the server's "ret2" array into the shared field pendentes. processaPendente then walks that
 * array one id group at a time through AceiteDialogFragment. The dialog callbacks send
 * EnviaAceiteTask, skip to the next group, or reload. atualizaStatus drives one status dialog
 * tagged "status" from any thread and locks the orientation while the dialog is up.
 */
package br.com.selvotor.sscontentores;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener both for shared preference changes and for AceiteDialogFragment
 * button callbacks. The callbacks tell the login dialog from the accept dialog by comparing the
 * dialog instance with loginDialog.
 */
public class Config extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, AceiteDialogFragment.AceiteDialogListener {
	private static final String TAG = "SSContentores-Config";
	SharedPreferences mPrefs;
	/**
	 * Holds the summary loaded from the XML for "ugb". It is put back whenever the UGB value
	 * becomes empty.
	 */
	CharSequence mUgbSumario;
	/**
	 * Holds the base summary loaded from the XML. The client count is always appended to this
	 * base, so repeated updates never stack suffixes, e.g. base + " (12 carregado)".
	 */
	CharSequence mClientesSumario;
	Db mDb;
    /**
     * Holds the last UGB value accepted. onSharedPreferenceChanged writes it back when a change is
     * refused while lancamentos are pending.
     */
    String mUgb;
	/**
	 * Holds the pending lancamentos count read in onCreate and refreshed after each successful
	 * transmission. A value above zero blocks changing the UGB.
	 */
	int mLancCount;
	/**
	 * Holds the password from the Db. When it is non-empty, both accept and reject require the
	 * typed text to equal it exactly.
	 */
	String aceiteSenha;
    /**
     * Stays null until a login passes the check in onAceiteDialogPositiveClick. After that, taps
     * on "tx" skip the login dialog, and the value is sent as app_login.
     */
    String loginSenha;
	/**
	 * Holds the server's "ret2" rows, each read for id, clnome, obs, contnome and qtd. Only
	 * consecutive rows that share an id are shown together as one group.
	 */
	JSONArray pendentes;
	/**
	 * pendentesInic is the index of the first row of the group on screen. pendentesProx is the
	 * index just past its last row, or pendentes.length() at the end.
	 */
	int pendentesInic=0, pendentesProx=0;
	AceiteDialogFragment loginDialog;
    AceiteDialogFragment aceite;
    /**
     * Holds the ids deferred with "Depois". Only key presence is checked. Both click handlers
     * clear it, but reloads started from the dialogs keep it, so deferred groups stay skipped.
     */
    HashMap<Long,Boolean> pendentesIgnorado=new HashMap<>();
    Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The XML must be loaded before any findPreference call below, or those lookups would find
		// nothing.
		addPreferencesFromResource(R.xml.preferences);
        mHandler = new Handler();
		//get the shared preferences, register to monitor for any change
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// From here on, onSharedPreferenceChanged runs for every key written to the default
		// preferences, including profile keys and the rollback write it makes itself.
		mPrefs.registerOnSharedPreferenceChangeListener(this);
		//set sumario from current value
		String sigurl = mPrefs.getString("sig_url", "");
		// With an empty URL the summary from the XML stays in place.
		if (sigurl.length() > 0) {
			Preference p = findPreference("sig_url");
			p.setSummary(sigurl);
		}
        // This Db instance serves the activity and is closed in onDestroy. Each background task
        // opens and closes its own Db.
        mDb = new Db(this);
		// This is read once here. Each successful reload refreshes it from the new clientes rows.
		aceiteSenha = mDb.clientesGetUGBsenha();
		int nClientes = mDb.clientesGetDistinctRowCount();
		mLancCount = mDb.lancamentoGetRowCountPendentes();
        /* Carrega Clientes
            o sumario tem que mostrar o total de clientes carregados
        */
        Preference carrega_clientes = findPreference("carrega_clientes");
        // The original summary is captured before anything is appended, so mClientesSumario stays
        // the clean base.
        mClientesSumario = carrega_clientes.getSummary();
        carrega_clientes.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
    				Log.d(TAG, "preference Carrega Clientes clicado");
                    pendentesIgnorado.clear();
                    new CarregaClientesTask().execute();
                    return false;
                }
            });
        carrega_clientes.setSummary(mClientesSumario+" ("+nClientes+" carregado)");
        /* Envia Lançamentos
            o sumario tem que mostrar quantos lançamentos estão pendentes
        */
        Preference p = findPreference("tx");
        p.setSummary(mLancCount+" pendente(s) para envio");
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
    				Log.d(TAG, "preference envia tx clicado");
                    pendentesIgnorado.clear();
                    // A blank or missing loginSenha opens the login dialog. The password is
                    // checked in onAceiteDialogPositiveClick, which only then starts
                    // TransmiteLancamentosTask.
                    if (loginSenha==null || loginSenha.trim().length()==0) {
                        loginDialog=new AceiteDialogFragment();
                        loginDialog.setTitle("Login");
                        loginDialog.setHint("Senha de Login");
                        loginDialog.setText("Informe a senha de Login.");
                        loginDialog.setPositiveButton("OK");
                        loginDialog.setNegativeButton("Cancelar");
                        loginDialog.show(getFragmentManager(), "login");
                    } else {
                        new TransmiteLancamentosTask().execute();
                    }
                    return false;
                }
            });
        /* UGB
            o sumario tem que mostrar a UGB
        */
        p = findPreference("ugb");
        // mUgb becomes the baseline that the UGB rollback check compares against.
        mUgb=mPrefs.getString("ugb", "");
        mUgbSumario = p.getSummary();
        if (mUgb.length() > 0) {
            p.setSummary(mUgb);
        }

		//configura perfis existentes
		int nPerfis = mPrefs.getInt("perfil_c", 0);
		for (int i=0;i<nPerfis;i++) {
			criaPerfil("perfil"+i);
		}
		//configura botao de adicionar perfil
		p = findPreference("adic_perfil");
		// Returning false rejects a name that is already in use. The comparison is an exact,
		// case-sensitive equals against every stored perfilN_nome. Returning true lets the
		// preference keep the typed value.
		p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference p, Object newValue) {
					int nPerfis = mPrefs.getInt("perfil_c", 0);
					// nPerfis here is the index the new profile will receive, e.g. 2 when two
					// profiles already exist.
					Toast.makeText(Config.this, "perfil "+nPerfis+", valor: "+newValue.toString(), Toast.LENGTH_SHORT).show();
					//verifica se o perfil já existe
					for (int i=0;i<nPerfis;i++) {
						if (newValue.equals(mPrefs.getString("perfil"+i+"_nome",""))) {
							AlertDialog.Builder builder = new AlertDialog.Builder(Config.this);
							builder.setMessage("Esse perfil já existe")
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle("Adicionar novo perfil")
								.setCancelable(true);
							AlertDialog alert = builder.create();
							alert.show();
							return false;
						}
					}
					// The name and the new count are written first, because criaPerfil reads
					// key+"_nome" back from mPrefs to title the new category.
					mPrefs.edit()
						.putString("perfil"+nPerfis+"_nome", newValue.toString())
						.putInt("perfil_c", nPerfis+1)
						.commit();
					//cria uma categoria
					criaPerfil("perfil"+nPerfis);
					return true; //atualiza o campo
				}
			});
	}

	@Override
	protected void onDestroy() {
		// Only the activity's own Db is closed here. Running tasks close the instances they
		// opened.
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
		super.onDestroy();
	}

    //exibe uma categoria de perfil com o nome do perfil, o campo do código UGB
    //e um botão que remove esse perfil da lista de perfis
    public void criaPerfil(final String key) {
        //create categoria de perfil
        final PreferenceScreen ps = getPreferenceScreen();
        // The key must be "perfil" followed by the index. The remove button parses the index from
        // the characters after those six letters.
        final PreferenceCategory pc = new PreferenceCategory(ps.getContext());
        final String nome=mPrefs.getString(key+"_nome", "");
        pc.setTitle(nome);
        ps.addPreference(pc);
        
		// The key perfilN_cod_ugb makes the platform store the typed code under the same key that
		// profile removal shifts down and removes.
		EditTextPreference etp=new EditTextPreference(ps.getContext());
		etp.setKey(key+"_cod_ugb");
		etp.setDefaultValue("");
		etp.setSelectable(true);
		etp.getEditText().setSingleLine(true);
		etp.setTitle("Código:");
		etp.setDialogTitle("Código de Cliente U.G.B.");
		String cod_ugb = mPrefs.getString(key+"_cod_ugb", "");
		// A blank code shows a prompt in the summary instead of an empty line.
		etp.setSummary(cod_ugb==null||cod_ugb.length()==0?"Por favor preencha o Código de Cliente U.G.B.":cod_ugb);
		etp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference p, Object newValue) {
					// The summary is updated by hand because the listener fires before the value
					// is stored. Returning true then stores it.
					p.setSummary(newValue.toString());
					return true; //accept the change
				}
			});
		pc.addPreference(etp);
		//create remover perfil button
		Preference button = new Preference(ps.getContext());
		button.setTitle("Remover perfil "+nome);
		button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					//recreate perfis list
					int nPerfis = mPrefs.getInt("perfil_c", 0)-1;
					int pi = Integer.parseInt(key.substring(6), 10);
					// The category disappears at once, and the recreate below rebuilds the whole
					// screen from the shifted keys.
					ps.removePreference(pc);
					SharedPreferences.Editor e=mPrefs.edit();
					while (pi<nPerfis) {
						e.putString("perfil"+pi+"_nome", mPrefs.getString("perfil"+(pi+1)+"_nome", ""))
						.putString("perfil"+pi+"_cod_ugb", mPrefs.getString("perfil"+(pi+1)+"_cod_ugb", ""));
						pi++;
					}
					// All edits go through one editor and are written with commit before recreate.
					// Each rebuilt category then reads its new index, and its remove button parses
					// the right key.
					e.putInt("perfil_c", nPerfis)
						.remove("perfil"+nPerfis+"_nome")
						.remove("perfil"+nPerfis+"_cod_ugb")
						.commit();
					//refaz a tela para que cada perfil mostre os índices novos
					recreate();
					return true;
				}
			});
		pc.addPreference(button);
	}

    /**
     * Only sig_url and ugb are handled. Every other key, including profile keys, is ignored here.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		//set the summary of the shared preference if the preference is in the screen
		if (key.equals("sig_url")) {
			Preference p = findPreference(key);
			p.setSummary(sharedPreferences.getString(key, ""));
        } else if (key.equals("ugb")) {
            CharSequence strugb=sharedPreferences.getString(key, "");
            // A change is refused when pending lancamentos exist, a previous UGB is set, and the
            // new value differs. In that case the old value is written back. That write calls this
            // listener again with a value equal to mUgb, so the else branch then resets the
            // summary.
            if (mLancCount>0 && mUgb != null && mUgb.length()>0 && !mUgb.equals(strugb)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Antes de mudar o código da UGB, transmita os registros pendentes")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("SSContentores")
                    .setCancelable(true)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                AlertDialog ad = builder.create();
                ad.show();
                sharedPreferences.edit().putString("ugb", mUgb).apply();
            } else {
                mUgb=strugb.toString();
                Preference p = findPreference("ugb");
                // An empty UGB puts the summary from the XML back in place.
                p.setSummary(strugb.length()>0?strugb:mUgbSumario);
            }
        }
	}

    /**
     * Shows the accept dialog for the group that starts at inic, or at the first later row whose
     * id is not deferred. With ids [5,5,7] and nothing deferred, inic=0 gives pendentesInic=0 and
     * shows both rows of id 5, leaving pendentesProx=2. If id 5 is deferred, the group starts at
     * index 2 instead. Nothing is shown when inic is past the end or every remaining row is
     * deferred.
     */
    public void processaPendente(int inic) {
        if (inic >= pendentes.length()) return;
        aceite=new AceiteDialogFragment();
        // The neutral button defers the group. onAceiteDialogNeutralClick records its id in
        // pendentesIgnorado and moves on.
        aceite.setNeutralButton("Depois");
        try {
            // The scan runs only when something is deferred. Rows that fail to parse are passed
            // over.
            if (pendentesIgnorado.size() > 0) {
                int i;
                boolean tem=false;
                for (i=inic; i < pendentes.length(); i++) {
                    try {
                        JSONObject pend = pendentes.getJSONObject(i);
                        long pid = pend.getLong("id");
                        if (!pendentesIgnorado.containsKey(pid)) {
                            inic=i;
                            tem=true;
                            break;
                        }
                    } catch (JSONException e) {}
                }
                if (!tem) return;
            }
            // This is set before the text is built, so the callbacks and EnviaAceiteTask take the
            // id from this group's first row.
            pendentesInic=inic;
            JSONObject pend = pendentes.getJSONObject(inic);
            StringBuilder text=new StringBuilder();
            long id=pend.getLong("id");
            text.append("Lançamento ").append(id).append(" de ").append(pend.getString("clnome"));
            text.append("\nObs.:").append(pend.getString("obs"));
            text.append("\n\nItens:");
            //agrupa os itens consecutivos do mesmo lançamento
            while (id==pend.getLong("id")) {
                // The name is left-aligned in 30 characters and the quantity is zero-padded to
                // four digits, e.g. qtd 7 becomes "0007".
                text.append(String.format("\n%-30s %04d\n----------------------------", pend.getString("contnome"), pend.getLong("qtd")));
                if (++inic >= pendentes.length()) break;
                pend=pendentes.getJSONObject(inic);
            }
            pendentesProx=inic;
            aceite.setText(text.toString());
        } catch (JSONException e) {
            aceite.setText(e.toString());
            e.printStackTrace();
        }
        // The dialog is shown even after a parse failure, with the exception text as its message.
        aceite.show(getFragmentManager(), "aceite");
    }

    //aceite dialog callbacks
    @Override
    public void onAceiteDialogPositiveClick(DialogFragment dialog, String senha) {
        if (dialog == loginDialog) {
            //confere senha de login antes de transmitir lançamentos
            String ugbSenha = mDb.clientesGetUGBsenha();
            Log.d(TAG, "conferindo senha de login");
            // The login is refused only when the Db holds a non-blank password that differs from
            // the typed one. With no stored password, any entry is accepted.
            if (ugbSenha != null && ugbSenha.trim().length()>0 && !ugbSenha.equals(senha)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Senha errada")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("SSContentores")
                    .setCancelable(true)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                AlertDialog ad = builder.create();
                ad.show();
            } else {
                //login OK, transmite lançamentos
                loginSenha = senha;
                new TransmiteLancamentosTask().execute();
            }
            return;
        }
        //botão positivo
        if (pendentes==null) return;
        // The check runs only when a password is loaded. A blank or wrong entry shows a toast and
        // re-shows the same group through processaPendente(pendentesInic).
        if (aceiteSenha != null && aceiteSenha.length() > 0) {
            if (senha.length() == 0) {
                //não foi informada a senha, reapresenta o diálogo
                Toast.makeText(this, "Senha em branco!!!", Toast.LENGTH_SHORT).show();
                processaPendente(pendentesInic);
                return;
            } else if (!aceiteSenha.equals(senha)) {
                //senha inválida, reapresenta o diálogo
                Toast.makeText(this, "Senha inválida", Toast.LENGTH_SHORT).show();
                processaPendente(pendentesInic);
                return;
            }
        }
        // true stands for accept and is sent as aceite=0 by EnviaAceiteTask.
        new EnviaAceiteTask().execute(true);
    }
    @Override
    public void onAceiteDialogNegativeClick(DialogFragment dialog, String senha) {
        if (dialog == loginDialog) {
            //login cancelado
            return;
        }
        //botão negativo
        if (pendentes==null) return;
        if (aceiteSenha != null && aceiteSenha.length() > 0) {
            if (senha.length() == 0) {
                //não foi informada a senha, reapresenta o diálogo
                Toast.makeText(this, "Senha em branco!!!", Toast.LENGTH_SHORT).show();
                processaPendente(pendentesInic);
                return;
            } else if (!aceiteSenha.equals(senha)) {
                //senha inválida, reapresenta o diálogo
                Toast.makeText(this, "Senha inválida", Toast.LENGTH_SHORT).show();
                processaPendente(pendentesInic);
                return;
            }
        }
        // false stands for reject and is sent as aceite=1 by EnviaAceiteTask.
        new EnviaAceiteTask().execute(false);
    }
    @Override
    public void onAceiteDialogNeutralClick(DialogFragment dialog) {
        // The login dialog's neutral button needs no action.
        if (dialog == loginDialog) return;
        //botão neutro
        if (pendentes==null) return;
        //marca registro para ignorar
        try {
            // The first row's id marks the whole group, because processaPendente skips every row
            // that carries a deferred id.
            long id = pendentes.getJSONObject(pendentesInic).getLong("id");
            pendentesIgnorado.put(id,true);
        } catch (JSONException e) {}
        //vê o próximo
        if (pendentesProx >= pendentes.length()) {
            new CarregaClientesTask().execute();
        } else {
            processaPendente(pendentesProx);
        }
    }

    /**
     * Can be called from background threads, since all work is posted to the UI thread. A non-null
     * msg updates the dialog tagged "status", or creates one if none exists. A null msg dismisses
     * an existing dialog and unlocks the orientation.
     */
    private void atualizaStatus(final String msg, final int atual, final int max) {
        //atualiza texto
        runOnUiThread(new Runnable() {
                public void run() {
                    StatusDialogFragment frag=(StatusDialogFragment)getFragmentManager().findFragmentByTag("status");
                    if (frag!=null) {
                        if (msg!=null) frag.setStatus(msg, atual, max);
                        else {
                            frag.dismiss();
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                    } else {
                        // While the dialog is up, the orientation is held to the current landscape
                        // or portrait family, so a rotation does not recreate the activity during
                        // a task.
                        if(getResources().getConfiguration().orientation==
                           Configuration.ORIENTATION_LANDSCAPE)
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        else
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        StatusDialogFragment df=new StatusDialogFragment();
                        df.setStatus(msg, atual, max);
                        df.show(getFragmentManager(), "status");
                        // The transaction runs right away, so the next call finds the fragment by
                        // its tag instead of creating a second dialog.
                        getFragmentManager().executePendingTransactions();
                    }
                }
            });
    }

    /**
     * Sends the accept or reject for the id at pendentesInic. idLanc carries that id over to
     * onPostExecute for the success toast.
     */
    private class EnviaAceiteTask extends AsyncTask<Boolean, Void, String> {
        long idLanc=0L;
		@Override
		protected String doInBackground(Boolean ... args) {
			HttpURLConnection urlConnection = null;
            atualizaStatus("Conectando no servidor S.I.G.", 0, 0);
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {}
            try {
                // This reads the shared pendentes array on the background thread, at the index set
                // by the last processaPendente call.
                JSONObject j=pendentes.getJSONObject(pendentesInic);
                idLanc=j.getLong("id");
            } catch (JSONException e) {
                return "JSONException ao pegar o id";
            }
            try {
                String server = mPrefs.getString("sig_url", "").trim();
                // Like every non-"OK" string, this message makes onPostExecute show a failure
                // toast and re-show the current group.
                if (server.length()==0) return "ERRO: Endereço do SIG não informado.";
                // Without the trailing slash the script name would be glued to the last path
                // segment. "srv/sig" becomes "srv/sig/ugb_info.php?..." only after the slash is
                // added.
                if (!server.endsWith("/")) {
                    server+="/";
                }
                // Example: id 5 accepted gives
                // "<server>/ugb_info.php?acao=contentores_aceite&id=5&aceite=0".
                URL u = new URL(new StringBuilder(server).append("ugb_info.php?acao=contentores_aceite&")
                                .append("id=").append(idLanc).append("&")
                                .append("aceite=").append(args[0]?0:1).toString());
                Log.d(TAG, u.toString());
                urlConnection = (HttpURLConnection) u.openConnection();
                urlConnection.setConnectTimeout(180000);
                urlConnection.setReadTimeout(180000);
                urlConnection.connect();
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                // Read all of the text returned by the HTTP server
                StringBuilder contentBuilder = new StringBuilder();
                // Lines are joined with no separator, which is harmless for JSON.
                for (String line; (line=br.readLine())!=null;) contentBuilder.append(line);
                // One pair of wrapping parentheses is stripped before parsing, e.g. ({"err":""})
                // becomes {"err":""}.
                if (contentBuilder.length()>0 && contentBuilder.charAt(0)=='(' && contentBuilder.charAt(contentBuilder.length()-1)==')') {
                    contentBuilder.deleteCharAt(0);
                    contentBuilder.deleteCharAt(contentBuilder.length()-1);
                }
                JSONObject json = new JSONObject(contentBuilder.toString());
                // A missing "err" key throws a JSONException and is reported as a format error. A
                // non-empty "err" is returned as the failure message.
                String errStr = json.getString("err");
                if (errStr!=null && errStr.length()>0) {
                    return errStr;
                }
                // return result
                return "OK";
            } catch(MalformedURLException me) {
                return "ERRO: " + me.toString();
            } catch (IOException ioe) {
                Log.d(TAG, "falha de E/S", ioe);
                return "ERRO: falha E/S - " + ioe;
            } catch (JSONException je) {
                Log.d(TAG, "falha de E/S", je);
                return "ERRO: formato inválido: " + je.getMessage();
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
		}
		@Override
		protected void onPostExecute(String result) {
            // Any failure while dismissing the status dialog is ignored, so the result handling
            // below still runs.
            try {
                atualizaStatus(null, 0, 0);
            } catch (Exception e) {}
            if (result!=null) {
                Log.d(TAG, "result="+result);
                // On "OK" the next group is shown, or a reload starts at the end. Any other result
                // re-shows the same group so it can be retried.
                if ("OK".equals(result)) {
                    //atualiza status com sucesso
                    Toast.makeText(Config.this, "Aceite enviado com sucesso do lançamento "+idLanc, Toast.LENGTH_SHORT).show();
                    //vê o próximo
                    if (pendentesProx >= pendentes.length())
                        new CarregaClientesTask().execute();
                    else
                        processaPendente(pendentesProx);
                } else {
                    //exibe msg de erro
                    Toast.makeText(Config.this, "Falha enviando aceite, tente novamente - "+result, Toast.LENGTH_LONG).show();
                    //chama o atual novamente
                    processaPendente(pendentesInic);
                }
            }
		}
    }

    //tarefa assíncrona para transmitir os lançamentos pendentes e recarregar a lista de clientes
    private class TransmiteLancamentosTask extends AsyncTask<Void, Void, String> {
        /**
         * These counters are filled in doInBackground and read in onPostExecute for the toast and
         * the summaries.
         */
        int nRowsUpdated=0, nClientes=0, nRegPendente=0;
		@Override
		protected String doInBackground(Void ... args) {
            HttpURLConnection urlConnection = null;
            // The task uploads the pending lancamentos, deletes them locally, and replaces the
            // clientes rows, all inside this transaction. endTransaction in finally commits only
            // if setTransactionSuccessful was reached. Every early return or exception therefore
            // leaves both tables as they were.
            Db db=new Db(Config.this);
            db.getWritableDatabase().beginTransaction();
            try {
                atualizaStatus("Conectando no servidor S.I.G.", 0, 0);
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {}
                String server = mPrefs.getString("sig_url", "").trim();
                if (server.length()==0) return "ERRO: Endereço do SIG não informado.";
                if (!server.endsWith("/")) {
                    server+="/";
                }
                // id_dep carries the stored UGB, and app_login carries the password accepted by
                // the login dialog.
                URL u = new URL(new StringBuilder(server).append("ugb_info.php?acao=contentores_salva&")
                                .append("id_dep=").append(mPrefs.getString("ugb","")).append("&")
                                .append("app_login=").append(loginSenha==null?"":loginSenha).toString());
                // The password is masked in the log, e.g. "app_login=abc" is logged as
                // "app_login=***".
                Log.d(TAG, u.toString().replaceAll("app_login=[^&]*", "app_login=***"));
                //lista dos lançamentos
                JSONArray rows=db.lancamentoGetJSONArray(true);
                // "sem registros" is not "OK", so a failure toast is shown, and clientes are not
                // reloaded when nothing is pending.
                if (rows==null || rows.length()==0) return "sem registros";

                // The body is built first because setFixedLengthStreamingMode needs its byte
                // length before connect, e.g. a 120-byte body declares a length of 120.
                final byte[] outputInBytes = rows.toString().getBytes("utf-8");
                urlConnection = (HttpURLConnection) u.openConnection();
                urlConnection.setConnectTimeout(180000);
                urlConnection.setReadTimeout(180000);
                // Enabling output makes HttpURLConnection send the body as a POST.
                urlConnection.setDoOutput(true);

                //transferindo os bytes
                urlConnection.setFixedLengthStreamingMode(outputInBytes.length);
                urlConnection.connect();
                atualizaStatus("Enviando lançamentos para o servidor S.I.G.", 0, 0);
                urlConnection.getOutputStream().write(outputInBytes);
                BufferedReader br=new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                // Read all of the text returned by the HTTP server
                StringBuilder contentBuilder=new StringBuilder();
                for (String line; (line=br.readLine())!=null;) contentBuilder.append(line);
                if (contentBuilder.length()>0 && contentBuilder.charAt(0)=='(' && contentBuilder.charAt(contentBuilder.length()-1)==')') {
                    contentBuilder.deleteCharAt(0);
                    contentBuilder.deleteCharAt(contentBuilder.length()-1);
                }
                JSONObject json = new JSONObject(contentBuilder.toString());
                String errStr = json.getString("err");
                if (errStr!=null && errStr.length()>0) {
                    return errStr;
                }
                //remove do banco os lançamentos enviados
                StringBuilder where=new StringBuilder();
                // Builds a comma list of the sent rows' _id values. Ids 3, 4 and 9 give "9,4,3",
                // and the order does not matter inside IN.
                for (int i=rows.length()-1;i>=0;i--) {
                    if (where.length()>0) where.append(",");
                    where.append(rows.getJSONObject(i).getInt("_id"));
                }
                if (where.length()>0)
                    nRowsUpdated = db.getWritableDatabase().delete("lancamentos", "_id IN (" + where.toString() + ")", null);
                //clientes
                JSONArray clientes = json.getJSONArray("ret");
                pendentes = json.has("ret2") ? json.getJSONArray("ret2") : null;
                int clcount=clientes.length();
                //remove todos os clientes
                db.clientesDeleteAll();
                for (int i=0;i<clcount;i++) {
                    JSONObject j=clientes.getJSONObject(i);
                    // Progress uses integer math: i=0 with clcount=4 shows "1 de 4 (25%)".
                    atualizaStatus("Carregando registro "+(i+1)+" de "+clcount+" ("+(i+1)*100/clcount+"%)", i, clcount);
                    try {
                        // A row with a missing field is logged and skipped, and the remaining rows
                        // are still inserted.
                        db.clientesInsert(Integer.parseInt(j.getString("id_cliente")), j.getString("clnome"),
                                          Integer.parseInt(j.getString("id_contentor")), j.getString("contnome"),
                                          j.getLong("estoque_real"), j.getInt("cltipo"), j.getString("senha"));
                    } catch (JSONException e) {
                        Log.d(TAG, "inserindo dados", e);
                    }
                }
                // These counts are read inside the open transaction, so they reflect the deletion
                // and the new clientes before commit.
                nClientes = db.clientesGetDistinctRowCount();
                aceiteSenha = db.clientesGetUGBsenha();
                nRegPendente = db.lancamentoGetRowCountPendentes();
                db.getWritableDatabase().setTransactionSuccessful();
                return "OK";
            } catch(MalformedURLException me) {
                return "ERRO: " + me.toString();
            } catch (IOException ioe) {
                Log.d(TAG, "falha de E/S", ioe);
                return "ERRO: falha E/S - " + ioe;
            } catch (JSONException je) {
                return "ERRO: formato inválido";
            } finally {
                db.getWritableDatabase().endTransaction();
                db.close();
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
		}
		@Override
		protected void onPostExecute(String result) {
            try {
                atualizaStatus(null, 0, 0);
            } catch (Exception e) {}
            if (result!=null) {
                Log.d(TAG, "result="+result);
                if ("OK".equals(result)) {
                    //atualiza status com sucesso
                    mLancCount=nRegPendente;
                    Toast.makeText(Config.this, nRowsUpdated+" lançamentos enviado com sucesso", Toast.LENGTH_SHORT).show();
                    Preference p = findPreference("tx");
                    p.setSummary(nRegPendente+" pendente(s) para envio");
                    p = findPreference("carrega_clientes");
                    p.setSummary(mClientesSumario+" ("+nClientes+" carregado)");
                    // A non-empty "ret2" starts the accept dialogs from the first row.
                    if (pendentes != null && pendentes.length()>0) processaPendente(0);
                } else {
                    //exibe msg de erro
                    Toast.makeText(Config.this, "Falha enviando lançamentos - "+result, Toast.LENGTH_LONG).show();
                }
            }
		}
    }

    //tarefa assíncrona para carregar clientes da base de dados do servidor e de seus atributos
    private class CarregaClientesTask extends AsyncTask<Void, Void, String> {
        /**
         * Fetches the clientes for the stored UGB and replaces the local rows without a
         * transaction. It also reads "ret2" into pendentes for the accept dialogs.
         */
        int nClientes=0;
        JSONObject json;
		@Override
		protected String doInBackground(Void ... args) {
            Db db=new Db(Config.this);
            HttpURLConnection urlConnection = null;
            try {
                atualizaStatus("Conectando no servidor S.I.G.", 0, 0);
                String server = mPrefs.getString("sig_url", "").trim();
                if (server.length()==0) return "ERRO: Endereço do SIG não informado.";
                if (!server.endsWith("/")) {
                    server+="/";
                }
                // Example: UGB "12" gives
                // "<server>/ugb_info.php?acao=contentores_clientes&id_dep=12".
                URL u = new URL(server + "ugb_info.php?acao=" + "contentores_clientes&" + "id_dep=" + mPrefs.getString("ugb",""));
                Log.d(TAG, u.toString());
                urlConnection = (HttpURLConnection) u.openConnection();
                urlConnection.setConnectTimeout(180000);
                urlConnection.setReadTimeout(180000);
                urlConnection.connect();
                BufferedReader br=new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                // Read all of the text returned by the HTTP server
                StringBuilder contentBuilder=new StringBuilder();
                for (String line; (line=br.readLine())!=null;) contentBuilder.append(line);
                if (contentBuilder.length()>0 && contentBuilder.charAt(0)=='(' && contentBuilder.charAt(contentBuilder.length()-1)==')') {
                    contentBuilder.deleteCharAt(0);
                    contentBuilder.deleteCharAt(contentBuilder.length()-1);
                }
                json=new JSONObject(contentBuilder.toString());
                if (json!=null) {
                    String errStr = json.getString("err");
                    // An empty "err" means success. Any other value is returned and shown in the
                    // failure toast.
                    if (errStr==null || errStr.length()<=0) {
                        //clientes
                        JSONArray clientes = json.getJSONArray("ret");
                        pendentes = json.has("ret2") ? json.getJSONArray("ret2") : null;
                        int clcount=clientes.length();
                        //remove todos os clientes
                        db.clientesDeleteAll();
                        for (int i=0;i<clcount;i++) {
                            JSONObject j=clientes.getJSONObject(i);
                            atualizaStatus("Carregando registro "+(i+1)+" de "+clcount+" ("+(i+1)*100/clcount+"%)", i, clcount);
                            try {
                                db.clientesInsert(Integer.parseInt(j.getString("id_cliente")), j.getString("clnome"),
                                                  Integer.parseInt(j.getString("id_contentor")), j.getString("contnome"),
                                                  j.getLong("estoque_real"), j.getInt("cltipo"), j.getString("senha"));
                            } catch (JSONException e) {
                                Log.d(TAG, "inserindo dados", e);
                            }
                        }
                        // Both values come from the rows just inserted. The new password then
                        // guards the next accept or reject.
                        nClientes = db.clientesGetDistinctRowCount();
                        aceiteSenha = db.clientesGetUGBsenha();
                    } else {
                        return errStr;
                    }
                }
                return "OK";
            } catch(MalformedURLException me) {
                return "ERRO: " + me.toString();
            } catch (IOException ioe) {
                Log.d(TAG, "falha de E/S", ioe);
                return "ERRO: falha E/S - " + ioe;
            } catch (JSONException je) {
                Log.d(TAG, "falha de E/S", je);
                return "ERRO: formato inválido: " + je.getMessage();
            } finally {
                db.close();
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
		}
		@Override
		protected void onPostExecute(String result) {
            try {
                atualizaStatus(null, 0, 0);
            } catch (Exception e) {}
            if (result!=null) {
                Log.d(TAG, "result="+result);
                if ("OK".equals(result)) {
                    //atualiza status com sucesso
                    Toast.makeText(Config.this, "Clientes carregados com sucesso", Toast.LENGTH_SHORT).show();
                    Preference p = findPreference("carrega_clientes");
                    p.setSummary(mClientesSumario+" ("+nClientes+" carregado)");
                    // A non-empty "ret2" starts the accept dialogs at row 0, skipping any ids
                    // still deferred.
                    if (pendentes != null && pendentes.length()>0) processaPendente(0);
                } else {
                    //exibe msg de erro
                    Toast.makeText(Config.this, "Falha carregando clientes - "+result, Toast.LENGTH_LONG).show();
                }
            }
		}
    }
}
