/* Stand-in for the ad service's placements (see AdManager): only the content banner is used. */
package com.mivorio.dev842139.app1073056;

public final class AdConfig {
    private AdConfig() {
    }

    public enum Placement { CONTENT }
}
