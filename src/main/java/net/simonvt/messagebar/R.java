package net.simonvt.messagebar;

public final class R {
	public static final class drawable {
		public static final int mb__item_background_holo_dark=2130837579;
		public static final int mb__list_focused_holo=2130837580;
		public static final int mb__list_longpressed_holo=2130837581;
		public static final int mb__list_pressed_holo_dark=2130837582;
		public static final int mb__list_selector_background_transition_holo_dark=2130837583;
		public static final int mb__list_selector_disabled_holo_dark=2130837584;
		public static final int mb__messagebar_background=2130837585;
		public static final int mb__messagebar_divider=2130837586;
	}
	public static final class style {
		public static final int MessageBar=2131165184;
		public static final int MessageBar_Button=2131165187;
		public static final int MessageBar_Container=2131165185;
		public static final int MessageBar_Message=2131165186;
	}
	public static final class id {
		public static final int mbButton=2131099650;
		public static final int mbContainer=2131099648;
		public static final int mbMessage=2131099649;
	}
	
	public static final class attr{
		public static final int messageBarButtonStyle=2130771970;
		public static final int messageBarContainerStyle = 2130771968;
		
		public static final int messageBarTextStyle=2130771969;

	}
	public static final class layout{
		public static final int mb__messagebar=2130903063;

	}
}
