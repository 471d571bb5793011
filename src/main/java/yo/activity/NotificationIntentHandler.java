/*
 * Acts on an intent opened from a notification. It logs the id to analytics, then takes one of
 * several exclusive paths. A versionCode extra newer than the installed code shows the update
 * guide. Otherwise a landscape extra opens that landscape, or the id picks a forced guide or opens
 * a url extra. Guides come from the host's GuideController, so the host must still be attached;
 * detach clears it.
 */
package yo.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import rs.lib.mp.Log2;
import rs.lib.android.system.VersionInfo;
import app.util.Strings;

import rs.lib.mp.Analytics;
import rs.lib.mp.locale.Localization;

import yo.activity.guide.EasterEggGuide;
import yo.activity.guide.GuideController;
import yo.activity.guide.PhotoLandscapeGuide;
import yo.activity.guide.SaleGuide;

public class NotificationIntentHandler {
    /**
     * Matched against the intent's id extra.
     */
    private static String photoLandscapeId = "photoLandscape";
    private static String easterEggHuntId = "easterEggHunt";
    private static String saleId = "sale";
    private static String urlId = "url";
	private HostFragment host;

	public NotificationIntentHandler(HostFragment host) {
		this.host = host;
	}

	public void detach () {
		this.host = null;
	}

	public void handleNotificationIntent(Intent intent) {
		String title = intent.getStringExtra(NotificationIntentHelper.TITLE_EXTRA);
		String message = intent.getStringExtra(NotificationIntentHelper.MESSAGE_EXTRA);
		String id = intent.getStringExtra(NotificationIntentHelper.ID_EXTRA);

        // Logged before any check, even when id is null.
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        Analytics.logEvent("notifications", params);

		String versionCodeStr = intent.getStringExtra("versionCode");
		int versionCode = -1;
		boolean needsUpdate = false;
		// A missing or non-numeric versionCode makes parseInt throw; the exception is logged and
		// -1 disables the update check.
		try {
			versionCode = Integer.parseInt(versionCodeStr);
		}
		catch(NumberFormatException e) {
			Log2.exception(e);
		}

		// For example, installed code 500 and notification code 510 show the update guide and
		// nothing else.
		if(versionCode != -1 && VersionInfo.getVersionCode(host.getActivity()) < versionCode)
			needsUpdate = true;
		
		GuideController guideController = host.getGuideController();
		
		if(needsUpdate) {
			guideController.showUpdateGuide(title);
            return;
		}
		
		String landscapeId = intent.getStringExtra("landscape"); 
				
		// A landscape extra takes precedence over any id.
		if(landscapeId != null) {
            guideController.showLandscape(title, message, landscapeId);
        } else if (id != null) {
            // An id that matches none of the four ids does nothing.
            if(Strings.equal(id, photoLandscapeId)) {
                PhotoLandscapeGuide photoLandscapeGuide = new PhotoLandscapeGuide(guideController);
                photoLandscapeGuide.forced = true;
                photoLandscapeGuide.show();
            } else if(Strings.equal(id, saleId)) {
                SaleGuide saleGuide = new SaleGuide(guideController);
                saleGuide.forced = true;
                saleGuide.show();
            }
            else if(Strings.equal(id, easterEggHuntId)) {
                EasterEggGuide guide = new EasterEggGuide(guideController);
                guide.forced = true;
                guide.show();
            }
            else if (Strings.equal(id, urlId)) {
                String url = intent.getStringExtra("url");
                // Without a url extra, nothing opens.
                if (url == null) return;
                Activity activity = host.getActivity();
                Uri uri = Uri.parse(url);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    activity.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, Localization.get("Error"), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log2.exception(e);
                }
            }
		}
	}
}
