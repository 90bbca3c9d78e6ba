/*
 * Stand-in for the usage collector the app reports to (EsReportUtils' statistics endpoint, not served; it can't be
 * had here), reached through the server setting like the app's other servers: it keeps each report it is sent,
 * {"<topKey>": {"reportType": ..., "userId": ..., ...}}, in the order received.
 */
package standin.appserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class CollectorApi {

    private static final List<JsonObject> REPORTS = new ArrayList<>();

    private CollectorApi() {
    }

    static void register(AppServer.Routes r) {
        synchronized (REPORTS) {
            REPORTS.clear();
        }
        r.raw("POST", "/stat(?:/client)?", true, CollectorApi::collect);
    }

    private static JsonElement collect(Call call) {
        synchronized (REPORTS) {
            for (Map.Entry<String, JsonElement> e : call.body.entrySet()) {
                if (e.getValue().isJsonObject()) {
                    REPORTS.add(e.getValue().getAsJsonObject());
                }
            }
        }
        return new JsonObject();
    }

    /** The reports of that type the collector has received so far, oldest first. */
    public static List<JsonObject> reports(String reportType) {
        List<JsonObject> list = new ArrayList<>();
        synchronized (REPORTS) {
            for (JsonObject report : REPORTS) {
                JsonElement type = report.get("reportType");
                if (type != null && reportType.equals(type.getAsString())) {
                    list.add(report);
                }
            }
        }
        return list;
    }
}
