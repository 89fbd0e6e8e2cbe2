/*
 * Plain data holder for startup configuration: edition branding, site URL and deeplink URL
 * templates, an optional sub-navigation item list, and an optional browser-opening switch, read by
 * the activity and the web view client.
 */
package com.solrotix.watchespneditions.bootstrap;

import java.util.List;
import java.util.Map;

public class Bootstrap {

    public static class EditionConfiguration {
        public BrandingConfiguration branding;
        public String siteUrl;
        public Map<String, String> deeplinkUrls;
    }

    public static class BrandingConfiguration {
        public String name;
        public String logoUrl;
    }

    public static class SubNavConfiguration {
        public String title;
        public List<NavItem> items;
    }

    public static class NavItem {
        public String label;
        public String name;
        public String link;
    }

    public EditionConfiguration edition;
    public SubNavConfiguration subnav;
    public Boolean allowOpenBrowser;
}
