/*
 * Hosts Cordova in the tests. onCreate parses config.xml, builds the web view engine and
 * CordovaWebViewImpl, then initialises it with the plugin entries, so onload plugins start with
 * the activity. Tests reach plugins through plugin(service) and feed activity results through
 * cordovaInterface.
 */
package ai.withchat;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewImpl;

/**
 * The host's part, as CordovaActivity.init would do it: a plain AppCompatActivity that loads the app's
 * config.xml and starts Cordova's web view and plugin manager. CordovaActivity itself needs AppCompat's and
 * the splash screen's real resources, which Debian's aapt cannot compile.
 */
public class HostActivity extends AppCompatActivity {
    public CordovaInterfaceImpl cordovaInterface;
    public CordovaWebViewImpl appView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        // A theme whose windowBackground is @null: otherwise AppCompat's first drawable lookup runs its
        // VectorDrawable self-check against R.drawable.abc_vector_test (id 0 here) and throws NotFoundException.
        setTheme(android.R.style.Theme_NoDisplay);
        // Window features must be requested before content is set, so this comes ahead of
        // super.onCreate and the Cordova view.
        getWindow().requestFeature(android.view.Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        // ServiceWorkerController.getInstance() throws UnsupportedOperationException under Robolectric
        parser.getPreferences().set("ResolveServiceWorkerRequests", false);
        cordovaInterface = new CordovaInterfaceImpl(this);
        appView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(this, parser.getPreferences()));
        // init with the parsed entries starts the onload plugins. onCordovaInit then hands the
        // plugin manager to the interface, so activity results reach plugins.
        appView.init(cordovaInterface, parser.getPluginEntries(), parser.getPreferences());
        cordovaInterface.onCordovaInit(appView.getPluginManager());
    }

    @SuppressWarnings("unchecked")
    public <T extends CordovaPlugin> T plugin(String service) {
        // The cast is unchecked, so a wrong T fails only as a ClassCastException where the caller
        // uses the result.
        return (T) appView.getPluginManager().getPlugin(service);
    }
}
