/*
 * Checks the first launch: the web view loads the site with the version query, clears its cache,
 * adds the app version to its user agent and exposes the bridge, and the splash is removed shortly
 * after the page becomes visible.
 */
package com.bratenia.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class LaunchTest extends AppTest {
    @Test public void firstLaunchLoadsTheVersionedSiteAndTheSplashLeavesWhenThePageShows() {
        launch();
        assertEquals(MainActivity.SITE_URL + "?v=1.0.0", web().getLastLoadedUrl());
        assertTrue(web().wasClearCacheCalled());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" BrateNiaApp/1.0.0"));
        assertNotNull(bridge());
        View splash = root.getChildAt(2);
        assertEquals(View.VISIBLE, splash.getVisibility());

        // Commit-visible starts the splash's exit, and after 500 ms the splash is detached from
        // the root.
        client.onPageCommitVisible(web, MainActivity.SITE_URL);
        idle(500);
        assertNull(splash.getParent());

        // A second launch loads the bare site URL, so the versioned, cache-clearing load is not
        // repeated.
        launch();
        assertEquals(MainActivity.SITE_URL, web().getLastLoadedUrl());
    }
}
