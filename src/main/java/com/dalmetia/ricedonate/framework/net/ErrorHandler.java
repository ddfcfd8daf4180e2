/*
 * Maps an integer error code to a user-facing toast shown through ToastUtil.showMessage, and
 * reports whether the code is one it recognises. handleError holds the single switch, and the
 * other two public methods forward to it unchanged. Each listed code shows either its own Chinese
 * message or the generic 错误码： (error code) text followed by the number, and then returns true. Any
 * other code gets a network-failure message with the number appended and returns false. No state
 * is kept between calls, so calls can come in any order.
 */
package com.dalmetia.ricedonate.framework.net;

import android.content.Context;

import com.dalmetia.ricedonate.framework.widgets.ToastUtil;

/**
 * 错误码处理.
 */
public class ErrorHandler {
	/**
	 * 处理错误码.
	 * 
	 * @param context
	 *            上下文
	 * @param error
	 *            错误码
	 * @return 如果错误码已经处理了，返回true；否则返回false
	 */
	public static boolean handleError(Context context, int error) {
		// Every case shows exactly one toast and then breaks to the shared return true; only
		// default returns early. Java rejects duplicate case labels at compile time, so check a
		// new code is not already listed. A code absent from the list reaches default and the
		// caller receives false: for example, 8109 lies between 8108 and 8110 but has no case.
		switch (error) {
		// Code 0 shows the network-failure text with no number and still counts as handled, so the
		// caller gets true. The same text with a number attached, in default, comes with false
		// instead.
		case 0:
			ToastUtil.showMessage("网络连接失败，请检查网络");
			break;
		case 1:
			// Codes without specific wording build their message by string concatenation. For
			// example, error 3 gives 错误码：3 and returns true, so the caller treats it as handled
			// even though the user sees only the number.
			ToastUtil.showMessage("错误码："+error );
			break;
		case 2:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 3:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 4:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 5:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 6:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 7:
			ToastUtil.showMessage("错误码："+error );
			break;
			
		// 用户
		case 1001:
			ToastUtil.showMessage("用户不存在" );
			break;
		case 1002:
			// Specific messages drop the number entirely. 1002 only says there are not enough rice
			// grains, so the code itself is not visible to the user.
			ToastUtil.showMessage("米粒不足" );
			break;
		case 1003:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 1004:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 1005:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 1006:
			ToastUtil.showMessage("项目不存在" );
			break;
		case 1007:
			ToastUtil.showMessage("项目已结束" );
			break;
		case 1008:
			ToastUtil.showMessage("兑换物品不存在" );
			break;
		case 1009:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 1010:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 1011:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 1012:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 2001:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 2002:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 2003:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 2004:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 2005:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 2006:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 2007:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 2008:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 2009:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 2010:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 2011:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 3001:
			ToastUtil.showMessage("兑换失败" );
			break;
		case 3002:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 3003:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 3004:
			// 3004 and 16007 show this identical register-or-login prompt, and 15015 shows a
			// near-identical one, so the toast alone does not reveal which code arrived.
			ToastUtil.showMessage("需要注册或登录" );
			break;
		case 4001:
			ToastUtil.showMessage("帐号或密码输入错误！" );
			break;
		case 4002:
			ToastUtil.showMessage("注册失败" );
			break;
		case 4003:
			ToastUtil.showMessage("头像上传失败，请尝试更改头像" );
			break;
		case 4004:
			ToastUtil.showMessage("第三方帐号验证失败！" );
			break;
		case 4005:
			ToastUtil.showMessage("更改昵称失败" );
			break;
		case 4006:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 4007:
			ToastUtil.showMessage("密码验证失败" );
			break;
		case 4008:
			ToastUtil.showMessage("密码上传错误" );
			break;
		case 4009:
			ToastUtil.showMessage("已经注册过该账号" );
			break;
		case 4010:
			ToastUtil.showMessage("该手机号码已注册过" );
			break;
		case 4011:
			ToastUtil.showMessage("发送短信失败" );
			break;
		case 4012:
			ToastUtil.showMessage("验证码不正确" );
			break;
		case 4013:
			ToastUtil.showMessage("邀请码不存在" );
			break;
		case 4014:
			// The 60-second limit exists only in this message text; nothing in this class times or
			// enforces it.
			ToastUtil.showMessage("60秒内不能重复发送短信" );
			break;
		case 4015:
			ToastUtil.showMessage("上传密码失败" );
			break;
		case 4016:
			ToastUtil.showMessage("该手机没有注册" );
			break;
		case 4017:
			ToastUtil.showMessage("发送短信超过今日限额" );
			break;
		case 4018:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 4019:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 4020:
			ToastUtil.showMessage("第三方注册失败" );
			break;
		case 4021:
			ToastUtil.showMessage("上传手机号码失败" );
			break;
		case 4022:
			ToastUtil.showMessage("上传昵称失败" );
			break;
		case 4023:
			ToastUtil.showMessage("上传头像失败" );
			break;
		case 4024:
			ToastUtil.showMessage("啊哦，你和别人重名了" );
			break;
		case 4025:
			// Likewise, the eight-character nickname limit is only wording here; no length is
			// checked.
			ToastUtil.showMessage("昵称不能超过8个字" );
			break;
		case 4026:
			ToastUtil.showMessage("第三方用户已在本平台注册过" );
			break;
		case 4027:
			ToastUtil.showMessage("第三方用户未在本平台注册过" );
			break;
		case 4028:
			ToastUtil.showMessage("邀请码验证失败" );
			break;
		case 4029:
			ToastUtil.showMessage("后台登录用户信息出错" );
			break;
		case 4030:
			ToastUtil.showMessage("简介过长" );
			break;
		case 4031:
			ToastUtil.showMessage("更新用户简介出错" );
			break;
		
		// 小米手环
		case 4100:
			// 4100 and 4101 deal with band binding inside the 4xxx range, separately from the
			// 8101–8110 group, which also covers Mi account binding.
			ToastUtil.showMessage("小米手环已绑定" );
			break;
		case 4101:
			ToastUtil.showMessage("获取小米id失败" );
			break;
			
		case 5001:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 5002:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 5003:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 5004:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 5005:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 6001:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 6002:
			ToastUtil.showMessage("今天已获取大米" );
			break;
		case 6003:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 6004:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 7001:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 7002:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 7003:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 7004:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 7005:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 8001:
			ToastUtil.showMessage("获取数据失败" );
			break;
		case 8002:
			ToastUtil.showMessage("同步数据失败" );
			break;
		case 8003:
			ToastUtil.showMessage("没有有效的目标信息" );
			break;
		case 8004:
			ToastUtil.showMessage("获取大米失败" );
			break;
		case 8005:
			// 6002 and 8005 both tell the user that rice was already collected today, under
			// different codes, so either one yields true with nearly the same toast.
			ToastUtil.showMessage("今天已经领取大米了" );
			break;
		case 8006:
			ToastUtil.showMessage("设备当天已经领取过米有氧" );
			break;
		case 8007:
			ToastUtil.showMessage("本地时间不匹配" );
			break;
		case 8101:
			ToastUtil.showMessage("该小米账号已被绑定" );
			break;
		case 8102:
			ToastUtil.showMessage("用户已经绑定了小米账号" );
			break;
		case 8103:
			ToastUtil.showMessage("小米账号绑定失败" );
			break;
		case 8104:
			ToastUtil.showMessage("没有绑定小米账号" );
			break;
		case 8105:
			ToastUtil.showMessage("获取小米步数失败" );
			break;
		case 8106:
			ToastUtil.showMessage("小米用户没有绑定手环" );
			break;
		case 8107:
			ToastUtil.showMessage("access_token过期" );
			break;
		case 8108:
			ToastUtil.showMessage("用户没有授权" );
			break;
		case 8110:
			// This is the last case in the 8100 group; 8109 is skipped, so it falls through to
			// default.
			ToastUtil.showMessage("该手环今天已和其他账号同步" );
			break;
		case 9001:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 9002:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 9003:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 10001:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 10002:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 11001:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 11002:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 11003:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 11004:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 11005:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 11006:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 11101:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 11102:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 11103:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 12001:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 12002:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 13001:
			ToastUtil.showMessage("错误码："+error );
			break;
			
		// 米袋
		case 13102:
			ToastUtil.showMessage("米袋获米失败" );
			break;
		case 13103:
			ToastUtil.showMessage("今天已经捡过米袋了" );
			break;
		case 14001:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 14002:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 15001:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 15002:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 15003:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 15004:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 15011:
			ToastUtil.showMessage("登录失败" );
			break;
		case 15015:
			ToastUtil.showMessage("请登录或注册后操作" );
			break;
		case 16001:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 16002:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 16003:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 16004:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 16005:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 16006:
			ToastUtil.showMessage("对陌生人私信过于频繁，发送失败" );
			break;
		case 16007:
			ToastUtil.showMessage("需要注册或登录" );
			break;
		case 17001:
			ToastUtil.showMessage("错误码："+error );
			break;
			
		// 打卡
		case 18001:
			ToastUtil.showMessage("今天已打卡" );
			break;
		case 18002:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 18201:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 18202:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 18203:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 18204:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 18205:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 18206:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 18207:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 18208:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 18301:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 18302:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 18303:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 19001:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 20001:
			ToastUtil.showMessage("错误码："+error );
			break;
		case 20002:
			ToastUtil.showMessage("错误码："+error );
			break;
		default:
			// Unknown codes end here, including negative values and gaps in the numbering. The
			// toast is still shown, with the number appended: for example, -1 gives
			// 网络连接失败，请检查网络：-1.
			ToastUtil.showMessage("网络连接失败，请检查网络："+error );
			// Returning here instead of breaking is what separates unknown codes from listed ones.
			// The toast has already appeared either way, so false only reports that the code was
			// not in the list.
			return false;
		}

		// Only the break of a listed case reaches this return.
		return true;
	}

	/** The same as handleError, under the names other screens call it by. */
	public static boolean handle(Context context, int error) {
		// Forwards both arguments unchanged, so the toast and the boolean match handleError for
		// every code.
		return handleError(context, error);
	}

	/**
	 * Another forwarding entry point with identical behaviour. Despite its name, it also returns
	 * the handled flag: showError(ctx, 4012) toasts that the verification code is incorrect and
	 * returns true, while showError(ctx, 99) toasts the network-failure text with 99 and returns
	 * false.
	 */
	public static boolean showError(Context context, int error) {
		return handleError(context, error);
	}
}
