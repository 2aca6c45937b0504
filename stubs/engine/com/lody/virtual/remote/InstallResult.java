/* Stand-in for the virtual-app engine's install result. */
package com.lody.virtual.remote;

public class InstallResult {
    public boolean isSuccess;
    public String packageName;
    public String error;

    @Override
    public String toString() {
        return "InstallResult{isSuccess=" + isSuccess + ", packageName=" + packageName + ", error=" + error + "}";
    }
}
