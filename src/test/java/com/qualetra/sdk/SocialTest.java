/*
 * Checks how SocialSystem opens a network's page. It tries the configured app link first and falls
 * back to the web URL. It returns false when no installed activity can view either link, or when
 * the network has no setting. Robolectric's package manager stands in for installed apps, and each
 * opened page is read back from the activities the application was asked to start.
 */
package com.qualetra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.qualetra.sdk.social.SocialSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SocialTest {

    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Registers a fake viewer activity for a VIEW intent on exactly this URL. Only that link
     * resolves, and earlier registrations stay in place.
     */
    private void installAppFor(String url) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.viewer";
        app.activityInfo.name = "Viewer";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), app);
    }

    /**
     * Takes the oldest started activity not yet read, so each call must follow exactly one
     * successful open. With nothing started the result is null and getDataString throws.
     */
    private String openedUrl() {
        return shadowOf(application).getNextStartedActivity().getDataString();
    }

    @Test
    public void configuredPageOpensAppLinkElseFallback() {
        SocialSystem social = TestGame.build("'SocialSystem': {'youtubeUrl': 'vnd.youtube://channel/%s', "
                + "'youtubeFallbackUrl': 'https://youtube.example/channel/%s', 'twitterUrl': 'twitter://user?screen_name=%s'}")
                .getSocialSystem();

        // neither resolves; no setting at all
        assertFalse(social.youtubeOpenChannel("game"));
        assertFalse(social.twitterOpenPage("game"));
        assertFalse(social.facebookOpenPage("game"));

        // Only the web fallback resolves at this point, so the app link is skipped and the page
        // opens over https.
        installAppFor("https://youtube.example/channel/game");
        assertTrue(social.youtubeOpenChannel("game"));
        assertEquals("https://youtube.example/channel/game", openedUrl());

        // Once both links resolve, the app link wins, which shows it is tried before the fallback.
        installAppFor("vnd.youtube://channel/game");
        assertTrue(social.youtubeOpenChannel("game"));
        assertEquals("vnd.youtube://channel/game", openedUrl());

        installAppFor("https://example.org/game");
        // Calls openSocialPage directly: an app link that nothing can view falls through to the
        // web URL.
        assertTrue(social.openSocialPage("app://none", "https://example.org/game"));
        assertEquals("https://example.org/game", openedUrl());
    }
}
