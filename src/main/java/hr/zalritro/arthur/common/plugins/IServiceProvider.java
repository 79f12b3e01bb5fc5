package hr.zalritro.arthur.common.plugins;

import org.json.JSONArray;

/**
 * A named service that Plugins.dispatch hands "provider/method" calls to. The provider answers
 * under the same id through Plugins.sendResult or sendError.
 */
public interface IServiceProvider extends IPlugin {
    void invoke(int id, String method, JSONArray arguments);
}
