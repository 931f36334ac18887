/*
 * Holds the SDK's user-facing texts in public static fields that other classes read directly, such
 * as the purchase messages in BillingManager. loadLanguage reads
 * sdk_language_<language>.properties from the assets through AssetPropertiesLoader and copies
 * selected keys into those fields. Until a load succeeds, each field keeps its default, which is
 * an empty string for all but linkAccTempMsg6.
 */
package com.meldevo.sdk.models;

import android.content.Context;

import java.util.Properties;

public class LocalizedStrings {
	/**
	 * Example: language "en" opens sdk_language_en.properties, and a null language gives
	 * sdk_language_null.properties. If the file cannot be opened, the loader returns null, the
	 * first getProperty throws NullPointerException, and the catch leaves every field unchanged.
	 */
	public static void loadLanguage(Context context, String language) {
		String fileName = "sdk_language_" + language + ".properties";
		try {
			AssetPropertiesLoader loader = new AssetPropertiesLoader();
			Properties mProp = loader.loadProperties(context, fileName);
			// Every key read below must exist: getProperty returns null for a missing key,
			// toString then throws, and the catch ends the load at that line, so fields assigned
			// earlier take the new language while later ones keep their old values.
			mainTitle = mProp.getProperty("Main_Title").toString();
			mainSiginGg = mProp.getProperty("Main_Sigin_GG").toString();
			mainSiginFb = mProp.getProperty("Main_Sigin_FB").toString();
			mainSiginId = mProp.getProperty("Main_Sigin_ID").toString();
			mainSiginGuest = mProp.getProperty("Main_Sigin_Guest").toString();

			welcomeId = mProp.getProperty("Welcome_ID").toString();
			welcomeTimeDown = mProp.getProperty("Welcome_TimeDown").toString();
			welcomeBtnNext = mProp.getProperty("Welcome_BtnNext").toString();
			welcomeBtnLogout = mProp.getProperty("Welcome_BtnLogout")
					.toString();
			welcomeBtnLink = mProp.getProperty("Welcome_BtnLink").toString();

			loginTitle = mProp.getProperty("Login_Title").toString();
			loginAccount = mProp.getProperty("Login_Account").toString();
			loginPassword = mProp.getProperty("Login_Password").toString();
			loginBtnLogin = mProp.getProperty("Login_BtnLogin").toString();
			loginBtnRegis = mProp.getProperty("Login_BtnRegis").toString();
			loginBtnForgot = mProp.getProperty("Login_BtnForgot").toString();
			regisTitle = mProp.getProperty("Regis_Title").toString();
			regisAccount = mProp.getProperty("Regis_Account").toString();
			regisPassword = mProp.getProperty("Regis_Password").toString();
			regisEmail = mProp.getProperty("Regis_Email").toString();
			regisBtnRegis = mProp.getProperty("Regis_BtnRegis").toString();
			regisTempTitle = mProp.getProperty("Regis_Temp_Title").toString();
			regisTempMsg2 = mProp.getProperty("Regis_Temp_Msg2").toString();

			linkAccTitle = mProp.getProperty("LinkAcc_Title").toString();
			String linkAccNote = mProp.getProperty("LinkAcc_Note").toString();
			linkAccNewAcc = mProp.getProperty("LinkAcc_NewAcc").toString();
			linkAccPassword = mProp.getProperty("LinkAcc_Password").toString();
			linkAccEmail = mProp.getProperty("LinkAcc_Email").toString();
			String linkAccBtnSend = mProp.getProperty("LinkAcc_BtnSend")
					.toString();
			String linkAccBtnExit = mProp.getProperty("LinkAcc_BtnExit")
					.toString();
			linkAccBtnLink = mProp.getProperty("LinkAcc_BtnLink").toString();
			linkAccTempMsg6 = mProp.getProperty("LinkAcc_Temp_Msg6").toString();

			forgotPassTitle = mProp.getProperty("ForgotPass_Title").toString();
			forgotPassAccount = mProp.getProperty("ForgotPass_Account")
					.toString();
			forgotPassBtnSend = mProp.getProperty("ForgotPass_BtnSend")
					.toString();

			String changePassTitle = mProp.getProperty("ChangePass_Title")
					.toString();
			String changePassOTP = mProp.getProperty("ChangePass_OTP")
					.toString();
			String changePassNewPass = mProp.getProperty("ChangePass_NewPass")
					.toString();
			String changePassNewPassAgain = mProp.getProperty(
					"ChangePass_NewPassAgain").toString();
			String changePassBtnSend = mProp.getProperty("ChangePass_BtnSend")
					.toString();
			String changePassTempMsg4 = mProp.getProperty(
					"ChangePass_Temp_Msg4").toString();
			changePassTempMsg41 = mProp.getProperty("ChangePass_Temp_Msg4_1")
					.toString();
			// The terms title is read from the key Support_Title_Terp as spelled here, so a
			// language file must use that exact key or loading stops at this line.
			supportTitleTerms = mProp.getProperty("Support_Title_Terp")
					.toString();
			supportTitlePolicy = mProp.getProperty("Support_Title_Policy")
					.toString();
			popupTitleError = mProp.getProperty("Popup_Title_Error").toString();
			popupTitleErrorCode = mProp.getProperty("Popup_Title_ErrorCode")
					.toString();
			popupTitleAlert = mProp.getProperty("Popup_Title_Alert").toString();
			String popupBtnClose = mProp.getProperty("Popup_Btn_Close")
					.toString();

			idInvalidMsg0 = mProp.getProperty("ID_Invalid_Msg0").toString();
			idInvalidMsg1 = mProp.getProperty("ID_Invalid_Msg1").toString();
			idInvalidMsg2 = mProp.getProperty("ID_Invalid_Msg2").toString();
			String passwordInvalidMsg0 = mProp.getProperty(
					"Password_Invalid_Msg0").toString();
			passwordInvalidMsg1 = mProp.getProperty("Password_Invalid_Msg1")
					.toString();
			String passwordInvalidMsg2 = mProp.getProperty(
					"Password_Invalid_Msg2").toString();
			String emailInvalidMsg0 = mProp.getProperty(
					"Email_Invalid_Msg0").toString();
			emailInvalidMsg1 = mProp.getProperty("Email_Invalid_Msg1")
					.toString();
			String otpInvalidMsg0 = mProp.getProperty("OTP_Invalid_Msg0")
					.toString();
			// This is the text BillingManager reports with codes -99 and 404.
			connectFailMsg0 = mProp.getProperty("Connect_Fail_Msg0").toString();
			String loadInfoFailMsg0 = mProp.getProperty("LoadInfo_Fail_Msg0")
					.toString();
			iapInvalidMsg0 = mProp.getProperty("IAP_Invalid_Msg0").toString();
			iapInvalidMsg1 = mProp.getProperty("IAP_Invalid_Msg1").toString();
			iapInvalidMsg2 = mProp.getProperty("IAP_Invalid_Msg2").toString();
			iapInvalidMsg3 = mProp.getProperty("IAP_Invalid_Msg3").toString();
			iapInvalidMsg4 = mProp.getProperty("IAP_Invalid_Msg4").toString();
			iapInvalidMsg5 = mProp.getProperty("IAP_Invalid_Msg5").toString();
			iapTitleSuccess = mProp.getProperty("IAP_Title_Success").toString();
			iapTitleFail = mProp.getProperty("IAP_Title_Fail").toString();

			// These keys feed the messages BillingManager reports, so a file lacking them leaves
			// those messages blank or in the previous language.
			iapSuccessMsg0 = mProp.getProperty("IAPSuccess_Msg0").toString();
			iapFailMsg0 = mProp.getProperty("IAPFail_Msg0").toString();
			iapFailMsg1 = mProp.getProperty("IAPFail_Msg1").toString();
			iapFailMsg2 = mProp.getProperty("IAPFail_Msg2").toString();
			String iapFailMsg3 = mProp.getProperty("IAPFail_Msg3").toString();
			iapFailMsg4 = mProp.getProperty("IAPFail_Msg4").toString();
			iapFailMsg5 = mProp.getProperty("IAPFail_Msg5").toString();
			fbFailMsg0 = mProp.getProperty("FBFail_Msg0").toString();
			fbFailMsg1 = mProp.getProperty("FBFail_Msg1").toString();
			ggFailMsg0 = mProp.getProperty("GGFail_Msg0").toString();
			String ggFailMsg1 = mProp.getProperty("GGFail_Msg1").toString();

		} catch (Exception e) {
			
		}
	}

	/**
	 * Empty defaults mean texts shown before a successful loadLanguage come out blank.
	 */
	public static String mainTitle = "";
	public static String mainSiginGg = "";
	public static String mainSiginFb = "";
	public static String mainSiginId = "";
	public static String mainSiginGuest = "";

	public static String welcomeId = "";
	public static String welcomeTimeDown = "";
	public static String welcomeBtnNext = "";
	public static String welcomeBtnLogout = "";
	public static String welcomeBtnLink = "";

	public static String loginTitle = "";
	public static String loginAccount = "";
	public static String loginPassword = "";
	public static String loginBtnLogin = "";
	public static String loginBtnRegis = "";
	public static String loginBtnForgot = "";
	public static String regisTitle = "";
	public static String regisAccount = "";
	public static String regisPassword = "";
	public static String regisEmail = "";
	public static String regisBtnRegis = "";
	public static String regisTempTitle = "";
	public static String regisTempMsg2 = "";

	public static String linkAccTitle = "";
	public static String linkAccNewAcc = "";
	public static String linkAccPassword = "";
	public static String linkAccEmail = "";
	public static String linkAccBtnLink = "";
	/**
	 * Unlike the others, this default is the pattern %1$s, which, if formatted with one argument,
	 * yields just that argument until a language file replaces it.
	 */
	public static String linkAccTempMsg6 = "%1$s";

	public static String forgotPassTitle = "";
	public static String forgotPassAccount = "";
	public static String forgotPassBtnSend = "";

	public static String changePassTempMsg41 = "";

	public static String supportTitleTerms = "";
	public static String supportTitlePolicy = "";

	public static String popupTitleError = "";
	public static String popupTitleErrorCode = "";
	public static String popupTitleAlert = "";

	public static String idInvalidMsg0 = "";
	public static String idInvalidMsg1 = "";
	public static String idInvalidMsg2 = "";
	public static String passwordInvalidMsg1 = "";
	public static String emailInvalidMsg1 = "";
	public static String connectFailMsg0 = "";
	public static String iapInvalidMsg0 = "";
	public static String iapInvalidMsg1 = "";
	public static String iapInvalidMsg2 = "";
	public static String iapInvalidMsg3 = "";
	public static String iapInvalidMsg4 = "";
	public static String iapInvalidMsg5 = "";
	public static String iapTitleSuccess = "";
	public static String iapTitleFail = "";

	/**
	 * Read by BillingManager: iapSuccessMsg0 on verified purchases, iapFailMsg0 for -1002,
	 * iapFailMsg1 and iapFailMsg2 for -1003, and iapFailMsg4 and iapFailMsg5 as prefixes of the
	 * -1004 and -1008 messages.
	 */
	public static String iapSuccessMsg0 = "";
	public static String iapFailMsg0 = "";
	public static String iapFailMsg1 = "";
	public static String iapFailMsg2 = "";
	public static String iapFailMsg4 = "";
	public static String iapFailMsg5 = "";

	public static String fbFailMsg0 = "";
	public static String fbFailMsg1 = "";

	public static String ggFailMsg0 = "";
}
