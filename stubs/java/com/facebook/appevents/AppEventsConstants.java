// Stand-in for the Facebook SDK's AppEventsConstants: names of the app events and their parameters.
package com.facebook.appevents;

public class AppEventsConstants
{
	public static final String EVENT_NAME_COMPLETED_TUTORIAL = "fb_mobile_tutorial_completion";
	public static final String EVENT_NAME_SPENT_CREDITS = "fb_mobile_spent_credits";
	public static final String EVENT_NAME_ACHIEVED_LEVEL = "fb_mobile_level_achieved";
	public static final String EVENT_PARAM_SUCCESS = "fb_success";
	public static final String EVENT_PARAM_CONTENT_ID = "fb_content_id";
	public static final String EVENT_PARAM_CONTENT_TYPE = "fb_content_type";
	public static final String EVENT_PARAM_LEVEL = "fb_level";
}
