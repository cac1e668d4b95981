package br.com.selvotor.sscontentores;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Exemplo (fora dos testes normais): faz o papel do host, acha a atividade de entrada pelo
 * manifesto, inicia-a no Robolectric e imprime a tela que ela mostra.
 * mvn -q test -Dtest=IniciaApp
 */
@RunWith(RobolectricTestRunner.class)
public class IniciaApp {
    @Test
    public void inicia() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> classe =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity atividade = Robolectric.buildActivity(classe, intent).setup().get();
        System.out.println("== " + atividade.getTitle() + " (" + classe.getSimpleName() + ") ==");
        ListAdapter itens = ((ListView) atividade.findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < itens.getCount(); i++) {
            Object item = itens.getItem(i);
            if (item instanceof Preference) {
                Preference p = (Preference) item;
                System.out.println(p.getTitle() + (p.getSummary() != null ? "\n    " + p.getSummary() : ""));
            }
        }
    }
}
