// Stand-in for the platform's app metadata.
package kd.bos.entity;

public class AppInfo {
    private final String name;

    public AppInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
