/*
 * Lists the server operations the app can call, grouped as user account, home page, bills with
 * bank cards and borrowing, and the steps of the loan verification flow. ApiParams puts getValue()
 * of the chosen constant into each request's "method" form field, so the server sees this string,
 * not the constant's name.
 */
package com.mivelio.qianmi.controller.api;

/**
 * The API methods the app calls. The value travels in the form field "method" of every request.
 */
public enum ApiMethods {
    // 用户
    loginsubmit("loginsubmit"),
    Register("Register"),
    SendSms("SendSms"),
    ForgotPWd("ForgotPWd"),
    ChangePwd("ChangePwd"),
    UserSync("UserSync"),
    Upgrade("Upgrade"),
    // 首页
    HomeLoopList("HomeLoopList"),
    HomeVersionList("HomeVersionList"),
    HomeVersionSelect("HomeVersionSelect"),
    // 账单、银行卡、借款
    BillUnrepaidList("BillUnrepaidList"),
    BillRepaidList("BillRepaidList"),
    BillRepayOrder("BillRepayOrder"),
    BankList("BankList"),
    BankBind("BankBind"),
    BorrowSelect("BorrowSelect"),
    BorrowComputer("BorrowComputer"),
    BorrowSubmit("BorrowSubmit"),
    // 认证流程
    LoanStepSelect("LoanStepSelect"),
    LoanComputeConfirm("LoanComputeConfirm"),
    LoanAddressSubmit("LoanAddressSubmit"),
    LoanUploadImg("LoanUploadImg"),
    LoanSenseImg("LoanSenseImg"),
    LoanXXImageCode("LoanXXImageCode"),
    LoanXXSubmit("LoanXXSubmit"),
    LoanZhimaSdkSecret("LoanZhimaSdkSecret"),
    LoanZhimaCallBack("LoanZhimaCallBack"),
    LoanSelectRelationType("LoanSelectRelationType"),
    LoanInfoValidate("LoanInfoValidate"),
    LoanInfoSyncStatus("LoanInfoSyncStatus"),
    LoanMobileLoginTianji("LoanMobileLoginTianji"),
    LoanMobileProcess("LoanMobileProcess"),
    LoanYYSsubmitSmsCode("LoanYYSsubmitSmsCode"),
    LoanYYSsubmitPicCode("LoanYYSsubmitPicCode"),
    LoanYYSrefreshPicCode("LoanYYSrefreshPicCode"),
    LoanYYSreturnMan("LoanYYSreturnMan"),
    LoanYYSOver("LoanYYSOver"),
    LoanResult("LoanResult");

    /**
     * Text sent as "method". Here each value equals its constant's name, but renaming a constant
     * keeps the sent text the same as long as this string stays unchanged.
     */
    private final String value;

    ApiMethods(String value) {
        this.value = value;
    }

    /**
     * Read by ApiParams.getParamsList, which puts it in last so it overrides any caller field
     * named "method".
     */
    public String getValue() {
        return value;
    }
}
