// Stand-in for the platform's entity metadata: a name, primary key "id" and the references that
// the project's entity/references.properties declares.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;

public class MainEntityType {
    private static final Properties REFERENCES = loadReferences();

    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The entity that the property refers to, or null.
     */
    public String getReference(String property) {
        return REFERENCES.getProperty(name + "." + property);
    }

    public PrimaryKey getPrimaryKey() {
        return new PrimaryKey();
    }

    public static class PrimaryKey {
        public void setValueFast(DynamicObject obj, Object value) {
            obj.set("id", value);
        }
    }

    private static Properties loadReferences() {
        Properties references = new Properties();
        try {
            Enumeration<URL> urls = MainEntityType.class.getClassLoader().getResources("entity/references.properties");
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    references.load(in);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return references;
    }
}
