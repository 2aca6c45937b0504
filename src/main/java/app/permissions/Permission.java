/*
 * Immutable result for one permission: its name, whether it was granted, and whether a rationale
 * should be shown; equality and hashing cover all three.
 */
package app.permissions;

public class Permission {
  public final boolean granted;
  public final boolean shouldShowRationale;
  public final String name;

  public Permission(String name, boolean granted, boolean shouldShowRationale) {
    this.name = name;
    this.granted = granted;
    this.shouldShowRationale = shouldShowRationale;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    // Requires the exact same class, so a subclass instance is never equal.
    if (o == null || Permission.class != o.getClass()) return false;

    Permission that = (Permission) o;

    if (granted != that.granted) return false;
    if (shouldShowRationale != that.shouldShowRationale) return false;
    // Assumes name is non-null; a null name makes equals and hashCode throw.
    return name.equals(that.name);
  }

  @Override public int hashCode() {
    int result = name.hashCode();
    // Example: name hash h, granted true, rationale false gives (31*h + 1)*31 + 0.
    result = 31 * result + (granted ? 1 : 0);
    result = 31 * result + (shouldShowRationale ? 1 : 0);
    return result;
  }

  @Override public String toString() {
    return "Permission{" +
        "name='" + name + '\'' +
        ", granted=" + granted +
        ", shouldShowRequestPermissionRationale=" + shouldShowRationale +
        '}';
  }
}
