/*
 * Holds string keys that name user actions, grouped by screen: home page buttons, the detailed
 * order list, the personal center, login, topic collect and praise toggles, and advertisement
 * clicks. Each value is the constant's name in lowercase snake case, and no two values are equal,
 * so every key stands for exactly one action. The class has no state and no methods, so callers
 * read the constants directly.
 */
package com.jalrovan.rvetc.statistics;

/**
 * Each field is public static final and set from a string literal, which makes it a compile-time
 * constant that Java copies into every class reading it. After a value changes, all those classes
 * must be recompiled, or they keep the old text. A new key needs a value that no other constant
 * uses, or two actions become indistinguishable.
 */
public class StatisticsParams {

	// ----活动界面----//
	/**
	 * 首页点击消息按钮
	 */
	public final static String HOME_NOTIFICATION = "home_notification";

	/**
	 * 首页点击用户头像按钮
	 */
	public final static String HOME_lEFT_ICON = "home_left_icon";

	/**
	 * 首页点击帖子按钮
	 */
	public final static String HOME_TOPIC = "home_topic";

	/**
	 * 首页点击论坛按钮
	 */
	public final static String HOME_FORUM = "home_forum";

	/**
	 * 首页点击抢单按钮
	 */
	public final static String HOME_GRAB = "home_grab";

	/**
	 * 首页点击繁忙状态按钮
	 */
	public final static String HOME_BUSSY = "home_bussy";

	/**
	 * 首页点击免费状态按钮
	 */
	public final static String HOME_FREE = "home_free";

	/**
	 * 首页点击广告条按钮
	 */
	public final static String HOME_ADVITISE = "home_advitise";

	/**
	 * 首页点击历史订单按钮
	 */
	public final static String HOME_HISTORY_ORDER = "home_history_order";

	/**
	 * 首页点击收藏按钮
	 */
	public final static String HOME_COLLECT = "home_collect";

	/**
	 * 首页点击设置按钮
	 */
	public final static String HOME_SETTING = "home_setting";

	/**
	 * 首页点击更新按钮
	 */
	public final static String HOME_UPDATE = "home_update";

	/**
	 * 首页点击关于我们按钮
	 */
	public final static String HOME_ABOUT = "home_about";

	/**
	 * 首页点击查看服务条约按钮
	 */
	public final static String HOME_PROTOCAL = "home_protocal";

	/**
	 * 首页点击退出按钮
	 */
	public final static String HOME_EXIT = "home_exit";

	/**
	 * 详细订单列表点击正在服务按钮
	 */
	public final static String ORDER_START = "order_start";

	/**
	 * 详细订单列表点击联系咨询按钮
	 */
	public final static String ORDER_CONSULT = "order_consult";

	/**
	 * 详细订单列表点击联系拜访按钮
	 */
	public final static String ORDER_VISIT = "order_visit";

	/**
	 * 详细订单列表点击联系拨打电话按钮
	 */
	public final static String ORDER_CALL = "order_call";

	/**
	 * 详细订单列表点击联系拨打电话对话框按钮
	 */
	public final static String ORDER_CALL_PHONE = "order_call_phone";

	/**
	 * 详细订单列表点击调整列表按钮
	 */
	public final static String ORDER_LONG_CLICK = "order_long_click";

	/**
	 * 个人中心点击头像按钮
	 */
	public final static String SETTING_AVATAR = "setting_avatar";

	/**
	 * 个人中心点击用户名按钮
	 */
	public final static String SETTING_NAME = "setting_name";

	/**
	 * 个人中心点击电话号码按钮
	 */
	public final static String SETTING_PHONE = "setting_phone";

	/**
	 * 个人中心点击性别按钮
	 */
	public final static String SETTING_SEX = "setting_sex";

	/**
	 * 忘记密码
	 */
	public final static String LOGIN_FORGET_PWD = "login_forget_pwd";

	/**
	 * 登录
	 */
	public final static String LOGIN_BTN = "login_btn";

	/**
	 * 收藏
	 */
	public final static String TOPIC_COLLECT = "topic_collect";

	/**
	 * 取消收藏
	 */
	public final static String TOPIC_COLLECT_CANCEL = "topic_collect_cancel";

	/**
	 * 点赞
	 */
	public final static String TOPIC_PRAISE = "topic_praise";

	/**
	 * 取消点赞
	 */
	public final static String TOPIC_PRAISE_CANCEL = "topic_praise_cancel";

	/**
	 * 广告投放
	 */
	public final static String ADVERTISEMENT_CLICK = "advertisement_click";

}
