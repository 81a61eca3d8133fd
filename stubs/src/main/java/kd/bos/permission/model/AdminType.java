// Stand-in for the platform's admin types.
package kd.bos.permission.model;

public enum AdminType {
    NONE, ADMIN, SUPER_ADMIN
}
