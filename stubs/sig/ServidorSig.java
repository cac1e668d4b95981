/*
 * Substituto do servidor S.I.G. (ugb_info.php) para testes e uso local: não é o servidor real.
 * Guarda, por código de U.G.B., as linhas de clientes ("ret") e os lançamentos pendentes de
 * aceite ("ret2") e responde às ações contentores_clientes, contentores_salva e
 * contentores_aceite a partir desses dados.
 * Uso: java sig.ServidorSig <porta> <arquivo.json>
 */
package sig;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServidorSig {
    //por código da U.G.B.: {"ret":[linhas de clientes], "ret2":[lançamentos pendentes]}
    final JSONObject dados;
    //respostas de aceite por id de lançamento (0 aceito, 1 recusado)
    public final Map<Long,Integer> aceites = new HashMap<>();
    HttpServer http;

    public ServidorSig(JSONObject dados) {
        this.dados = dados;
    }

    public int inicia(int porta) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        http.createContext("/ugb_info.php", this::atende);
        http.start();
        return http.getAddress().getPort();
    }

    public void para() {
        http.stop(0);
    }

    void atende(HttpExchange ex) throws IOException {
        Map<String,String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String par : (query == null ? "" : query).split("&")) {
            int i = par.indexOf('=');
            if (i > 0) q.put(par.substring(0, i), URLDecoder.decode(par.substring(i + 1), "UTF-8"));
        }
        String corpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject resp;
        try {
            resp = responde(q, corpo);
        } catch (JSONException | RuntimeException e) {
            resp = new JSONObject();
            try {
                resp.put("err", "ERRO: " + e.getMessage());
            } catch (JSONException e2) {}
        }
        byte[] saida = resp.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, saida.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(saida);
        }
    }

    synchronized JSONObject responde(Map<String,String> q, String corpo) throws JSONException {
        String acao = String.valueOf(q.get("acao"));
        if (acao.equals("contentores_aceite")) return aceite(Long.parseLong(q.get("id")), Integer.parseInt(q.get("aceite")));
        String ugb = String.valueOf(q.get("id_dep"));
        JSONObject dep = dados.optJSONObject(ugb);
        if (dep == null) return erro("U.G.B. " + ugb + " não encontrada");
        if (acao.equals("contentores_salva")) {
            if (!senhaUGB(ugb, dep).equals(q.get("app_login"))) return erro("Senha de login inválida");
            JSONArray lancs = new JSONArray(corpo);
            for (int i = 0; i < lancs.length(); i++) {
                JSONObject l = lancs.getJSONObject(i);
                long mov = l.optLong("saida") - l.optLong("entrada");
                ajustaEstoque(dep, l.getString("id_cliente"), l.getString("id_contentor"), mov);
                ajustaEstoque(dep, ugb, l.getString("id_contentor"), -mov);
            }
        } else if (!acao.equals("contentores_clientes")) {
            return erro("Ação desconhecida: " + acao);
        }
        return erro("")
            .put("ret", dep.getJSONArray("ret"))
            .put("ret2", dep.optJSONArray("ret2") == null ? new JSONArray() : dep.getJSONArray("ret2"));
    }

    JSONObject aceite(long id, int aceite) throws JSONException {
        for (java.util.Iterator<String> it = dados.keys(); it.hasNext();) {
            JSONObject dep = dados.getJSONObject(it.next());
            JSONArray pend = dep.optJSONArray("ret2"), resto = new JSONArray();
            for (int i = 0; pend != null && i < pend.length(); i++) {
                if (pend.getJSONObject(i).getLong("id") != id) resto.put(pend.get(i));
            }
            if (pend != null && resto.length() < pend.length()) {
                dep.put("ret2", resto);
                aceites.put(id, aceite);
                return erro("");
            }
        }
        return erro("Lançamento " + id + " não encontrado");
    }

    static String senhaUGB(String ugb, JSONObject dep) throws JSONException {
        JSONArray ret = dep.getJSONArray("ret");
        for (int i = 0; i < ret.length(); i++) {
            if (ret.getJSONObject(i).getString("id_cliente").equals(ugb)) return ret.getJSONObject(i).optString("senha");
        }
        return "";
    }

    static void ajustaEstoque(JSONObject dep, String cliente, String contentor, long delta) throws JSONException {
        JSONArray ret = dep.getJSONArray("ret");
        for (int i = 0; i < ret.length(); i++) {
            JSONObject r = ret.getJSONObject(i);
            if (r.getString("id_cliente").equals(cliente) && r.getString("id_contentor").equals(contentor)) {
                r.put("estoque_real", r.getLong("estoque_real") + delta);
            }
        }
    }

    static JSONObject erro(String msg) throws JSONException {
        return new JSONObject().put("err", msg);
    }

    public static void main(String[] args) throws Exception {
        String texto = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        int porta = new ServidorSig(new JSONObject(texto)).inicia(Integer.parseInt(args[0]));
        System.out.println("S.I.G. substituto em http://127.0.0.1:" + porta + "/");
    }
}
