/*
 * Stand-in for the Facebook SDK's app-event names (com.facebook.appevents.AppEventsConstants).
 * Here it only holds the event and parameter names the app sends through the AppEventsLogger
 * stand-in, so the recorded events read as they would on the real service.
 */
package com.facebook.appevents;

public class AppEventsConstants {
    /**
     * Only these few of the SDK's event and parameter names exist here.
     */
    public static final String EVENT_NAME_VIEWED_CONTENT = "fb_mobile_content_view";
    public static final String EVENT_NAME_ACHIEVED_LEVEL = "fb_mobile_level_achieved";
    public static final String EVENT_NAME_COMPLETED_TUTORIAL = "fb_mobile_tutorial_completion";
    public static final String EVENT_NAME_COMPLETED_REGISTRATION = "fb_mobile_complete_registration";
    public static final String EVENT_PARAM_LEVEL = "fb_level";

    private AppEventsConstants() {
    }
}
