package kd.bos.mservice.sdk.bundle;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Stand-in for the framework's sdk module class of the same name: the text for a key of a resource bundle,
 * formatted with its arguments; a missing bundle or key throws MissingResourceException.
 */
public class SdkResources {
    public static String get(String bundle, String key, String description, Object... args) {
        return MessageFormat.format(ResourceBundle.getBundle(bundle).getString(key), args);
    }
}
