/*
 * Drives a SIM card through a CardDevice by sending hex-string APDU commands and checking the hex
 * replies. Every command goes through transmit, which converts with HexUtil and returns the reply
 * as uppercase hex, or "" when the reader throws or returns null, so an empty reply fails the
 * length and prefix checks that follow. writeCard first checks that the card's ICCID matches. It
 * then runs a '!'-separated command script, writes the IMSI and the phone number, and reads each
 * value back to verify it. Results are "0" or an "iccid||code||message" string from formatResult.
 * Almost every sequence starts by selecting 3F00 again, because the file the card has selected
 * carries over from one call to the next.
 */
package com.renletro.icardreader.apdu;

import android.annotation.SuppressLint;
import android.util.Log;

@SuppressLint("DefaultLocale")
public class CardWriter {

	private static final String TAG = CardWriter.class.getSimpleName();
	/**
	 * Reader that every command goes through; readPhoneNumber also calls cardPowerOn on it.
	 */
	CardDevice device;

	@SuppressLint("HandlerLeak")
	public CardWriter(CardDevice device) {
		this.device = device;
	}

	/**
	 * 白卡写卡入口方法
	 *
	 * @param bEnityCardWriterScript
	 *            写卡脚本
	 * @param iccid
	 *            待写卡iccid
	 * @param imsi
	 *            写入的IMSI
	 * @param telPhone
	 *            写入电话号码
	 * @return 写卡情况
	 */
	public String writeCard(String bEnityCardWriterScript, String iccid, String imsi, String telPhone) {
		return doWriteCard(bEnityCardWriterScript, iccid, imsi, telPhone);
	}

	/**
	 * 写白卡
	 */
	private String doWriteCard(String bEnityCardWriterScript, String iccid, String imsi, String telPhone) {
		// ICCID验证
		transmit("A0A40000023F00");
		transmit("A0A40000022FE2");
		// Reads 10 bytes, so a good reply is 20 hex digits of data plus the 4-digit status, 24
		// chars in all.
		String resp = transmit("A0B000000A");
		if (resp.length() != 24)
			return formatResult(iccid, resp, "读卡失败");
		if (!resp.endsWith("9000")) {
			return formatResult(iccid, resp, "读卡失败");
		}
		// The card stores the digits swapped within each byte, so swapping each pair gives the
		// printable ICCID, e.g. "981..." becomes "89...".
		String newStr = resp.substring(0, 20);
		newStr = swapDigits(newStr);
		System.out.println(newStr);
		// The comparison ignores case; a mismatch means the card differs from the one the caller
		// read earlier, and returns code -2.
		if (!newStr.equalsIgnoreCase(iccid)) {
			return formatResult(iccid, "-2", "白卡已更换,请重新读卡");
		}

		// 指令验证
		String[] carScriptCommand = bEnityCardWriterScript.split("!");
		// Ends up holding the last command the script sent; the SMS check below compares it with
		// the record read back from the card.
		String writeCardSms = null;
		for (int i = 1; i < carScriptCommand.length; i++) {
			String sCardWriterCommand = carScriptCommand[i];
			int iIndex = sCardWriterCommand.indexOf(",,");
			if (-1 == iIndex) {
				return formatResult(iccid, "-1", "写卡脚本格式解析返回字符错误！");
			}
			// Expected reply for this entry, with its spaces removed so that it can match the
			// unspaced hex from transmit.
			String sCardWriterReturn = sCardWriterCommand.substring(iIndex + 2).replace(" ", "");
			sCardWriterCommand = sCardWriterCommand.substring(0, iIndex);
			int iIndexSplash = sCardWriterCommand.indexOf(",");
			if (-1 == iIndexSplash) {
				return formatResult(iccid, "-1", "写卡脚本格式解析脚本命令错误！");
			}
			// Keeps only the text before the first comma, which drops the flag field, e.g. "S".
			sCardWriterCommand = sCardWriterCommand.substring(0, iIndexSplash);
			writeCardSms = sCardWriterCommand;
			String ret = transmit(sCardWriterCommand);
			// "9FXX" acts as a wildcard that accepts any reply starting with 9F; any other
			// expected value must equal the whole reply, ignoring case.
			if (sCardWriterReturn.equalsIgnoreCase("9FXX")) {
				if (!ret.toUpperCase().startsWith("9F")) {
					return formatResult(iccid, ret, "执行脚本指令[" + sCardWriterCommand + "]错误出错");
				}
			} else if (!ret.equalsIgnoreCase(sCardWriterReturn)) {
				return formatResult(iccid, ret, "执行脚本指令[" + sCardWriterCommand + "]错误出错");
			}
		}

		// Lc byte 0x12 is 18 bytes, which holds two copies of the 9-byte encoded IMSI built below.
		String id = "A0F4000012";
		String cmdSmsFormat = "809" + imsi;
		String swappedDigits = "";
		// Prefixes "809" and swaps each digit pair, e.g. imsi "460001234567890" gives
		// "809460001234567890" and then "084906002143658709", 18 hex digits. When the length is
		// odd, the floor division drops the last digit.
		int tmpLen = cmdSmsFormat.length() / 2;
		for (int i = 0; i < tmpLen; i++) {
			swappedDigits += cmdSmsFormat.substring(1, 2) + cmdSmsFormat.substring(0, 1);
			cmdSmsFormat = cmdSmsFormat.substring(2);
		}
		resp = transmit(id + swappedDigits + swappedDigits);
		if (!resp.equalsIgnoreCase("9000"))
			return formatResult(iccid, resp, "加入IMIS失败");
		// 如果电话号码为空
		if ("".equals(telPhone)) {
			return "0";
		}

		// Each select must get a reply starting with 9F, otherwise the result carries that reply
		// and an empty message.
		String strResp = transmit("A0A40000023F00");
		if (!strResp.toUpperCase().startsWith("9F"))
			return formatResult(iccid, strResp, "");
		strResp = transmit("A0A40000027F10");
		if (!strResp.toUpperCase().startsWith("9F"))
			return formatResult(iccid, strResp, "");
		strResp = transmit("A0A40000026F40");
		if (!strResp.toUpperCase().startsWith("9F"))
			return formatResult(iccid, strResp, "");

		String cmdorder = "A0DC01041C";
		// A 34-hex prefix, plus 12 swapped digits, plus 10 F's makes 56 hex digits. That is 28
		// bytes, matching the 0x1C length in cmdorder and the 56 characters compared at the end.
		String content = "FFFFFFFFFFFFFFFFFFFFFFFFFFFF089168";

		// Only 11-digit numbers are written; any other length returns -3.
		if (telPhone != null && telPhone.length() == 11) {
			// Padding with F gives an even count, and each pair is then swapped, e.g.
			// "13800138000" becomes "13800138000F" and then "310810830 0F0" without the space,
			// that is "3108108300F0".
			String telPhoneNumber = telPhone + "F";
			for (int i = 0; i < telPhoneNumber.length() - 1; i += 2)
				content += telPhoneNumber.substring(i + 1, i + 1 + 1) + telPhoneNumber.substring(i, i + 1);
			content += "FFFFFFFFFF";
			resp = transmit(cmdorder + content);
			if (!resp.equalsIgnoreCase("9000"))
				return formatResult(iccid, resp, "写入手机号码出错");

			// failmessage is reassigned as each verification stage begins, so a failed comparison
			// reports the current stage.
			String failmessage = "验证IMSI失败";
			strResp = transmit("A0A40000023F00");
			if (!strResp.toUpperCase().startsWith("9F"))
				return formatResult(iccid, strResp, "");
			strResp = transmit("A0A40000027F20");
			if (!strResp.toUpperCase().startsWith("9F"))
				return formatResult(iccid, strResp, "");
			strResp = transmit("A0A40000026F07");
			if (!strResp.toUpperCase().startsWith("9F"))
				return formatResult(iccid, strResp, "");

			// Reads 9 bytes back: 18 hex digits of data plus the 4-digit status make 22 chars, and
			// the data must equal the swapped IMSI that was written.
			resp = transmit("A0B0000009");
			if (resp.length() != 22)
				return formatResult(iccid, resp, "");
			String newStrImsi = resp.substring(0, 18);
			String newStrCmd = resp.substring(18, 22);

			if (!"9000".equalsIgnoreCase(newStrCmd)) {
				return formatResult(iccid, resp, failmessage);
			}
			if (!swappedDigits.equalsIgnoreCase(newStrImsi)) {
				return formatResult(iccid, resp, failmessage);
			}

			// 验证
			strResp = transmit("A0A40000023F00");
			if (!strResp.toUpperCase().startsWith("9F"))
				return formatResult(iccid, strResp, "");
			strResp = transmit("A0A40000027FF0");
			if (!strResp.toUpperCase().startsWith("9F"))
				return formatResult(iccid, strResp, "");
			strResp = transmit("A0A40000026F07");
			if (!strResp.toUpperCase().startsWith("9F"))
				return formatResult(iccid, strResp, "");

			String admImsiResp = transmit("A0B0000009");
			if (admImsiResp.length() != 22)
				return formatResult(iccid, admImsiResp, "");
			String newStrImsi2 = admImsiResp.substring(0, 18);
			String newStrCmd2 = admImsiResp.substring(18, 22);

			// 校验失败时返回的是第一次读取IMSI的结果
			if (!"9000".equalsIgnoreCase(newStrCmd2)) {
				return formatResult(iccid, resp, failmessage);
			}
			if (!swappedDigits.equalsIgnoreCase(newStrImsi2)) {
				return formatResult(iccid, resp, failmessage);
			}

			failmessage = "验证短信中心号码失败";
			strResp = transmit("A0A40000023F00");
			if (!strResp.toUpperCase().startsWith("9F"))
				return formatResult(iccid, strResp, "");
			strResp = transmit("A0A40000027F10");
			if (!strResp.toUpperCase().startsWith("9F"))
				return formatResult(iccid, strResp, "");
			strResp = transmit("A0A40000026F42");
			if (!strResp.toUpperCase().startsWith("9F"))
				return formatResult(iccid, strResp, "");
			// Reads record 1 with length 0x28, 40 bytes, so a good reply is 80 hex digits plus the
			// status, 84 chars.
			String checkSmsRet = transmit("A0B2010428");
			// The check runs only when the last script command was 90 chars: a 10-char command
			// header followed by the 80 hex digits written to the record. Any other length, or a
			// script with no entries, returns -2.
			if (writeCardSms != null && writeCardSms.length() == 90) {
				String sWriteCardSms = writeCardSms.substring(10, 90);
				sWriteCardSms = sWriteCardSms.toUpperCase();
				if (checkSmsRet.length() != 84)
					return formatResult(iccid, checkSmsRet, failmessage);
				String sFile = checkSmsRet.substring(0, 80).toUpperCase();
				String sCmd = checkSmsRet.substring(80, 84);
				if (!"9000".equalsIgnoreCase(sCmd)) {
					return formatResult(iccid, checkSmsRet, failmessage);
				}
				if (!sWriteCardSms.equalsIgnoreCase(sFile)) {
					return formatResult(iccid, checkSmsRet, failmessage);
				}
			} else {
				return formatResult(iccid, "-2", "短信中心号码写入失败");
			}

			failmessage = "电话号码校验失败";
			strResp = transmit("A0A40000023F00");
			if (!strResp.toUpperCase().startsWith("9F"))
				return formatResult(iccid, strResp, "");
			strResp = transmit("A0A40000027F10");
			if (!strResp.toUpperCase().startsWith("9F"))
				return formatResult(iccid, strResp, "");
			strResp = transmit("A0A40000026F40");
			if (!strResp.toUpperCase().startsWith("9F"))
				return formatResult(iccid, strResp, "");
			// Reads back the 28-byte record written above. A reply of at least 60 chars is
			// accepted, and anything after the 4-digit status is ignored.
			String callNumberRet = transmit("A0B201041C");
			if (callNumberRet.length() < 60)
				return formatResult(iccid, callNumberRet, failmessage);
			String callNumber = callNumberRet.substring(0, 56).toUpperCase();
			String sResp = callNumberRet.substring(56, 60);
			if (!"9000".equalsIgnoreCase(sResp)) {
				return formatResult(iccid, callNumberRet, failmessage);
			}
			// The record must equal exactly the content that was written, including the prefix and
			// the F padding.
			if (!content.equalsIgnoreCase(callNumber)) {
				return formatResult(iccid, callNumberRet, failmessage);
			}

			return "0";
		} else
			return formatResult(iccid, "-3", "手机号码错误");

	}

	/**
	 * 交换位置 交换为奇数位和偶数位进行交换
	 */
	private static String swapDigits(String source) {
		String swapped = "";

		for (int i = 0; i < source.length(); i++) {
			if (i % 2 == 0)
				swapped += source.charAt(i + 1);
			else
				swapped += source.charAt(i - 1);
		}
		return swapped;
	}

	public String isBlankCard() {

		return checkBlankCard();
	}

	/**
	 * 判断白卡方法
	 * 
	 * @return 0，白卡，-1，不是白卡
	 */
	private String checkBlankCard() {

		String successBlank = "0";
		String failBlank = "-1";
		// 01，判断是否为白卡
		transmit("A0A40000023F00");
		transmit("A0A40000027F20");
		transmit("A0A40000026F07");
		String resp1 = transmit("A0B0000009");
		if (resp1.length() != 22)
			return failBlank;
		String subStr1 = resp1.substring(0, 18);
		String cmdStr1 = resp1.substring(18, 22);
		if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(subStr1)) {
			return failBlank;
		}
		if (!"9000".equalsIgnoreCase(cmdStr1)) {
			return failBlank;
		}

		// 再读取7FF0下的6F07文件，同样要求为全FF
		transmit("A0A40000023F00");
		transmit("A0A40000027FF0");
		// The reply to this command is ignored.
		transmit("A0C0000016");
		transmit("A0A40000026F07");
		String resp2 = transmit("A0B0000009");
		if (resp2.length() != 22)
			return failBlank;
		String subStr2 = resp2.substring(0, 18);
		String cmdStr2 = resp2.substring(18, 22);
		if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(subStr2)) {
			return failBlank;
		}
		if (!"9000".equalsIgnoreCase(cmdStr2)) {
			return failBlank;
		}

		return successBlank;
	}

	public String getIccid() {

		return readIccid();
	}

	/**
	 * 读取ICCID
	 * 
	 * @return iccid
	 */
	private String readIccid() {

		String successIccid = "";
		String failIccid = "-1";
		transmit("A0A40000023F00");
		transmit("A0A40000022FE2");
		String resp = transmit("A0B000000A");
		if (resp.length() != 24)
			return failIccid;
		if (!resp.substring(20, 24).equalsIgnoreCase("9000")) {
			return failIccid;
		}
		// Does the same swap as swapDigits over the first 20 characters, leaving the status out.
		for (int i = 0; i < 20; i += 2) {
			successIccid = successIccid + resp.substring(i + 1, i + 2) + resp.substring(i, i + 1);
		}
		return successIccid;
	}

	/**
	 * 格式化返回值
	 */
	private String formatResult(String iccid, String retValue, String errDesc) {
		// E.g. iccid "89", retValue "6A82" and errDesc "x" give "89||6A82||x".
		return iccid + "||" + retValue + "||" + errDesc;
	}

	public String getPhoneNumber() {
		return readPhoneNumber();
	}

	/**
	 * 读取sim卡中的手机号码
	 * 
	 * @return 手机号码
	 */
	private String readPhoneNumber() {
		String call = "";
		String failPhone = "-1";

		String strResp = transmit("A0A40000023F00");
		if (!strResp.toUpperCase().startsWith("9F"))
			return failPhone;
		strResp = transmit("A0A40000027F10");
		if (!strResp.toUpperCase().startsWith("9F"))
			return failPhone;
		strResp = transmit("A0A40000026F40");
		if (!strResp.toUpperCase().startsWith("9F"))
			return failPhone;

		String resp = transmit("A0B201041C");
		resp = resp.trim();
		if (resp.length() < 60 || !"9000".equals(resp.substring(56, 60)))
			return failPhone;
		// Digits sit after the 34-hex prefix that writeCard uses. For example
		// "3108108300F0FFFFFFFFFF" swaps to "13800138000FFFFFFFFFFF", and the substring keeps
		// "13800138000", which drops the padding.
		for (int i = 34; i < 56; i += 2) {
			call = call + resp.charAt(i + 1) + resp.charAt(i);
		}

		// Runs only on the success path, after the read and before the result is returned.
		device.cardPowerOn();

		return call.substring(0, 11);
	}

	/**
	 * 发送APDU指令
	 * 
	 * @param sApdu
	 *            发送指令
	 * @return 返回结果, or "" when the reader fails or returns no data
	 */
	private String transmit(String sApdu) {
		Log.e(TAG, "apdu:" + sApdu);
		byte[] apdu = HexUtil.hexToBytes(sApdu);
		byte[] recvBuffer = new byte[0];
		String result;
		try {
			recvBuffer = device.transmitCard(apdu);

		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

		if (recvBuffer == null) {

			return "";
		}
		result = HexUtil.bytesToHex(recvBuffer, recvBuffer.length);
		Log.e(TAG, "result:" + result);
		return result;
	}

	/**
	 * IMSI写入接口方法
	 */
	public int writeImsi(String num) {

		int success = 1;
		int fail = 0;
		String id = "A0F4000012";

		int cardNum = 3;
		String strResp = "";
		String commandArray[] = { "A0A40000023F00", "A0A40000022FE2", "A0B000000A" };
		for (int i = 0; i < commandArray.length; i++) {
			strResp = transmit(commandArray[i]);
		}

		if (strResp.length() != 24)
			return cardNum;

		// Same "809" prefix and pair-swap encoding as in doWriteCard.
		String cmdSmsFormat = "809" + num;
		String swappedDigits = "";
		int tmpLen = cmdSmsFormat.length() / 2;
		for (int i = 0; i < tmpLen; i++) {
			swappedDigits += cmdSmsFormat.substring(1, 2) + cmdSmsFormat.substring(0, 1);
			cmdSmsFormat = cmdSmsFormat.substring(2);
		}
		String resp = transmit(id + swappedDigits + swappedDigits);
		if ("9000".equals(resp.replace(" ", "")))
			return success;
		else
			return fail;
	}

	// 执行短信中心号码写卡脚本并校验各指令返回值
	public int verifyScript(String iccid, String imsi) {

		int success = 1;
		int fail = 0;
		int cardNum = 3;
		String strResp = "";

		String commandArray[] = { "A0A40000023F00", "A0A40000022FE2", "A0B000000A" };
		for (int i = 0; i < commandArray.length; i++) {
			strResp = transmit(commandArray[i]);
		}

		if (strResp.length() != 24)
			return cardNum;
		// The iccid argument is padded with "801986" and "F", then pair-swapped into the data of
		// the record update in the built-in script.
		String cardNumber = "801986" + iccid + "F";
		String swappedDigits = "";
		int tmpLen = cardNumber.length() / 2;
		for (int i = 0; i < tmpLen; i++) {
			swappedDigits += cardNumber.substring(1, 2) + cardNumber.substring(0, 1);
			cardNumber = cardNumber.substring(2);
		}

		String strCardALL = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX!A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF"
				+ swappedDigits + "FFFFFFFFFFFF,S,,9000";

		String[] carScriptCommand = strCardALL.split("!");
		for (int i = 1; i < carScriptCommand.length; i++) {
			String sCardWriterCommand = carScriptCommand[i];
			int iIndex = sCardWriterCommand.indexOf(",,");
			if (-1 == iIndex) {
				Log.d(TAG, "写卡脚本格式解析返回字符错误！");
				return fail;
			}
			String sCardWriterReturn = sCardWriterCommand.substring(iIndex + 2).trim();
			sCardWriterCommand = sCardWriterCommand.substring(0, iIndex);
			int iIndexSplash = sCardWriterCommand.indexOf(",");
			if (-1 == iIndexSplash) {
				Log.d(TAG, "写卡脚本格式解析脚本命令错误！");
				return fail;
			}
			sCardWriterCommand = sCardWriterCommand.substring(0, iIndexSplash);
			String ret = transmit(sCardWriterCommand);
			// Unlike doWriteCard, the wildcard and the expected value are matched
			// case-sensitively; this works against transmit's uppercase output.
			if ("9FXX".equals(sCardWriterReturn)) {
				if (!ret.toUpperCase().startsWith("9F")) {
					Log.d(TAG, "213123");
					return fail;
				}
			} else {
				String mTemp = "";
				// Joins the reply's space-separated parts, so any spaces are removed before the
				// comparison.
				String mSub[] = ret.split(" ");
				for (int m = 0; m < mSub.length; m++) {
					mTemp += mSub[m];
					mTemp = mTemp.trim();
				}
				if (!mTemp.equals(sCardWriterReturn)) {
					Log.d(TAG, "3333");
					return fail;
				}
			}
		}
		return success;
	}

	/**
	 * Passes scriptFilter as verifyScript's iccid argument and null as imsi.
	 */
	public int verifyWithDefault(String scriptFilter, byte isPrex) {
		return verifyScript(scriptFilter, null);
	}

}
