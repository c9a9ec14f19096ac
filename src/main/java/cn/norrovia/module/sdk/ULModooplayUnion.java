/*
 * Connects the game to Google Play Billing for in-app purchases, and sends progress and payment
 * events to AppsFlyer, Firebase Analytics and EmbedSDK. onInitModule registers event listeners,
 * loads localized toast texts and starts the billing connection. Once setup succeeds, it loads
 * product details for the configured pay codes and re-checks owned purchases so that undelivered
 * ones are reissued. A pay request enters through onOpenPay, which stores the request in mParams
 * and launches the billing flow; the purchases-updated callback then matches the result against
 * mParams, reports success or failure, and consumes or acknowledges the purchase. Per-token
 * delivered, consumed and acknowledged flags are kept as JSON in shared storage, so a startup
 * query does not deliver a recorded token twice.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import cn.norrovia.base.ULApplication;
import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBaseSdk;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.myinterface.ULILifeCycle;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULSharedInfo;
import cn.norrovia.utils.ULString;
import cn.norrovia.utils.ULTool;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.appsflyer.AppsFlyerLib;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import we.studio.embed.EmbedSDK;

/**
 * Works as a pay module whose state is shared by every billing callback: static flags isPaying and
 * isBillingServiceConnected, plus the last accepted request in mParams and isStopDispatch. Because
 * of this, only one purchase can be matched at a time.
 */
@SuppressWarnings("unused")
public class ULModooplayUnion extends ULModuleBaseSdk implements ULILifeCycle {

    private static final String TAG = "ULModooplayUnion";
    /**
     * Shared-storage file whose keys are purchase tokens and whose values are JSON records holding
     * purchaseToken, productId and the delivered, consumed and acknowledged flags written by the
     * purchase handlers.
     */
    private static final String PURCHASE_TOKEN_SHARED_NAME = "purchaseTokenInfo";
    /**
     * Shared-storage file whose keys are pay codes and whose values are the JSON pay parameters
     * saved when a billing flow launches; deliverProductReissue reads them back to recover payId
     * and userData.
     */
    private static final String PAY_SHARED_NAME = "payCacheInfo";
    /**
     * Language code last seen by checkLanguage. It starts empty, so the first check reports a
     * change for any locale with a language.
     */
    private static String LANG = "";
    /**
     * These Chinese defaults stay in use until initString replaces them with localized resources,
     * and they are refreshed whenever the device language changes.
     */
    private static String PRODUCT_CONFIGURATION_NOT_EXISTS = "商品配置不存在!";
    private static String PAYMENT_SERVICE_UNAVAILABLE = "支付服务不可用";
    private static String PAYMENT_EXECUTING = "支付处理中";
    private Activity mActivity;
    /**
     * Play product details keyed by sku, which is the config payCode. onOpenPay refuses any code
     * missing here, so nothing can be bought until querySkuDetails has answered.
     */
    private final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    private BillingClient billingClient;
    /**
     * Set only by the billing setup callback and cleared on disconnect; it is static, so it is
     * shared by every instance.
     */
    private static boolean isBillingServiceConnected = false;
    /**
     * Blocks a second billing flow while one is open. Every branch of the purchases-updated
     * listener clears it, and so do onOpenPay's early failures.
     */
    private static boolean isPaying = false;
    /**
     * Pay parameters of the most recent accepted request. The purchase handlers read payId and
     * userData from it, so they can only match purchases against that last request.
     */
    private JsonObject mParams;
    /**
     * Dispatch flag of the last accepted request; it is passed back to every payResult for that
     * request.
     */
    private boolean isStopDispatch;

    @Override
    public void onExitGame(JsonValue jsonValue) {
    }

    /**
     * Handles game commands given as JSON with a cmd field. It returns null on every path and
     * sends any reply through NorroViaManager.JsonRpcCall instead. Input that cannot be parsed is
     * printed and ignored.
     */
    @Override
    public String onJsonAPI(String jsonString) {
        JsonObject jsonObject;
        try {
            jsonObject = JsonObject.readFrom(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // A missing cmd reads as an empty string and falls to the default branch.
        String cmd = ULTool.GetJsonVal(jsonObject, "cmd", "");

        switch (cmd) {
            // Replies with the current Play prices. The table is empty until querySkuDetails has
            // filled skuDetailsMap.
            case "/c/getDynamicPayInfo":
                JsonObject result = new JsonObject();
                result.set("code", 1);
                result.set("msg", "success");
                result.set("payInfo", getDynamicPayInfo());
                NorroViaManager.JsonRpcCall("/c/getDynamicPayInfoResult", result);
                break;
            // An analytics hook that acts only when cop_channel_id is 2. The data array is read as
            // an event type at index 0 followed by an id and an action.
            case "/c/postMegadata":
                String cop_channel_id = ULTool.getMergeJsonConfigString("cop_channel_id", "");
                String cop_game_id = ULTool.getMergeJsonConfigString("cop_game_id", "");
                if ("2".equals(cop_channel_id)) {
                    // Game 5: counts level completions that have an event id above 30000 and
                    // action 1, keeping the count in shared storage. An AppsFlyer Level_N event is
                    // sent on every third completion, up to 21.
                    if ("5".equals(cop_game_id)) {
                        JsonArray dataArr = ULTool.GetJsonValArray(jsonObject, "data", null);
                        String eventType = ULTool.asString(dataArr.get(0), "");
                        if ("levelComplete".equals(eventType)) {
                            int eventId = ULTool.asInt(dataArr.get(1), -1);
                            if (eventId > 30000) {
                                ULLog.e(TAG, "eventId:" + eventId);
                                int actionType = ULTool.asInt(dataArr.get(2), -1);
                                if (actionType == 1) {
                                    ULLog.e(TAG, "actionType:" + actionType);
                                    //关卡完成
                                    int levelCompleteCount = ULSharedInfo.getInstance().getInt(ULApplication.getMApplication(), "levelCompleteCount", "count", 0);
                                    levelCompleteCount++;
                                    ULSharedInfo.getInstance().putInt(ULApplication.getMApplication(), "levelCompleteCount", "count", levelCompleteCount);
                                    ULLog.e(TAG, "levelCount:" + levelCompleteCount);
                                    // Example: counts 3, 6 and so on up to 21 send Level_3 through
                                    // Level_21, which is seven events in total. Counts 4 or 24
                                    // send nothing.
                                    if (levelCompleteCount % 3 == 0 && levelCompleteCount <= 21) {
                                        //使用统一的命名前缀 + 完成次数作为事件名
                                        String levelEvent = "Level_" + levelCompleteCount;
                                        ULLog.e(TAG, "levelEvent:" + levelEvent);
                                        AppsFlyerLib.getInstance().logEvent(NorroViaManager.getGameActivity(), levelEvent, null);
                                    }
                                }
                            }
                        }
                    } else if ("11".equals(cop_game_id)) {
                        JsonArray dataArr = ULTool.GetJsonValArray(jsonObject, "data", null);
                        String eventType = ULTool.asString(dataArr.get(0), "");

                        if ("levelComplete".equals(eventType)) {
                            String levelID = ULTool.asString(dataArr.get(1), "");

                            // Ids of any other length are ignored, for example 6101 or 610010.
                            if (levelID.length() == 5) {
                                // 根据levelID的前缀来确定关卡类型，61开头表示主线关卡，3开头表示无尽关卡
                                if (levelID.startsWith("61")) { // 主线关卡
                                    int actionType = ULTool.asInt(dataArr.get(2), -1);
                                    if (actionType == 1) { // 通关事件
                                        ULLog.i(TAG, "【主线关卡完成】上报：" + levelID);
                                        int count = ULSharedInfo.getInstance().getInt(mActivity, "MD_166_REPORT", "main_level_count", 0);
                                        // Main-level reports are capped at five: the stored count
                                        // goes from 0 to 1 and sends main_level1, and so on up to
                                        // main_level5. The count is stored only when an event is
                                        // sent, so later completions change nothing.
                                        if (count < 5) {
                                            count += 1;
                                            String levelName = "main_level" + count;
                                            ULLog.i(TAG, "【主线关卡完成】上报：" + levelName);
                                            AppsFlyerLib.getInstance().logEvent(mActivity, levelName, null);
                                            ULSharedInfo.getInstance().putInt(mActivity, "MD_166_REPORT", "main_level_count", count);
                                        }
                                    }
                                } else if (levelID.startsWith("3")) { // 无尽关卡
                                    int actionType = ULTool.asInt(dataArr.get(2), -1);
                                    if (actionType == 1) { // 通关事件
                                        ULLog.i(TAG, "【无尽关卡完成】上报：" + levelID);
                                        int count = ULSharedInfo.getInstance().getInt(mActivity, "MD_166_REPORT", "infinity_level_count", 0);
                                        // Uses the same scheme with a cap of eight, sending
                                        // infinity_level1 through infinity_level8.
                                        if (count < 8) {
                                            count += 1;
                                            String levelName = "infinity_level" + count;
                                            ULLog.i(TAG, "【无尽关卡完成】上报：" + levelName);
                                            AppsFlyerLib.getInstance().logEvent(mActivity, levelName, null);
                                            ULSharedInfo.getInstance().putInt(mActivity, "MD_166_REPORT", "infinity_level_count", count);
                                        }
                                    }
                                }
                            }
                        } else if ("commonEvent".equals(eventType)) {
                            String commonEventID = ULTool.asString(dataArr.get(1), "");
                            if ("90001".equals(commonEventID)) {
                                List<String> towerLevels = Arrays.asList("10", "14", "18", "22", "26", "30");
                                String towerLevel = ULTool.asString(dataArr.get(2), "0");
                                if (towerLevels.contains(towerLevel)) {
                                    ULLog.i(TAG, "【主塔等级】上报：" + towerLevel);
                                    Map<String, Object> eventValues = new HashMap<>();
                                    eventValues.put("level", towerLevel);
                                    AppsFlyerLib.getInstance().logEvent(mActivity, "main_tower", eventValues);
                                }
                            }
                        }
                    }

                }
                break;
            default:
                break;
        }

        return null;
    }

    @Override
    public String onJsonRpcCall(String jsonString) {
        return null;
    }

    @Override
    public void onPayResult(ULModuleBaseSdk.payState state) {

    }

    /**
     * Adds this module's pay info to the channel info in jsonData. It is merged into any existing
     * payInfo, or set directly when none exists. The result is returned by changing jsonData; the
     * return value is always null.
     */
    @Override
    public JsonObject onResultChannelInfo(JsonObject jsonData) {

        JsonObject old_payInfo = ULTool.GetJsonValObject(jsonData, "payInfo", null);
        if (old_payInfo != null) {
            JsonObject merge = ULTool.mergeJson(old_payInfo, getPayInfoObj(), false);
            jsonData.set("payInfo", merge);
        } else {
            if (getPayInfoObj() != null) {
                jsonData.set("payInfo", getPayInfoObj());
            }
        }
        return null;
    }

    @Override
    public String getChannelPayInfoObjKey() {
        return "o_sdk_pay_modooplay_union_pay_info";
    }

    @Override
    public void onExitGameResult(ULModuleBaseSdk.exitState state) {

    }

    @Override
    public sortLoopLevel getSortLevel() {
        return null;
    }

    @Override
    public void onCreate() {

    }

    /**
     * Order matters here. mActivity must be set before checkLanguage, initString and the billing
     * client use it, and both listeners must exist before initBillingClientSdk wires them in.
     */
    @Override
    public void onInitModule() {

        ULLog.i(TAG, "onInitModule!");
        ulPriority.setPayPriority(PAY_PRIORITY_CHANNEL);
        ulPriority.setExitPriority(-2);
        addListener();
        mActivity = NorroViaManager.getGameActivity();
        ULFirebaseMessagingSdk.getToken();
        ULFirebaseRemoteConfig.init();
        // Receives every billing-flow result. Each branch clears isPaying and dispatches
        // eventOpenModooplayUnionPayCallBack with the code and message text, so listeners hear
        // about every outcome.
        PurchasesUpdatedListener purchasesUpdatedListener = (BillingResult billingResult, List<Purchase> purchases) -> {
            String tips = String.format("onPurchasesUpdated:code=%s;msg=%s", billingResult.getResponseCode(), billingResult.getDebugMessage());
            ULLog.e(TAG, tips);
            ULLog.i(TAG, "onPurchasesUpdated:" + purchases);
            switch (billingResult.getResponseCode()) {
                // OK: matches the returned purchases against mParams. A null list skips matching,
                // so no payResult is sent for it.
                case BillingClient.BillingResponseCode.OK:
                    if (purchases != null) {
                        handlePurchaseDirectly(purchases);
                    }
                    isPaying = false;
                    ULEventDispatcher.getInstance().dispatchEventWith("eventOpenModooplayUnionPayCallBack", tips);
                    break;
                // The user closed the Play sheet, which is reported as a cancel of the last
                // request.
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    payResult(ULModuleBaseSdk.payState.payCancel, mParams, isStopDispatch);
                    isPaying = false;
                    ULEventDispatcher.getInstance().dispatchEventWith("eventOpenModooplayUnionPayCallBack", tips);
                    break;
                // Play says the item is already owned. An async query of owned purchases then runs
                // through handlePurchaseOwned, and any purchases given in this callback are also
                // matched directly.
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    queryPurchase(false);
                    if (purchases != null) {
                        handlePurchaseDirectly(purchases);
                    }
                    isPaying = false;
                    ULEventDispatcher.getInstance().dispatchEventWith("eventOpenModooplayUnionPayCallBack", tips);
                    break;
                // Any other response code is reported as a failure of the last request.
                default:
                    payResult(ULModuleBaseSdk.payState.payFailed, mParams, isStopDispatch);
                    isPaying = false;
                    ULEventDispatcher.getInstance().dispatchEventWith("eventOpenModooplayUnionPayCallBack", tips);
            }
        };
        // Keeps the billing connection alive. A disconnect clears the flag and reconnects at once
        // with this same listener. A successful setup loads product details and replays owned
        // purchases.
        BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                ULLog.i(TAG, "onBillingServiceDisconnected");
                isBillingServiceConnected = false;
                billingClient.startConnection(this);
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                String tips = String.format("onBillingSetupFinished:code=%s;msg=%s", billingResult.getResponseCode(), billingResult.getDebugMessage());
                ULLog.e(TAG, tips);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isBillingServiceConnected = true;
                    querySkuDetails(billingClient);
                    // With isFirst true, owned purchases found at setup are reissued through
                    // handlePurchase instead of being matched against a pending request.
                    queryPurchase(true);
                }
            }
        };
        checkLanguage();
        initString();
        initBillingClientSdk(purchasesUpdatedListener, billingClientStateListener);

    }

    /**
     * Opens the Firebase UI login screen; it is reached only through the eventSetVersion listener.
     */
    private void startLoginActivity() {
        Intent intent = new Intent(mActivity, ULFirebaseUiActivity.class);
        mActivity.startActivity(intent);
    }

    /**
     * Reads the primary locale, using getLocales on Android N and later and the older locale field
     * before that. It returns true only when the language differs from LANG, and updates LANG. For
     * example, a switch from zh to en returns true once and false afterwards.
     */
    private boolean checkLanguage() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = mActivity.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = mActivity.getResources().getConfiguration().locale;
        }
        if (LANG.equals(locale.getLanguage())) {
            return false;
        }
        LANG = locale.getLanguage();
        return true;
    }

    /**
     * Replaces each toast text with its localized resource, keeping the current value as the
     * fallback.
     */
    private void initString() {
        PRODUCT_CONFIGURATION_NOT_EXISTS = ULString.get(mActivity, "ul_pay_common_product_info_not_exist", PRODUCT_CONFIGURATION_NOT_EXISTS);
        PAYMENT_SERVICE_UNAVAILABLE = ULString.get(mActivity, "ul_pay_common_payment_service_unavailable", PAYMENT_SERVICE_UNAVAILABLE);
        PAYMENT_EXECUTING = ULString.get(mActivity, "ul_pay_common_payment_executing", PAYMENT_EXECUTING);
    }

    /**
     * Builds the client with the purchase listener and pending-purchase support, then starts the
     * connection; its outcome arrives in the state listener passed in.
     */
    private void initBillingClientSdk(PurchasesUpdatedListener purchasesUpdatedListener, BillingClientStateListener billingClientStateListener) {
        billingClient = BillingClient.newBuilder(mActivity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        // Start the setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        billingClient.startConnection(billingClientStateListener);
    }

    /**
     * Asks Play for in-app details of every configured pay code. The answer fills skuDetailsMap
     * and pushes the resulting dynamic prices to the game as /c/getDynamicPayInfoResult.
     */
    private void querySkuDetails(BillingClient billingClient) {
        List<String> skuList = getSkuList();
        ULLog.e(TAG, "skuList:" + skuList);
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                                             List<SkuDetails> skuDetailsList) {
                ULLog.i(TAG, "onSkuDetailsResponse:" + skuDetailsList);
                // A null list leaves the map unchanged and sends nothing. Entries already in the
                // map stay, and a returned sku replaces its older entry.
                if (skuDetailsList == null) {
                    return;
                }
                for (SkuDetails skuDetails : skuDetailsList) {
                    skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                }
                JsonObject result = new JsonObject();
                result.set("code", 1);
                result.set("msg", "success");
                result.set("payInfo", getDynamicPayInfo());
                NorroViaManager.JsonRpcCall("/c/getDynamicPayInfoResult", result);
            }
        });
    }

    /**
     * Collects the payCode of each pay-info entry, skipping empty and repeated codes. For example,
     * entries with codes a, a, an empty code and b give [a, b].
     */
    private List<String> getSkuList() {

        JsonObject payInfoObj = getPayInfoObj();

        Iterator<JsonObject.Member> iterator = payInfoObj.iterator();
        List<String> skuList = new ArrayList<>();
        while (iterator.hasNext()) {
            JsonValue next = iterator.next().getValue();
            String payCode = ULTool.GetJsonVal(next.asObject(), "payCode", "");
            if (!skuList.contains(payCode) && !TextUtils.isEmpty(payCode)) {
                skuList.add(payCode);
            }
        }
        return skuList;
    }

    /**
     * Completes a fresh purchase against the pending request. The payId in mParams leads to its
     * config entry, and the first PURCHASED purchase whose first sku equals that entry's payCode
     * is the match. Any missing step returns without a payResult.
     */
    private void handlePurchaseDirectly(List<Purchase> purchases) {
        if (mParams == null) {
            return;
        }
        String payId = ULTool.GetJsonVal(mParams, "payId", "");
        if (TextUtils.isEmpty(payId)) {
            return;
        }
        JsonObject payInfoObj = getPayInfoObj();
        JsonObject payInfoItemObj = ULTool.GetJsonValObject(payInfoObj, payId, null);
        ULLog.i(TAG, "handlePurchaseDirectly:payInfoItemObj:" + payInfoItemObj);
        if (payInfoItemObj == null) {
            return;
        }
        String payCode = ULTool.GetJsonVal(payInfoItemObj, "payCode", "");
        if (TextUtils.isEmpty(payCode)) {
            return;
        }
        Purchase matchPurchase = null;
        boolean match = false;
        for (Purchase purchase : purchases) {
            int purchaseState = purchase.getPurchaseState();
            // Pending purchases are skipped, so a purchase that is still pending ends here as a
            // failure.
            if (purchaseState != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            ArrayList<String> skus = purchase.getSkus();
            if (skus == null || skus.isEmpty()) {
                continue;
            }
            // Only the first sku is compared, so a purchase with several skus matches on its first
            // item.
            if (payCode.equals(skus.get(0))) {
                matchPurchase = purchase;
                match = true;
                break;
            }
        }
        // Success is reported before the consume or acknowledge call finishes. Those calls update
        // the token record only when Play answers OK.
        if (match) {
            // 支付成功
            payResult(ULModuleBaseSdk.payState.paySuccess, mParams, isStopDispatch);
            // 消耗或确认该商品token
            String consumable = ULTool.GetJsonVal(payInfoItemObj, "consumable", "1");
            // consumable defaults to 1. Consuming lets the item be bought again; any other value
            // acknowledges the purchase, and the item stays owned.
            if (consumable.equals("1")) {
                consumePurchaseToken(matchPurchase);
            } else {
                acknowledgePurchase(matchPurchase);
            }


            // Marking the token as delivered stops handlePurchase from reissuing it when owned
            // purchases are queried at the next setup.
            String purchaseToken = matchPurchase.getPurchaseToken();
            String productId = matchPurchase.getSkus().get(0);
            JsonObject purchaseTokenInfoObj = getPurchaseTokenInfoObj(mActivity, purchaseToken);
            if (purchaseTokenInfoObj == null) {
                purchaseTokenInfoObj = new JsonObject();
            }
            purchaseTokenInfoObj.set("purchaseToken", purchaseToken);
            purchaseTokenInfoObj.set("productId", productId);
            // 标记已发货
            purchaseTokenInfoObj.set("delivered", true);
            savePurchaseTokenInfo(mActivity, purchaseToken, purchaseTokenInfoObj);


            // 配置中的价格除以100后上报
            String price = ULTool.GetJsonVal(payInfoItemObj, "price", "0");
            // Example: a config price of 499 reports the value 4.99 in both the EmbedSDK and the
            // Firebase w_payment events, with the Play order id as item_id.
            float amount = Float.parseFloat(price) / 100;
            Map<String, String> params = new HashMap<>();
            params.put("type", "gpa");
            params.put("value", String.valueOf(amount));
            params.put("item_id", matchPurchase.getOrderId());
            EmbedSDK.reportCustomEvent(mActivity, "w_payment", params);
            Bundle bundle = new Bundle();
            bundle.putString("type", "gpa");
            bundle.putString("value", String.valueOf(amount));
            bundle.putString("item_id", matchPurchase.getOrderId());
            FirebaseAnalytics.getInstance(mActivity).logEvent("w_payment", bundle);
        } else {
            // 支付失败
            payResult(ULModuleBaseSdk.payState.payFailed, mParams, isStopDispatch);
        }
    }

    /**
     * Handles ALREADY_OWNED after queryPurchase(false). It matches owned purchases against mParams
     * the same way handlePurchaseDirectly does. Once past the early returns, it answers the game
     * with /c/payResult carrying code, msg, payId and userData; it calls payResult only on
     * failure.
     */
    private void handlePurchaseOwned(List<Purchase> purchases) {
        if (mParams == null) {
            return;
        }
        String payId = ULTool.GetJsonVal(mParams, "payId", "");
        if (TextUtils.isEmpty(payId)) {
            return;
        }
        JsonObject payInfoObj = getPayInfoObj();
        JsonObject payInfoItemObj = ULTool.GetJsonValObject(payInfoObj, payId, null);
        ULLog.i(TAG, "handlePurchaseDirectly:payInfoItemObj:" + payInfoItemObj);
        if (payInfoItemObj == null) {
            return;
        }
        String payCode = ULTool.GetJsonVal(payInfoItemObj, "payCode", "");
        if (TextUtils.isEmpty(payCode)) {
            return;
        }
        boolean match = false;
        Purchase matchPurchase = null;
        for (Purchase purchase : purchases) {
            int purchaseState = purchase.getPurchaseState();
            if (purchaseState != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            ArrayList<String> skus = purchase.getSkus();
            if (skus == null || skus.isEmpty()) {
                continue;
            }
            if (payCode.equals(skus.get(0))) {
                matchPurchase = purchase;
                match = true;
                break;
            }
        }

        JsonObject result = new JsonObject();

        if (match) {
            // 消耗或确认该商品token
            boolean isFirst = false;
            String consumable = ULTool.GetJsonVal(payInfoItemObj, "consumable", "1");
            if (consumable.equals("1")) {
                consumePurchaseToken(matchPurchase);
                isFirst = true;
            } else {
                isFirst = !matchPurchase.isAcknowledged();
                acknowledgePurchase(matchPurchase);
            }
            if (isFirst) {
                // 配置中的价格除以100后上报
                String price = ULTool.GetJsonVal(payInfoItemObj, "price", "0");
                float amount = Float.parseFloat(price) / 100;
                Map<String, String> params = new HashMap<>();
                params.put("type", "gpa");
                params.put("value", String.valueOf(amount));
                params.put("item_id", matchPurchase.getOrderId());
                EmbedSDK.reportCustomEvent(mActivity, "w_payment", params);
                Bundle bundle = new Bundle();
                bundle.putString("type", "gpa");
                bundle.putString("value", String.valueOf(amount));
                bundle.putString("item_id", matchPurchase.getOrderId());
                FirebaseAnalytics.getInstance(mActivity).logEvent("w_payment", bundle);


                // Also notifies eventULAccountTask with the amount, which handlePurchaseDirectly
                // does not do.
                ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask",
                        ULTool.getStrArray("2", TAG, "", String.valueOf(amount), "success"));
            }

            // The delivered mark is written whether or not the purchase counted as first, so a
            // later setup query will not reissue this token.
            String purchaseToken = matchPurchase.getPurchaseToken();
            String productId = matchPurchase.getSkus().get(0);
            JsonObject purchaseTokenInfoObj = getPurchaseTokenInfoObj(mActivity, purchaseToken);
            if (purchaseTokenInfoObj == null) {
                purchaseTokenInfoObj = new JsonObject();
            }
            purchaseTokenInfoObj.set("purchaseToken", purchaseToken);
            purchaseTokenInfoObj.set("productId", productId);
            // 标记已发货
            purchaseTokenInfoObj.set("delivered", true);
            savePurchaseTokenInfo(mActivity, purchaseToken, purchaseTokenInfoObj);

            result.set("code", 1);
            result.set("msg", "已拥有该商品");
            // first is 1 when revenue was reported above and 0 otherwise, so the game can tell the
            // two cases apart.
            if (isFirst) {
                result.set("first", 1);
            } else {
                result.set("first", 0);
            }
        } else {
            payResult(ULModuleBaseSdk.payState.payFailed, mParams, isStopDispatch);
            result.set("code", 0);
            result.set("msg", "已拥有该商品，但未查询到该商品购买信息");
        }
        result.set("payId", payId);
        result.set("userData", ULTool.GetJsonVal(mParams, "userData", ""));
        NorroViaManager.JsonRpcCall("/c/payResult", result);
    }

    /**
     * Setup path for one PURCHASED purchase. It reissues the purchase through
     * deliverProductReissue unless the token record says delivered, then consumes consumables not
     * yet marked consumed and acknowledges everything else.
     */
    private void handlePurchase(Purchase matchPurchase) {
        ULLog.i(TAG, "handlePurchase:" + matchPurchase.getOriginalJson());
        if (matchPurchase.getSkus() != null && !matchPurchase.getSkus().isEmpty()) {
            ArrayList<String> skus = matchPurchase.getSkus();
            String payCode = skus.get(0);

            JsonObject purchaseTokenInfoObj0 = getPurchaseTokenInfoObj(mActivity, matchPurchase.getPurchaseToken());
            // These flags come from the local token record, not from Play, so they reflect only
            // what this device has recorded.
            boolean delivered = ULTool.GetJsonValBoolean(purchaseTokenInfoObj0, "delivered", false);
            boolean consumed = ULTool.GetJsonValBoolean(purchaseTokenInfoObj0, "consumed", false);

            JsonObject payInfoItemByPayCode = getPayInfoItemByPayCode(payCode);
            // A consumable value of 1 marks a repeatable item; any other value means acknowledge
            // only.
            String consumable = ULTool.GetJsonVal(payInfoItemByPayCode, "consumable", "1");
            boolean isConsumable = consumable.equals("1");


            ULLog.e(TAG, "delivered:" + delivered);

            if (!delivered) {
                ULLog.e(TAG, "后台查询永久权益发货");
                // Revenue is reported only if Play has not acknowledged the purchase and it was
                // not consumed locally. For example, an acknowledged but undelivered
                // non-consumable is delivered again without revenue.
                boolean isFirst = !matchPurchase.isAcknowledged() && !consumed;
                deliverProductReissue(mActivity, matchPurchase, isFirst);
            }

            // Acknowledge is called even for purchases that are already acknowledged;
            // acknowledgePurchase then only records the flag locally.
            if (isConsumable) {
                if (!consumed) {
                    consumePurchaseToken(matchPurchase);
                }
            } else {
                // 对该商品token进行确认
                acknowledgePurchase(matchPurchase);
            }
        }
    }

    /**
     * Consumes a token asynchronously. Only an OK answer writes consumed into the token record, so
     * after a failed consume the token is tried again on a later setup query.
     */
    private void consumePurchaseToken(String purchaseToken, String productId) {

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult,
                                          String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    JsonObject purchaseTokenInfoObj = getPurchaseTokenInfoObj(mActivity, purchaseToken);
                    if (purchaseTokenInfoObj == null) {
                        purchaseTokenInfoObj = new JsonObject();
                    }
                    purchaseTokenInfoObj.set("purchaseToken", purchaseToken);
                    purchaseTokenInfoObj.set("productId", productId);
                    // 标记已消耗
                    purchaseTokenInfoObj.set("consumed", true);
                    savePurchaseTokenInfo(mActivity, purchaseToken, purchaseTokenInfoObj);
                }
            }
        };

        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Uses the first sku of the purchase as productId.
     */
    private void consumePurchaseToken(Purchase purchase) {
        consumePurchaseToken(purchase.getPurchaseToken(), purchase.getSkus().get(0));
    }

    /**
     * Acts only on PURCHASED tokens. An unacknowledged one is acknowledged with Play and recorded
     * when the answer is OK; an already acknowledged one is only recorded locally. Pending
     * purchases are left untouched.
     */
    private void acknowledgePurchase(String purchaseToken, String productId, int purchaseState, boolean isAcknowledged) {
        if (purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!isAcknowledged) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            JsonObject purchaseTokenInfoObj = getPurchaseTokenInfoObj(mActivity, purchaseToken);
                            if (purchaseTokenInfoObj == null) {
                                purchaseTokenInfoObj = new JsonObject();
                            }
                            purchaseTokenInfoObj.set("purchaseToken", purchaseToken);
                            purchaseTokenInfoObj.set("productId", productId);
                            // 标记已确认
                            purchaseTokenInfoObj.set("acknowledged", true);
                            savePurchaseTokenInfo(mActivity, purchaseToken, purchaseTokenInfoObj);
                        }
                    }
                });
            } else {
                JsonObject purchaseTokenInfoObj = getPurchaseTokenInfoObj(mActivity, purchaseToken);
                if (purchaseTokenInfoObj == null) {
                    purchaseTokenInfoObj = new JsonObject();
                }
                purchaseTokenInfoObj.set("purchaseToken", purchaseToken);
                purchaseTokenInfoObj.set("productId", productId);
                // 标记已确认
                purchaseTokenInfoObj.set("acknowledged", true);
                savePurchaseTokenInfo(mActivity, purchaseToken, purchaseTokenInfoObj);
            }
        }
    }

    private void acknowledgePurchase(Purchase purchase) {
        int purchaseState = purchase.getPurchaseState();
        boolean isAcknowledged = purchase.isAcknowledged();
        acknowledgePurchase(purchase.getPurchaseToken(), purchase.getSkus().get(0), purchaseState, isAcknowledged);
    }

    /**
     * 查询购买信息
     */
    private void queryPurchase(boolean isFirst) {
        // With isFirst true (the setup pass), each PURCHASED purchase goes to handlePurchase and
        // an empty result is ignored. With isFirst false (after ALREADY_OWNED), the whole list
        // goes to handlePurchaseOwned and an empty result is reported as a cancel of the last
        // request.
        PurchasesResponseListener purchasesResponseListener = (BillingResult billingResult, List<Purchase> list) -> {
            ULLog.i(TAG, "onQueryPurchasesResponse:" + list);
            if (list == null || list.isEmpty()) {
                if (!isFirst) {
                    payResult(ULModuleBaseSdk.payState.payCancel, mParams, isStopDispatch);
                }
                return;
            }
            if (isFirst) {
                for (Purchase purchase : list) {
                    int purchaseState = purchase.getPurchaseState();
                    if (purchaseState != Purchase.PurchaseState.PURCHASED) {
                        continue;
                    }
                    handlePurchase(purchase);
                }
            } else {
                handlePurchaseOwned(list);
            }
        };
        // Only in-app products are queried. The answer arrives later, so in the ALREADY_OWNED case
        // it lands after the listener has already cleared isPaying.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchasesResponseListener);
    }

    /**
     * Builds the price table for the game from skuDetailsMap, keyed by the payId that
     * getPayIdByPayCode finds for each sku. A sku whose raw JSON cannot be parsed is logged and
     * left out.
     */
    private JsonObject getDynamicPayInfo() {
        JsonObject payInfoNew = new JsonObject();
        for (Map.Entry<String, SkuDetails> entry : skuDetailsMap.entrySet()) {
            JsonObject eachPayInfoObj = new JsonObject();
            SkuDetails skuDetails = entry.getValue();
            String payCode = skuDetails.getSku();
            String payId = getPayIdByPayCode(payCode);
            JsonObject skuDetailsJson;
            try {
                skuDetailsJson = JsonObject.readFrom(skuDetails.getOriginalJson());
            } catch (Exception e) {
                e.printStackTrace();
                ULLog.e(TAG, "error item:" + payCode);
                continue;
            }

            // name falls back to the Play title when the raw JSON has no name field.
            String name = ULTool.GetJsonVal(skuDetailsJson, "name", skuDetails.getTitle());
            String currencyCode = skuDetails.getPriceCurrencyCode();
            String displayPrice = skuDetails.getOriginalPrice();
            // Keeps only the last run of digits in the price text, because any non-digit clears
            // the buffer. For example, ¥600 gives 600, and price becomes 60000.0 after multiplying
            // by 100 and casting to int.
            StringBuilder stringBuilder = new StringBuilder();
            for (char c : displayPrice.toCharArray()) {
                if (Character.isDigit(c)) {
                    stringBuilder.append(c);
                } else {
                    stringBuilder.delete(0, stringBuilder.length());
                }
            }
            // When no digits remain, parseFloat of the empty text throws, the error is printed,
            // and price stays 0.
            float price = 0;
            try {
                price = (int) (Float.parseFloat(stringBuilder.toString()) * 100);
            } catch (Exception e) {
                e.printStackTrace();
            }

            eachPayInfoObj.set("payCode", payCode);
            eachPayInfoObj.set("proName", name);
            eachPayInfoObj.set("price", String.valueOf(price));
            eachPayInfoObj.set("currencyCode", currencyCode);
            eachPayInfoObj.set("displayPrice", displayPrice);

            payInfoNew.set(payId, eachPayInfoObj);
        }

        return payInfoNew;
    }

    /**
     * Registers four listeners at priority -1. The two pay events both pass their data to the
     * inherited onOpenPay overload, and those listeners and the video listener call
     * stopImmediatePropagation on their event.
     */
    private void addListener() {
        ULEventDispatcher.getInstance().addEventListener("eventShowChannelPay", -1,
                new ULEvent.EventCallBack() {
                    @Override
                    public void callEvent(ULEvent event) {
                        event.stopImmediatePropagation();
                        onOpenPay((JsonValue) event.data);
                    }
                });
        ULEventDispatcher.getInstance().addEventListener("eventOpenModooplayUnionPay", -1,
                new ULEvent.EventCallBack() {
                    @Override
                    public void callEvent(ULEvent event) {
                        event.stopImmediatePropagation();
                        onOpenPay((JsonValue) event.data);
                    }
                });
        ULEventDispatcher.getInstance().addEventListener("eventSetVersion", -1,
                new ULEvent.EventCallBack() {
                    @Override
                    public void callEvent(ULEvent event) {
                        ULLog.i(TAG, "setVersion");
                        // The login screen opens unless i_sdk_modooplay_union_login_enabled is set
                        // to something other than 1; the default is 1.
                        if (ULTool.getMergeJsonConfigInt("i_sdk_modooplay_union_login_enabled", 1) == 1) {
                            startLoginActivity();
                        }
                    }
                });
        ULEventDispatcher.getInstance().addEventListener("eventOnModooplayAdvVideoCountIncrease", -1,
                new ULEvent.EventCallBack() {
                    @Override
                    public void callEvent(ULEvent event) {
                        event.stopImmediatePropagation();
                        // Applies only to game 5 on channel 2. A persistent video counter sends
                        // Event_N on every even count up to 16, so counts 2, 4 and so on up to 16
                        // give eight events and count 18 gives none.
                        String cop_channel_id = ULTool.getMergeJsonConfigString("cop_channel_id", "");
                        String cop_game_id = ULTool.getMergeJsonConfigString("cop_game_id", "");
                        if ("2".equals(cop_channel_id)) {
                            if ("5".equals(cop_game_id)) {
                                int videoCount = ULSharedInfo.getInstance().getInt(ULApplication.getMApplication(), "videoCount", "count", 0);
                                videoCount++;
                                ULSharedInfo.getInstance().putInt(ULApplication.getMApplication(), "videoCount", "count", videoCount);
                                if (videoCount % 2 == 0 && videoCount <= 16) {
                                    String videoEvent = "Event_" + videoCount;
                                    ULLog.e(TAG, "eventId:" + videoEvent);
                                    AppsFlyerLib.getInstance().logEvent(ULApplication.getMApplication(), videoEvent, null);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Starts one purchase. A request that arrives while isPaying is set fails at once with
     * dispatch stopped and does not replace mParams, so the running purchase's callbacks still
     * match the first request.
     */
    @Override
    protected void onOpenPay(ULModuleBaseSdk.ULPayRequestInfo payRequestInfo, boolean isStopDispatch) {
        if (isPaying) {
            ULTool.showToast(mActivity, PAYMENT_EXECUTING);
            payResult(ULModuleBaseSdk.payState.payFailed, payRequestInfo.getPayParams().asObject(), true);
            return;
        }
        isPaying = true;
        mParams = payRequestInfo.getPayParams().asObject();
        this.isStopDispatch = isStopDispatch;
        String payCode = payRequestInfo.getPayCode();
        // The lookup uses the Play details cache. A code that Play did not return, or a request
        // made before querySkuDetails answered, fails with the not-exists toast.
        SkuDetails skuDetails = skuDetailsMap.get(payCode);
        if (skuDetails == null) {
            payResult(ULModuleBaseSdk.payState.payFailed, mParams, isStopDispatch);
            ULTool.showToast(mActivity, PRODUCT_CONFIGURATION_NOT_EXISTS);
            isPaying = false;
            return;
        }
        if (!isBillingServiceConnected) {
            payResult(ULModuleBaseSdk.payState.payFailed, mParams, isStopDispatch);
            ULTool.showToast(mActivity, PAYMENT_SERVICE_UNAVAILABLE);
            isPaying = false;
            return;
        }
        BillingFlowParams payParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        BillingResult billingResult = billingClient.launchBillingFlow(mActivity, payParams);
        int responseCode = billingResult.getResponseCode();
        ULLog.e(TAG, "responseCode:" + responseCode);
        // An OK launch only means the sheet opened; the purchase result comes to the
        // purchases-updated listener. The saved parameters let deliverProductReissue recover payId
        // and userData if the purchase is later found undelivered.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            savePayCacheInfo(mActivity, payRequestInfo.getPayCode(), payRequestInfo.getPayParams().toString());
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            payResult(ULModuleBaseSdk.payState.payCancel, payRequestInfo.getPayParams().asObject(), isStopDispatch);
        } else {
            payResult(ULModuleBaseSdk.payState.payFailed, payRequestInfo.getPayParams().asObject(), isStopDispatch);
        }
        // This callback event fires for every launch attempt that gets this far, carrying Play's
        // debug message.
        ULEventDispatcher.getInstance().dispatchEventWith("eventOpenModooplayUnionPayCallBack", billingResult.getDebugMessage());
    }

    /**
     * Pay cache entries are keyed by payCode, so a newer request for the same code overwrites the
     * older one.
     */
    private void savePayCacheInfo(Context context, String payCode, String payParams) {
        ULSharedInfo.getInstance().putString(context, PAY_SHARED_NAME, payCode, payParams);
    }

    private String getPayCacheInfo(Context context, String payCode) {
        return ULSharedInfo.getInstance().getString(context, PAY_SHARED_NAME, payCode, "");
    }

    private void removePayCacheInfo(Context context, String payCode) {
        ULSharedInfo.getInstance().remove(context, PAY_SHARED_NAME, payCode);
    }

    /**
     * Returns the whole pay cache as a map from payCode to the stored parameter text.
     */
    private Map<String, String> getAllPayCacheInfo(Context context) {
        return (Map<String, String>) ULSharedInfo.getInstance().getAll(context, PAY_SHARED_NAME);
    }

    private void savePurchaseTokenInfo(Context context, String purchaseToken, JsonObject purchaseTokenInfoObj) {
        ULSharedInfo.getInstance().putString(context, PURCHASE_TOKEN_SHARED_NAME, purchaseToken, purchaseTokenInfoObj.toString());
    }

    /**
     * Returns null when nothing is stored for the token or the stored text fails to parse. Every
     * caller then starts a fresh record.
     */
    private JsonObject getPurchaseTokenInfoObj(Context context, String purchaseToken) {
        String purchaseTokenInfo = ULSharedInfo.getInstance().getString(context, PURCHASE_TOKEN_SHARED_NAME, purchaseToken, null);
        JsonObject purchaseTokenInfoObj = null;
        if (!TextUtils.isEmpty(purchaseTokenInfo)) {
            try {
                purchaseTokenInfoObj = JsonObject.readFrom(purchaseTokenInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return purchaseTokenInfoObj;
    }

    private Map<String, String> getAllPurchaseTokenInfo(Context context) {
        return (Map<String, String>) ULSharedInfo.getInstance().getAll(context, PURCHASE_TOKEN_SHARED_NAME);
    }

    /**
     * 商品补发业务逻辑
     */
    private void deliverProductReissue(Context context, Purchase purchase, boolean isFirst) {
        // Reissue path for an owned, undelivered purchase. payId comes from the pay cache saved at
        // launch, or from the config by payCode when the cache cannot be parsed. The game then
        // gets /c/prePayResult with payId, userData and first.
        String purchaseToken = purchase.getPurchaseToken();
        String payCode = purchase.getSkus().get(0);
        JsonObject purchaseTokenInfoObj = getPurchaseTokenInfoObj(context, purchaseToken);
        if (purchaseTokenInfoObj == null) {
            purchaseTokenInfoObj = new JsonObject();
        }
        purchaseTokenInfoObj.set("purchaseToken", purchaseToken);
        purchaseTokenInfoObj.set("productId", payCode);

        String payCacheInfo = getPayCacheInfo(context, payCode);
        String payId = "";
        JsonObject payCacheInfoObj = null;
        try {
            payCacheInfoObj = JsonObject.readFrom(payCacheInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (payCacheInfoObj != null) {
            payId = ULTool.GetJsonVal(payCacheInfoObj, "payId", "");
        } else {
            payId = getPayIdByPayCode(payCode);
        }
        // Without a payId, the token is saved without the delivered flag, so the next setup query
        // tries again. The localized hint toast shows only if that resource text is not empty.
        if (TextUtils.isEmpty(payId)) {
            ULLog.e(TAG, "deliverProductReissue:补发失败:未找到商品代码为：" + payCode + "的商品信息");
            String hint = ULString.get(mActivity, "ul_pay_google_repay_not_available", "");
            savePurchaseTokenInfo(context, purchaseToken, purchaseTokenInfoObj);
            if (!TextUtils.isEmpty(hint)) {
                ULTool.showToast(mActivity, hint);
            }
            return;
        }
        // userData is read from the pay cache object, the only place where it is kept.
        String userData = ULTool.GetJsonVal(payCacheInfoObj, "userData", "");

        String price = ULTool.GetJsonVal(ULTool.GetJsonValObject(getPayInfoObj(), payId, null), "price", "0");
        // Example: a config price of 600 gives an amount of 6.0, which is reported only when
        // isFirst is true.
        float amount = Float.parseFloat(price) / 100;

        JsonObject result = new JsonObject();
        result.add("userData", userData);
        result.add("payId", payId);
        result.add("code", 1);
        // 标记是否为首次发放
        if (isFirst) {
            result.add("first", 1);
        } else {
            result.add("first", 0);
        }
        result.add("msg", "补发成功");
        NorroViaManager.JsonRpcCall("/c/prePayResult", result);
        ULLog.i(TAG, "deliverProductReissue:补发成功");
        if (isFirst) {
            ULLog.e(TAG, "补发支付统计");
            Map<String, String> params = new HashMap<>();
            params.put("type", "gpa");
            params.put("value", String.valueOf(amount));
            params.put("item_id", purchase.getOrderId());
            EmbedSDK.reportCustomEvent(mActivity, "w_payment", params);
            Bundle bundle = new Bundle();
            bundle.putString("type", "gpa");
            bundle.putString("value", String.valueOf(amount));
            bundle.putString("item_id", purchase.getOrderId());
            FirebaseAnalytics.getInstance(mActivity).logEvent("w_payment", bundle);


            ULEventDispatcher.getInstance().dispatchEventWith("eventULAccountTask",
                    ULTool.getStrArray("2", TAG, "", String.valueOf(amount), "success"));

        } else {
            ULLog.e(TAG, "补发支付不统计");
        }
        // delivered is written last, after the game has been told, so this purchase is not
        // reissued at the next setup.
        purchaseTokenInfoObj.set("delivered", true);
        savePurchaseTokenInfo(context, purchaseToken, purchaseTokenInfoObj);
    }

    /**
     * Returns the first config entry whose payCode matches, or null when none does. Every config
     * value is read as an object.
     */
    public JsonObject getPayInfoItemByPayCode(String payCode) {
        JsonObject payInfoObj = getPayInfoObj();
        Iterator<JsonObject.Member> iterator = payInfoObj.iterator();
        while (iterator.hasNext()) {
            JsonObject jsonObject = iterator.next().getValue().asObject();
            if (ULTool.GetJsonVal(jsonObject, "payCode", "").equals(payCode)) {
                return jsonObject;
            }
        }
        return null;
    }


    /**
     * Returns the config key of the first entry with this payCode, or "0" when none matches.
     * Callers use the result as a payId.
     */
    public String getPayIdByPayCode(String payCode) {
        JsonObject payInfoObj = getPayInfoObj();
        Iterator<JsonObject.Member> iterator = payInfoObj.iterator();
        while (iterator.hasNext()) {
            JsonObject.Member next = iterator.next();
            String payId = next.getName();
            JsonObject jsonObject = next.getValue().asObject();
            if (ULTool.GetJsonVal(jsonObject, "payCode", "").equals(payCode)) {
                return payId;
            }
        }
        return "0";
    }

    /**
     * Reloads the toast texts only when checkLanguage reports a new language, for example after
     * the user switches the system language while the game is running.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (checkLanguage()) {
            initString();
        }
    }

    @Override
    public void onDisposeModule() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }

    @Override
    public void onAttachedToWindow() {

    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onNewIntent(Intent newIntent) {

    }

    @Override
    public void onOpenMoreGame(JsonValue jsonData) {

    }
}
