/*
 * Lists the saved profiles as clickable entries read from the default preferences, where
 * "perfil_c" holds the count and profile p is stored under "perfil<p>_nome" and
 * "perfil<p>_cod_ugb". Clicking a profile copies its code into "ugb", which Db's queries read,
 * then returns RESULT_OK and closes the screen.
 */
package br.com.selvotor.sscontentores;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

public class SelecionaPerfilPreference extends PreferenceActivity {
    SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(SelecionaPerfilPreference.this);
        int qtdPerfis = prefs.getInt("perfil_c", 0);
        addPreferencesFromResource(R.xml.empty);
        PreferenceScreen preferenceScreen = this.getPreferenceScreen();
        // Whatever the loaded resource defines is removed, so only the category built here is
        // shown.
        preferenceScreen.removeAll();
        PreferenceCategory c = new PreferenceCategory(preferenceScreen.getContext());
        c.setTitle("Selecione um perfil");
        preferenceScreen.addPreference(c);
        // With a count of 0, only the category title appears.
        for (int p=0; p< qtdPerfis; p++) {
           criaPerfil(c,"perfil"+p);
        }
    }
    
    public void criaPerfil(PreferenceCategory c, final String key) {
       String nome = prefs.getString(key+"_nome","");
       Preference btn = new Preference(c.getContext());
       btn.setTitle(nome);
        btn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    String cod_ugb = prefs.getString(key+"_cod_ugb","");
                    // commit writes synchronously, so the new "ugb" is stored before the activity
                    // finishes.
                    prefs.edit().putString("ugb", cod_ugb).commit();  //put selected UGB
                    setResult(RESULT_OK);
		                finish(); 
                    return true;
                }
            });

       c.addPreference(btn);
    }
}
