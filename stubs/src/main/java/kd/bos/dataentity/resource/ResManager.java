// Stand-in for the platform's resource texts: a project's texts are the properties bundle of its name.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import kd.bos.lang.Lang;

public class ResManager {

    public static String loadKDString(String text, String resId, String project, Object... args) {
        return loadKDString(Lang.get(), text, resId, project, args);
    }

    /**
     * The text of resId in the project's bundle for that language, else the given text; the
     * arguments go into its {0}, {1}, ...
     */
    public static String loadKDString(Lang lang, String text, String resId, String project, Object... args) {
        String value = text;
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(project, Locale.forLanguageTag(lang.name().replace('_', '-')),
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
            if (bundle.containsKey(resId)) {
                value = bundle.getString(resId);
            }
        } catch (MissingResourceException e) {
            // no texts for this project and language
        }
        return args == null || args.length == 0 ? value : MessageFormat.format(value, args);
    }
}
