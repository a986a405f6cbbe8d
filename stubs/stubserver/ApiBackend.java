// Stand-in for the app's API server: the work behind each API method (users, codes, loan flow, card, borrowing, bills), in memory.
package stubserver;

import static stubserver.ApiServer.json;
import static stubserver.ApiServer.obj;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** One instance per server; every call runs under its lock. Codes are printed to System.out in place of a phone. */
final class ApiBackend {
    record Product(int type, String name, int minMoney, int maxMoney, String unit, int[] terms) {}

    /** Money in cents; one entry per period in capital/interest. */
    record Quote(long money, int term, String unit, long[] capital, long[] interest, long authFee, long manageFee) {}

    static final List<Product> PRODUCTS = List.of(
            new Product(1, "学生专享", 500, 3000, "2", new int[]{1, 3, 6}),
            new Product(2, "工薪贷", 1000, 5000, "2", new int[]{3, 6, 12}),
            new Product(3, "短期周转", 500, 2000, "1", new int[]{7, 14, 30}));
    static final int[] COUPON_DAYS = {1, 3, 7, 30};
    static final String[][] ID_FILES = {{"hand_card_id", "手持身份证半身照片"}, {"front_card_id", "身份证正面照片"}, {"back_card_id", "身份证反面照片"}};
    static final String[][] SENSE_FILES = {{"blink_pic", "眨眼"}, {"mouth_pic", "张嘴"}, {"nod_pic", "点头"}, {"head_pic", "摇头"}};
    static final Map<String, String[][]> RELATIONS = new LinkedHashMap<>();
    static final String APP_ID = "stub-credit-app";

    static {
        RELATIONS.put("apprelationType", new String[][]{{"已婚", "1"}, {"未婚", "2"}, {"离异", "3"}});
        RELATIONS.put("appcontacts", new String[][]{{"父母", "1"}, {"配偶", "2"}, {"子女", "3"}, {"兄弟姐妹", "4"}});
        RELATIONS.put("appcontactsOther", new String[][]{{"同事", "1"}, {"朋友", "2"}, {"同学", "3"}, {"其他", "4"}});
    }

    static final class User {
        final String id, mobile;
        String password, realName = "", cardId, authStatus = "0", loanFlg = "0", invitedBy = "";
        int belong;
        long creditAmount, creditUsed;
        Quote quote, confirmed;
        Map<String, String> address, contacts, bank;
        String[] recognised; // {name, cardid} read from the ID photos (status 1)
        final Map<String, byte[]> idPhotos = new HashMap<>(), sensePhotos = new HashMap<>();
        int idUploads, syncPolls, processTimes, manualTimes;
        boolean idDone, senseDone, xuexinDone, zhimaDone, carrierPassed, phoneVerified, manualPhone, reviewReady;
        String xuexinUser, zhimaParams, servicePwd, carrierSms, carrierPic, challenge = "";
        final List<Map<String, Object>> bills = new ArrayList<>();

        User(String id, String mobile, String password) { this.id = id; this.mobile = mobile; this.password = password; }
    }

    private final Map<String, User> byId = new HashMap<>(), byMobile = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>(); // "smsType:mobile" -> code
    private final Map<String, String> lastSms = new HashMap<>(); // mobile -> last SMS code
    private final Map<String, String> picCodes = new HashMap<>(); // task_id or mobile -> picture code
    private final Random random = new SecureRandom();
    private final String signKey = new BigInteger(128, random).toString(16); // signs LoanZhimaSdkSecret params
    private int nextUserId = 10001, nextBillId = 1, nextTaskId = 1, nextOrderId = 1;

    synchronized String lastCode(String mobile) { return lastSms.get(mobile); }
    synchronized String lastPicCode(String key) { return picCodes.get(key); }

    synchronized Map<String, Object> call(Map<String, String> f, Map<String, byte[]> files, String base) {
        try {
            String method = s(f, "method");
            switch (method) {
                case "loginsubmit": return login(f);
                case "Register": return register(f);
                case "SendSms": return sendSms(f);
                case "ForgotPWd": return forgotPwd(f);
                case "ChangePwd": return changePwd(f);
                case "Upgrade": return ok(obj("versionCode", Integer.getInteger("stub.versionCode", 1),
                        "versionName", System.getProperty("stub.versionName", "1.0"),
                        "url", base + "/download/app.apk", "content", "1. 优化借款流程\n2. 修复已知问题"));
                case "HomeLoopList": return ok(List.of(
                        obj("attachmentValue", base + "/img/banner1.png", "picUrl", base + "/h5/banner1.html", "attachmentRemark", "新用户专享"),
                        obj("attachmentValue", base + "/img/banner2.png", "picUrl", base + "/h5/banner2.html", "attachmentRemark", "邀请有礼"),
                        obj("attachmentValue", base + "/img/banner3.png", "picUrl", "", "attachmentRemark", "安全保障")));
                case "HomeVersionList": return ok(List.of(obj("configValue", json(productList()))));
                case "LoanXXImageCode": return xxImageCode();
                default: break;
            }
            User u = byId.get(s(f, "userId"));
            if (u == null) return fail("请先登录！");
            switch (method) {
                case "UserSync": return ok(userJson(u));
                case "HomeVersionSelect": return versionSelect(u, f);
                case "LoanStepSelect": return ok(obj("url", nextUrl(u), "belong", u.belong));
                case "BorrowSelect": return borrowSelect(u);
                case "BorrowComputer": return borrowComputer(u, f);
                case "LoanComputeConfirm": return computeConfirm(u);
                case "LoanAddressSubmit": return addressSubmit(u, f);
                case "LoanUploadImg": return uploadImg(u, f, files);
                case "LoanSenseImg": return senseImg(u, files);
                case "LoanXXSubmit": return xxSubmit(u, f);
                case "LoanZhimaSdkSecret": return zhimaSecret(u);
                case "LoanZhimaCallBack": return zhimaCallBack(u, f);
                case "LoanSelectRelationType": return ok(List.of(obj("configValue", json(relationList()))));
                case "LoanInfoValidate": return infoValidate(u, f);
                case "LoanInfoSyncStatus": return syncStatus(u);
                case "LoanMobileLoginTianji": return ok(obj("phone", u.mobile, "userid", u.id, "times", String.valueOf(u.processTimes)));
                case "LoanMobileProcess": return mobileProcess(u, f);
                case "LoanYYSsubmitSmsCode": return submitSmsCode(u, f);
                case "LoanYYSsubmitPicCode": return submitPicCode(u, f);
                case "LoanYYSrefreshPicCode": return carrierMismatch(u, f) ? fail("运营商账户信息不符！") : ok(newCarrierPic(u));
                case "LoanYYSreturnMan": return returnMan(u, f);
                case "LoanYYSOver": return yysOver(u);
                case "LoanResult": return loanResult(u);
                case "BankList": return ok(u.bank == null ? null : obj("bankSign", "1", "bankName", u.bank.get("bankName"), "cardNo", u.bank.get("cardNo")));
                case "BankBind": return bankBind(u, f);
                case "BorrowSubmit": return borrowSubmit(u, f);
                case "BillUnrepaidList": return ok(bills(u, "0"));
                case "BillRepaidList": return ok(bills(u, "1"));
                case "BillRepayOrder": return repayOrder(u, f);
                default: return fail("未知的接口：" + method);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return fail("服务器错误：" + e);
        }
    }

    // ---- replies and small helpers ----

    private static Map<String, Object> ok() { return obj("success", true); }
    private static Map<String, Object> ok(Object data) { return obj("success", true, "data", data); }

    private static Map<String, Object> fail(String error) { return obj("success", false, "error", error); }

    private static Map<String, Object> fail(String error, Object data) { return obj("success", false, "error", error, "data", data); }

    private static String s(Map<String, String> f, String key) { return f.getOrDefault(key, ""); }

    private static boolean isMobile(String s) { return s.matches("1\\d{10}"); }

    private static boolean contains(int[] values, int v) {
        for (int x : values) if (x == v) return true;
        return false;
    }

    private static int toInt(String s) {
        return s.trim().matches("\\d{1,9}") ? Integer.parseInt(s.trim()) : -1;
    }

    private static String money(long cents) { return String.format("%d.%02d", cents / 100, cents % 100); }
    /** Whole yuan without decimals ("0", "3000"), else as money(). */
    private static String yuan(long cents) { return cents % 100 == 0 ? String.valueOf(cents / 100) : money(cents); }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    private String sms(String mobile, String purpose) {
        String code = digits(6);
        lastSms.put(mobile, code);
        System.out.println("[stubserver] SMS to " + mobile + " (" + purpose + "): " + code);
        return code;
    }

    private boolean takeSms(String type, String mobile, String code) {
        String key = type + ":" + mobile;
        if (code.isEmpty() || !code.equals(smsCodes.get(key))) return false;
        smsCodes.remove(key);
        return true;
    }

    static Product product(int type) {
        for (Product p : PRODUCTS) if (p.type() == type) return p;
        return null;
    }

    private static List<Object> productList() {
        List<Object> out = new ArrayList<>();
        for (Product p : PRODUCTS) out.add(obj("type", p.type(), "value", p.name(), "min_money", p.minMoney(), "max_money", p.maxMoney()));
        return out;
    }

    private static List<Object> relationList() {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, String[][]> e : RELATIONS.entrySet()) {
            List<Object> options = new ArrayList<>();
            for (String[] o : e.getValue()) options.add(obj("type", o[0], "code", o[1]));
            out.add(obj(e.getKey(), options));
        }
        return out;
    }

    private static boolean isRelation(String group, String code) {
        for (String[] o : RELATIONS.get(group)) if (o[1].equals(code)) return true;
        return false;
    }

    /** The agreed user JSON. A user whose finished loan flow was reported by LoanResult is authorised here. */
    private Map<String, Object> userJson(User u) {
        if (u.reviewReady && !u.authStatus.equals("5")) {
            u.authStatus = "5";
            // The credit line is simply the chosen product's maximum in cents, with no scoring;
            // for example, belong 2 gives 5000 * 100 = 500000, shown as "5000".
            u.creditAmount = product(u.belong).maxMoney() * 100L;
            System.out.println("[stubserver] user " + u.id + " authorised, credit " + money(u.creditAmount));
        }
        return obj("userId", u.id, "mobile", u.mobile, "realName", u.realName, "belong", u.belong, "authStatus", u.authStatus,
                "loanFlg", u.loanFlg, "creditAmount", yuan(u.creditAmount), "creditUsed", yuan(u.creditUsed), "invitedCode", "Q" + u.id);
    }

    // ---- account ----

    private Map<String, Object> login(Map<String, String> f) {
        User u = byMobile.get(s(f, "username"));
        if (u == null) return fail("该手机号未注册！");
        if (!u.password.equals(s(f, "enPassword"))) return fail("密码错误！");
        return ok(userJson(u));
    }

    private Map<String, Object> sendSms(Map<String, String> f) {
        String mobile = s(f, "mobile"), type = s(f, "smsType");
        if (!isMobile(mobile)) return fail("请输入正确的手机号码！");
        if (!type.equals("0") && !type.equals("1")) return fail("短信类型错误！");
        boolean registered = byMobile.containsKey(mobile);
        if (type.equals("0") && registered) return fail("该手机号已注册！");
        if (type.equals("1") && !registered) return fail("该手机号未注册！");
        smsCodes.put(type + ":" + mobile, sms(mobile, type.equals("0") ? "register" : "forgot password"));
        return ok();
    }

    private Map<String, Object> register(Map<String, String> f) {
        String mobile = s(f, "mobile"), pwd = s(f, "enPassword"), invite = s(f, "inviteCode").trim();
        if (!isMobile(mobile)) return fail("请输入正确的手机号码！");
        if (byMobile.containsKey(mobile)) return fail("该手机号已注册！");
        if (pwd.length() < 6 || pwd.length() > 20) return fail("密码长度必须在6-20位！");
        if (!invite.isEmpty() && !(invite.startsWith("Q") && byId.containsKey(invite.substring(1)))) return fail("推荐码不存在！");
        if (!takeSms("0", mobile, s(f, "code"))) return fail("短信验证码错误！");
        User u = new User(String.valueOf(nextUserId++), mobile, pwd);
        u.invitedBy = invite;
        byId.put(u.id, u);
        byMobile.put(mobile, u);
        System.out.println("[stubserver] registered user " + u.id + " " + mobile);
        return ok(userJson(u));
    }

    private Map<String, Object> forgotPwd(Map<String, String> f) {
        String mobile = s(f, "mobile"), pwd = s(f, "enPassword");
        User u = byMobile.get(mobile);
        if (u == null) return fail("该手机号未注册！");
        if (pwd.length() < 6 || pwd.length() > 20) return fail("密码长度必须在6-20位！");
        if (!takeSms("1", mobile, s(f, "code"))) return fail("短信验证码错误！");
        u.password = pwd;
        return ok();
    }

    private Map<String, Object> changePwd(Map<String, String> f) {
        User u = byMobile.get(s(f, "mobile"));
        String oldPwd = s(f, "oldPassword"), newPwd = s(f, "newPassword");
        if (u == null) return fail("该手机号未注册！");
        if (!u.password.equals(oldPwd)) return fail("旧密码错误！");
        if (newPwd.length() < 6 || newPwd.length() > 20) return fail("新密码长度必须在6-20位！");
        if (newPwd.equals(oldPwd)) return fail("新旧密码不得相同！");
        u.password = newPwd;
        return ok();
    }

    private Map<String, Object> versionSelect(User u, Map<String, String> f) {
        int belong = toInt(s(f, "belong"));
        if (product(belong) == null) return fail("请选择有效的产品！");
        if (u.belong != 0 && u.belong != belong) return fail("您已选择过产品，不可更改！");
        u.belong = belong;
        return ok();
    }

    // ---- amounts, terms and repayment figures ----

    private Map<String, Object> borrowSelect(User u) {
        Product p = product(u.belong);
        if (p == null) return fail("请先选择产品！");
        long max = p.maxMoney();
        if (u.authStatus.equals("5")) max = Math.min(max, (u.creditAmount - u.creditUsed) / 100);
        if (max < p.minMoney()) return fail("可用额度不足！");
        List<Object> amounts = new ArrayList<>(), terms = new ArrayList<>();
        for (long m = p.minMoney(); m <= max; m += 500) amounts.add(obj("loan_money_value", m + ".00"));
        for (int t : p.terms()) terms.add(obj("due_time_value", String.valueOf(t)));
        return ok(obj("due_unit", p.unit(), "loan_money", amounts, "due_time", terms));
    }

    /** Quote from loanMoney/dueTime/dueUnit/couponDay, or an error message. */
    private static Object quote(User u, Map<String, String> f) {
        Product p = product(u.belong);
        if (p == null) return "请先选择产品！";
        if (!s(f, "loanMoney").trim().matches("\\d{1,7}(\\.\\d{1,2})?")) return "借款金额格式错误！";
        long money = new BigDecimal(s(f, "loanMoney").trim()).movePointRight(2).longValueExact();
        if (money < p.minMoney() * 100L || money > p.maxMoney() * 100L) return "借款金额须在" + p.minMoney() + "-" + p.maxMoney() + "元之间！";
        int term = toInt(s(f, "dueTime"));
        if (!contains(p.terms(), term)) return "借款期限无效！";
        if (!p.unit().equals(s(f, "dueUnit"))) return "借款期限单位错误！";
        int coupon = 0;
        if (!s(f, "couponDay").isEmpty()) {
            coupon = toInt(s(f, "couponDay"));
            if (!contains(COUPON_DAYS, coupon)) return "优惠券无效！";
        }
        boolean days = p.unit().equals("1");
        int n = days ? 1 : term;
        long[] capital = new long[n], interest = new long[n];
        for (int i = 0; i < n; i++) {
            capital[i] = money / n + (i == n - 1 ? money % n : 0);
            interest[i] = money * 150 / 10000; // 1.5% a month
        }
        if (days) interest[0] = money * Math.max(0, term - coupon) * 5 / 10000; // 0.05% a day, coupon days free
        else interest[0] = interest[0] * (30 - Math.min(coupon, 30)) / 30; // coupon days free in the first month
        return new Quote(money, term, p.unit(), capital, interest, money * 2 / 100, money * 5 / 1000 * n);
    }

    private static Map<String, Object> quoteJson(Quote q) {
        List<Object> repays = new ArrayList<>();
        long total = 0;
        for (int i = 0; i < q.capital().length; i++) {
            repays.add(obj("loanCapital", money(q.capital()[i]), "loanInterest", money(q.interest()[i])));
            total += q.interest()[i];
        }
        return obj("loanMoney", money(q.money()), "interest", money(total), "authFee", money(q.authFee()),
                "manageFee", money(q.manageFee()), "repays", repays);
    }

    private Map<String, Object> borrowComputer(User u, Map<String, String> f) {
        Object q = quote(u, f);
        if (q instanceof String error) return fail(error);
        u.quote = (Quote) q;
        return ok(quoteJson(u.quote));
    }

    private Map<String, Object> computeConfirm(User u) {
        if (u.quote == null) return fail("请先选择借款金额和期限！");
        u.confirmed = u.quote;
        return ok();
    }

    // ---- loan flow ----

    /** The url code of the user's next loan-flow step, as LoanActivity.onGotoUrl routes them. */
    static String nextUrl(User u) {
        if (u.authStatus.equals("5")) return "personal_central";
        if (u.confirmed == null) return "loan_preview";
        if (u.address == null) return "basic_info";
        if (!u.idDone) return "img_upload";
        if (!u.senseDone) return "livingRecognition";
        if (u.belong == 1 && !u.xuexinDone) return "xuexin_validate";
        if (!u.zhimaDone) return "zhimaSDK";
        if (u.contacts == null || !(u.phoneVerified || u.manualPhone)) return "phone_validate";
        return "evaluate_waiting";
    }

    private Map<String, Object> addressSubmit(User u, Map<String, String> f) {
        String address = s(f, "customerAddress").trim(), qq = s(f, "qqNo").trim(), email = s(f, "email").trim();
        if (address.isEmpty()) return fail("地址不得为空！");
        if (!qq.matches("\\d{5,11}")) return fail("QQ号码格式错误！");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("邮箱格式错误！");
        u.address = Map.of("customerAddress", address, "qqNo", qq, "email", email);
        return ok();
    }

    private Map<String, Object> uploadImg(User u, Map<String, String> f, Map<String, byte[]> files) {
        // This stub only checks that each of the three ID photos arrived with at least one byte
        // and never looks at their content. With status 1 it returns the user's stored identity,
        // or a name and card number derived from the user id by nameFor and cardIdFor. Any
        // non-empty files therefore pass, where a card recognition service would read the name and
        // number from the image.
        String missing = missing(ID_FILES, files);
        if (missing != null) return fail(missing + "不得为空！");
        String status = s(f, "status");
        if (status.equals("1")) { // "recognise" the card: the stored identity, or one derived from the user
            u.recognised = u.realName.isEmpty() ? new String[]{nameFor(u), cardIdFor(u)} : new String[]{u.realName, u.cardId};
            return ok(obj("name", u.recognised[0], "cardid", u.recognised[1]));
        }
        if (!status.equals("2")) return fail("参数错误！");
        if (u.recognised == null) return fail("请先上传身份证照片进行识别！");
        for (String[] file : ID_FILES) u.idPhotos.put(file[0], files.get(file[0]));
        u.realName = u.recognised[0];
        u.cardId = u.recognised[1];
        u.idUploads++;
        u.idDone = true;
        return ok(obj("count", u.idUploads));
    }

    /** The label of the first file of spec ({part name, label} pairs) that did not arrive or is empty; null if all did. */
    private static String missing(String[][] spec, Map<String, byte[]> files) {
        for (String[] file : spec) if (files.get(file[0]) == null || files.get(file[0]).length == 0) return file[1];
        return null;
    }

    private static String nameFor(User u) {
        String surnames = "王李张刘陈杨赵黄周吴", given = "伟芳娜敏静丽强磊军洋";
        int n = Integer.parseInt(u.id);
        return "" + surnames.charAt(n % 10) + given.charAt(n / 10 % 10);
    }

    /** An 18-digit ID number with a valid check digit, derived from the user id. */
    private static String cardIdFor(User u) {
        int n = Integer.parseInt(u.id);
        String base = String.format("110101%04d%02d%02d%03d", 1980 + n % 20, 1 + n % 12, 1 + n % 28, n % 1000);
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (base.charAt(i) - '0') * weights[i];
        return base + "10X98765432".charAt(sum % 11);
    }

    private Map<String, Object> senseImg(User u, Map<String, byte[]> files) {
        if (!u.idDone) return fail("请先上传身份证照片！", obj("url", "img_upload_error", "message", "请先上传身份证照片！"));
        String missing = missing(SENSE_FILES, files);
        if (missing != null) return fail(missing + "照片不得为空！", obj("url", "livingRecognition_error", "message", missing + "照片不得为空！"));
        // The four liveness photos are stored as they arrive, and no face or motion check is made.
        // Any set of non-empty files completes this step.
        for (String[] file : SENSE_FILES) u.sensePhotos.put(file[0], files.get(file[0]));
        u.senseDone = true;
        return ok();
    }

    private Map<String, Object> xxImageCode() {
        String task = "xx" + nextTaskId++, code = digits(4);
        picCodes.put(task, code);
        System.out.println("[stubserver] student-site picture code for task " + task + ": " + code);
        return ok(obj("task_id", task, "auth_img", ApiServer.pngBase64(code)));
    }

    private Map<String, Object> xxSubmit(User u, Map<String, String> f) {
        if (u.belong != 1) return fail("仅学生用户需要学信网验证！");
        if (s(f, "xuexin_user").isEmpty() || s(f, "xuexin_pwd").isEmpty()) return fail("学信网帐号和密码不得为空！");
        String task = s(f, "task_id"), code = picCodes.get(task);
        if (!task.startsWith("xx") || code == null) return fail("验证码已失效，请刷新验证码！");
        if (!code.equalsIgnoreCase(s(f, "auth_code").trim())) return fail("验证码错误！");
        picCodes.remove(task);
        u.xuexinUser = s(f, "xuexin_user");
        u.xuexinDone = true;
        return ok(s(f, "ifManual").equals("2") ? "已提交人工审核" : "学信网验证成功");
    }

    private String sign(String params) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((signKey + params).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Object> zhimaSecret(User u) {
        String plain = "user_id=" + u.id + "&mobile=" + u.mobile + "&nonce=" + digits(8);
        u.zhimaParams = Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
        return ok(obj("appid", APP_ID, "params", u.zhimaParams, "sign", sign(u.zhimaParams)));
    }

    private Map<String, Object> zhimaCallBack(User u, Map<String, String> f) {
        String params = s(f, "params");
        // No credit provider takes part here. The callback passes only when the client returns the
        // exact params that LoanZhimaSdkSecret handed out, signed with this server's own random
        // signKey, together with APP_ID. Because signKey is drawn anew for each backend instance,
        // params issued before a restart no longer verify.
        if (u.zhimaParams == null || !params.equals(u.zhimaParams) || !s(f, "sign").equals(sign(params))
                || !APP_ID.equals(s(f, "app_id"))) {
            return fail("芝麻授权校验失败！");
        }
        u.zhimaParams = null;
        u.zhimaDone = true;
        return ok();
    }

    private Map<String, Object> infoValidate(User u, Map<String, String> f) {
        if (!s(f, "customerMobile").equals(u.mobile)) return fail("updatephone", List.of(u.mobile));
        String m1 = s(f, "atten1Mobile").trim(), m2 = s(f, "atten2Mobile").trim();
        if (s(f, "atten1Name").isBlank() || s(f, "atten2Name").isBlank()) return fail("联系人姓名不得为空！");
        if (!isMobile(m1) || !isMobile(m2)) return fail("联系人手机号格式错误！");
        if (m1.equals(u.mobile) || m2.equals(u.mobile)) return fail("联系人手机号不能是本人手机号！");
        if (m1.equals(m2)) return fail("两位联系人手机号不能相同！");
        if (!isRelation("apprelationType", s(f, "type")) || !isRelation("appcontacts", s(f, "relation1"))
                || !isRelation("appcontactsOther", s(f, "relation2"))) {
            return fail("联系人关系无效！");
        }
        u.contacts = new HashMap<>(f);
        u.contacts.remove("method");
        u.contacts.remove("userId");
        u.syncPolls = 0;
        return ok();
    }

    /** 1 nothing submitted, 3 pending (first poll after a submit), 2 carrier check needed, 5 phone step done. */
    private Map<String, Object> syncStatus(User u) {
        if (u.contacts == null) return ok(obj("code", 1, "message", "请先提交联系人信息"));
        if (u.phoneVerified || u.manualPhone) return ok(obj("code", 5, "message", "手机验证已完成"));
        if (u.syncPolls++ == 0) return ok(obj("code", 3, "message", "信息同步中"));
        return ok(obj("code", 2, "message", "请验证运营商信息"));
    }

    // ---- carrier check: attempt 1 asks an SMS code, attempt 2 a picture code then an SMS code, later both at once.
    // A challenge's "method" names the API method that answers it. LoanStep42 echoes it in the form field "method",
    // which also carries the API method (ApiParams lets the API method win), so the challenge kind is kept here. ----

    private static boolean carrierMismatch(User u, Map<String, String> f) {
        return !u.mobile.equals(s(f, "cellphone")) || !u.id.equals(s(f, "userid"));
    }

    private String newCarrierPic(User u) {
        u.carrierPic = digits(4);
        picCodes.put(u.mobile, u.carrierPic);
        System.out.println("[stubserver] carrier picture code for " + u.mobile + ": " + u.carrierPic);
        return ApiServer.pngBase64(u.carrierPic);
    }

    private String newCarrierSms(User u) {
        u.carrierSms = sms(u.mobile, "carrier check");
        return "验证码已发送至" + u.mobile.substring(0, 3) + "****" + u.mobile.substring(7);
    }

    private Map<String, Object> mobileProcess(User u, Map<String, String> f) {
        if (carrierMismatch(u, f)) return fail("运营商账户信息不符！");
        String pwd = s(f, "password");
        // The first non-empty service password tried is taken as the user's one.
        if (pwd.isEmpty() || (u.servicePwd != null && !u.servicePwd.equals(pwd))) return ok(obj("key", "password_error"));
        u.servicePwd = pwd;
        u.carrierPassed = false;
        u.carrierSms = null;
        u.carrierPic = null;
        u.challenge = "";
        u.processTimes++;
        // Which challenge is sent depends only on how many times the service password was
        // submitted (processTimes); no mobile operator is contacted, and the codes are generated
        // and printed by this server.
        if (u.processTimes == 1) return smsChallenge(u);
        if (u.processTimes == 2) {
            u.challenge = "pic";
            return ok(obj("key", "pic_code", "method", "LoanYYSsubmitPicCode", "value", newCarrierPic(u)));
        }
        u.challenge = "pic_sms";
        return ok(obj("key", "message_pic_code", "method", "LoanYYSsubmitSmsCode", "value", newCarrierPic(u), "detail_hint", newCarrierSms(u)));
    }

    private Map<String, Object> smsChallenge(User u) {
        u.challenge = "sms";
        return ok(obj("key", "message_code", "method", "LoanYYSsubmitSmsCode", "detail_hint", newCarrierSms(u)));
    }

    private Map<String, Object> submitPicCode(User u, Map<String, String> f) {
        if (carrierMismatch(u, f)) return fail("运营商账户信息不符！");
        if (!s(f, "password").equals(u.servicePwd)) return ok(obj("key", "password_error"));
        if (!u.challenge.equals("pic")) return fail("请重新提交手机服务密码！");
        if (u.carrierPic == null || !u.carrierPic.equalsIgnoreCase(s(f, "picCode").trim())) return ok(obj("key", "pic_code_error"));
        u.carrierPic = null;
        return smsChallenge(u);
    }

    private Map<String, Object> submitSmsCode(User u, Map<String, String> f) {
        if (carrierMismatch(u, f)) return fail("运营商账户信息不符！");
        if (!s(f, "password").equals(u.servicePwd)) return ok(obj("key", "password_error"));
        if (!u.challenge.equals("sms") && !u.challenge.equals("pic_sms")) return fail("请重新提交手机服务密码！");
        if (u.challenge.equals("pic_sms") && (u.carrierPic == null || !u.carrierPic.equalsIgnoreCase(s(f, "picCode").trim()))) {
            return ok(obj("key", "pic_code_error"));
        }
        boolean right = u.carrierSms != null && u.carrierSms.equals(s(f, "messageCode").trim());
        u.carrierSms = null;
        if (!right) return ok(obj("key", "message_code_error"));
        u.carrierPic = null;
        u.challenge = "";
        u.carrierPassed = true;
        return ok(obj("key", "success"));
    }

    private Map<String, Object> returnMan(User u, Map<String, String> f) {
        if (s(f, "mobilePwd").isEmpty()) return fail("手机服务密码不得为空！");
        u.manualTimes++;
        u.manualPhone = true;
        return ok("已提交人工审核（第" + u.manualTimes + "次），请耐心等待！");
    }

    private Map<String, Object> yysOver(User u) {
        if (!u.carrierPassed) return fail("请先完成运营商验证！");
        u.phoneVerified = true;
        return ok(obj("url", nextUrl(u)));
    }

    private Map<String, Object> loanResult(User u) {
        if (nextUrl(u).equals("evaluate_waiting")) u.reviewReady = true; // the next UserSync/login authorises
        return ok(obj("personalInfo", u.address != null && u.contacts != null, "xuexin", u.xuexinDone,
                "photo", u.idDone, "living", u.senseDone, "phone", u.phoneVerified || u.manualPhone));
    }

    // ---- bank card, borrowing, bills ----

    private Map<String, Object> bankBind(User u, Map<String, String> f) {
        if (!u.authStatus.equals("5")) return fail("请先完成用户认证！");
        String bankName = s(f, "bankName").trim(), cardNo = s(f, "cardNo").replace(" ", ""), name = s(f, "realName").trim();
        if (bankName.isEmpty()) return fail("请选择开户银行！");
        // The card number is only checked to be 12 to 19 digits after spaces are removed, and the
        // reserved mobile only to match the mobile pattern. No bank is asked and no card check
        // digit is tested, so any digit string of that length binds.
        if (!cardNo.matches("\\d{12,19}")) return fail("银行卡号格式错误！");
        if (!isMobile(s(f, "mobile").trim())) return fail("请输入正确的预留手机号！");
        if (!name.isEmpty() && !name.equals(u.realName)) return fail("持卡人姓名与认证姓名不一致！");
        u.bank = Map.of("bankName", bankName, "cardNo", cardNo, "mobile", s(f, "mobile").trim());
        return ok(obj("bankSign", "1", "bankName", bankName, "cardNo", cardNo));
    }

    private Map<String, Object> borrowSubmit(User u, Map<String, String> f) {
        if (!u.authStatus.equals("5")) return fail("请先完成用户认证！");
        if (u.bank == null) return fail("请先绑定银行卡！");
        Object r = quote(u, f);
        if (r instanceof String error) return fail(error);
        Quote q = (Quote) r;
        if (q.money() > u.creditAmount - u.creditUsed) return fail("可用额度不足！");
        int n = q.capital().length;
        for (int i = 0; i < n; i++) {
            LocalDate due = q.unit().equals("1") ? LocalDate.now().plusDays(q.term()) : LocalDate.now().plusMonths(i + 1);
            u.bills.add(obj("billId", "B" + nextBillId++, "loanMoney", money(q.money()), "repayMoney", money(q.capital()[i] + q.interest()[i]),
                    "repayDate", due.toString(), "period", (i + 1) + "/" + n, "status", "0"));
        }
        u.creditUsed += q.money();
        u.loanFlg = "1";
        return ok(quoteJson(q));
    }

    private static List<Object> bills(User u, String status) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> b : u.bills) if (status.equals(b.get("status"))) out.add(b);
        return out;
    }

    private Map<String, Object> repayOrder(User u, Map<String, String> f) {
        for (Map<String, Object> b : u.bills) {
            if (!b.get("billId").equals(s(f, "billId"))) continue;
            if (b.get("status").equals("1")) return fail("该账单已还清！");
            return ok(obj("orderId", "O" + nextOrderId++, "billId", b.get("billId"), "amount", b.get("repayMoney"),
                    "userId", u.id, "subject", "还款 第" + b.get("period") + "期"));
        }
        return fail("账单不存在！");
    }
}
